/*
 * Ties camera and microphone consent to a tap on one button of one Activity for one pair. A tap on
 * the main thread, with a focused window and a visible, enabled button, either delivers at once if
 * both permissions are already held or requests them and waits for onOriginalPermissionResult,
 * which the activity must forward. Delivery runs originalGranted at most once. Stopping or
 * destroying the activity withdraws consent for good and runs a bound observer once.
 * requireOriginal is the check that later media code calls.
 */
package com.dratara.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import java.util.concurrent.atomic.AtomicInteger;

final class NativeDirectMediaConsent63 implements Application.ActivityLifecycleCallbacks {
    /**
     * Request codes are unique across the process, start at 48000 and are refused past 65000, so
     * 17001 instances fit.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(48000);
    private final Activity activity;
    private final Context application;
    private final Button originalButton;
    private final NativeMeetingRegistration63.OriginalDirectPair pair;
    private final Runnable originalGranted;
    private final int requestCode;
    /**
     * pending and delivered are touched only on the main thread. The volatile flags are also read
     * by requireOriginal, which may run elsewhere.
     */
    private boolean pending, delivered;
    private volatile boolean selected, withdrawn;
    private volatile boolean allowed;
    /**
     * negativeObserver and observerDelivered are guarded by this object's monitor.
     */
    private Runnable negativeObserver;
    private boolean observerDelivered;

    private NativeDirectMediaConsent63(Activity activity, Button originalButton,
                                       NativeMeetingRegistration63.OriginalDirectPair pair,
                                       Runnable originalGranted) {
        this.activity = activity;
        this.application = activity.getApplicationContext();
        this.originalButton = originalButton;
        this.pair = pair;
        this.originalGranted = originalGranted;
        this.requestCode = NEXT.getAndIncrement();
        // The counter is already advanced, so every later construction fails too.
        if (requestCode > 65000) throw new IllegalStateException("Original permission codes exhausted");
    }

    static NativeDirectMediaConsent63 bindOriginalButton(Activity activity, Button button,
            NativeMeetingRegistration63.OriginalDirectPair pair, Runnable originalGranted) {
        requireMain();
        if (activity == null || button == null || pair == null || originalGranted == null) {
            throw new IllegalArgumentException("Original media UI required");
        }
        NativeDirectMediaConsent63 consent = new NativeDirectMediaConsent63(
            activity, button, pair, originalGranted);
        // Registering the callbacks lets the stop and destroy callbacks below withdraw consent.
        activity.getApplication().registerActivityLifecycleCallbacks(consent);
        button.setOnClickListener(view -> consent.selectedOnMain());
        return consent;
    }

    private void selectedOnMain() {
        requireMain();
        // selected is set only once, so a second tap does nothing even after a denial.
        if (selected || withdrawn || activity.isFinishing() || activity.isDestroyed()
            || !activity.hasWindowFocus() || !originalButton.isEnabled() || !originalButton.isShown()) return;
        selected = true;
        if (osGranted()) {
            deliver();
            return;
        }
        // Set before the request so that only a result this object asked for is accepted.
        pending = true;
        try {
            activity.requestPermissions(
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                requestCode);
        } catch (RuntimeException failure) {
            pending = false;
            // Marks the consent withdrawn directly and rethrows, so later taps and results are
            // ignored.
            withdrawn = true;
            throw failure;
        }
    }

    void onOriginalPermissionResult(Activity result, int code, String[] permissions, int[] grants) {
        requireMain();
        // Clearing pending makes a duplicate result for the same code a no-op.
        if (result != activity || code != requestCode || !pending) return;
        pending = false;
        // Requires CAMERA then RECORD_AUDIO, in that order, both granted, plus a fresh OS check;
        // anything else withdraws permanently.
        if (withdrawn || !selected || permissions == null || grants == null
            || permissions.length != 2 || grants.length != 2
            || !Manifest.permission.CAMERA.equals(permissions[0])
            || !Manifest.permission.RECORD_AUDIO.equals(permissions[1])
            || grants[0] != PackageManager.PERMISSION_GRANTED
            || grants[1] != PackageManager.PERMISSION_GRANTED
            || !osGranted()) {
            withdraw();
            return;
        }
        deliver();
    }

    private void deliver() {
        // Runs originalGranted at most once, and never after withdrawal or while the activity is
        // ending.
        if (delivered || withdrawn || activity.isFinishing() || activity.isDestroyed()) return;
        delivered = true;
        allowed = true;
        originalGranted.run();
    }

    void requireOriginal(NativeMeetingRegistration63.OriginalDirectPair requested) throws Exception {
        // The pair is compared by identity, not equality.
        if (requested != pair || !selected || !allowed || withdrawn || !osGranted()) {
            throw new Exception("Original local media consent unavailable");
        }
    }
    boolean withdrawn() { return withdrawn; }

    // The observer runs at most once, outside the lock.
    void bindWithdrawal(Runnable originalObserver) {
        if (originalObserver == null) {
            throw new IllegalArgumentException("Original withdrawal observer required");
        }
        Runnable deliverNow = null;
        synchronized (this) {
            if (negativeObserver != null) {
                throw new IllegalStateException("Original observer already retained");
            }
            negativeObserver = originalObserver;
            if (withdrawn && !observerDelivered) {
                observerDelivered = true;
                deliverNow = negativeObserver;
            }
        }
        if (deliverNow != null) deliverNow.run();
    }

    void withdraw() {
        Runnable deliverNow = null;
        synchronized (this) {
            // Nothing resets withdrawn, so withdrawal cannot be undone.
            withdrawn = true;
            allowed = false;
            if (negativeObserver != null && !observerDelivered) {
                observerDelivered = true;
                deliverNow = negativeObserver;
            }
        }
        if (deliverNow != null) deliverNow.run();
    }

    private boolean osGranted() {
        return application.checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
            && application.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Original media UI requires Main");
        }
    }

    @Override public void onActivityCreated(Activity changed, Bundle state) {}
    @Override public void onActivityStarted(Activity changed) {}
    @Override public void onActivityResumed(Activity changed) {}
    @Override public void onActivityPaused(Activity changed) {}
    /**
     * Only the bound activity's stop counts; other activities are ignored.
     */
    @Override public void onActivityStopped(Activity changed) { if (changed == activity) withdraw(); }
    @Override public void onActivitySaveInstanceState(Activity changed, Bundle state) {}
    @Override public void onActivityDestroyed(Activity changed) {
        // Unregisters so the application no longer calls into this object.
        if (changed == activity) { withdraw(); activity.getApplication().unregisterActivityLifecycleCallbacks(this); }
    }
}
