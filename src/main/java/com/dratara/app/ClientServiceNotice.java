/*
 * Checks a remote client service status on a background thread and shows at most one tracked
 * notice dialog on the owning Activity. A check passes local guards and the notice policy, then
 * runs on a single worker thread, and its result is posted back to the UI thread. Each change of
 * foreground state bumps a generation counter, and results captured under an older generation are
 * dropped. The shared dialog field marks which dialog is current, so dismiss listeners and update
 * clicks only act on their own dialog. close() ends the executor, and later checks do nothing.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Button;

import com.dratara.p2p.ClientServiceStatus;
import com.dratara.p2p.ClientServiceStatusText;
import com.dratara.p2p.ClientStatusNoticePolicy;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Non-blocking update/maintenance notice controller. */
final class ClientServiceNotice implements AutoCloseable {
    /**
     * Opens the update intent; the two-argument constructor supplies owner.startActivity.
     */
    @FunctionalInterface interface UpdateLauncher {
        void open(Intent intent);
    }

    /** Consume-once gate for the update button click. */
    static final class UpdateClickAction implements Runnable {
        private final AtomicBoolean consumed = new AtomicBoolean();
        private final BooleanSupplier eligible; private final BooleanSupplier currentDialog;
        private final Runnable retire; private final Runnable launch; private final Runnable unavailable;
        UpdateClickAction(BooleanSupplier eligible, BooleanSupplier currentDialog, Runnable retire,
                Runnable launch, Runnable unavailable) {
            this.eligible = eligible; this.currentDialog = currentDialog; this.retire = retire;
            this.launch = launch; this.unavailable = unavailable;
        }
        @Override public void run() {
            // Only the first click gets past this gate, so repeated taps on a lingering button
            // cannot launch twice.
            if (!consumed.compareAndSet(false, true)) return;
            // This is read before retire runs, because retire clears the dialog field and the
            // dialog-is-current check would then always be false.
            boolean current = currentDialog.getAsBoolean() && eligible.getAsBoolean();
            retire.run();
            // Eligibility is checked again right before launch, so a launch that became stale
            // after the dismiss is not started.
            if (current && eligible.getAsBoolean()) {
                // If no handler or permission exists for the intent, the unavailable message is
                // shown only while still eligible.
                try { launch.run(); } catch (ActivityNotFoundException | SecurityException ignored) {
                    if (eligible.getAsBoolean()) unavailable.run();
                }
            }
        }
    }

    private final Activity owner; private final BooleanSupplier activeSession; private final UpdateLauncher updateLauncher;
    private final PortalClient portal = new PortalClient(); private final ClientStatusNoticePolicy policy = new ClientStatusNoticePolicy();
    /**
     * A single daemon worker runs status requests one after another and does not keep the process
     * alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> { Thread t = new Thread(task, "front-support-status-check"); t.setDaemon(true); return t; });
    /**
     * Every foreground() call increments foregroundGeneration; in-flight work compares against the
     * value it captured.
     */
    private volatile boolean closed; private volatile boolean foreground; private volatile long foregroundGeneration; private AlertDialog dialog;

    ClientServiceNotice(Activity owner, BooleanSupplier activeSession, UpdateLauncher updateLauncher) {
        this.owner = owner; this.activeSession = activeSession;
        this.updateLauncher = Objects.requireNonNull(updateLauncher);
    }

    ClientServiceNotice(Activity owner, BooleanSupplier activeSession) {
        this(Objects.requireNonNull(owner), activeSession, intent -> owner.startActivity(intent));
    }

    void foreground(boolean shown) {
        // For example, a check captures generation 4, then a pause makes it 5; its result is
        // discarded even after a resume makes it 6.
        foregroundGeneration++; foreground = shown;
        // When the screen goes to the background, the pending request is cancelled and any notice
        // is closed.
        if (!shown) { portal.cancelInFlightRequest(); dismiss(); }
    }

    void dismissForActiveSession() {
        if (activeSession.getAsBoolean()) dismiss();
    }

    private void dismiss() {
        // The field is cleared before dismiss so the dismiss listener's identity check finds
        // nothing to clear.
        if (dialog != null) { AlertDialog old = dialog; dialog = null; old.dismiss(); }
    }

    void check(boolean manual) {
        check(manual, false);
    }

    void checkAfterMaintenanceError() {
        check(false, true);
    }

