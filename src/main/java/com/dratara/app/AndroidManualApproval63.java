/*
 * Drives one manual approval on the single worker thread that calls runOriginal, keeping each
 * stage's result in fields that later stages and the nested types read. The first failure from any
 * thread is kept in one slot, and withdrawal sets a flag; either one makes require() refuse the
 * worker's next step and makes the nested holders report not current. The nested types are handed
 * to the parent, host, source and session, which call back into them, and their checks compare by
 * reference that they still belong to this approval, operation or guard. close() ends the
 * application, then closes the lease, authorization, route and transport in that order.
 */
package com.dratara.app;

import android.os.Handler;
import android.os.Looper;

import com.dratara.p2p.DirectP2pSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one attended manual (browser-initiated) approval after the preauthorization answer was
 * posted. Steps, in order on the preauth worker ({@link ManualApprovalSequence63}): 0 the owner
 * approves on this phone, 1 the signed host approval returns a capability that
 * {@link AndroidManualAuthorization63} verifies, 2 the controller proves it over the approval
 * transport, 3 the guard takes custody and obtains an active lease that
 * {@link AndroidManualActiveLease63} verifies, 4 the application is admitted to capture and the
 * lease is renewed until it ends.
 */
final class AndroidManualApproval63 {
    /**
     * Passed to canonical() with the approval fields; guard proofs are built under GUARD_DOMAIN
     * instead, so the two signed texts never share a domain.
     */
    private static final String APPROVAL_DOMAIN = "FRONT-SUPPORT-MANUAL-HOST-APPROVAL/1";
    private static final String GUARD_DOMAIN = "FRONT-SUPPORT-MANUAL-ACTIVE-GUARD/1";
    /**
     * Receipt keys copied, in this order, from the approval response into the original map after
     * the signed fields; a key the response lacks is stored with a null value.
     */
    private static final String[] RECEIPTS = {"approvalId", "passwordReceiptId",
            "allowReceiptId", "captureReceiptId", "captureScopeHash", "leaseProtocol"};
    /**
     * Fixed key order for the guard's canonical text; proveRequestForOriginal63 also fills each
     * key not already set from the server's challenge.
     */
    private static final String[] GUARD = {"protocol", "purpose", "sessionId", "challengeId",
            "authorizationId", "capabilityHash", "controllerProofHash", "guardId", "guardEpoch",
            "leaseId", "leaseEpoch", "hostInstanceId", "hostNonce", "admissionExpiresAt"};
    /** The lease is renewed when this much of it is left. */
    private static final long RENEW_AHEAD_MS = 5_000L;

    private final AndroidManualPreauth63 parent;
    private final CaptureService.BrowserCapturePublication59 source;
    private final AndroidP2pHost host;
    /**
     * Only the first failure is kept, since remember uses compareAndSet; any non-null value makes
     * require(), privateCurrent and holdCurrent63 refuse.
     */
    private final AtomicReference<Throwable> first = new AtomicReference<>();
    /**
     * Control frames other than metrics requests, bounded at eight; the worker polls the first one
     * as the controller proof, and a full queue counts as a failure.
     */
    private final LinkedBlockingQueue<byte[]> controls = new LinkedBlockingQueue<>(8);
    private final DeviceMetricsRequestGate metrics = new DeviceMetricsRequestGate();
    /**
     * Volatile because it can be set off the worker, by withdrawFromParent63 or by the main-thread
     * expiry through closeFromParent63, while the worker reads it in require().
     */
    private volatile boolean withdrawn;
    private ManualApprovalSequence63 sequence;
    private Thread worker;
    /**
     * Insertion order of the signed approval fields, kept so the canonical text is rebuilt in
     * exactly the order the fields were put.
     */
    private String[] approvalFields;
    private SignatureInput signing;
    /**
     * The approval as the server accepted it: the signed fields plus receipts and expiry; the
     * capability and every active lease are verified against it.
     */
    private Map<String, Object> original;
    private AndroidManualAuthorization63.Verified authorization;
    /**
     * Volatile because the session listener, the main-thread expiry task and the host read these
     * fields from their own threads.
     */
    private volatile DirectP2pSession transport;
    private volatile GuardAdmission63 guard;
    private volatile ApplicationAdmission63 application;
    /**
     * Replaced on each renewal; close() closes whichever lease this holds, so a renewal that
     * throws still leaves the previous lease to be closed.
     */
    private AndroidManualActiveLease63.Verified lease;

