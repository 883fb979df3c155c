package com.dratara.app;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

final class HostAssignmentProcessOwner {
    static final class BackendReceipt {
        private final Mutation mutation;
        private final Object originalRequest;
        private final PreparedRequest request;
        private final HostAssignmentOriginalHttp59.OperationReceipt wire;
        private final String revision;
        private final boolean assigned;
        private final String credentialHash;

        /**
         * Construction fails unless the wire result belongs to this request and matches the
         * current revision. A built receipt therefore always has assigned true.
         */
        private BackendReceipt(Mutation original, PreparedRequest request,
                HostAssignmentOriginalHttp59.OperationReceipt wire) throws IOException {
            if (request == null || wire == null || !wire.belongsTo(request.preparation.wire)
                    || !wire.currentRevisionMatches()) {
                throw new IOException("Original operation result is not current metadata");
            }
            mutation = original;
            originalRequest = original.operation.originalRequest;
            this.request = request;
            this.wire = wire;
            this.revision = wire.revision();
            assigned = true;
            this.credentialHash = wire.credentialHash();
        }

        /**
         * Returns a fixed string so the revision and credential hash never reach logs.
         */
        @Override public String toString() { return "OriginalCommittedHttpMetadata[redacted]"; }
    }

    interface BackendAdapter {
        BackendPreparation prepareOriginal(Mutation active) throws Exception;
        BackendReceipt executeOriginal(Mutation active, PreparedRequest request) throws Exception;
    }

    enum Kind { INITIALIZE, ASSIGN, REUSE, BIND, UNASSIGN }
    enum SourceState { NOT_CAPTURING, CAPTURED_ORIGINAL }

    interface SynchronousEffect {
        void performOriginal(Effect effect) throws Exception;
    }

    interface ServiceBody {
        void performOriginal(Transition transition) throws Exception;
    }

    static final class ServiceRegistration {
        private final HostAssignmentProcessOwner owner;
        private final Object service;
        private final String incarnation = UUID.randomUUID().toString();
        private ServiceStart start;
        private boolean consumedReservation;
        private boolean unrelatedStart;

        private ServiceRegistration(HostAssignmentProcessOwner owner, Object original) {
            this.owner = owner;
            this.service = original;
        }

        @Override public String toString() { return "HostServiceIncarnation[redacted]"; }
    }

    static final class ServiceStart {
        private final ServiceRegistration registration;
        private final int startId;
        private final Object originalSource;
        private final Object originalHost;
        private final Object originalSourceAdmission;
        private final SourceState sourceState;
        private boolean withdrawn;

        private ServiceStart(ServiceRegistration registration, int startId,
                Object source, Object host, Object admission) {
            this.registration = registration;
            this.startId = startId;
            originalSource = source;
            originalHost = host;
            originalSourceAdmission = admission;
            // NOT_CAPTURING only when source, host and admission are all null; any one non-null
            // counts as captured.
            sourceState = source == null && host == null && admission == null
                    ? SourceState.NOT_CAPTURING : SourceState.CAPTURED_ORIGINAL;
        }

        @Override public String toString() { return "HostOriginalServiceStart[redacted]"; }
    }

    static final class Transition {
        private final Mutation mutation;
        private final String correlation;
        private final String action;
        private final ServiceRegistration exactTarget;
        private final boolean startReservation;
        private ServiceRegistration reservedService;
        private ServiceStart receivedStart;

        private Transition(Mutation mutation, String action,
                ServiceRegistration target, boolean startReservation) {
            this.mutation = mutation;
            this.correlation = mutation.transitionCorrelation;
            this.action = action;
            this.exactTarget = target;
            this.startReservation = startReservation;
        }

        String correlationId() { return correlation; }
        String expectedAction() { return action; }
        Epoch freshMetadata() { return mutation.staged; }
        /**
         * True only when neither an exact registration nor a start reservation is involved.
         */
        boolean hasNoServiceTarget() { return exactTarget == null && !startReservation; }
        int originalStartId() { return receivedStart.startId; }
        /**
         * With no exact target the received start is used, which is null until a start arrives.
         * The accessors then throw NullPointerException.
         */
        Object originalSource() {
            ServiceStart start = exactTarget == null ? receivedStart : mutation.originalServiceStart;
            return start.originalSource;
        }

