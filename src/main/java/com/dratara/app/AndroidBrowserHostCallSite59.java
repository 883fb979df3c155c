/*
 * Exposes a switch whose enabled() always returns true.
 */
package com.dratara.app;

final class AndroidBrowserHostCallSite59 {
  private AndroidBrowserHostCallSite59() {}

  static boolean enabled() {
    return true;
  }
}