    private void check(boolean manual, boolean bypassCooldown) {
        dismissForActiveSession();
        // An open dialog, an active session, or a finishing or background owner blocks a new check
        // before the policy is consulted.
        if (closed || !foreground || owner.isFinishing() || activeSession.getAsBoolean() || dialog != null) return;
        boolean allowed = bypassCooldown
                ? policy.beginAfterMaintenanceError(SystemClock.elapsedRealtime())
                : policy.begin(manual, SystemClock.elapsedRealtime());
        if (!allowed) return;
        long generation = foregroundGeneration;
        // If the executor was shut down, the rejection releases the policy via end() so no begin
        // is left open.
        try { executor.execute(() -> {
            ClientServiceStatus status;
            // Any exception becomes null and is treated as an unavailable status.
            try { status = portal.clientStatus(63); }
            catch (Exception ignored) { status = null; }
            ClientServiceStatus result = status;
            owner.runOnUiThread(() -> {
                // end() runs before the staleness checks, so the policy is released whatever
                // happens to the result.
                policy.end();
                if (closed || !foreground || generation != foregroundGeneration || owner.isFinishing()
                        || owner.isDestroyed() || activeSession.getAsBoolean() || dialog != null) return;
                // A failed fetch is reported only for manual checks; automatic checks fail
                // silently.
                if (result == null) {
                    if (manual) message(ClientServiceStatusText.Key.UNAVAILABLE);
                    return;
                }
                if (!policy.shouldShow(result, manual)) return;
                // A result with no notice that still passes shouldShow is shown as the plain
                // up-to-date message.
                if (result.notice() == ClientServiceStatus.Notice.NONE)
                    message(ClientServiceStatusText.Key.CURRENT);
                else show(result);
            });
        }); } catch (RejectedExecutionException e) { policy.end(); }
    }

    void recheckAfter(Throwable failure) {
        if (PortalClient.serviceStatusRecheckSuggested(failure)) checkAfterMaintenanceError();
    }

    private boolean eligible(long generation) {
        return launchEligible(closed, foreground, foregroundGeneration, generation,
                owner.isFinishing(), owner.isDestroyed(), activeSession.getAsBoolean());
    }

    /** Foreground, Activity, session, and generation eligibility immediately before launch. */
    static boolean launchEligible(boolean closed, boolean foreground, long foregroundGeneration,
            long requestedGeneration, boolean finishing, boolean destroyed, boolean activeSession) {
        // Every listed condition must hold; any one of them failing blocks the launch.
        return !closed && foreground && foregroundGeneration == requestedGeneration && !finishing
                && !destroyed && !activeSession;
    }

    private void show(ClientServiceStatus status) {
        // Capture the generation so the update click can check it is still current.
        long capturedGeneration = foregroundGeneration;
        if (!eligible(capturedGeneration)) return;
        // The update button and download help appear only when an update is flagged and a URL is
        // present.
        boolean update = status.updateAvailable && status.updateUrl != null;
        String body = word(ClientServiceStatusText.body(status.notice()))
                + (update ? "\n\n" + word(ClientServiceStatusText.Key.DOWNLOAD_HELP) : "");
        AlertDialog.Builder builder = new AlertDialog.Builder(owner)
                .setTitle(word(ClientServiceStatusText.title(status.notice()))).setMessage(body)
                .setNegativeButton(word(ClientServiceStatusText.Key.NOT_NOW), (d, w) -> {})
                .setNeutralButton(word(ClientServiceStatusText.Key.RETRY), (d, w) -> { dialog = null; check(true); });
        // The positive button's click listener is replaced after show() so the click is handled by UpdateClickAction.
        if (update) builder.setPositiveButton(word(ClientServiceStatusText.Key.UPDATE), null);
        AlertDialog next = builder.create();
        showDialog(next);
        // getButton returns the positive button only after the dialog is shown, so its listener is
        // replaced after showDialog.
        if (update) {
            Button positive = next.getButton(DialogInterface.BUTTON_POSITIVE);
            UpdateClickAction action = new UpdateClickAction(
                    () -> eligible(capturedGeneration),
                    () -> dialog == next && next.isShowing(),
                    () -> { if (dialog == next) dialog = null; next.dismiss(); },
                    () -> updateLauncher.open(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(status.updateUrl.toASCIIString()))),
                    () -> { if (eligible(capturedGeneration) && dialog == null)
                                message(ClientServiceStatusText.Key.UNAVAILABLE); });
            // Setting the listener on the button itself stops AlertDialog's default auto-dismiss,
            // so UpdateClickAction decides when the dialog closes.
            positive.setOnClickListener(view -> action.run());
        }
    }

    private void message(ClientServiceStatusText.Key key) {
        showDialog(new AlertDialog.Builder(owner).setTitle(word(ClientServiceStatusText.Key.TITLE))
                .setMessage(word(key)).setPositiveButton(android.R.string.ok, null).create());
    }

    private void showDialog(AlertDialog next) {
        // The listener clears the field only if it still points at this dialog, so a newer dialog
        // is not untracked.
        dialog = next; next.setOnDismissListener(d -> { if (dialog == next) dialog = null; }); next.show();
    }

    private String word(ClientServiceStatusText.Key key) {
        // The text is looked up with the owner's current language tag on every call.
        return ClientServiceStatusText.text(LanguageManager.currentTag(owner), key);
    }

    /**
     * closed is set first so any queued UI callback returns early, then shutdownNow stops the
     * worker.
     */
    @Override
    public void close() { closed = true; foreground(false); portal.cancelInFlightRequest(); executor.shutdownNow(); }
}