    AndroidManualApproval63(AndroidManualPreauth63 parent,
            CaptureService.BrowserCapturePublication59 source, AndroidP2pHost host) {
        this.parent = parent;
        this.source = source;
        this.host = host;
    }

    /**
     * May be entered once: a second call, or a call on the main looper, is refused before any
     * field changes. On normal completion close() runs after the renewal loop returns; on any
     * failure the failure is remembered first so callbacks see it, close() runs, and the same
     * throwable is rethrown.
     */
    void runOriginal() throws Exception {
        if (worker != null || Looper.myLooper() == Looper.getMainLooper()) {
            throw AndroidManualPreauthWire63.held();
        }
        // require() compares against this thread, so every later step must run here.
        worker = Thread.currentThread();
        sequence = new ManualApprovalSequence63(this, worker);
        try {
            // 0: the owner decides on this phone, within the approval countdown.
            if (!source.approveManualForHost63(host) || withdrawn) {
                throw new IOException("Manual controller was not approved");
            }
            // advance is called with the index of the step just passed before the next step
            // starts; retire in finally ends the sequence whatever the outcome.
            sequence.advance(this, 0);
            approve();
            sequence.advance(this, 1);
            proveController();
            sequence.advance(this, 2);
            takeCustody();
            sequence.advance(this, 3);
            admit();
            // Blocks while the application stays admitted; returning means admission ended without
            // a thrown failure.
            renewWhileAdmitted();
            close();
        } catch (Throwable failure) {
            remember(failure);
            close();
            throw failure;
        } finally {
            sequence.retire();
        }
    }

    /** The parent withdrew; every step after this fails. */
    void withdrawFromParent63() {
        // Set before close() so the worker's next require() fails even while close() is still
        // tearing down.
        withdrawn = true;
        close();
    }

    private void require() throws IOException {
        // Also refuses any thread other than the worker, so the step methods cannot run from the
        // listener or the main thread.
        if (withdrawn || first.get() != null || Thread.currentThread() != worker) {
            throw AndroidManualPreauthWire63.held();
        }
    }

    /** 1: posts the signed host approval and verifies the capability it returns. */
    private void approve() throws Exception {
        require();
        // Captured before signing; verify receives these together with fresh readings taken after
        // the response, so the two pairs span the whole exchange.
        long wall = System.currentTimeMillis();
        long before = System.nanoTime();
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("protocol", 1L);
        fields.put("purpose", "MANUAL_HOST_APPROVAL");
        // Base fields go after protocol and purpose and before approvedAt, and this insertion
        // order becomes approvalFields.
        fields.putAll(parent.approvalBase63(this));
        fields.put("approvedAt", wall);
        approvalFields = fields.keySet().toArray(new String[0]);
        // SignatureInput checks owner.signing == this, so only the newest input can be
        // canonicalized.
        signing = new SignatureInput(this, Collections.unmodifiableMap(fields));
        String proof = source.signManualApprovalForHost63(host, signing);
        // Checked again because signing can take time, during which a withdrawal or failure may
        // arrive.
        require();
        Map<String, Object> response = parent.postApproval63(this,
                Map.of("protocol", 1L, "approval", signing.fields, "approvalProof", proof));
        Map<String, Object> receipts = AndroidManualPreauthWire63.map(response.get("receipts"));
        LinkedHashMap<String, Object> approved = new LinkedHashMap<>(fields);
        for (String key : RECEIPTS) approved.put(key, receipts.get(key));
        // expiresAt comes from the parent, not the response, and is the last key of the original.
        approved.put("expiresAt", parent.approvalExpires63(this));
        original = Collections.unmodifiableMap(approved);
        Map<String, Object> issued = AndroidManualPreauthWire63.map(response.get("authorization"));
        // The capability is checked against the pinned build keys and issuer, the original
        // approval and the issued envelope.
        authorization = AndroidManualAuthorization63.verify(
                AndroidManualAuthorization63.trustedPins(BuildConfig.CAPABILITY_PUBLIC_KEYS,
                        BuildConfig.CAPABILITY_ISSUER),
                AndroidManualPreauthWire63.text(issued, "capability"), original, issued,
                before, wall, System.nanoTime(), System.currentTimeMillis());
    }

