/*
 * Declares an empty final class with no members or behavior.
 */
package com.dratara.app;

public final class AndroidP2pHost$BrowserReady59$$ExternalSyntheticBackport0 {
}