        Object originalHost() {
            ServiceStart start = exactTarget == null ? receivedStart : mutation.originalServiceStart;
            return start.originalHost;
        }

        Object originalSourceAdmission() {
            ServiceStart start = exactTarget == null ? receivedStart : mutation.originalServiceStart;
            return start.originalSourceAdmission;
        }

        @Override public String toString() { return "HostExactServiceTransition[redacted]"; }
    }

    static final class SuccessfulMoveSource62 {
        private final HostAssignmentProcessOwner owner;
        private final MoveAccount62 account;
        private final ExternalMove62 next;
        private final Epoch epoch;
        private final HostAssignmentJournal59.RawRecord raw;
        private final Bootstrap boot;
        private final ExternalMove62 move;
        private final RecoveryAccount62 recovery;

        private SuccessfulMoveSource62(HostAssignmentProcessOwner owner,
                MoveAccount62 account, ExternalMove62 expected, Epoch successfulEpoch) {
            this.owner = owner;
            this.account = account;
            next = expected;
            epoch = successfulEpoch;
            // Without a successful epoch the raw record comes from the expected move. boot, move
            // and recovery all stay null, so the owns* checks return false.
            raw = successfulEpoch == null ? expected.raw : successfulEpoch.raw;
            AssignedHostCredential59 credential = successfulEpoch == null
                    ? null : successfulEpoch.assignedHostCredential59;
            boot = credential == null ? null : credential.originalBootstrap;
            move = credential == null ? null : credential.originalExternalMove62;
            // recovery is set only when the credential carries originalRecovery62. Otherwise
            // recovery checks are skipped.
            recovery = credential == null || credential.originalRecovery62 == null
                    ? null : owner.recoveryAccount62;
        }

        /**
         * The worker check runs again at the end because the observation and store checks run
         * outside the lock. Every mismatch throws externalMoveHeld62 rather than continuing with
         * stale state.
         */
        void requireOriginal62(HostAssignmentJournal59 expectedStore,
                HostAssignmentJournal59.RawRecord expectedRaw) throws Exception {
            next.requireWorker62();
            synchronized (owner.lock) {
                if (owner.store != expectedStore || raw != expectedRaw
                        || owner.current != epoch || owner.externalMove62 != next
                        || next.account != account || !account.identityLocked62()) {
                    throw externalMoveHeld62();
                }
                // With no successful epoch, only identity and store state are checked. With one,
                // its bootstrap, move and recovery must each be fully finished and current.
                if (epoch != null) {
                    if (epoch.withdrawn || epoch.assignedHostCredential59 == null
                            || !epoch.assignedHostCredential59.currentLocked59()) {
                        throw externalMoveHeld62();
                    }
                    if (boot != null && (!boot.uiNoticeObserved62 || boot.uiNoticeFailure59 != null
                            || !boot.normalReturn || !boot.joined || !boot.mainReturned
                            || !boot.postReturned || boot.worker.isAlive()
                            || boot.worker.getState() != Thread.State.TERMINATED)) {
                        throw externalMoveHeld62();
                    }
                    if (move != null && (!move.historyTransferred62
                            || !move.noticeReturned || move.first != null
                            || move.withdrawn || move.worker.isAlive())) {
                        throw externalMoveHeld62();
                    }
                    if (recovery != null && (!recovery.currentLocked62()
                            || !recovery.producer.actualCurrentDeliveryReturned62())) {
                        throw externalMoveHeld62();
                    }
                }
            }
            next.observation.requireUnchanged();
            if (next.observation.existingKey() != next.key) throw externalMoveHeld62();
            expectedStore.requireCurrentMoveSource62(account, expectedRaw,
                    account.device, account.session.email());
            next.requireWorker62();
        }

        boolean ownsFresh62(HostAssignmentJournal59.FreshPending59 actual) {
            return boot != null && boot.freshPending59 == actual;
        }
        boolean ownsUpgrade62(HostAssignmentJournal59.UpgradePending59 actual) {
            return boot != null && boot.upgradePending59 == actual;
        }
        boolean ownsFirstBind62(HostAssignmentJournal59.FirstBindPending61 actual) {
            return boot != null && boot.firstBindPending61 == actual;
        }
        boolean ownsExternal62(HostAssignmentJournal59.ExternalMovePending62 actual) {
            return move != null && move.journal == actual;
        }
        boolean matchesRaw62(HostAssignmentJournal59.RawRecord actual) {
            return raw == actual;
        }
    }

