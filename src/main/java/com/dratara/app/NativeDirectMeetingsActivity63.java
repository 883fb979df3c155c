/*
 * Runs a direct meeting from a form on the main thread through a join worker and back to an
 * attached room. The worker posts JOIN, then polls STATUS while the server reports WAITING,
 * publishing each reply in joined. It then posts the admitted tuple to attachOnMain. The withdrawn
 * flag and the joined view are shared between the worker and main. Either side may be the one that
 * ends a joined attendance, so claimLeave lets exactly one of them post LEAVE.
 */
package com.dratara.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.UUID;

/**
 * The one-pair direct meeting screen, started only by NativeDirectMeetingEntry63, which compares
 * its class exactly (so it stays final). It claims the offered entry once in onCreate; without a
 * valid claim it finishes at once and starts nothing in its place. Joining takes the entry's
 * account on a worker, joins the meeting by ID and passcode and waits until admitted; the room is
 * then attached below the form. Stopping withdraws the entry, the lifecycle and the attendance;
 * the room withdraws itself through its own lifecycle callbacks.
 */
public final class NativeDirectMeetingsActivity63 extends Activity {
    /**
     * post appends these paths to routes.apiBase.
     */
    static final String JOIN = "/api/v1/meetings/direct63/join";
    static final String STATUS = "/api/v1/meetings/direct63/status";
    static final String LEAVE = "/api/v1/meetings/direct63/leave";
    /**
     * Status polls while waiting to be admitted: every 2 s for at most 5 minutes.
     */
    private static final long POLL_MILLIS = 2_000L;
    /**
     * 150 polls at 2 000 ms give the 300 s cap.
     */
    private static final int MAX_POLLS = 150;

