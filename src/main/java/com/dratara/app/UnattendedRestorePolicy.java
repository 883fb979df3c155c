/*
 * Pure boolean checks for unattended Host restore: API level R (30) or later, unattended mode on,
 * accessibility enabled and no capture active. mayStartBoundHost adds a connected accessibility
 * service.
 */
package com.dratara.app;

import android.os.Build;

final class UnattendedRestorePolicy {
    private UnattendedRestorePolicy() {}

    static boolean mayRestore(
            int apiLevel,
            boolean unattendedEnabled,
            boolean accessibilityEnabled,
            boolean captureActive) {
        return apiLevel >= Build.VERSION_CODES.R
                && unattendedEnabled
                && accessibilityEnabled
                && !captureActive;
    }

    static boolean mayStartBoundHost(
            int apiLevel,
            boolean unattendedEnabled,
            boolean accessibilityEnabled,
            boolean accessibilityConnected,
            boolean captureActive) {
        // Connection is tested first, so the remaining conditions are evaluated only when it
        // holds.
        return accessibilityConnected && mayRestore(
                apiLevel, unattendedEnabled, accessibilityEnabled, captureActive);
    }
}