    /** 2: the controller proves the capability on the approval transport. */
    private void proveController() throws Exception {
        require();
        // The listener runs on the session's thread: control frames go to received, and a close is
        // recorded as a failure that stops the worker at its next require().
        transport = parent.openApprovalTransport63(this, new DirectP2pSession.Listener() {
            @Override public void onMessage(DirectP2pSession.Channel channel, byte[] body) {
                if (channel == DirectP2pSession.Channel.CONTROL) received(body);
            }

            @Override public void onClosed(String reason) {
                remember(new IOException("Manual approval transport closed"));
            }
        });
        // Waits at most the approval's remaining time; the require() after the wait turns a
        // failure or withdrawal during the wait into a refusal even if a proof arrived.
        byte[] proof = controls.poll(parent.approvalRemaining63(this), TimeUnit.MILLISECONDS);
        require();
        if (proof == null) throw new IOException("Manual controller proof did not arrive");
        long before = System.nanoTime();
        authorization.acceptProof(proof, before, System.currentTimeMillis(), System.nanoTime());
    }

    /** Before admission the controller may ask for device metrics; everything else queues. */
    private void received(byte[] body) {
        // Only frames AndroidDeviceMetrics recognizes as metrics requests are answered here; every
        // other frame is queued for the worker.
        String text = new String(body, StandardCharsets.UTF_8);
        String requestId = AndroidDeviceMetrics.requestId(text);
        if (requestId == null) {
            // offer does not block: with eight frames waiting the next one is dropped and recorded
            // as a failure, which ends the approval.
            if (!controls.offer(body)) remember(new IOException("Manual control flood"));
            return;
        }
        try {
            // The request is rebuilt from just the type and id, privateCurrent is passed as its
            // currency check, and replies go out on the control channel of the current transport.
            AndroidManualMetrics63.request(Map.of("type", "device_metrics_request",
                    "requestId", requestId), metrics, this::privateCurrent,
                    (id, gate, current, reply) -> AndroidDeviceMetrics.request(
                            source.originalDevice59(), id, gate, current, reply::send),
                    reply -> transport.send(DirectP2pSession.Channel.CONTROL, reply, true));
        } catch (Exception failure) {
            remember(failure);
        }
    }

    /**
     * True only after the controller's proof has verified, and while nothing has failed or
     * withdrawn.
     */
    private boolean privateCurrent() {
        return !withdrawn && first.get() == null && authorization != null
                && authorization.proofVerified();
    }

    /** 3: the guard takes the parent's custody and obtains the first active lease. */
    private void takeCustody() throws Exception {
        require();
        // The guard's admission deadline is the approval's expiry.
        GuardAdmission63 admission = new GuardAdmission63(parent, this,
                parent.approvalExpires63(this));
        // Published before the parent is asked to observe setup, so callbacks from the parent
        // already find it in guard.
        guard = admission;
        AndroidManualPreauth63.SetupObserverReturn63 receipt =
                parent.observeOriginalSetupReturn63(this, admission);
        parent.installFiniteHold63(this, admission, receipt);
        // custody is set only once the hold is installed; until then holdCurrent63 is false and no
        // lease operation can sign.
        admission.custody = true;
        // First lease: no previous lease, so its epoch is 1.
        lease = activeLease(new ActiveStartOperation63(admission, null));
    }