    /**
     * Workers post view updates and attachment here, because the views are built on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Binds every entry call of this activity's one join flow.
     */
    private final Object flow = new Object();
    private String language = "en";
    private NativeDirectMeetingEntry63.OriginalEntry entry;
    private NativeDirectLifecycle63 lifecycle;
    private NativeDirectRoom63 room;
    private LinearLayout parent;
    private TextView status;
    private EditText code;
    private EditText passcode;
    private Button join;
    /**
     * The volatile fields below are written by the join worker and read on main by withdraw and
     * attachOnMain.
     */
    private volatile boolean withdrawn;
    private volatile NativeDirectRouteData63 routes;
    private volatile ControllerAccountStore.ActorSession account;
    private volatile DirectMeetingLifecycleReceipt63.View joined;
    /**
     * Guarded by claimLeave's monitor.
     */
    private boolean leaveClaimed;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        try {
            // The claim comes before any view is built, so a refused entry returns with no UI at
            // all.
            entry = NativeDirectMeetingEntry63.claimOriginalOnCreate(this, savedState);
        } catch (Exception unavailable) {
            finish();
            return;
        }
        language = LanguageManager.currentTag(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.fronts_background));
        parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 this is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        parent.setPadding(pad, pad, pad, pad);
        scroll.addView(parent);
        setContentView(scroll);
        status = text(NativeMeetingText.Key.JOIN_HINT);
        code = field(NativeMeetingText.Key.ID, InputType.TYPE_CLASS_NUMBER);
        passcode = field(NativeMeetingText.Key.PASSCODE,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        join = new Button(this);
        join.setText(t(NativeMeetingText.Key.JOIN));
        join.setAllCaps(false);
        join.setOnClickListener(view -> joinClicked());
        parent.addView(join);
    }

    /**
     * Once per entry: the account can be taken only once, so a failed join is not retried here.
     */
    private void joinClicked() {
        String meeting = code.getText().toString().trim();
        String secret = passcode.getText().toString();
        // The ID must be exactly nine digits after trimming ("123456789" passes, "12345678" does
        // not) and the passcode non-empty. A taken account blocks a second join.
        if (withdrawn || account != null || !meeting.matches("[0-9]{9}") || secret.isEmpty()) {
            return;
        }
        join.setEnabled(false);
        status.setText(t(NativeMeetingText.Key.CONNECTING));
        // The one-slot array lets the lambda hand its own Thread to the entry calls that take the
        // worker.
        Thread[] worker = new Thread[1];
        worker[0] = new Thread(() -> joinOnIo(worker[0], meeting, secret),
                "FrontSupportDirect63Join");
        worker[0].start();
    }

    private void joinOnIo(Thread worker, String meeting, String secret) {
        try {
            ControllerAccountStore.ActorSession actor =
                    entry.takeOriginalAccountOnIo(this, flow, worker);
            // Set before routes; withdraw posts a leave only when account and routes are both
            // present.
            account = actor;
            routes = entry.originalRoutesOnIo(actor, this, flow, worker);
            String requestId = UUID.randomUUID().toString();
            Map<String, Object> request = DirectMeetingLifecycleReceipt63.join(requestId, meeting, secret);
            DirectMeetingLifecycleReceipt63.View view = DirectMeetingLifecycleReceipt63.view(
                    post(actor, JOIN, request), meeting, requestId, null, System.currentTimeMillis());
            // joined must be published before claimLeave. If withdraw ran earlier it found joined
            // null and claimed nothing, so the worker claims and sends the leave here instead.
            joined = view;
            DirectMeetingLifecycleReceipt63.View late = claimLeave();
            if (late != null) {
                startLeave(actor, late);
            }
            // Each status reply replaces joined, so any later leave uses the newest view.
            for (int polls = 0; "WAITING".equals(view.state); polls++) {
                // Also ends the wait after a late withdrawal, which has already claimed the leave.
                if (polls >= MAX_POLLS || withdrawn) {
                    throw NativeMeetingRegistration63.unavailable();
                }
                main.post(() -> status.setText(t(NativeMeetingText.Key.WAITING)));
                Thread.sleep(POLL_MILLIS);
                // The account is rechecked after every sleep before the next status post.
                entry.requireOriginalAccountOnIo(actor, this, flow, worker);
                view = DirectMeetingLifecycleReceipt63.view(
                        post(actor, STATUS, DirectMeetingLifecycleReceipt63.status(view)),
                        meeting, null, view, System.currentTimeMillis());
                joined = view;
            }
            entry.requireOriginalAccountOnIo(actor, this, flow, worker);
            DirectMeetingLifecycleReceipt63.View admitted = view;
            DirectMeetingRegistrationTuple63.Tuple tuple =
                    DirectMeetingRegistrationTuple63.observedValues(admitted.code,
                            admitted.meetingId, admitted.selfAccountId, admitted.attendanceId,
                            admitted.admissionEpoch, admitted.endsAtMillis);
            // Handler.post returns false when the main looper is quitting; nothing is attached and
            // the flag stops later work.
            if (!main.post(() -> attachOnMain(actor, tuple, admitted.host))) {
                withdrawn = true;
            }
        } catch (Throwable failure) {
            // Every failure, Errors included, is handed to main, where failOnMain rethrows Errors.
            main.post(() -> failOnMain(failure));
        }
    }

    private void attachOnMain(ControllerAccountStore.ActorSession actor,
            DirectMeetingRegistrationTuple63.Tuple tuple, boolean host) {
        // Attaches at most once; a non-null lifecycle means this already ran.
        if (withdrawn || lifecycle != null) {
            return;
        }
        try {
            NativeDirectMediaLease63.ConfiguredTrust trust = entry.originalTrustOnMain(this, flow);
            lifecycle = new NativeDirectLifecycle63(this, entry, flow, actor, tuple, host);
            room = NativeDirectRoom63.attachOriginalOnMain(this, lifecycle, parent, trust);
            status.setText(t(NativeMeetingText.Key.CONNECTED));
        } catch (Throwable failure) {
            failOnMain(failure);
        }
    }

    private void failOnMain(Throwable failure) {
        // status is null if onCreate finished before building views.
        if (status != null) {
            status.setText(t(NativeMeetingText.Key.FAILED));
        }
        withdraw();
        // Exceptions end here after withdrawal; Errors propagate on the main thread.
        if (failure instanceof Error) {
            throw (Error) failure;
        }
    }

    private Map<String, Object> post(ControllerAccountStore.ActorSession actor, String path,
            Map<String, Object> body) throws Exception {
        // ok throws unless the reply is 200 with a body.
        return NativeMeetingRegistration63.ok(NativeMeetingRegistration63.exchange(
                routes, actor.session.token, "POST", path, body));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        // Permission results before the room is attached are dropped.
        if (room != null) {
            room.onOriginalPermissionResult(this, code, permissions, grants);
        }
    }

    @Override
    protected void onStop() {
        // Stopping ends the meeting for good; onDestroy's later call returns at the flag.
        withdraw();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        withdraw();
        super.onDestroy();
    }

    /**
     * Idempotent. Withdraws the entry and lifecycle at once, and leaves a joined attendance on a
     * worker; a failed leave is not retried.
     */
    private void withdraw() {
        if (withdrawn) {
            return;
        }
        // Set before anything else so the worker's loop, attachOnMain and claimLeave all see the
        // withdrawal.
        withdrawn = true;
        if (entry != null) {
            entry.withdrawOriginalOnMain(this);
        }
        if (lifecycle != null) {
            lifecycle.withdrawOnMain();
        }
        // Null while the join reply is still pending; the worker then sends the leave after it
        // sets joined.
        DirectMeetingLifecycleReceipt63.View attendance = claimLeave();
        ControllerAccountStore.ActorSession actor = account;
        // post reads routes, so no leave is possible before the worker has resolved them.
        if (attendance != null && actor != null && routes != null) {
            startLeave(actor, attendance);
        }
    }

    /**
     * Returns the attendance to leave exactly once, after withdrawal and once it is joined.
     */
    private synchronized DirectMeetingLifecycleReceipt63.View claimLeave() {
        // Both withdrawal and a joined view are needed, and the flag makes the handout one-shot
        // across both threads.
        if (!withdrawn || leaveClaimed || joined == null) {
            return null;
        }
        leaveClaimed = true;
        return joined;
    }

    private void startLeave(ControllerAccountStore.ActorSession actor,
            DirectMeetingLifecycleReceipt63.View attendance) {
        // Runs off main because post performs blocking network IO.
        new Thread(() -> {
            try {
                Map<String, Object> request = DirectMeetingLifecycleReceipt63.leave(
                        UUID.randomUUID().toString(), attendance);
                // left checks the reply against the request; any failure is swallowed.
                DirectMeetingLifecycleReceipt63.left(post(actor, LEAVE, request), request);
            } catch (Exception ignored) {
                // The server ends the attendance with the meeting anyway.
            }
        }, "FrontSupportDirect63Leave").start();
    }

    private String t(NativeMeetingText.Key key) {
        // language was read from LanguageManager in onCreate.
        return NativeMeetingText.text(language, key);
    }

    private TextView text(NativeMeetingText.Key key) {
        TextView view = new TextView(this);
        view.setText(t(key));
        view.setTextColor(getColor(R.color.fronts_text));
        // Views are appended to parent in call order, which fixes the form's layout.
        parent.addView(view);
        return view;
    }

    private EditText field(NativeMeetingText.Key hint, int type) {
        EditText view = new EditText(this);
        view.setHint(t(hint));
        view.setInputType(type);
        // Single-line inputs keep the ID and passcode each on one row.
        view.setSingleLine(true);
        view.setTextColor(getColor(R.color.fronts_text));
        parent.addView(view);
        return view;
    }
}