    private final HostAssignmentJournal59 store;
    private final Thread originalSupervisor;
    private final Object lock = new Object();
    /**
     * Captured at construction, so the owner must be created on the Android main thread or
     * requireMain always fails.
     */
    private final Thread mainThread = Thread.currentThread();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Epoch current;
    private Mutation active;
    private Bootstrap bootstrap;
    private RecoveryAccount62 recoveryAccount62;
    private ExternalMove62 externalMove62;
    private ServiceRegistration service;
    private Throwable processFailure;

    /**
     * uiNoticeIssued59 is set under the lock before posting, so a Bootstrap gets at most one
     * notice. The flag stays set even if posting later fails.
     */
    private void queueOriginalBootstrapUi59(Bootstrap original) {
        if (original.auth59 == null) return;
        synchronized (lock) {
            if (current != original.epoch || current == null || current.withdrawn
                    || processFailure != null || original.failure != null
                    || original.uiNoticeIssued59) return;
            original.uiNoticeIssued59 = true;
        }
        original.originalUiNotice59 = () -> {
            try {
                requireMain();
                synchronized (lock) {
                    if (current != original.epoch || current == null || current.withdrawn
                            || processFailure != null || !original.uiNoticePostReturned62
                            || !currentCommittedAccountLocked59(original.auth59)
                            || !original.auth59.uiLifetime59.uiCurrent59()) return;
                }
                if (original.auth59.uiBody.originalCurrentOnMain(original.auth59)) {
                    original.auth59.uiBody.originalColdMetadataOnMain(original.auth59);
                }
                // Only one completion barrier may exist per Bootstrap. It is posted while holding
                // the lock, so noticeBarrierPostReturned62 is already set when the barrier reads
                // it.
                synchronized (lock) {
                    if (original.originalNoticeBarrier62 != null) {
                        throw new IOException("Original notice observer already exists");
                    }
                    original.noticeNormalCandidate62 = true;
                    // Observed on the next main loop pass to confirm the notice returned normally.
                    original.originalNoticeBarrier62 = () -> observeBootstrapNoticeOnNextLoop62(original);
                    boolean posted = main.post(original.originalNoticeBarrier62);
                    original.noticeBarrierPostReturned62 = posted;
                    if (!posted) {
                        throw new IOException("Original notice completion observer refused");
                    }
                }
            } catch (Throwable failure) {
                synchronized (lock) {
                    original.uiNoticeFailure59 = first(original.uiNoticeFailure59, failure);
                    original.failureStage61 = HostSignInFailure60.Stage.BOOTSTRAP_PUBLICATION;
                    if (current == original.epoch) {
                        current.withdrawn = true;
                        processFailure = first(processFailure, failure);
                    }
                }
                queueBootstrapFailureUi61(original);
                preserveFatalOrInterrupt(failure);
            }
        };
        // The post and the uiNoticePostReturned62 write happen under one lock. The notice checks
        // that flag under the same lock, so it never sees the post as unreturned once it runs.
        try {
            boolean posted;
            synchronized (lock) {
                posted = main.post(original.originalUiNotice59);
                original.uiNoticePostReturned62 = posted;
            }
            if (!posted) {
                synchronized (lock) {
                    original.uiNoticeFailure59 = first(original.uiNoticeFailure59,
                            new IOException("Original cold UI post refused"));
                    original.failureStage61 = HostSignInFailure60.Stage.BOOTSTRAP_PUBLICATION;
                    if (current == original.epoch) {
                        current.withdrawn = true;
                        processFailure = first(processFailure, original.uiNoticeFailure59);
                    }
                }
            }
            queueBootstrapFailureUi61(original);
        } catch (Throwable failure) {
            synchronized (lock) {
                original.uiNoticeFailure59 = first(original.uiNoticeFailure59, failure);
                original.failureStage61 = HostSignInFailure60.Stage.BOOTSTRAP_PUBLICATION;
                if (current == original.epoch) {
                    current.withdrawn = true;
                    processFailure = first(processFailure, failure);
                }
            }
            queueBootstrapFailureUi61(original);
            preserveFatalOrInterrupt(failure);
        }
    }

