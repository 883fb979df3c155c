/*
 * Declares a second empty final class in the app package with no members.
 */
package com.dratara.app;

public final class AndroidManualActiveLease63$$ExternalSyntheticBackport1 {
}
