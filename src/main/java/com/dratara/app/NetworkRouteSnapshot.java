/*
 * Builds an order-independent fingerprint from route strings, sorting a copy and prefixing the
 * default network handle.
 */
package com.dratara.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NetworkRouteSnapshot {
  private NetworkRouteSnapshot() {
  }

  static String fingerprint(String defaultNetworkHandle, List<String> routeFingerprints) {
    // No routes means "" whatever the default handle is.
    if (routeFingerprints.isEmpty()) return "";
    List<String> stable = new ArrayList<>(routeFingerprints);
    Collections.sort(stable);
    StringBuilder value = new StringBuilder("default=").append(defaultNetworkHandle);
    for (String route : stable) value.append(';').append(route);
    return value.toString();
  }
}
