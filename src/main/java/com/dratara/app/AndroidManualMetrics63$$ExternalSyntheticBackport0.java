/*
 * Declares an empty public final class with no members.
 */
package com.dratara.app;

public final class AndroidManualMetrics63$$ExternalSyntheticBackport0 {
}
