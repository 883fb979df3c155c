/*
 * Runs one recovery of an external company move for a Host device. A worker thread re-reads the
 * journal record and confirms the existing signing key, logs the account in, reads back the
 * server's move record, completes a registered-agent cold proof and commits an acknowledgement to
 * the journal. Control starts on the main thread (reserveOnMain, startOnMain), passes to a
 * supervisor that starts and joins the worker, and returns to the main looper through posted
 * runnables: either a failure body, or an acknowledgement body whose barrier enqueues publication,
 * and later a current-host body with its own barrier. Each step checks flags shared under one
 * lock, and the first recorded throwable stops all later progress.
 */
package com.dratara.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Each instance is single use: one reservation, one worker thread and one pass through the flag
 * sequence. The worker writes most reference fields, and the main thread and supervisor read them
 * only after the join has observed TERMINATED.
 */
final class HostExternalMoveRecovery62 {
    /**
     * Guards the progress flags, the first failure and the posted bodies. These are read from the
     * main thread, the worker and the supervisor thread.
     */
    private final Object lock = new Object();
    private final HostAssignmentProcessOwner.RecoveryReservation62 reservation;
    private final Context context;
    private final View view;
    private final String device;
    private final String email;
    private String password;
    private String factor;
    private final BooleanSupplier uiCurrent;
    private final Completion completion;
    private final Handler main;
    private final Thread worker;
    /**
     * Names the step that was running when a failure was recorded. run advances it before each
     * step, and queueFailureOnOriginalSupervisor62 copies it into the report.
     */
    private HostSignInFailure60.Stage failureStage = HostSignInFailure60.Stage.LOCAL_JOURNAL;
    /**
     * Progress flags, each set once in path order: started by startOnMain, entered and
     * normalReturned by the worker, terminatedObserved by the supervisor, then the main-body,
     * barrier and publication flags on the main thread.
     */
    private boolean started;
    private boolean entered;
    private boolean normalReturned;
    private boolean terminatedObserved;
    private boolean mainEntered;
    private boolean mainReturned;
    private boolean mainBodyNormalCandidate;
    private boolean completionBarrierPostReturned;
    private boolean completionBarrierEntered;
    private boolean publicationEnqueueReturned;
    private boolean failurePostReturned;
    private boolean loginReturnedNormally;
    private boolean cleanupIssued;
    private boolean cleanupReturned;
    /**
     * The failure runnable posted to main; receiveFailureOnMain62 accepts only this exact
     * instance.
     */
    private FailureBody62 originalFailureBody62;
    /**
     * First throwable recorded by fail; any non-null value turns every later check into a refusal.
     */
    private Throwable first;
    private Throwable cleanupFailure;
    private PortalClient portal;
    private PortalClient.AccountSession ownerSession;
    /**
     * Portal base URL captured before login; it is re-validated against the portal's current value
     * before and after each remote step, and must stay equal.
     */
    private String base;
    private GuestHostCredentialStore.OriginalSigningIdentity59 key;
    private GuestHostCredentialStore.OriginalKeyObservation61 observation;
    private HostAssignmentJournal59 store;
    private HostAssignmentJournal59.RecoveryImage62 image;
    private String host;
    /**
     * SHA-256 of the decrypted host credential, passed into the readback expectation check.
     */
    private String credentialHash;
    private String sessionHash;
    private Map<String, Object> recovered;
    private CapabilityAuthorizationState floors;
    private Challenge challenge;
    private ColdProof cold;
    private HostRegisteredAgentHttp61.Request registeredRequest;
    private HostRegisteredAgentHttp61.Result registeredResult;
    private HostRegisteredAgentHttp61.Material registeredMaterial;
    private HostAssignmentJournal59.RecoveryAcknowledged62 acknowledgement;
    /**
     * Every POST made through post is appended here, so later checks can audit that each one
     * finished within its time limit and with all its streams closed.
     */
    private final List<Phase> phases = new ArrayList<>();
    private boolean postReturned;
    private MainBody62 originalMainBody62;
    private MainBody62 originalCompletionBarrier62;

    private HostExternalMoveRecovery62(
            HostAssignmentProcessOwner.RecoveryReservation62 reservation,
            Context context,
            View view,
            String device,
            String email,
            String password,
            String factor,
            BooleanSupplier uiCurrent,
            Completion completion
    ) throws Exception {
        // Construction is allowed only on the main looper, with the view attached and shown, the
        // UI still current and a completion present; any miss throws held before a field is set.
        if (Looper.myLooper() != Looper.getMainLooper() || view == null
                || !view.isAttachedToWindow() || !view.isShown() || uiCurrent == null
                || !uiCurrent.getAsBoolean() || completion == null) {
            throw held();
        }
        this.reservation = Objects.requireNonNull(reservation);
        // The reservation must also accept this exact view and UI check on main before any state
        // is kept.
        reservation.requireExactViewOnMain62(context, view, uiCurrent);
        // Only the application context is kept, so the recovery does not hold the caller's
        // context.
        this.context = context.getApplicationContext();
        this.view = view;
        // Device and email are canonicalized once here, so later comparisons against the session
        // and the readback use the same forms.
        this.device = HostRegisteredAgentProtocol61.canonicalDevice(device);
        this.email = CompanyTeamMembersModel.normalizeEmail(email);
        this.password = Objects.requireNonNull(password);
        this.factor = Objects.requireNonNull(factor);
        this.uiCurrent = uiCurrent;
        this.completion = completion;
        this.main = new Handler(Looper.getMainLooper());
        // The worker is created but not started; only superviseOnOriginalOwner62 starts it, after
        // the reservation has enqueued this owner.
        this.worker = new Thread(this::run, "front-support-external-move-recovery62");
        // Daemon, so a stuck recovery does not keep the process alive.
        worker.setDaemon(true);
    }