    private AndroidManualActiveLease63.Verified activeLease(ActiveStartOperation63 operation)
            throws Exception {
        long before = System.nanoTime();
        long wall = System.currentTimeMillis();
        // The challenge is stored on the operation before the prove call, since
        // proveRequestForOriginal63 refuses while it is null.
        operation.challenge = parent.requestOriginalActiveStart63(guard, operation);
        Map<String, Object> wire = parent.proveOriginalActiveStart63(guard, operation);
        // The reservation id comes from the controller proof retained by the verified
        // authorization.
        String reservation = authorization.retainedOriginalControllerProof63()
                .companyReservationId63(authorization);
        // Verified against the original approval, this challenge, the guard deadline, the epoch
        // and, for a renewal, the previous lease id.
        AndroidManualActiveLease63.Verified verified = AndroidManualActiveLease63.verify(
                AndroidManualActiveLease63.trustedPins(BuildConfig.CAPABILITY_PUBLIC_KEYS,
                        BuildConfig.CAPABILITY_ISSUER),
                wire, original, operation.challenge, guard.admissionExpires,
                reservation, operation.epoch(), operation.previous == null
                        ? null : operation.previous.id63(),
                before, wall, System.nanoTime(), System.currentTimeMillis());
        // Marking done makes current63 false, so this operation's request, proof and signing input
        // refuse any further use.
        operation.done = true;
        return verified;
    }

    /** 4: the application takes the host's manual slot and the approval transport. */
    private void admit() throws Exception {
        ApplicationAdmission63 admitted = new ApplicationAdmission63(this);
        // Published before the host slot is retained, so the host can match it through belongsTo63
        // and preparingForPublication63 while it prepares.
        application = admitted;
        admitted.controller = host.retainManualApplication63(admitted);
        host.controllerCountForManualPreparation63(admitted);
        // retainAdapter63 accepts only this approval's own transport, and only while the
        // application is current.
        AndroidDirectSession.adoptOriginalManual63(transport, admitted);
        // Flips after adoption; until then preparingForPublication63 is true and the main-thread
        // expiry task would close the hold.
        admitted.admitted = true;
        admitted.sendStatus63();
    }

    /** Renews the active lease on this worker until the application ends or renewal fails. */
    private void renewWhileAdmitted() throws Exception {
        while (application != null && application.captureAdmitted63()) {
            // Example: 12,500 ms left gives a 7,500 ms wait, slept in 1,000 ms slices so admission
            // is rechecked each second; at 5,000 ms or less the lease is renewed.
            long wait = lease.remainingNow() - RENEW_AHEAD_MS;
            if (wait > 0) Thread.sleep(Math.min(wait, 1_000L));
            if (lease.remainingNow() > RENEW_AHEAD_MS) continue;
            AndroidManualActiveLease63.Verified previous = lease;
            // If renewal throws, lease still holds the previous one for close(); on success the
            // previous lease is closed only after the new one has verified.
            lease = activeLease(new ActiveStartOperation63(guard, previous));
            previous.close();
        }
    }

    private void remember(Throwable failure) {
        first.compareAndSet(null, failure);
    }

    /**
     * Ends the application before closing the lease and authorization it relies on, then releases
     * the finite hold's route once a guard exists, otherwise the approval route, and finally the
     * transport.
     */
    private void close() {
        ApplicationAdmission63 current = application;
        if (current != null) current.end();
        AndroidManualActiveLease63.Verified active = lease;
        if (active != null) active.close();
        if (authorization != null) authorization.close();
        GuardAdmission63 held = guard;
        if (held != null) {
            // Set first so holdCurrent63 and observerAdmissionCurrent63 turn false before the
            // route closes.
            held.closed = true;
            parent.closeFiniteHoldRoute63(held);
        } else {
            parent.retireApprovalRoute63(this);
        }
        DirectP2pSession exact = transport;
        if (exact != null) exact.close();
    }

    /** The host approval's canonical text, signed by the host identity key. */
    static final class SignatureInput {
        private final AndroidManualApproval63 owner;
        private final Map<String, Object> fields;

        private SignatureInput(AndroidManualApproval63 owner, Map<String, Object> fields) {
            this.owner = owner;
            this.fields = fields;
        }

