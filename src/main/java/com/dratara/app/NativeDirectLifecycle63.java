package com.dratara.app;

import android.app.Activity;
import android.os.Looper;

/**
 * Binds one NativeDirectRoom63 to the entry its activity claimed and to the meeting attendance
 * that activity joined. The room is presented only while the entry is current and this lifecycle
 * has not been withdrawn; the registration is opened at most once, on an IO thread.
 */
final class NativeDirectLifecycle63 {
    private final Activity activity;
    private final NativeDirectMeetingEntry63.OriginalEntry entry;
    private final Object flow;
    private final ControllerAccountStore.ActorSession account;
    private final DirectMeetingRegistrationTuple63.Tuple tuple;
    private final boolean host;
    private final DirectMeetingPresentationCustody63 presentation =
            new DirectMeetingPresentationCustody63();
    private volatile RegistrationOpening opening;

    /**
     * flow and account are those the activity passed to and took from
     * entry.takeOriginalAccountOnIo; tuple and host describe its admitted attendance.
     */
    NativeDirectLifecycle63(Activity activity, NativeDirectMeetingEntry63.OriginalEntry entry,
            Object flow, ControllerAccountStore.ActorSession account,
            DirectMeetingRegistrationTuple63.Tuple tuple, boolean host) {
        this.activity = activity;
        this.entry = entry;
        this.flow = flow;
        this.account = account;
        this.tuple = tuple;
        this.host = host;
    }

    /**
     * Attaches the activity as this lifecycle's one presentation; a second activity is refused.
     */
    void reserveOriginalRoomPresentationOnMain(Activity actual) throws Exception {
        main();
        if (actual != activity) {
            throw unavailable();
        }
        entry.requireTargetOnMain(actual);
        if (!presentation.attach(actual)) {
            throw unavailable();
        }
    }

    void requireOriginalRoomPresentationOnMain(Activity actual) throws Exception {
        main();
        entry.requireTargetOnMain(actual);
        if (!presentation.positivePresentation(actual)) {
            throw unavailable();
        }
    }

    /**
     * Ends the presentation for good; later checks fail.
     */
    void withdrawOnMain() {
        main();
        presentation.withdraw(activity);
    }

    /**
     * IO thread only, once. The routes are read from the entry with the same flow that took the
     * account, so they belong to this launch.
     */
    synchronized RegistrationOpening originalRegistrationOpening() throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper() || opening != null
                || presentation.withdrawn() || !presentation.owns(activity)) {
            throw unavailable();
        }
        NativeDirectRouteData63 routes = entry.originalRoutesOnIo(
                account, activity, flow, Thread.currentThread());
        opening = new RegistrationOpening(this, routes);
        opening.requireCurrentForRegistration();
        return opening;
    }

    private static void main() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Original lifecycle Main required");
        }
    }

    private static Exception unavailable() {
        return new Exception("Original direct lifecycle unavailable");
    }

    /**
     * What a registration may use: the launch's routes, the account token and the admitted
     * attendance. Valid only while requireCurrentForRegistration passes.
     */
    static final class RegistrationOpening {
        private final NativeDirectLifecycle63 lifecycle;
        final NativeDirectRouteData63 routes;
        final String accountToken;
        final DirectMeetingRegistrationTuple63.Tuple tuple;
        final boolean host;

        private RegistrationOpening(NativeDirectLifecycle63 lifecycle, NativeDirectRouteData63 routes) {
            this.lifecycle = lifecycle;
            this.routes = routes;
            accountToken = lifecycle.account.session.token;
            tuple = lifecycle.tuple;
            host = lifecycle.host;
        }

        /**
         * Off Main only: the lifecycle must still present its activity, the entry must still hold
         * the same account and flow, and the attendance must not have ended.
         */
        void requireCurrentForRegistration() throws Exception {
            NativeDirectLifecycle63 owner = lifecycle;
            if (Looper.myLooper() == Looper.getMainLooper() || owner.opening != this
                    || owner.presentation.withdrawn() || !owner.presentation.owns(owner.activity)) {
                throw unavailable();
            }
            owner.entry.requireOriginalAccountOnIo(owner.account, owner.activity, owner.flow,
                    Thread.currentThread());
            DirectMeetingRegistrationTuple63.requireSame(tuple, owner.tuple,
                    System.currentTimeMillis());
        }

        @Override
        public String toString() {
            return "OriginalDirect63RegistrationOpening[REDACTED]";
        }
    }
}
