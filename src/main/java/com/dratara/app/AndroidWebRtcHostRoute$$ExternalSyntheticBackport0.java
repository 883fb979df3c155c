/*
 * Declares an empty final class with no members, state or behavior.
 */
package com.dratara.app;

public final class AndroidWebRtcHostRoute$$ExternalSyntheticBackport0 {
}