        boolean belongsTo(HostRegisteredAgentHttp61.Material material) {
            // Valid only while it is the owner's current signing input and the parent accepts the
            // registered material.
            return owner.signing == this && owner.parent.approvalMaterialMatches63(owner, material);
        }

        String canonicalForOriginalIdentity63(
                GuestHostCredentialStore.OriginalSigningIdentity59 key) throws Exception {
            // Refuses unless this is still the current input, the parent accepts the signer, and
            // the key's hash equals the hostIdentityKeyHash among the signed fields.
            if (owner.signing != this || !owner.parent.approvalSignerMatches63(owner, key)
                    || !key.publicKeyHash59().equals(fields.get("hostIdentityKeyHash"))) {
                throw AndroidManualPreauthWire63.held();
            }
            // Built under the approval domain, in the key order recorded when the fields were
            // built.
            return AndroidManualPreauthWire63.canonical(APPROVAL_DOMAIN, fields,
                    owner.approvalFields);
        }
    }

    /** The guard proof over one active-lease challenge, signed by the host identity key. */
    static final class GuardSignatureInput63 {
        private final ActiveStartOperation63 operation;
        private final Map<String, Object> fields;

        private GuardSignatureInput63(ActiveStartOperation63 operation,
                Map<String, Object> fields) {
            this.operation = operation;
            this.fields = fields;
        }

        private AndroidManualApproval63 owner() {
            return operation.guard.approval;
        }

        boolean belongsTo(HostRegisteredAgentHttp61.Material material) {
            // Holds only while its operation is current and this is the operation's latest signing
            // input.
            return operation.current63() && operation.signing == this
                    && owner().source.matchesRegisteredMaterialForHost61(owner().host, material);
        }

        String canonicalForOriginalIdentity63(
                GuestHostCredentialStore.OriginalSigningIdentity59 key) throws Exception {
            if (!operation.current63() || operation.signing != this
                    || !owner().source.matchesOriginalSignerForHost59(owner().host, key)) {
                throw AndroidManualPreauthWire63.held();
            }
            // Uses the fixed GUARD key order rather than the map's own order.
            return AndroidManualPreauthWire63.canonical(GUARD_DOMAIN, fields, GUARD);
        }
    }

    /**
     * The finite hold over the preauth's route: it observes the setup deadline until the hold
     * takes custody, and ends the hold if the application is not admitted by then.
     */
    static final class GuardAdmission63 {
        private final AndroidManualPreauth63 parent;
        private final AndroidManualApproval63 approval;
        private final long admissionExpires;
        private volatile boolean custody;
        private volatile boolean closed;

        private GuardAdmission63(AndroidManualPreauth63 parent, AndroidManualApproval63 approval,
                long admissionExpires) {
            this.parent = parent;
            this.approval = approval;
            this.admissionExpires = admissionExpires;
        }

        boolean belongsToOriginal63(AndroidManualPreauth63 preauth,
                AndroidManualApproval63 candidate) {
            return preauth == parent && candidate == approval;
        }

        boolean observerAdmissionCurrent63(AndroidManualPreauth63 preauth) {
            // Example: a deadline that passed 300 ms ago gives remaining 0, so the observer is no
            // longer current.
            return preauth == parent && !closed && observerRemainingMillis63() > 0;
        }

        long observerRemainingMillis63() {
            return Math.max(0L, admissionExpires - System.currentTimeMillis());
        }

        /** At the admission deadline the hold closes unless the application was admitted. */
        void scheduleNegativeExpiryOnMain63(Handler handler) {
            // Runs on the handler's thread after the remaining time, at once if the deadline has
            // passed, and closes the hold only if the application was never admitted.
            handler.postDelayed(() -> {
                ApplicationAdmission63 admitted = approval.application;
                if (admitted == null || !admitted.admitted) closeFromParent63();
            }, observerRemainingMillis63());
        }

        boolean hasTakenCustody63() {
            return custody;
        }

        boolean holdCurrent63() {
            // Current only after custody, before close, while nothing has failed, and while the
            // parent still accepts this hold as its source.
            return custody && !closed && approval.first.get() == null
                    && parent.finiteHoldSourceCurrent63(this);
        }

