package com.dratara.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

/** Bounded, best-effort local evidence for host-control lifecycle failures. */
final class ControlAccessDiagnostics {

    private static long lastFailureAt;
    private static String lastFailure = "";

    /**
     * Each call overwrites the last lifecycle reason. Unlike failure, these calls are not
     * rate-limited.
     */
    static void lifecycle(Context context, String reason) {
        record(context, "lifecycle", reason);
    }

    static void audio(Context context, String reason) {
        record(context, "audio", reason);
    }

    /**
     * A repeat of the same stage within 60 s is dropped, so a failing loop does not keep rewriting
     * preferences. A different stage is always recorded and restarts the window. The lock keeps
     * the two static fields consistent.
     */
    static synchronized void failure(Context context, String stage) {
        // elapsedRealtime does not follow wall-clock changes, so the 60 s window holds even if the
        // clock is reset.
        long now = android.os.SystemClock.elapsedRealtime();
        if (stage.equals(lastFailure) && now - lastFailureAt < 60_000) return;
        lastFailure = stage;
        lastFailureAt = now;
        record(context, "failure", stage);
    }

    /**
     * Keeps only the latest value per key, plus a wall-clock "<key>_at" stamp. apply() writes
     * asynchronously, and runtime failures are dropped so that recording never breaks the caller.
     */
    private static void record(Context context, String key, String value) {
        try {
            context.getSharedPreferences("control_access_health", Context.MODE_PRIVATE).edit()
                .putString(key, value).putLong(key + "_at", System.currentTimeMillis()).apply();
        } catch (RuntimeException ignored) {}
    }

    static String snapshot(Context context) {
        StringBuilder sb = new StringBuilder("Front Support control-access diagnostics\n");
        sb.append("Build: ").append(63);
        sb.append("\nAndroid API: ").append(Build.VERSION.SDK_INT);
        sb.append("\nPermission enabled: ").append(MainActivity.isAccessibilityServiceEnabled(context));
        sb.append("\nService connected: ").append(RemoteControlAccessibilityService.isConnected());
        sb.append("\nHost running: ").append(CaptureService.isRunning());
        sb.append("\nRemote controller connected: ").append(CaptureService.hasRemoteSession());
        sb.append("\nPlayback audio sharing: ").append(CaptureService.isAudioSharing());
        // A failure here keeps the lines already built and appends a note in place of the
        // remaining OS lines.
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            sb.append("\nBattery optimization exempt: ")
                .append(power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
            SharedPreferences prefs = context.getSharedPreferences("control_access_health", Context.MODE_PRIVATE);
            for (String key : new String[]{"lifecycle", "failure", "audio"}) {
                sb.append("\nLast ").append(key).append(": ").append(prefs.getString(key, "not recorded"));
                long at = prefs.getLong(key + "_at", 0);
                // A missing stamp reads as 0, so keys that were never recorded show no time.
                if (at > 0) sb.append(" at ").append(new java.util.Date(at));
            }
            // ApplicationExitInfo requires API 30.
            if (Build.VERSION.SDK_INT >= 30) appendExits(context, sb);
        } catch (RuntimeException unavailable) {
            sb.append("\nSome OS diagnostics unavailable.");
        }
        return sb.toString();
    }

    private static void appendExits(Context context, StringBuilder sb) {
        ActivityManager activity = context.getSystemService(ActivityManager.class);
        if (activity == null) return;
        // pid 0 asks for all of this package's processes, capped at the 3 most recent records.
        for (ApplicationExitInfo exit : activity.getHistoricalProcessExitReasons(context.getPackageName(), 0, 3)) {
            sb.append("\nApp process exit: ").append(exitReason(exit.getReason()))
                .append(" at ").append(new java.util.Date(exit.getTimestamp()));
        }
        sb.append("\nExit history is not proof of why a permission changed.");
    }

    private static String exitReason(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_SIGNALED: return "signal";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low memory";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
            case ApplicationExitInfo.REASON_ANR: return "not responding";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "resource use";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user/system stop request";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "user/profile stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency died";
            case ApplicationExitInfo.REASON_FREEZER: return "OS freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package state change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package update";
            // Reasons not listed above still show their numeric code.
            default: return "OS reason " + reason;
        }
    }
}
