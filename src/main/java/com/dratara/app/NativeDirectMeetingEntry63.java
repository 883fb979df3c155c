/*
 * Hands a CommunicationsActivity over to NativeDirectMeetingsActivity63, with at most one hand-off
 * in progress at a time. open runs on the main thread and keeps a single OriginalLaunch in
 * retained. It registers that launch for activity lifecycle callbacks and starts a worker thread,
 * which loads the account session, route data and trust and rechecks between steps that the launch
 * is still current. When the worker finishes it posts back to the main thread, where
 * observeOriginalOnMain rechecks everything, publishes an OriginalEntry in offered and starts the
 * activity. The new activity claims the entry once in onCreate, and each later accessor
 * revalidates the launch; any failure, or the origin or target stopping, withdraws the launch.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

final class NativeDirectMeetingEntry63 {
    /**
     * Used to bring the worker's completion back to the main looper and to poll while the worker
     * thread is still alive.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The single launch in progress; open sets it and release clears it, both on the main thread,
     * so a second launch cannot start until the first is released.
     */
    private static OriginalLaunch retained;
    /**
     * The entry waiting for the new activity to claim it; claimOriginalOnCreate clears it, so each
     * entry can be claimed only once.
     */
    private static OriginalEntry offered;

    private NativeDirectMeetingEntry63() {
    }

    /**
     * Non-Error failures are recorded and withdraw the launch instead of being thrown, so the
     * caller sees only the preconditions fail loudly. A repeated call while a launch is retained
     * either re-runs observation, if it is the same activity and portal and the activity has not
     * been started yet, or does nothing.
     */
    static void open(CommunicationsActivity actual, PortalClient exactOriginalPortal) {
        main();
        if (!NativeDirectReleaseConfiguration63.selected()) {
            throw new IllegalStateException("Direct profile not selected");
        }
        if (actual == null || exactOriginalPortal == null || actual.isFinishing() || actual.isDestroyed()
                || !actual.hasWindowFocus()) {
            throw new IllegalStateException("Original meeting entry unavailable");
        }
        OriginalLaunch prior = retained;
        if (prior != null) {
            if (prior.origin == actual && prior.originalPortal == exactOriginalPortal && !prior.launchEntered) {
                observeOriginalOnMain(prior);
            }
            return;
        }
        OriginalLaunch original = new OriginalLaunch(actual, exactOriginalPortal);
        retained = original;
        try {
            original.application = actual.getApplicationContext();
            original.actualApplication = actual.getApplication();
            original.callbacksAttempted = true;
            original.actualApplication.registerActivityLifecycleCallbacks(original);
            // Aborts before starting the worker if the launch was withdrawn or replaced while the
            // callbacks were being registered.
            if (original.withdrawn || retained != original) {
                throw unavailable();
            }
            Thread worker = new Thread(null, () -> runOriginal(original),
                    "FrontSupportDirect63Entry", 0L);
            original.actualWorker = worker;
            // observeOriginalOnMain ignores the launch until startReturned is set, so the worker's
            // result is never acted on before start() has returned here.
            original.startEntered = true;
            worker.start();
            original.startReturned = true;
        } catch (Throwable failure) {
            original.remember(failure);
            original.withdraw();
            if (failure instanceof Error) {
                throw (Error) failure;
            }
        }
        // This direct call covers the case where the worker's own post ran before startReturned
        // was set and was therefore ignored. After a withdrawal it only releases the launch.
        observeOriginalOnMain(original);
    }

    /**
     * Every step is bracketed by ioCurrent, so a withdrawal, a replacement launch or a deselected
     * profile aborts the work between steps. The actor and transport are checked again after the
     * routes are fetched. The results go into the launch's volatile fields, which the main thread
     * reads later.
     */
    private static void runOriginal(OriginalLaunch original) {
        // The first Error seen is rethrown once the main thread has been notified.
        Error fatal = null;
        try {
            ioCurrent(original);
            ControllerAccountStore.ActorSession account =
                    ControllerAccountStore.loadActor(original.application);
            ioCurrent(original);
            if (account == null || account.anchor == null
                    || !ControllerAccountStore.actorCurrent(account.anchor)) {
                throw unavailable();
            }
            original.actualAccount = account;
            ioCurrent(original);
            if (!original.origin.originalMeetingTransportCurrent63(
                    original.originalPortal, account.session.token)) {
                throw unavailable();
            }
            original.actualRoutes = NativeDirectReleaseConfiguration63.originalRoutes(
                    original.originalPortal);
            ioCurrent(original);
            if (!original.origin.originalMeetingTransportCurrent63(
                    original.originalPortal, account.session.token)
                    || !ControllerAccountStore.actorCurrent(account.anchor)) {
                throw unavailable();
            }
            original.actualTrust =
                    NativeDirectReleaseConfiguration63.originalTrust();
            ioCurrent(original);
            if (!ControllerAccountStore.actorCurrent(account.anchor)) {
                throw unavailable();
            }
            ioCurrent(original);
            // Only a body that reaches this point counts as a success; observeOriginalOnMain
            // refuses to launch without it.
            original.bodyReturned = true;
        } catch (Throwable failure) {
            original.remember(failure);
            original.withdraw();
            if (failure instanceof Error) {
                fatal = (Error) failure;
            }
        } finally {
            // Set before posting so that the main-thread observation can tell the body has
            // finished, whether it succeeded or not.
            original.bodyUnwound = true;
            try {
                // A false return from post means the main looper did not accept the message.
                // withdraw on this thread only marks the launch, because release is left to the
                // main thread.
                if (!MAIN.post(() -> observeOriginalOnMain(original))) {
                    original.deliveryFailed = true;
                    original.withdraw();
                }
            } catch (Throwable failure) {
                original.remember(failure);
                original.deliveryFailed = true;
                original.withdraw();
                if (failure instanceof Error && fatal == null) {
                    fatal = (Error) failure;
                }
            }
        }
        if (fatal != null) {
            throw fatal;
        }
    }

    /**
     * Runs from open, from the worker's post and from its own delayed re-posts, and every run
     * re-checks all the conditions from scratch. A launch that has already been started, has
     * failed or has been withdrawn is ignored, after any release it needs.
     */
    private static void observeOriginalOnMain(OriginalLaunch original) {
        main();
        if (original.withdrawn) {
            original.release();
        }
        if (retained != original || original.launchEntered || original.withdrawn
                || original.first != null || original.fatal != null) {
            return;
        }
        Thread exact = original.actualWorker;
        if (exact == null || !original.startReturned || !original.bodyUnwound) {
            return;
        }
        // bodyUnwound is set inside the worker's finally block, so the thread can still be alive
        // for a short time afterwards.
        if (exact.isAlive()) {
            // Polls every 16 ms. Runs 1 to 20 each post another check, while the 21st returns
            // without posting, which gives about 320 ms of waiting in all.
            if (++original.localObservations <= 20) {
                try {
                    if (!MAIN.postDelayed(() -> observeOriginalOnMain(original), 16L)) {
                        original.deliveryFailed = true;
                        original.withdraw();
                    }
                } catch (Throwable failure) {
                    original.remember(failure);
                    original.withdraw();
                    if (failure instanceof Error) {
                        throw (Error) failure;
                    }
                }
            }
            return;
        }
        try {
            // Final check on the main thread. Here the actor is checked with the presentation
            // variant, and the origin must still be finishing-free, undestroyed and focused.
            if (!original.bodyReturned || original.deliveryFailed || original.actualAccount == null
                    || original.actualTrust == null
                    || original.actualRoutes == null
                    || !original.origin.originalMeetingTransportCurrent63(
                    original.originalPortal, original.actualAccount.session.token)
                    || original.origin.isFinishing() || original.origin.isDestroyed()
                    || !original.origin.hasWindowFocus()
                    || !ControllerAccountStore.actorPresentationCurrent(original.actualAccount.anchor)) {
                throw unavailable();
            }
            if (retained != original || original.withdrawn || original.first != null) {
                throw unavailable();
            }
            OriginalEntry entry = new OriginalEntry(original);
            original.entry = entry;
            // Published before startActivity so that the new activity's onCreate can find it
            // through claimOriginalOnCreate.
            offered = entry;
            Intent intent = new Intent(original.origin, NativeDirectMeetingsActivity63.class);
            if (!ControllerAccountStore.actorPresentationCurrent(original.actualAccount.anchor)) {
                throw unavailable();
            }
            if (retained != original || original.withdrawn || original.first != null
                    || original.entry != entry || offered != entry) {
                throw unavailable();
            }
            // Setting this before startActivity stops a stop of the origin during the launch from
            // withdrawing it, and stops open from observing again. memoryCurrent later requires
            // launchReturned.
            original.launchEntered = true;
            original.origin.startActivity(intent);
            original.launchReturned = true;
        } catch (Throwable failure) {
            original.remember(failure);
            original.withdraw();
            if (failure instanceof Error) {
                throw (Error) failure;
            }
        }
    }

    /**
     * Used only on the worker thread. It fails on the main looper, on any other thread, or once
     * the launch has been withdrawn, replaced or has failed.
     */
    private static void ioCurrent(OriginalLaunch original) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()
                || Thread.currentThread() != original.actualWorker || original.withdrawn
                || retained != original || original.first != null
                || !NativeDirectReleaseConfiguration63.selected()) {
            throw unavailable();
        }
    }

    /**
     * Called from the new activity's onCreate. It rejects a restored instance (non-null
     * savedState), any class other than NativeDirectMeetingsActivity63, an entry already claimed,
     * and a call with no entry offered.
     */
    static OriginalEntry claimOriginalOnCreate(Activity actual, Bundle savedState)
            throws Exception {
        main();
        OriginalEntry exact = offered;
        if (savedState != null || exact == null || exact.claimed || actual == null
                || actual.getClass() != NativeDirectMeetingsActivity63.class) {
            throw unavailable();
        }
        exact.claimed = true;
        exact.target = actual;
        // The entry is marked claimed and taken out of offered before validation, so a failed
        // claim still uses it up.
        offered = null;
        // memoryCurrent also requires launchReturned, so a claim made before startActivity has
        // returned fails.
        exact.memoryCurrent();
        if (exact.target != actual || exact.withdrawn) {
            throw unavailable();
        }
        return exact;
    }

    private static void main() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Original entry Main required");
        }
    }

    private static Exception unavailable() {
        return new Exception(
                "Original direct meeting entry unavailable; no replacement was started");
    }

    /**
     * State shared by the main thread and the worker. The volatile fields are written on the
     * worker and read on main, and the plain fields are used only on the main thread, where
     * lifecycle callbacks are delivered.
     */
    private static final class OriginalLaunch
            implements Application.ActivityLifecycleCallbacks {
        final CommunicationsActivity origin;
        final PortalClient originalPortal;
        Context application;
        Application actualApplication;
        OriginalEntry entry;
        volatile ControllerAccountStore.ActorSession actualAccount;
        volatile NativeDirectMediaLease63.ConfiguredTrust actualTrust;
        volatile NativeDirectRouteData63 actualRoutes;
        volatile Thread actualWorker;
        volatile Throwable first;
        volatile Error fatal;
        /**
         * Number of delayed polls made while waiting for the worker thread to exit.
         */
        int localObservations;
        volatile boolean startEntered;
        volatile boolean startReturned;
        volatile boolean bodyReturned;
        volatile boolean bodyUnwound;
        volatile boolean deliveryFailed;
        boolean callbacksAttempted;
        boolean launchEntered;
        boolean launchReturned;
        volatile boolean withdrawn;

        OriginalLaunch(CommunicationsActivity exact, PortalClient portal) {
            origin = exact;
            originalPortal = portal;
        }

        /**
         * Synchronized because both threads report failures here. It keeps the first Throwable and
         * the first Error.
         */
        synchronized void remember(Throwable failure) {
            if (first == null) {
                first = failure;
            }
            if (failure instanceof Error && fatal == null) {
                fatal = (Error) failure;
            }
        }

        /**
         * Idempotent. It marks both the launch and any entry already created; on the main thread it
         * also releases the launch.
         */
        void withdraw() {
            withdrawn = true;
            OriginalEntry exact = entry;
            if (exact != null) {
                exact.withdrawn = true;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                release();
            }
        }

        /**
         * Main thread only. Unregisters the callbacks and clears retained so a later open can start.
         */
        private void release() {
            if (retained == this) {
                retained = null;
            }
            if (actualApplication != null) {
                actualApplication.unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void onActivityCreated(Activity actual, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity actual) {
        }

        @Override
        public void onActivityResumed(Activity actual) {
        }

        @Override
        public void onActivityPaused(Activity actual) {
        }

        /**
         * Withdraws when the origin stops before the new activity has been started, or when the
         * claimed target activity stops. onActivityDestroyed uses the same rule.
         */
        @Override
        public void onActivityStopped(Activity actual) {
            if ((actual == origin && !launchEntered)
                    || (entry != null && actual == entry.target)) {
                withdraw();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity actual, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity actual) {
            onActivityStopped(actual);
        }

        @Override
        public String toString() {
            return "OriginalDirect63EntryLaunch[REDACTED_RETAINED_NOT_AUTHORITY]";
        }
    }

    /**
     * A snapshot of the account, trust, portal and routes taken when the activity is started.
     * Every accessor runs memoryCurrent, which checks that the snapshot still matches the launch
     * and that the actor is still current.
     */
    static final class OriginalEntry {
        private final OriginalLaunch launch;
        private final ControllerAccountStore.ActorSession account;
        private final NativeDirectMediaLease63.ConfiguredTrust trust;
        private final PortalClient portal;
        private final NativeDirectRouteData63 routes;
        private boolean claimed;
        private Activity target;
        /**
         * Holds the first flow given to takeOriginalAccountOnIo; later account, route and trust
         * calls must pass the same object.
         */
        private Object originalFlow;
        private boolean accountTaken;
        private volatile boolean withdrawn;

        private OriginalEntry(OriginalLaunch exact) {
            launch = exact;
            account = exact.actualAccount;
            trust = exact.actualTrust;
            portal = exact.originalPortal;
            routes = exact.actualRoutes;
        }

        /**
         * Fails unless the entry and launch are still linked and not withdrawn, the launch
         * finished every stage without a failure, each field matches the launch's field of the
         * same name, and the actor is current.
         */
        private void memoryCurrent() throws Exception {
            if (withdrawn || launch.withdrawn || retained != launch || launch.entry != this
                    || launch.first != null || launch.fatal != null
                    || !launch.startReturned || !launch.bodyReturned
                    || !launch.bodyUnwound || !launch.launchReturned || account == null
                    || account != launch.actualAccount || account.anchor == null
                    || trust == null || trust != launch.actualTrust
                    || portal == null || portal != launch.originalPortal
                    || routes == null || routes != launch.actualRoutes
                    || !originalActorCurrentForCallingThread()) {
                throw unavailable();
            }
            // Repeats the withdrawal and link checks after the actor check has run.
            if (withdrawn || launch.withdrawn || retained != launch || launch.entry != this) {
                throw unavailable();
            }
        }

        /**
         * The main thread uses the presentation check, and any other thread uses the plain actor
         * check.
         */
        private boolean originalActorCurrentForCallingThread() {
            return Looper.myLooper() == Looper.getMainLooper()
                    ? ControllerAccountStore.actorPresentationCurrent(account.anchor)
                    : ControllerAccountStore.actorCurrent(account.anchor);
        }

        void requireTargetOnMain(Activity actual) throws Exception {
            main();
            memoryCurrent();
            if (!claimed || target != actual || actual == null
                    || actual.isFinishing() || actual.isDestroyed()) {
                throw unavailable();
            }
            memoryCurrent();
        }

        /**
         * May be called only once, from the given worker thread, for the claimed target.
         * accountTaken is set before validation, so a failed call still uses up the single take.
         */
        synchronized ControllerAccountStore.ActorSession takeOriginalAccountOnIo(
                Activity actual, Object flow, Thread worker) throws Exception {
            if (Looper.myLooper() == Looper.getMainLooper() || worker == null
                    || Thread.currentThread() != worker || flow == null || !claimed
                    || target != actual || accountTaken) {
                throw unavailable();
            }
            accountTaken = true;
            originalFlow = flow;
            memoryCurrent();
            return account;
        }

        synchronized void requireOriginalAccountOnIo(
                ControllerAccountStore.ActorSession exact, Activity actual,
                Object flow, Thread worker) throws Exception {
            // Each later I/O call must come from the calling worker and pass the same flow object
            // and the same session returned by the take.
            if (Looper.myLooper() == Looper.getMainLooper() || worker == null
                    || Thread.currentThread() != worker || !claimed
                    || target != actual || !accountTaken || originalFlow != flow
                    || exact != account) {
                throw unavailable();
            }
            memoryCurrent();
        }

        NativeDirectRouteData63 originalRoutesOnIo(
                ControllerAccountStore.ActorSession exact, Activity actual,
                Object flow, Thread worker) throws Exception {
            requireOriginalAccountOnIo(exact, actual, flow, worker);
            // Routes and portal are also compared with the launch's current values before they are
            // handed out.
            if (routes != launch.actualRoutes || portal != launch.originalPortal) {
                throw unavailable();
            }
            return routes;
        }

        NativeDirectMediaLease63.ConfiguredTrust originalTrustOnMain(
                Activity actual, Object flow) throws Exception {
            requireTargetOnMain(actual);
            // Trust is available only after the account has been taken, and only with the same
            // flow.
            if (!accountTaken || originalFlow != flow) {
                throw unavailable();
            }
            memoryCurrent();
            return trust;
        }

        /**
         * Marks only this entry as withdrawn, not the launch. A call from any activity other than
         * the claimed target is ignored.
         */
        void withdrawOriginalOnMain(Activity actual) {
            main();
            if (target == actual) {
                withdrawn = true;
            }
        }

        @Override
        public String toString() {
            return "OriginalDirect63ActivityEntry[PRIVATE_NOT_RESTORABLE]";
        }
    }
}