        void closeFromParent63() {
            // Only the first call acts; setting withdrawn stops the worker at its next require(),
            // and ending the application makes the renewal loop exit.
            if (closed) return;
            closed = true;
            approval.withdrawn = true;
            ApplicationAdmission63 admitted = approval.application;
            if (admitted != null) admitted.end();
            parent.closeFiniteHoldRoute63(this);
        }
    }

    /** One active-lease request: the first one, or a renewal of the previous lease. */
    static final class ActiveStartOperation63 {
        private final GuardAdmission63 guard;
        private final AndroidManualActiveLease63.Verified previous;
        private Map<String, Object> challenge;
        private GuardSignatureInput63 signing;
        private volatile boolean done;

        private ActiveStartOperation63(GuardAdmission63 guard,
                AndroidManualActiveLease63.Verified previous) {
            this.guard = guard;
            this.previous = previous;
        }

        private long epoch() {
            // Example: renewing a lease of epoch 3 gives epoch 4.
            return previous == null ? 1L : previous.epoch63() + 1L;
        }

        boolean current63() {
            return !done && guard.holdCurrent63();
        }

        boolean renewalForOriginal63(AndroidManualPreauth63 preauth) {
            // A renewal is any operation built with a previous lease.
            return preauth == guard.parent && previous != null;
        }

        Map<String, Object> requestForOriginal63(AndroidManualPreauth63 preauth,
                GuardAdmission63 exact) throws Exception {
            // Refuses unless asked by this guard's parent with this exact guard while the
            // operation is current.
            if (preauth != guard.parent || exact != guard || !current63()) {
                throw AndroidManualPreauthWire63.held();
            }
            AndroidManualApproval63 owner = guard.approval;
            LinkedHashMap<String, Object> body = new LinkedHashMap<>();
            body.put("protocol", 1L);
            body.put("sessionId", owner.original.get("sessionId"));
            body.put("authorizationId", owner.authorization.retainedOriginalControllerProof63()
                    .authorizationId63(owner.authorization));
            body.put("hostInstanceId", owner.original.get("hostInstanceId"));
            body.put("hostNonce", owner.original.get("hostNonce"));
            // The epoch goes out as decimal text; leaseId is added only for renewals.
            body.put("leaseEpoch", Long.toString(epoch()));
            if (previous != null) body.put("leaseId", previous.id63());
            return Collections.unmodifiableMap(body);
        }

        Map<String, Object> proveRequestForOriginal63(AndroidManualPreauth63 preauth,
                GuardAdmission63 exact) throws Exception {
            // Also needs the server challenge returned by the request step.
            if (preauth != guard.parent || exact != guard || !current63() || challenge == null) {
                throw AndroidManualPreauthWire63.held();
            }
            AndroidManualApproval63 owner = guard.approval;
            LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
            fields.put("protocol", 1L);
            fields.put("purpose", "MANUAL_ACTIVE_GUARD");
            for (String key : GUARD) {
                // Copies each GUARD key from the challenge except protocol and purpose, which are
                // already set locally.
                if (!fields.containsKey(key)) fields.put(key, challenge.get(key));
            }
            // hostInstanceId and hostNonce are then overwritten with the original approval's
            // values; LinkedHashMap keeps their earlier positions.
            fields.put("hostInstanceId", owner.original.get("hostInstanceId"));
            fields.put("hostNonce", owner.original.get("hostNonce"));
            // A new signing input replaces the previous one, so an older input of this operation
            // stops matching.
            signing = new GuardSignatureInput63(this, Collections.unmodifiableMap(fields));
            String proof = owner.source.signManualActiveGuardForHost63(owner.host, signing);
            return Map.of("protocol", 1L, "guard", signing.fields, "guardProof", proof);
        }