    /**
     * Runs one main loop pass after the notice. Every flag must still show a normal, single,
     * returned notice. Any mismatch throws and withdraws the epoch if it is still current.
     */
    private void observeBootstrapNoticeOnNextLoop62(Bootstrap original) {
        try {
            requireMain();
            synchronized (lock) {
                if (bootstrap != original || current != original.epoch || current == null
                        || current.withdrawn || original.failure != null
                        || original.uiNoticeFailure59 != null || processFailure != null
                        || !original.noticeNormalCandidate62 || !original.noticeBarrierPostReturned62
                        || !original.uiNoticePostReturned62 || original.uiNoticeObserved62
                        || !original.mainReturned || !original.postReturned) {
                    throw new IOException("Original normal notice return unavailable");
                }
                original.uiNoticeReturned59 = true;
                original.uiNoticeObserved62 = true;
            }
        } catch (Throwable failure) {
            synchronized (lock) {
                original.uiNoticeFailure59 = first(original.uiNoticeFailure59, failure);
                if (current == original.epoch) {
                    current.withdrawn = true;
                }
            }
            queueBootstrapFailureUi61(original);
            preserveFatalOrInterrupt(failure);
        }
    }

    private void requirePreparationOriginal(Mutation original, BackendPreparation preparation)
            throws IOException {
        // INITIALIZE must name no prior state: revision "ABSENT" and sequence "0". Every other
        // kind needs a canonical UUID revision and a decimal sequence of 1 to 19 digits with no
        // leading zero.
        boolean revision = original.operation.kind == Kind.INITIALIZE
                ? "ABSENT".equals(preparation.expectedRevision)
                        && "0".equals(preparation.expectedSequence)
                : canonicalUuid(preparation.expectedRevision)
                        && preparation.expectedSequence != null
                        && preparation.expectedSequence.matches("[1-9][0-9]{0,18}");
        if (preparation.mutation != original
                || preparation.originalRequest != original.operation.originalRequest
                || preparation.http == null || preparation.wire == null
                || !preparation.wire.belongsTo(preparation.http)
                || !(original.operation.backend instanceof OriginalHttpBackend59)
                || ((OriginalHttpBackend59) original.operation.backend).original != original
                || ((OriginalHttpBackend59) original.operation.backend).http != preparation.http
                || ((OriginalHttpBackend59) original.operation.backend).preparation != preparation
                || !revision
                || !canonicalUuid(preparation.actorId)
                || preparation.hostKeyHash == null
                || !preparation.hostKeyHash.matches("[A-Za-z0-9_-]{43}")
                || !canonicalUuid(preparation.companyIntentRevision)
                || preparation.email == null || preparation.email.isBlank()
                || preparation.email.length() > 254
                || preparation.alias == null || preparation.alias.isBlank()
                || preparation.alias.length() > 80
                || preparation.appVersion == null || preparation.appVersion.isEmpty()
                || preparation.appVersion.length() > 40) {
            throw new IOException("Authenticated original Host preparation unavailable; update/recovery required");
        }
        // The regex admits up to 19 digits, so values above Long.MAX_VALUE such as
        // "9999999999999999999" still match. Here parseLong rejects them, and the
        // NumberFormatException becomes the same IOException as other invalid sequences.
        try {
            if (original.operation.kind != Kind.INITIALIZE
                    && Long.parseLong(preparation.expectedSequence) < 1L) {
                throw new IOException("Original sequence is invalid");
            }
        } catch (NumberFormatException failure) {
            throw new IOException("Original sequence is invalid", failure);
        }
        store.requireOriginalColdPreparation59(original.pending,
                preparation.expectedRevision, preparation.expectedSequence,
                preparation.actorId, preparation.wire.company(),
                preparation.companyIntentRevision, preparation.hostKeyHash);
    }