    /**
     * Builds the owner and then attaches it to the reservation on main. If construction throws,
     * nothing is attached.
     */
    static HostExternalMoveRecovery62 reserveOnMain(
            HostAssignmentProcessOwner.RecoveryReservation62 reservation,
            Context context,
            View view,
            String device,
            String email,
            String password,
            String factor,
            BooleanSupplier uiCurrent,
            Completion completion
    ) throws Exception {
        HostExternalMoveRecovery62 owner = new HostExternalMoveRecovery62(
                reservation, context, view, device, email, password, factor, uiCurrent, completion);
        reservation.attachOnMain62(owner);
        return owner;
    }

    /**
     * The looper is tested before requireMain, so the view and UI checks never run off main.
     */
    void startOnMain() throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw held();
        }
        requireMain();
        synchronized (lock) {
            // A second start, or a start after any recorded failure, is refused; started is set
            // under the lock before the reservation is told.
            if (started || first != null) {
                throw held();
            }
            started = true;
        }
        reservation.enqueueOnMain62(this);
    }

    /**
     * Exposes the worker thread so the reservation can compare threads; it is not started here.
     */
    Thread originalWorker62() {
        return worker;
    }

    /**
     * Runs on the supervisor thread chosen by the reservation. The worker is started and joined
     * here, so when this method continues the worker has finished and its fields can be read.
     */
    void superviseOnOriginalOwner62(HostAssignmentProcessOwner.RecoveryReservation62 published)
            throws Exception {
        // Only the reservation this owner was built with may supervise it; the check is by
        // identity.
        if (published != reservation) throw held();
        reservation.requireSupervisor62(this);
        try {
            worker.start();
            worker.join();
            boolean mustFailClosed;
            synchronized (lock) {
                // A TERMINATED state is required before the outcome is judged; otherwise the
                // method returns without posting either body.
                terminatedObserved = worker.getState() == Thread.State.TERMINATED;
                if (!terminatedObserved) return;
                // A run is treated as failed if any throwable was recorded or if the worker never
                // reached normalReturned.
                mustFailClosed = first != null || !normalReturned;
            }
            if (mustFailClosed) {
                queueFailureOnOriginalSupervisor62();
                return;
            }
            // The supervisor is re-checked after the join, because time passed while the worker
            // ran.
            reservation.requireSupervisor62(this);
            synchronized (lock) {
                // The acknowledgement body can be created only once per owner.
                if (originalMainBody62 != null) throw held();
                originalMainBody62 = new MainBody62(this, false);
                // Handler.post returns false when the main looper is exiting; that is recorded as
                // a failure and no acknowledgement reaches the UI.
                postReturned = main.post(originalMainBody62);
                if (!postReturned) fail(held());
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt status before recording the failure and rethrowing, so
            // callers still see the interrupt.
            Thread.currentThread().interrupt();
            fail(exception);
            throw exception;
        } catch (RuntimeException | Error exception) {
            fail(exception);
            throw exception;
        }
    }

    /**
     * Worker-side gate used by every remote and journal step. It needs the reservation's worker
     * check, this exact thread, the started and entered flags, no recorded failure, no interrupt
     * and a current UI.
     */
    void requireWorker() throws Exception {
        reservation.requireWorker62(this);
        synchronized (lock) {
            if (Thread.currentThread() != worker || !started || !entered
                    || first != null || Thread.currentThread().isInterrupted()) {
                throw held();
            }
        }
        // The UI check runs outside the lock, because the supplier is caller code.
        if (!uiCurrent.getAsBoolean()) throw held();
    }

    /**
     * Main-thread gate: reservation check, main looper, view attached and shown, UI still current.
     */
    private void requireMain() throws Exception {
        reservation.requireMain62();
        if (Looper.myLooper() != Looper.getMainLooper() || !view.isAttachedToWindow()
                || !view.isShown() || !uiCurrent.getAsBoolean())
            throw held();
    }

    /**
     * Worker body. Each step throws held or lets a library exception propagate; the catch turns
     * any of them into the first failure, and the finally signs out if login had already
     * succeeded.
     */
    private void run() {
        try {
            synchronized (lock) {
                // entered is set once. A second call of run, from any thread, is refused before it
                // touches the journal.
                if (Thread.currentThread() != worker || entered || first != null) {
                    throw held();
                }
                entered = true;
            }
            requireWorker();
            // Reads the journal record and derives the recovery image for this device and email;
            // image.expectation() supplies the request id used by the readback.
            store = reservation.originalStore62(this);
            HostAssignmentJournal59.RawRecord raw = store.readOriginal();
            image = store.observeExternalRecovery62(this, raw, device, email);
            // From here on, a failure is reported at the existing-key stage until login begins.
            failureStage = HostSignInFailure60.Stage.EXISTING_SIGNING_KEY;
            // The key observation is kept so that requireOriginal can later confirm that the key
            // it saw has not changed.
            observation = GuestHostCredentialStore.observeOriginalExistingKey61(context);
            key = observation.existingKey();
            key.requireExistingUpgradeIdentity59();
            // Decrypts the host credential from the image. It is sent as a header on each POST and
            // hashed for the expectation check.
            host = store.decryptExternalRecovery62(image);
            credentialHash = hash(host);
            floors = new CapabilityAuthorizationState(context, device);
            portal = new PortalClient(context);
            base = PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
            failureStage = HostSignInFailure60.Stage.ACCOUNT_LOGIN;
            long loginStarted = System.nanoTime();
            // Login is timed from loginStarted, so the 30 second bound covers the call itself.
            ownerSession = portal.login(email, password, factor);
            // The password and second factor are dropped as soon as login returns; the finally
            // block repeats this for paths that throw earlier.
            password = null;
            factor = null;
            // The session must belong to the same normalized email, and the portal base URL must
            // not have changed during login.
            if (ownerSession == null || !email.equals(ownerSession.email())
                    || !base.equals(PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59()))) {
                throw held();
            }
            // The session token must canonicalize to 32 bytes, or this throws before the login
            // counts as returned. Once loginReturnedNormally is set, any later failure triggers
            // logout.
            HostRegisteredAgentProtocol61.canonicalBytes(ownerSession.token(), 32);
            loginReturnedNormally = true;
            // A negative difference or one of at least 30 s (30_000_000_000 ns) is refused. Since
            // the flag is already set, that refusal also causes logout.
            if (System.nanoTime() - loginStarted < 0L
                    || System.nanoTime() - loginStarted >= 30_000_000_000L) {
                throw held();
            }
            sessionHash = hash(HostRegisteredAgentProtocol61.canonicalBytes(ownerSession.token(), 32));
            // Re-checks that the key, image and base URL are unchanged before the first
            // authenticated POST.
            requireOriginal();
            failureStage = HostSignInFailure60.Stage.REGISTRATION_LOCATION61;
            // Failures from here until the cold proof are reported at the registration-location
            // stage.
            recovered = post("/api/v1/companies/host-move61/host-readback62", Map.of("protocol", "2",
                    "requestId", image.expectation().get("requestId"), "deviceId", device));
            // Replaces the raw readback with the result of checking it against the journal
            // expectation, the key hash, the credential hash, the recorded floor and the current
            // wall clock. Later destination checks read from this checked map.
            recovered = HostExternalMoveRecoveryValues62.ownerReadbackExpectation(recovered,
                    image.expectation(), image.originalSource(), image.originalPreparation(),
                    image.originalReceipt(), image.recoveryReceipt(), device,
                    key.publicKeyHash59(), credentialHash, floors.greatestRecordedMetadata59(),
                    System.currentTimeMillis());
            requireOriginal();
            failureStage = HostSignInFailure60.Stage.COLD_PROOF;
            // Opens the registered-agent exchange bound to this owner, portal, session, key,
            // store, original record, device and floors; those objects call back into
            // requireRegisteredSource62 and related methods.
            registeredRequest = HostRegisteredAgentHttp61.openExternalRecovery62(
                    this, portal, ownerSession, key, store, image.original(), device, floors);
            registeredResult = registeredRequest.verify();
            // The result must say registered and must belong to this recovery's store and original
            // record.
            if (!registeredResult.registered()
                    || !registeredResult.belongsToRecovery62(this, store, image.original())) {
                throw held();
            }
            Map<String, Object> scope = registeredResult.scopeForStore();
            // The returned scope must agree field by field with the checked readback before any
            // journal commit.
            requireDestination(scope);
            requireOriginal();
            // Every POST made so far must have closed within its own limit.
            requireNormal();
            failureStage = HostSignInFailure60.Stage.COLD_COMMIT;
            // The ColdProof ties the image, result and scope to this owner; the journal calls back
            // into it while acknowledging.
            cold = new ColdProof(this, image, registeredResult, scope);
            // The acknowledgement returned here is set on this owner, but
            // ColdProof.retainActualAcknowledgement62 refuses when one is already set, so the
            // journal must call it before this assignment or not at all.
            acknowledgement = store.acknowledgeExternalRecovery62(image, cold);
            HostAssignmentJournal59.RegisteredCommitted61 commit =
                    acknowledgement.actualRegisteredCommit62(this, registeredResult);
            // Material is retained against the exact commit recorded in the acknowledgement.
            registeredMaterial = registeredRequest.retain(commit);
            // Re-checks the key and the phases after the journal write.
            requireAfterJournal();
            synchronized (lock) {
                // normalReturned is the only sign of success the supervisor reads; it is set last,
                // under the lock.
                normalReturned = true;
            }
        } catch (Exception | Error exception) {
            fail(exception);
        } finally {
            // Cleared again for paths that threw before reaching the clearing that follows login.
            password = null;
            factor = null;
            boolean failed;
            synchronized (lock) {
                failed = first != null;
            }
            // A failed run still signs the account session out once login has returned.
            if (failed && loginReturnedNormally) {
                try {
                    // Logout is allowed once, from the worker, only when the session and base URL
                    // still match those captured at login.
                    if (Thread.currentThread() != worker || cleanupIssued || ownerSession == null
                            || portal == null || !email.equals(ownerSession.email())
                            || !base.equals(PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59()))) {
                        throw held();
                    }
                    // Set before the call, so a throwing logout is never retried.
                    cleanupIssued = true;
                    long logoutStarted = System.nanoTime();
                    portal.logout(ownerSession.token());
                    long elapsed = System.nanoTime() - logoutStarted;
                    // Logout gets the same 30 second bound as login; a slow logout is recorded as
                    // cleanup failure but still counts as issued.
                    if (elapsed < 0L || elapsed >= 30_000_000_000L) throw held();
                    cleanupReturned = true;
                } catch (Exception | Error exception) {
                    // The cleanup failure is kept separately. fail keeps the first throwable, so
                    // the earlier run failure stays the reported cause.
                    cleanupFailure = exception;
                    fail(exception);
                }
            }
        }
    }

    /**
     * Runs on the supervisor after a failed run and converts the first throwable into a report.
     * Exactly one failure body is posted.
     */
    private void queueFailureOnOriginalSupervisor62() throws Exception {
        reservation.requireSupervisor62(this);
        synchronized (lock) {
            if (!terminatedObserved || worker.isAlive() || first == null
                    || originalFailureBody62 != null) {
                throw held();
            }
            HostSignInFailure60.Report report;
            // Portal exceptions carry their status and code. Failures already classified keep
            // their own code and HTTP status. Anything else is reported as UNVERIFIED with status
            // 0, all at the stage recorded when the failure happened.
            if (first instanceof PortalClient.PortalException exception) {
                report = HostSignInFailure60.report(
                        failureStage, exception.status, exception.code);
            } else if (first instanceof HostSignInFailure60.Failure exception) {
                report = HostSignInFailure60.report(
                        failureStage, exception.code, exception.httpStatus);
            } else {
                report = HostSignInFailure60.report(
                        failureStage, HostSignInFailure60.Code.UNVERIFIED, 0);
            }
            originalFailureBody62 = new FailureBody62(this, report);
            failurePostReturned = main.post(originalFailureBody62);
            if (!failurePostReturned) {
                throw held();
            }
        }
    }

    /**
     * Delivers the failure report to the completion on main. The body must be the one posted, and
     * the worker must be seen as terminated.
     */
    private void receiveFailureOnMain62(FailureBody62 body) {
        try {
            requireMain();
            synchronized (lock) {
                // Any mismatch is recorded by fail and the completion is not called.
                if (body != originalFailureBody62 || body.owner != this
                        || !failurePostReturned || first == null
                        || !terminatedObserved || worker.isAlive()) {
                    throw held();
                }
            }
            completion.failed(this, body.report);
        } catch (Exception | Error exception) {
            fail(exception);
        }
    }

    /**
     * Binds a cold proof to one owner, one recovery image and one registered result. The journal
     * uses it to fetch the scope, readback and result, and each accessor first re-runs this
     * owner's checks.
     */
    static final class ColdProof {
        private final HostExternalMoveRecovery62 owner;
        private final HostAssignmentJournal59.RecoveryImage62 image;
        private final HostRegisteredAgentHttp61.Result registered;
        private final Map<String, Object> scope;

        private ColdProof(
                HostExternalMoveRecovery62 owner,
                HostAssignmentJournal59.RecoveryImage62 image,
                HostRegisteredAgentHttp61.Result registered,
                Map<String, Object> scope
        ) {
            this.owner = owner;
            this.image = image;
            this.registered = registered;
            // The scope is frozen at construction, so later calls return the same map that was
            // checked in run.
            this.scope = HostExternalCompanyMoveProtocol62.freeze(scope);
        }

        /**
         * True only for the owner and image it was built with, and only while that owner still
         * holds this proof as its cold.
         */
        boolean belongsTo(HostExternalMoveRecovery62 expected,
                HostAssignmentJournal59.RecoveryImage62 expectedImage) {
            return owner == expected && image == expectedImage && owner.cold == this;
        }

        /**
         * The scope is returned only while the original key, image and base are unchanged and the
         * scope still matches the readback.
         */
        Map<String, Object> scopeForJournal() throws Exception {
            owner.requireOriginal();
            owner.requireDestination(scope);
            return scope;
        }

        /**
         * Returns the owner's checked readback map, not the scope, after the same checks.
         */
        Map<String, Object> actualReadbackForJournal() throws Exception {
            owner.requireOriginal();
            owner.requireDestination(scope);
            return owner.recovered;
        }

        /**
         * The result must still be the owner's current result and must belong to its store and
         * original record.
         */
        HostRegisteredAgentHttp61.Result actualRegisteredResultForJournal() throws Exception {
            if (owner.registeredResult != registered
                    || !registered.belongsToRecovery62(owner, owner.store, image.original())) {
                throw held();
            }
            return registered;
        }

        /**
         * Stores the journal's acknowledgement once. It must be non-null, must belong to this
         * owner and proof, and must arrive while the worker gate holds.
         */
        void retainActualAcknowledgement62(
                HostAssignmentJournal59.RecoveryAcknowledged62 actual
        ) throws Exception {
            owner.requireWorker();
            if (owner.acknowledgement != null || actual == null
                    || !actual.belongsTo(owner, this)) {
                throw held();
            }
            owner.acknowledgement = actual;
        }

        /**
         * The post-journal checks, plus the result's own floor check after the commit.
         */
        void requireOriginalAfterJournal() throws Exception {
            owner.requireAfterJournal();
            owner.requireDestination(scope);
            registered.requireFloorAfterCommit();
        }
    }

    /**
     * Holds challenge fields and their canonical text for signing with the existing key. Access
     * goes through the owner's challenge field and key.
     */
    static final class Challenge {
        private final HostExternalMoveRecovery62 owner;
        private final Map<String, Object> fields;
        private final String canonical;

        private Challenge(
                HostExternalMoveRecovery62 owner, Map<String, Object> fields, String canonical) {
            this.owner = owner;
            this.fields = HostExternalCompanyMoveProtocol62.freeze(fields);
            this.canonical = canonical;
        }

        /**
         * Returns the canonical text only when this object is the owner's current challenge, the
         * key is the same object as the owner's key, and the key's public hash matches the
         * challenge's identityKeyHash field.
         */
        String canonicalForExistingKey(
                GuestHostCredentialStore.OriginalSigningIdentity59 expected) throws Exception {
            owner.requireOriginal();
            requireFresh();
            if (owner.challenge != this || owner.key != expected
                    || !expected.publicKeyHash59().equals(fields.get("identityKeyHash"))) {
                throw held();
            }
            return canonical;
        }

        /**
         * The time check is delegated to HostRegisteredAgentProtocol61.currentTime with the
         * current wall clock; it throws when the fields are out of range.
         */
        private void requireFresh() throws Exception {
            HostRegisteredAgentProtocol61.currentTime(fields, System.currentTimeMillis());
        }
    }

    /**
     * Each call makes a new Phase; adding it before posting means even a failed POST is listed for
     * the phase audits.
     */
    private Map<String, Object> post(String path, Map<String, Object> body) throws Exception {
        Phase phase = new Phase(path);
        phases.add(phase);
        return phase.post(body);
    }

    /**
     * Worker-side recheck that the recovery still rests on its original facts. Image, key
     * observation and key identity, and the portal base URL are each confirmed.
     */
    private void requireOriginal() throws Exception {
        requireWorker();
        image.requireOriginal();
        observation.requireUnchanged();
        if (observation.existingKey() != key) {
            throw held();
        }
        key.requireExistingUpgradeIdentity59();
        if (!base.equals(PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59()))) {
            throw held();
        }
        // requireWorker runs again at the end, so an interrupt, a failure or a stale UI arising
        // during these checks still stops the caller.
        requireWorker();
    }

    /**
     * Used once the journal has been written. The image and base checks are replaced by the audit
     * of every phase.
     */
    private void requireAfterJournal() throws Exception {
        requireWorker();
        observation.requireUnchanged();
        if (observation.existingKey() != key) {
            throw held();
        }
        requireNormal();
    }

    /**
     * Confirms that the server scope names the same device, owner, destination company, key,
     * credential and head as the checked readback.
     */
    void requireDestination(Map<String, Object> scope) throws Exception {
        HostRegisteredAgentProtocol61.tuple(scope);
        // Each pair maps a scope key to a readback key. Company, revision and sequence have
        // different names on the two sides, for example scope companyId against readback
        // destinationCompanyId.
        String[][] pairs = {
                {"deviceId", "deviceId"},
                {"provenanceOwnerAccountId", "provenanceOwnerAccountId"},
                {"companyId", "destinationCompanyId"},
                {"identityKeyHash", "identityKeyHash"},
                {"credentialHash", "credentialHash"},
                {"headRevision", "resultRevision"},
                {"headSequence", "resultSequence"},
        };
        for (String[] pair : pairs) {
            if (!Objects.equals(scope.get(pair[0]), recovered.get(pair[1]))) {
                throw held();
            }
        }
        // The scope's authorizationVersion must equal the readback's decimal text and must not be
        // below the greatest recorded floor. For example, scope 7 with readback "7" and floor 5
        // passes; a floor of 8 refuses.
        if (HostRegisteredAgentProtocol61.number(scope, "authorizationVersion") != HostExternalCompanyMoveProtocol62.decimal(
                HostExternalCompanyMoveProtocol62.text(recovered, "authorizationVersion"), true)
                || HostRegisteredAgentProtocol61.number(scope, "authorizationVersion")
                < floors.greatestRecordedMetadata59()) {
            throw held();
        }
    }

    /**
     * Boolean form for the registered-agent objects. Before the acknowledgement it uses the
     * original checks; after it, the post-journal checks plus the acknowledgement's own check.
     */
    boolean registeredWorkerCurrent62() {
        try {
            if (acknowledgement == null) {
                requireOriginal();
            } else {
                requireAfterJournal();
                acknowledgement.requireExactAfterAcknowledgement62();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Called by the registered-agent request to prove it was opened with this owner's exact
     * objects. The check compares identities, needs the readback done and needs no acknowledgement
     * yet.
     */
    void requireRegisteredSource62(
            PortalClient expectedPortal,
            PortalClient.AccountSession session,
            GuestHostCredentialStore.OriginalSigningIdentity59 expectedKey,
            HostAssignmentJournal59 expectedStore,
            HostAssignmentJournal59.RawRecord raw,
            String expectedDevice,
            CapabilityAuthorizationState expectedFloors
    ) throws Exception {
        requireOriginal();
        if (recovered == null || portal != expectedPortal || ownerSession != session
                || key != expectedKey || store != expectedStore
                || image.original() != raw || !device.equals(expectedDevice)
                || floors != expectedFloors || acknowledgement != null) {
            throw held();
        }
    }

    /**
     * Hands out the decrypted host credential only after the readback has been checked.
     */
    String originalCredentialForRegistered62() throws Exception {
        requireOriginal();
        if (recovered == null) {
            throw held();
        }
        return host;
    }

    /**
     * Confirms that the request, result and commit are the exact ones this owner holds, and that
     * the commit belongs to this store and original record.
     */
    void requireRegisteredAcknowledgement62(
            HostRegisteredAgentHttp61.Request request,
            HostRegisteredAgentHttp61.Result result,
            HostAssignmentJournal59.RegisteredCommitted61 commit
    ) throws Exception {
        requireAfterJournal();
        if (registeredRequest != request || registeredResult != result
                || acknowledgement == null
                || acknowledgement.actualRegisteredCommit62(this, result) != commit
                || !commit.belongsTo(store, image.original(), result)) {
            throw held();
        }
        acknowledgement.requireExactAfterAcknowledgement62();
    }

    /**
     * Checked from outside the worker, so it reads flags under the lock instead of calling
     * requireWorker. The run must be done, the worker seen as terminated, the main body returned
     * and the material retained.
     */
    void requireRegisteredMaterialCustody62(
            HostRegisteredAgentHttp61.Request request,
            HostRegisteredAgentHttp61.Result result,
            HostAssignmentJournal59.RegisteredCommitted61 commit
    ) throws Exception {
        reservation.requireCurrentMaterial62(this);
        synchronized (lock) {
            if (first != null || !normalReturned || !terminatedObserved || !mainReturned
                    || !postReturned || registeredRequest != request
                    || registeredResult != result || registeredMaterial == null
                    || acknowledgement == null) {
                throw held();
            }
        }
        if (acknowledgement.actualRegisteredCommit62(this, result) != commit) {
            throw held();
        }
        acknowledgement.requireExactAfterAcknowledgement62();
        observation.requireUnchanged();
        if (observation.existingKey() != key) {
            throw held();
        }
    }

    /**
     * The full normal-path condition: no failure, every flag of the worker, main and barrier steps
     * set, the worker terminated, and the material and acknowledgement present.
     */
    boolean normalPublicationCurrent62() {
        synchronized (lock) {
            return first == null && normalReturned && terminatedObserved
                    && mainEntered && mainReturned && postReturned
                    && mainBodyNormalCandidate && completionBarrierPostReturned
                    && completionBarrierEntered && publicationEnqueueReturned
                    && worker.getState() == Thread.State.TERMINATED
                    && !worker.isAlive()
                    && registeredMaterial != null && acknowledgement != null;
        }
    }

    PortalClient.AccountSession actualSessionIdentity62() {
        return ownerSession;
    }

    /**
     * Returns the key observation for a later move, only after publication is current for the same
     * reservation.
     */
    GuestHostCredentialStore.OriginalKeyObservation61 actualObservationForNextMove62(
            HostAssignmentProcessOwner.RecoveryReservation62 expectedReservation
    ) throws Exception {
        if (expectedReservation != reservation || !normalPublicationCurrent62()
                || observation == null || key == null) {
            throw held();
        }
        return observation;
    }

    /**
     * True only for the retained material and the fresh journal record from the acknowledgement,
     * with the material bound to this request, result, portal and session.
     */
    boolean belongsToActualMaterial62(
            HostRegisteredAgentHttp61.Material material,
            HostAssignmentJournal59.RawRecord raw
    ) {
        return normalPublicationCurrent62() && material == registeredMaterial
                && acknowledgement.fresh() == raw
                && material.belongsTo(registeredRequest, raw, registeredResult, portal, ownerSession);
    }

    /**
     * Shared gate for the four publication getters on the supervisor. The reservation must match,
     * the normal path must be complete, and the key, the material's signer and the material
     * version against the floor must all be unchanged.
     */
    private void requirePublicationOnSupervisor62(
            HostAssignmentProcessOwner.RecoveryReservation62 expectedReservation
    ) throws Exception {
        if (expectedReservation != reservation) {
            throw held();
        }
        reservation.requireSupervisor62(this);
        if (!normalPublicationCurrent62()) {
            throw held();
        }
        acknowledgement.requireExactAfterAcknowledgement62();
        observation.requireUnchanged();
        if (observation.existingKey() != key
                || !registeredMaterial.matchesSigner(key)
                || registeredMaterial.version() < floors.greatestRecordedMetadata59()) {
            throw held();
        }
        registeredResult.requireCurrentRecoveryPublication62(this);
        requireNormalForPublication62();
    }

    /**
     * Repeats the phase audit without requireWorker, because this runs on the supervisor after the
     * worker has ended.
     */
    private void requireNormalForPublication62() throws Exception {
        for (Phase phase : phases) {
            long elapsed = phase.closed - phase.began;
            if (phase.failure != null || !phase.returned || !phase.outputClosed
                    || !phase.inputClosed || !phase.disconnected || elapsed < 0L
                    || elapsed >= 15_000_000_000L) {
                throw held();
            }
        }
    }

    HostRegisteredAgentHttp61.Material actualMaterialForPublication62(
            HostAssignmentProcessOwner.RecoveryReservation62 expectedReservation) throws Exception {
        requirePublicationOnSupervisor62(expectedReservation);
        return registeredMaterial;
    }

    HostAssignmentJournal59.RawRecord actualRawForPublication62(
            HostAssignmentProcessOwner.RecoveryReservation62 expectedReservation) throws Exception {
        requirePublicationOnSupervisor62(expectedReservation);
        return acknowledgement.fresh();
    }

    PortalClient actualPortalForPublication62(
            HostAssignmentProcessOwner.RecoveryReservation62 expectedReservation) throws Exception {
        requirePublicationOnSupervisor62(expectedReservation);
        return portal;
    }

    PortalClient.AccountSession actualSessionForPublication62(
            HostAssignmentProcessOwner.RecoveryReservation62 expectedReservation) throws Exception {
        requirePublicationOnSupervisor62(expectedReservation);
        return ownerSession;
    }

    /**
     * Worker-side audit of every phase; each phase also re-runs the worker gate.
     */
    private void requireNormal() throws Exception {
        for (Phase phase : phases) {
            phase.requireNormal();
        }
    }

    /**
     * First main-thread body after a normal run. It checks the terminated worker and the
     * acknowledgement, calls the completion, then posts a barrier so that the return of
     * acknowledged is observed on a later loop turn.
     */
    private void receiveOnMain(MainBody62 body) {
        try {
            requireMain();
            synchronized (lock) {
                if (body != originalMainBody62 || body.owner != this || body.barrier
                        || first != null || !normalReturned || !terminatedObserved
                        || !postReturned || mainEntered || worker.isAlive()
                        || worker.getState() != Thread.State.TERMINATED
                        || acknowledgement == null
                        || !acknowledgement.belongsTo(this, cold)) {
                    throw held();
                }
                // mainEntered is set before the completion runs, so a second delivery of the same
                // body is refused.
                mainEntered = true;
            }
            // Caller code runs here outside the lock; the main-thread checks are repeated
            // afterwards because it may have changed the view or UI state.
            completion.acknowledged(this, acknowledgement);
            requireMain();
            synchronized (lock) {
                if (originalCompletionBarrier62 != null) {
                    throw held();
                }
                mainBodyNormalCandidate = true;
                // mainBodyNormalCandidate is set only after acknowledged returned without
                // throwing.
                originalCompletionBarrier62 = new MainBody62(this, true);
            }
            boolean posted = main.post(originalCompletionBarrier62);
            synchronized (lock) {
                completionBarrierPostReturned = posted;
            }
            if (!posted) {
                throw held();
            }
        } catch (Exception | Error exception) {
            fail(exception);
        }
    }

    /**
     * Barrier body. Running it shows that the earlier main body finished; mainReturned is set here
     * and publication is then enqueued through the reservation.
     */
    private void observeCompletedMainOnNextLoop62(MainBody62 body) {
        try {
            requireMain();
            synchronized (lock) {
                if (body != originalCompletionBarrier62 || body.owner != this
                        || !body.barrier || first != null || !mainEntered
                        || !mainBodyNormalCandidate || !completionBarrierPostReturned
                        || completionBarrierEntered || mainReturned || !postReturned
                        || !normalReturned || !terminatedObserved) {
                    throw held();
                }
                completionBarrierEntered = true;
                mainReturned = true;
            }
            // The reservation is expected to call recordPublicationEnqueueReturnedOnMain62 back;
            // normalPublicationCurrent62 stays false until it does.
            reservation.enqueuePublicationOnMain62(this);
        } catch (Exception | Error exception) {
            fail(exception);
        }
    }

    /**
     * Marks once, on main, that publication was enqueued after the barrier ran.
     */
    void recordPublicationEnqueueReturnedOnMain62(
            HostAssignmentProcessOwner.RecoveryReservation62 expectedReservation) throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper() || expectedReservation != reservation) {
            throw held();
        }
        synchronized (lock) {
            if (first != null || !completionBarrierEntered || !mainReturned
                    || publicationEnqueueReturned) {
                throw held();
            }
            publicationEnqueueReturned = true;
        }
    }

    /**
     * Keeps only the first throwable; later ones are dropped, so the report shows the earliest
     * cause.
     */
    private void fail(Throwable exception) {
        synchronized (lock) {
            if (first == null) {
                first = exception;
            }
        }
    }

    /** One bounded POST to an allowed recovery endpoint, with its close state recorded. */
    private final class Phase {
        private final String path;
        /**
         * Fixed when the Phase is created; the 15 second limit in budget and in the audits counts
         * from this moment.
         */
        private final long began = System.nanoTime();
        private HttpURLConnection connection;
        private boolean outputClosed;
        private boolean inputClosed;
        private boolean disconnected;
        private boolean returned;
        private Throwable failure;
        /**
         * Stays -1 unless the POST finished normally, so a failed phase also fails the audits on
         * its elapsed time.
         */
        private long closed = -1L;

        Phase(String path) throws IOException {
            // Only these three endpoint paths may be posted; any other path is refused before a
            // connection exists.
            if (!Set.of(
                    "/api/v1/companies/host-move61/host-readback62",
                    "/api/v1/hosts/company-agent61/cold-challenge",
                    "/api/v1/hosts/company-agent61/cold-prove").contains(path)) {
                throw held();
            }
            this.path = path;
        }

        /**
         * One bounded JSON POST. Each read or write is bracketed by budget checks, bodies in
         * either direction are capped at 32768 bytes, and the close state is recorded for the
         * audits.
         */
        Map<String, Object> post(Map<String, Object> body) throws Exception {
            try {
                budget();
                connection = (HttpURLConnection) new URL(base + path).openConnection();
                // Redirects and caching are off, so the response comes from base plus path.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                // Initial 8 second timeouts; budget then lowers the read timeout as the 15 second
                // phase limit nears.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + ownerSession.token());
                // Each request carries the bearer session token and the decrypted host credential
                // as a header.
                connection.setRequestProperty("X-Front-Support-Host-Credential", host);
                // An empty Cookie header is set on every request.
                connection.setRequestProperty("Cookie", "");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The request body is JSON in UTF-8. Its bytes are zeroed in the finally block
                // whether or not the write succeeds.
                byte[] bytes = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
                try {
                    // Bodies over 32768 bytes are refused; fixed-length streaming then sends
                    // exactly bytes.length.
                    if (bytes.length > 32768) throw held();
                    connection.setFixedLengthStreamingMode(bytes.length);
                    budget();
                    try (OutputStream out = connection.getOutputStream()) {
                        budget(); out.write(bytes); budget();
                    }
                    outputClosed = true;
                } finally {
                    Arrays.fill(bytes, (byte) 0);
                }
                budget();
                // Only HTTP 200 is accepted.
                if (connection.getResponseCode() != 200) throw held();
                budget();
                String type = connection.getContentType();
                // The content type must be application/json, optionally with charset utf-8,
                // compared in lower case. A declared length over 32768 is refused; -1 for an
                // unknown length passes and is bounded by the read loop.
                if (type == null || !type.toLowerCase(Locale.ROOT).matches("application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")
                        || connection.getContentLengthLong() > 32768) throw held();
                byte[] response;
                try (InputStream in = connection.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[2048];
                    while (true) {
                        budget();
                        int count = in.read(buffer);
                        budget();
                        if (count == -1) break;
                        // The cap is tested as size > 32768 - count so the sum cannot overflow.
                        // For example, 31000 bytes held with 2048 more gives 31000 > 30720 and is
                        // refused.
                        if (count < 0 || out.size() > 32768 - count) throw held();
                        out.write(buffer, 0, count);
                    }
                    response = out.toByteArray();
                }
                inputClosed = true;
                try {
                    // Strict UTF-8: malformed or unmappable input throws instead of being
                    // replaced.
                    String json = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(response)).toString();
                    Map<String, Object> result = HostRegisteredAgentProtocol61.parse(json);
                    budget();
                    return result;
                } finally {
                    Arrays.fill(response, (byte) 0);
                }
            } catch (Exception | Error exception) {
                failure = exception;
                throw exception;
            } finally {
                // The connection is always disconnected. The close time and the returned flag are
                // set only when no failure was recorded, so a failed phase keeps closed at -1.
                if (connection != null) {
                    connection.disconnect();
                    disconnected = true;
                }
                // Even a successful body must pass one more budget check and have output, input
                // and disconnect all recorded.
                if (failure == null) {
                    budget();
                    closed = System.nanoTime();
                    if (!outputClosed || !inputClosed || !disconnected) throw held();
                    returned = true;
                }
            }
        }

        /**
         * Worker-side audit of one phase: it must have returned, closed both streams, disconnected
         * and finished in under 15 s.
         */
        void requireNormal() throws Exception {
            requireWorker();
            long elapsed = closed - began;
            if (failure != null || !returned
                    || !outputClosed || !inputClosed
                    || !disconnected || elapsed < 0L
                    || elapsed >= 15_000_000_000L) {
                throw held();
            }
        }

        /**
         * Re-runs the original checks, then refuses once 15 s have passed since the phase began.
         */
        void budget() throws Exception {
            requireOriginal();
            long elapsed = System.nanoTime() - began;
            if (elapsed < 0L || elapsed >= 15_000_000_000L) throw held();
            if (connection != null) {
                // The read timeout shrinks to the remaining milliseconds, between 1 and 8000. For
                // example, at 10 s elapsed the remainder is 5000 ms; at 14.9995 s it rounds to 0
                // and is raised to 1.
                connection.setReadTimeout((int) Math.max(
                        1L, Math.min(8000L, (15_000_000_000L - elapsed) / 1_000_000L)));
            }
        }
    }

    /**
     * Base64url of the SHA-256 of the UTF-8 bytes; the byte copy is zeroed afterwards.
     */
    private static String hash(String value) throws Exception {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try {
            return Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(bytes));
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Main-thread callbacks. acknowledged must be implemented; failed and currentHost default to
     * doing nothing.
     */
    interface Completion {
        default void failed(HostExternalMoveRecovery62 owner, HostSignInFailure60.Report report) throws Exception {}
        void acknowledged(
                HostExternalMoveRecovery62 owner,
                HostAssignmentJournal59.RecoveryAcknowledged62 acknowledged
        ) throws Exception;
        default void currentHost(
                HostExternalMoveRecovery62 owner,
                HostAssignmentProcessOwner.AssignedUiMetadata59 metadata
        ) throws Exception {}
    }

    /**
     * Runnable for the current-host delivery; barrier selects the follow-up body, which runs on
     * the next loop turn.
     */
    private static final class CurrentBody62 implements Runnable {
        private final HostExternalMoveRecovery62 owner;
        private final boolean barrier;
        private CurrentBody62(HostExternalMoveRecovery62 owner) {
            this(owner, false);
        }
        private CurrentBody62(HostExternalMoveRecovery62 owner, boolean barrier) {
            this.owner = owner;
            this.barrier = barrier;
        }
        @Override public void run() {
            if (barrier) owner.observeCurrentHostOnNextLoop62(this);
            else owner.receiveCurrentHostOnMain62(this);
        }
    }

    /**
     * Runnable for the acknowledgement delivery. The first instance calls receiveOnMain; the
     * barrier instance confirms that body returned.
     */
    private static final class MainBody62 implements Runnable {
        private final HostExternalMoveRecovery62 owner;
        private final boolean barrier;
        private MainBody62(HostExternalMoveRecovery62 owner, boolean barrier) {
            this.owner = owner;
            this.barrier = barrier;
        }
        @Override public void run() {
            if (barrier) {
                owner.observeCompletedMainOnNextLoop62(this);
            } else {
                owner.receiveOnMain(this);
            }
        }
    }

    /**
     * Runnable carrying the failure report to receiveFailureOnMain62.
     */
    private static final class FailureBody62 implements Runnable {
        private final HostExternalMoveRecovery62 owner;
        private final HostSignInFailure60.Report report;

        private FailureBody62(
                HostExternalMoveRecovery62 owner,
                HostSignInFailure60.Report report
        ) {
            this.owner = owner;
            this.report = report;
        }

        @Override
        public void run() {
            owner.receiveFailureOnMain62(this);
        }
    }

    /**
     * Runs on the published supervisor after publication is complete. Exactly one current-host
     * body is posted.
     */
    void queueCurrentHostOnOriginalSupervisor62() throws Exception {
        reservation.requirePublishedSupervisor62(this);
        synchronized (lock) {
            if (!normalPublicationCurrent62() || originalCurrentBody62 != null) {
                throw held();
            }
            originalCurrentBody62 = new CurrentBody62(this);
            currentPostReturned = main.post(originalCurrentBody62);
            if (!currentPostReturned) {
                throw held();
            }
        }
    }

    /**
     * Reads the assigned UI metadata on main and passes it to the completion only when the
     * metadata says it is current; a barrier is then posted to observe the return.
     */
    private void receiveCurrentHostOnMain62(CurrentBody62 body) {
        try {
            reservation.requirePublishedMain62(this);
            synchronized (lock) {
                if (body != originalCurrentBody62 || body.owner != this
                        || !currentPostReturned
                        || !normalPublicationCurrent62()) {
                    throw held();
                }
            }
            // Metadata is read fresh from the application context on main, not from this owner's
            // fields.
            HostAssignmentProcessOwner.AssignedUiMetadata59 metadata =
                    HostAssignmentProcessOwner.originalAssignedUiMetadataOnMain59(context);
            if (metadata == null || !metadata.originalCurrent59()) {
                throw held();
            }
            // Caller code runs here; the barrier is created afterwards, and only when no failure
            // has been recorded in the meantime.
            completion.currentHost(this, metadata);
            synchronized (lock) {
                if (first != null || originalCurrentBarrier62 != null) {
                    throw held();
                }
                currentNormalCandidate62 = true;
                originalCurrentBarrier62 = new CurrentBody62(this, true);
                currentBarrierPostReturned62 = main.post(originalCurrentBarrier62);
                if (!currentBarrierPostReturned62) {
                    throw held();
                }
            }
        } catch (Exception | Error exception) {
            fail(exception);
        }
    }

    /**
     * Runs on the loop turn after currentHost returned and marks the delivery as returned, once.
     */
    private void observeCurrentHostOnNextLoop62(CurrentBody62 body) {
        try {
            reservation.requirePublishedMain62(this);
            synchronized (lock) {
                if (body != originalCurrentBarrier62 || !body.barrier
                        || !currentPostReturned || !currentNormalCandidate62
                        || !currentBarrierPostReturned62 || currentDeliveryReturned62
                        || !normalPublicationCurrent62()) {
                    throw held();
                }
                currentDeliveryReturned62 = true;
            }
        } catch (Exception | Error exception) {
            fail(exception);
        }
    }

    /**
     * True once the current-host barrier ran and the normal publication state still holds.
     */
    boolean actualCurrentDeliveryReturned62() {
        synchronized (lock) {
            return currentDeliveryReturned62 && first == null
                    && normalPublicationCurrent62();
        }
    }

    /**
     * Every refusal from this class's own checks is a new IOException with this fixed message, so
     * callers cannot tell from it which check failed.
     */
    private static IOException held() {
        return new IOException("Exact external move recovery remains held; no replacement identity or Host authority");
    }

    /**
     * State of the current-host delivery, set in the same post-then-barrier order as the
     * acknowledgement path.
     */
    private CurrentBody62 originalCurrentBody62;
    private CurrentBody62 originalCurrentBarrier62;
    private boolean currentPostReturned;
    private boolean currentNormalCandidate62;
    private boolean currentBarrierPostReturned62;
    private boolean currentDeliveryReturned62;
}