        int remainingForOriginal63(AndroidManualPreauth63 preauth) throws IOException {
            if (preauth != guard.parent || !current63()) throw AndroidManualPreauthWire63.held();
            // The previous lease's remaining time for a renewal, or the admission window for the
            // first lease, capped at 10,000 ms: 3,200 ms left gives 3,200, 45,000 gives 10,000,
            // under 1 ms is refused; the cap keeps the int cast in range.
            long left = previous != null ? previous.remainingNow()
                    : guard.observerRemainingMillis63();
            if (left < 1L) throw AndroidManualPreauthWire63.held();
            return (int) Math.min(10_000L, left);
        }
    }

    /**
     * The admitted manual application: it holds the host's manual slot, receives frames through
     * the adopted approval transport, and ends with the first failure.
     */
    static final class ApplicationAdmission63 {
        private final AndroidManualApproval63 approval;
        private ControllerSessionArbiter.Lease controller;
        private volatile AndroidDirectSession adapter;
        private volatile boolean admitted;
        private volatile boolean ended;

        private ApplicationAdmission63(AndroidManualApproval63 approval) {
            this.approval = approval;
        }

        boolean belongsTo63(CaptureService.BrowserCapturePublication59 publication,
                AndroidP2pHost candidate) {
            // Matches by publication and host reference, and stops matching once ended.
            return !ended && approval.source == publication && approval.host == candidate;
        }

        boolean preparingForPublication63(CaptureService.BrowserCapturePublication59 publication,
                AndroidP2pHost candidate) {
            // True only between publication in admit() and the admitted flag.
            return belongsTo63(publication, candidate) && !admitted;
        }

        private boolean current() {
            // Current while not ended, the guard's hold is current, and the host still owns this
            // application with the same controller lease.
            GuardAdmission63 guard = approval.guard;
            return !ended && guard != null && guard.holdCurrent63()
                    && approval.host.ownsManualApplication63(this, controller);
        }

        boolean captureAdmitted63() {
            return admitted && adapter != null && current();
        }

        boolean wantsFrame63() {
            AndroidDirectSession exact = adapter;
            return captureAdmitted63() && exact.wantsFreshVideo();
        }

        int qualityLimit63() {
            AndroidDirectSession exact = adapter;
            // 82 is the limit reported before any adapter is retained.
            return exact == null ? 82 : exact.videoQualityLimit();
        }

        void offerJpeg63(byte[] jpeg) {
            AndroidDirectSession exact = adapter;
            // Frames are dropped unless the application is admitted and current.
            if (exact != null && captureAdmitted63()) exact.offerVideo(jpeg);
        }

        boolean pendingCapture63() {
            // True from creation until end(), including before admission.
            return !ended;
        }

        void sendStatus63() {
            AndroidDirectSession exact = adapter;
            if (exact != null && captureAdmitted63()) {
                // Sends the accessibility connection status as UTF-8 on the control channel, only
                // while admitted.
                exact.sendControl(ControlAccessStatus.message(
                        RemoteControlAccessibilityService.isConnected())
                        .getBytes(StandardCharsets.UTF_8));
            }
        }

        boolean mayAdoptTransport63(DirectP2pSession exact) {
            return exact != null && exact == approval.transport && !ended && current();
        }

        void retainAdapter63(AndroidDirectSession candidate, DirectP2pSession exact)
                throws IOException {
            // Takes at most one adapter, and only for this approval's own transport while current.
            if (adapter != null || candidate == null || !mayAdoptTransport63(exact)) {
                throw AndroidManualPreauthWire63.held();
            }
            adapter = candidate;
        }

        boolean currentForAdapter63(AndroidDirectSession candidate) {
            return candidate != null && candidate == adapter && current();
        }

        void transportFailed63() {
            failOriginalEffect63(new IOException("Manual application transport failed"));
        }

        void failOriginalEffect63(Throwable failure) {
            // Remembering the failure makes holdCurrent63 false, which also ends capture admission
            // and the worker's renewal loop.
            approval.remember(failure);
            end();
        }

        private void end() {
            // Only the first call acts: it aborts the adapter, if any, and returns the host's
            // manual slot.
            if (ended) return;
            ended = true;
            AndroidDirectSession exact = adapter;
            if (exact != null) exact.abort("manual_application_ended");
            approval.host.retireManualApplication63(this);
        }
    }
}