    /**
     * UNASSIGN needs an assigned Host and sends an empty token. ASSIGN refuses to overwrite and
     * makes 32 fresh random bytes. Every other kind reuses the stored credential after checking
     * that it decodes to 32 bytes.
     */
    private String prospectiveOriginalToken(Mutation original) throws Exception {
        if (original.operation.kind == Kind.UNASSIGN) {
            if (!original.original.raw.locallyAssigned())
                throw new IOException("Original assigned Host required for removal");
            return "";
        }
        if (original.operation.kind == Kind.ASSIGN) {
            if (original.original.raw.locallyAssigned()) {
                throw new IOException("ASSIGN cannot silently replace an original assigned Host");
            }
            // The raw bytes are zeroed once encoded; only the immutable String leaves this method.
            byte[] credential = new byte[32];
            new SecureRandom().nextBytes(credential);
            try { return encodeDeviceBearerBytes59(credential); }
            finally { java.util.Arrays.fill(credential, (byte) 0); }
        }
        if (!original.original.raw.locallyAssigned())
            throw new IOException("Original assigned Host required for reuse/binding");
        String original32 = store.decryptOriginal(original.original.raw);
        byte[] decoded = decodeCanonicalDeviceBearer59(original32);
        try {
            if (decoded.length != 32)
                throw new IOException("Original Host credential is invalid");
        } finally { java.util.Arrays.fill(decoded, (byte) 0); }
        return original32;
    }

    /**
     * The hash covers the UTF-8 bytes of the token text, not the decoded 32 bytes. It is returned
     * as 43 unpadded URL-safe characters, so it must be compared against a value hashed the same
     * way.
     */
    private static String deviceBearerCredentialHash(String token) throws Exception {
        byte[] credential = decodeCanonicalDeviceBearer59(token);
        try {
            if (credential.length != 32
                    || !encodeDeviceBearerBytes59(credential).equals(token)) {
                throw new IOException("Prospective credential must be canonical unpadded 32 bytes");
            }
        } finally { java.util.Arrays.fill(credential, (byte) 0); }
        byte[] raw = token.getBytes(StandardCharsets.UTF_8);
        try {
            return encodeDeviceBearerBytes59(
                    MessageDigest.getInstance("SHA-256").digest(raw));
        } finally { java.util.Arrays.fill(raw, (byte) 0); }
    }

