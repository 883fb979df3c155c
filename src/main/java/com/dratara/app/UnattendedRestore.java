/*
 * Restarts the Host capture service in unattended mode, but only on API 30 or later and when the
 * broker's mayRestore check agrees. That check is fed the unattended setting, the accessibility
 * state and the capture status. A refused start is logged with the trigger and never thrown to the
 * caller.
 */
package com.dratara.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;

final class UnattendedRestore {
    private static final String TAG = "FrontsRestore";

    private UnattendedRestore() {}

    static void startIfAuthorized(Context context, String trigger) {
        Context application = context.getApplicationContext();
        // The SDK test comes first, so below API 30 the broker is never consulted and nothing is
        // started.
        if (Build.VERSION.SDK_INT < 30
                || !SupportCaptureBroker.forProcess(application).mayRestore(
                        Build.VERSION.SDK_INT,
                        SessionStore.isUnattendedEnabled(application),
                        MainActivity.isAccessibilityServiceEnabled(application),
                        RemoteControlAccessibilityService.isConnected(),
                        CaptureService.isStartingOrRunning(),
                        false)) return;
        // A foreground-service start can be refused with a RuntimeException; it is caught here so
        // every trigger path just returns.
        try {
            application.startForegroundService(CaptureService.createRestoreUnattendedStartIntent(
                    application, SessionStore.getOrCreateCode(application)));
            Log.i(TAG, "Requested unattended Host restore: " + trigger);
        } catch (RuntimeException error) {
            Log.e(TAG, "Could not restore unattended Host from " + trigger, error);
        }
    }
}
