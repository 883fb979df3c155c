/*
 * Wakes the screen for a remote control session. request reports success at once when the session
 * is authorized and the screen is already interactive. Otherwise it launches this Activity with a
 * fresh request id and arms a 4 s timeout. The Activity claims the request in onCreate and shows a
 * notice over the lock screen. About 350 ms after each resume, observeWake reports whether the
 * screen became interactive. The shared gate stops stale launches from touching a newer request,
 * and onDestroy fails any request still open.
 */
package com.dratara.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

import com.dratara.p2p.AndroidPowerText;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class WakeScreenActivity extends Activity {
    private static final String REQUEST_ID = "wake_request_id";
    /**
     * Static so that request() and every Activity instance go through the same gate.
     */
    private static final WakeRequestGate REQUESTS = new WakeRequestGate();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WakeRequestGate.Request request;

    static boolean request(Context context, BooleanSupplier sessionAuthorized,
            Consumer<Boolean> result) {
        // setShowWhenLocked and setTurnScreenOn need O_MR1. Below it, false means no attempt was
        // made, and result is never called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return false;
        Handler deadline = new Handler(Looper.getMainLooper());
        // The supplier is re-evaluated on each isAuthorized call, so losing the accessibility
        // connection or the session fails the request mid-flight.
        WakeRequestGate.Request pending = REQUESTS.issue(
                () -> RemoteControlAccessibilityService.isConnected()
                        && SessionStore.isActive(context)
                        && sessionAuthorized.getAsBoolean(),
                result,
                SystemClock.elapsedRealtime());
        Runnable timeout = () -> pending.finish(false);
        // Whichever path finishes the request also removes the pending timeout.
        pending.onFinish(() -> deadline.removeCallbacks(timeout));
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            // Fast path: an already interactive screen needs no Activity.
            if (pending.isAuthorized(SystemClock.elapsedRealtime())
                    && power != null && power.isInteractive()) {
                pending.finish(true);
                return true;
            }
        } catch (RuntimeException ignored) {
            // Fall back to launching the wake Activity.
        }
        // The timeout is armed before launching, so a request the Activity never claims fails
        // after REQUEST_TIMEOUT_MS.
        deadline.postDelayed(timeout, WakeRequestGate.REQUEST_TIMEOUT_MS);
        try {
            context.startActivity(new Intent(context, WakeScreenActivity.class)
                    .putExtra(REQUEST_ID, pending.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
        } catch (RuntimeException ignored) {
            // Returns true even here, because result has already been delivered with false.
            pending.finish(false);
            ControlAccessDiagnostics.failure(context, "remote_wake_launch_denied");
        }
        return true;
    }

    /**
     * Reports awake only if the request is still authorized and the screen is interactive; then
     * closes the Activity.
     */
    private final Runnable observeWake = () -> {
        boolean requestAuthorized = request != null
                && request.isAuthorized(SystemClock.elapsedRealtime());
        PowerManager power = getSystemService(PowerManager.class);
        boolean awake = requestAuthorized
                && power != null && power.isInteractive();
        ControlAccessDiagnostics.lifecycle(
                this, awake ? "remote_screen_awake" : "remote_wake_not_confirmed");
        if (request != null) request.finish(awake);
        finish();
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A missing or stale id yields null, and the Activity just finishes.
        request = REQUESTS.claim(getIntent().getStringExtra(REQUEST_ID),
                SystemClock.elapsedRealtime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && request != null) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            TextView notice = new TextView(this);
            notice.setGravity(Gravity.CENTER);
            notice.setText(AndroidPowerText.text(
                    LanguageManager.currentTag(this), AndroidPowerText.Key.WAKE));
            notice.setTextSize(20);
            setContentView(notice);
            // Closes after 1.5 s regardless; if observeWake has not run, onDestroy then fails the
            // request.
            handler.postDelayed(this::finish, 1500);
        } else {
            finish();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (request != null && request.isAuthorized(SystemClock.elapsedRealtime())) {
            handler.removeCallbacks(observeWake);
            // Remove then post, so repeated resumes leave a single check 350 ms after the latest
            // one.
            handler.postDelayed(observeWake, 350);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setTurnScreenOn(false);
            finish();
        }
    }

    @Override protected void onDestroy() {
        // Drops pending finish and observeWake posts; finish(false) does nothing if the request
        // already finished.
        handler.removeCallbacksAndMessages(null);
        if (request != null) request.finish(false);
        super.onDestroy();
    }

}