    private static String encodeDeviceBearerBytes59(byte[] bytes) {
        return Base64.encodeToString(bytes,
                Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    /**
     * 43 URL-safe characters carry 258 bits, 2 more than 32 bytes need. The re-encode comparison
     * rejects tokens whose last character sets those spare bits. Only one spelling per credential
     * passes. On success the caller owns the returned bytes and must zero them.
     */
    private static byte[] decodeCanonicalDeviceBearer59(String token) throws IOException {
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("Original credential must be canonical unpadded 32 bytes");
        }
        byte[] decoded;
        try {
            decoded = Base64.decode(token,
                    Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (IllegalArgumentException failure) {
            throw new IOException("Original canonical credential is malformed", failure);
        }
        if (decoded.length != 32
                || !encodeDeviceBearerBytes59(decoded).equals(token)) {
            java.util.Arrays.fill(decoded, (byte) 0);
            throw new IOException("Original credential is not canonical unpadded 32 bytes");
        }
        return decoded;
    }

    /**
     * Each field is written as its UTF-8 byte length, ':', the text, then '\n'. A ':' or newline
     * inside a value therefore cannot shift field boundaries. For example "é" becomes "2:é\n" and
     * the empty UNASSIGN token becomes "0:\n". A null field throws NullPointerException. The
     * result is 64 uppercase hex characters.
     */
    private static String originalRequestDigest(Mutation original,
            BackendPreparation preparation, String token) throws Exception {
        StringBuilder canonical = new StringBuilder("FRONT-SUPPORT-HOST-ASSIGNMENT/1\n");
        for (String value : new String[]{original.id, original.operation.kind.name(),
                original.operation.originalDevice, preparation.actorId,
                preparation.expectedRevision, preparation.expectedSequence,
                preparation.hostKeyHash, preparation.companyIntentRevision,
                preparation.email, preparation.alias, preparation.appVersion, token}) {
            byte[] raw = value.getBytes(StandardCharsets.UTF_8);
            canonical.append(raw.length).append(':').append(value).append('\n');
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                canonical.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder(64);
        for (byte item : digest) {
            output.append(Character.forDigit((item >>> 4) & 0xf, 16))
                    .append(Character.forDigit(item & 0xf, 16));
        }
        return output.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * The round trip through UUID.toString rejects uppercase and unpadded forms. For example
     * "1-2-3-4-5" parses but prints as "00000001-0002-0003-0004-000000000005".
     */
    private static boolean canonicalUuid(String value) {
        if (value == null) return false;
        try { return UUID.fromString(value).toString().equals(value); }
        catch (IllegalArgumentException rejected) { return false; }
    }

    /**
     * The backend must report a new canonical revision that differs from the expected one. It must
     * also carry the credential hash that was sent, and use the same HTTP preparation and request
     * objects.
     */
    private void requireBackendOriginal(Mutation original, BackendReceipt receipt)
            throws IOException {
        if (receipt.mutation != original
                || receipt.originalRequest != original.operation.originalRequest
                || receipt.request != original.prepared
                || receipt.request == null || receipt.wire == null
                || !receipt.wire.belongsTo(receipt.request.preparation.wire)
                || !receipt.wire.currentRevisionMatches()
                || !canonicalUuid(receipt.revision)
                || receipt.revision.equals(receipt.request.preparation.expectedRevision)
                || !receipt.assigned
                || !Objects.equals(receipt.credentialHash, receipt.request.credentialHash)
                || !(original.operation.backend instanceof OriginalHttpBackend59)
                || ((OriginalHttpBackend59) original.operation.backend).original != original
                || ((OriginalHttpBackend59) original.operation.backend).http
                        != receipt.request.preparation.http
                || ((OriginalHttpBackend59) original.operation.backend).preparation
                        != receipt.request.preparation) {
            throw new IOException("Original backend acknowledgement not validated; custody remains held");
        }
    }

    /**
     * Reads lock-guarded fields; callers hold lock. Custody requires no process failure, no active
     * mutation, and a current, unwithdrawn, READY_LOCAL epoch.
     */
    private void requireCurrentLocalLocked(Epoch original) {
        if (processFailure != null || active != null || original == null
                || original.owner != this || current != original || original.withdrawn
                || original.raw.classification()
                        != HostAssignmentJournal59.Classification.READY_LOCAL) {
            throw new IllegalStateException("Original coherent assignment custody unavailable");
        }
    }

    /**
     * Marks the start withdrawn. The active mutation fails only when it targets or reserved this
     * exact registration.
     */
    private void withdrawOriginalServiceStartLocked(ServiceRegistration original, String reason) {
        if (original.start != null) original.start.withdrawn = true;
        Mutation held = active;
        if (held != null && (held.originalService == original
                || held.transition != null && held.transition.reservedService == original)) {
            failMutationLocked(held, new IllegalStateException(reason));
        }
    }

    private void requireServiceLocked(ServiceRegistration original) {
        if (original == null || original.owner != this || service != original) {
            throw new IllegalStateException("Exact original Service registration required");
        }
    }

    /**
     * Both the thread identity and the main Looper must match.
     */
    private void requireMain() {
        if (Thread.currentThread() != mainThread
                || Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Exact original Android main Thread required");
        }
    }

    private void requireSupervisor() {
        if (Thread.currentThread() != originalSupervisor) {
            throw new IllegalStateException("Exact original supervisor required");
        }
    }

    private void failMutationLocked(Mutation original, Throwable failure) {
        original.failure = first(original.failure, failure);
    }

    private void failEffectLocked(Effect original, Throwable failure) {
        original.failure = first(original.failure, failure);
    }

    /**
     * notifyAll wakes every thread waiting on lock so they can see the process failure.
     */
    private void failProcess(Throwable failure) {
        synchronized (lock) {
            processFailure = first(processFailure, failure);
            lock.notifyAll();
        }
    }

    /**
     * Keeps the earliest failure; later ones are dropped.
     */
    private static Throwable first(Throwable current, Throwable next) {
        return current == null ? next : current;
    }

    /**
     * Restores the interrupt flag. VM errors, ThreadDeath and LinkageError are rethrown, while
     * other failures are only recorded by the caller.
     */
    private static void preserveFatalOrInterrupt(Throwable failure) {
        if (failure instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        if (failure instanceof VirtualMachineError || failure instanceof ThreadDeath
                || failure instanceof LinkageError) {
            throw (Error) failure;
        }
    }

    @Override public String toString() {
        return "HostAssignmentProcessOwner[redacted]";
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
