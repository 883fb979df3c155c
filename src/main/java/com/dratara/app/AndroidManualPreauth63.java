/*
 * Runs one manual browser preauthorization for a registered host on a single background worker
 * thread. runOriginal must come first: it fetches a pending offer, builds a WebRTC answer route,
 * has the source sign a canonical answer binding, checks that signature locally, and posts it.
 * runManualApprovalOnce63 then hands control to an AndroidManualApproval63, which calls back
 * through owner-checked methods to open the encrypted session, post approval, move the setup
 * expiry observer to a guard on the main looper, and install a finite hold. All of these share the
 * session fields, the first/fatal failure slots and the one-way retired flag, and any recorded
 * failure makes every later check fail.
 */
package com.dratara.app;

import android.os.Handler;
import android.os.Looper;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.EstablishedPeerPacketTransport;
import com.dratara.p2p.MiniJson;
import com.dratara.p2p.WebRtcDataDescription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Closing retires the object and either delegates teardown to an installed finite hold or
 * withdraws the approval child and closes the route.
 */
final class AndroidManualPreauth63 implements AutoCloseable {
    /**
     * Wraps the exact answer binding given to the signer, so the signer can confirm it is still
     * this owner's live pending binding before it signs.
     */
    static final class SignatureInput {
        private final AndroidManualPreauth63 owner;
        private final Map<String, Object> fields;
        private SignatureInput(AndroidManualPreauth63 owner, Map<String, Object> fields) {
            this.owner = owner; this.fields = fields;
        }
        /**
         * True only while the owner matches this source and host pair, is still current, and this
         * is the input it most recently issued.
         */
        boolean belongsTo(CaptureService.BrowserCapturePublication59 source,
                AndroidP2pHost host) { return owner.belongsTo(source, host) && owner.current() && owner.signing == this; }
        /**
         * Same liveness test as the overload above, but it matches registered agent material
         * instead of the source and host pair.
         */
        boolean belongsTo(HostRegisteredAgentHttp61.Material material) {
            return owner.current() && owner.source.matchesRegisteredMaterialForHost61(
                    owner.host, material) && owner.signing == this;
        }
        /**
         * Runs owner.require(), so it only succeeds on the owner's worker thread. It also needs a
         * built route and key pair, a matching signer, and a key hash equal to the binding's
         * hostIdentityKeyHash.
         */
        String canonicalForOriginalIdentity63(GuestHostCredentialStore.OriginalSigningIdentity59 key)
                throws Exception { owner.require();
            if (owner.signing != this || owner.route == null || owner.transport == null ||
                    !owner.source.matchesOriginalSignerForHost59(owner.host, key) ||
                    !key.publicKeyHash59().equals(AndroidManualPreauthWire63.text(fields,
                            "hostIdentityKeyHash"))) throw AndroidManualPreauthWire63.held();
            // Recomputes the binding and compares it by value, so a map that no longer matches the
            // current session, nonce or SDPs cannot be signed.
            if (!fields.equals(owner.answerBinding())) throw AndroidManualPreauthWire63.held();
            // Returns the same canonical string that runOriginal later verifies the signature
            // against.
            return AndroidManualPreauthWire63.canonical(
                    "FRONT-SUPPORT-MANUAL-PREAUTH-ANSWER/1", fields,
                    AndroidManualPreauthWire63.ANSWER); }
    }
    /**
     * NO_PENDING_REQUEST means the offers post returned no offer; SIGNED_PREAUTH_ANSWER_ONLY means
     * the signed answer was accepted, and approval has not run yet.
     */
    enum Result { NO_PENDING_REQUEST, SIGNED_PREAUTH_ANSWER_ONLY }

    /**
     * Appended to the validated portal base URL for every post.
     */
    private static final String PREFIX = "/api/v1/manual-browser63";
    private final CaptureService.BrowserCapturePublication59 source;
    private final AndroidP2pHost host;
    private final PortalClient portal;
    private final String instance;
    /**
     * Holds the first failure passed to remember; while set, current() is false and throwSelected
     * rethrows it.
     */
    private final AtomicReference<Throwable> first = new AtomicReference<>();
    /**
     * Holds the first Error recorded, which throwSelected prefers over first.
     */
    private final AtomicReference<Throwable> fatal = new AtomicReference<>();
    /**
     * Set by close, by withdrawal and by the route-retiring methods; nothing here clears it.
     */
    private final AtomicBoolean retired = new AtomicBoolean();
    /**
     * Gets one entry per post; normalEmptyBodyOnOriginalWorker63 expects exactly one.
     */
    private final List<Phase> phases = new ArrayList<>();
    private boolean started;
    private Thread worker;
    /**
     * bodyReturned is set in runOriginal's finally block, so it is true after both success and
     * failure.
     */
    private volatile boolean bodyReturned; private Result result;
    private Map<String, Object> scope;
    private String session;
    private Map<String, Object> challenge;
    private String offerSdp;
    /**
     * An expires value of 0 means no offer was admitted. deadlineCurrent then reports true and
     * remaining() falls back to 10000 ms.
     */
    private String controllerTransport; private volatile long expires;
    /**
     * Paired with admittedWallMillis and captured right after the offers response, so
     * remainingBudget can measure elapsed time from admission on both clocks.
     */
    private long admittedNanos;
    private long admittedWallMillis; private KeyPair transport;
    private String nonce;
    /**
     * Volatile because close and the route-retiring methods read it from threads other than the
     * worker.
     */
    private volatile AndroidWebRtcHostRoute route;
    private Handler expiryHandler;
    private SetupExpiryObserver63 expiry;
    private SetupObserverTransfer63 setupTransfer;
    private String answerSdp;
    private SignatureInput signing;
    private AndroidManualApproval63 approval;
    /**
     * Once the guard reports custody, current() turns false and currentForRoute63 and the
     * active-start checks defer to the hold.
     */
    private volatile AndroidManualApproval63.GuardAdmission63 finiteHold;
    /**
     * approvalConnectEntered makes openApprovalTransport63 single-entry; approvalConnectReturned
     * is a precondition for the observer transfer.
     */
    private boolean approvalConnectEntered; private boolean approvalConnectReturned;
    private DirectP2pSession approvalTransport;
    /**
     * Per-request record of connection, streams and closure flags. post refuses to return unless
     * every flag shows a full close. startedNanos drives the 15 second per-request cap.
     */
    private static final class Phase {
        final long startedNanos = System.nanoTime();
        final AndroidManualApproval63.ActiveStartOperation63 active;
        HttpURLConnection connection; OutputStream output; InputStream input;
        Map<String, Object> value; boolean outputClosed; boolean inputEof;
        boolean inputClosed; boolean disconnected; boolean normalReturn;
        Phase(AndroidManualApproval63.ActiveStartOperation63 active) { this.active = active; }
    }
    /**
     * Rejects null for all four collaborators.
     */
    AndroidManualPreauth63(CaptureService.BrowserCapturePublication59 source,
            AndroidP2pHost host, PortalClient portal, String instance) {
        this.source = Objects.requireNonNull(source);
        this.host = Objects.requireNonNull(host);
        this.portal = Objects.requireNonNull(portal);
        this.instance = Objects.requireNonNull(instance);
    }
    /**
     * Compares by reference, not equality.
     */
    boolean belongsTo(CaptureService.BrowserCapturePublication59 candidate, AndroidP2pHost candidateHost) {
        return source == candidate && host == candidateHost;
    }
    /**
     * Before the hold takes custody, this needs all of: not retired, no recorded failure, the host
     * still owning this preauth, the source still current for the host, and an unexpired deadline.
     */
    boolean current() {
        AndroidManualApproval63.GuardAdmission63 hold = finiteHold;
        if (hold != null && hold.hasTakenCustody63()) return false;
        return !retired.get() && first.get() == null &&
                host.ownsManualPreauth63(this) && source.currentForOriginalHost59(host)
                && deadlineCurrent();
    }
    /**
     * Before custody this is the same as current(). After custody it replaces host ownership and
     * the deadline with the hold's own currency.
     */
    boolean currentForRoute63() {
        AndroidManualApproval63.GuardAdmission63 hold = finiteHold;
        return hold == null || !hold.hasTakenCustody63()
                ? current() : !retired.get() && first.get() == null && hold.holdCurrent63();
    }
    /**
     * Used for active-start posts, which happen after custody when current() is already false. It
     * checks the worker thread, interruption, retirement, recorded failures and the operation's
     * own currency instead.
     */
    private void requireActiveWorker63(AndroidManualApproval63.ActiveStartOperation63 operation)
            throws IOException {
        if (worker != Thread.currentThread() || Thread.currentThread().isInterrupted()
                || retired.get() || first.get() != null || operation == null ||
                !operation.current63()) throw AndroidManualPreauthWire63.held();
    }
    /**
     * A null operation marks a setup or approval post, which uses the plain require() check.
     */
    private void requirePurpose63(AndroidManualApproval63.ActiveStartOperation63 operation)
            throws IOException {
        if (operation == null) require(); else requireActiveWorker63(operation);
    }
    /**
     * Called between nearly every step so a retirement, failure, deadline expiry or interrupt
     * stops the flow at the next boundary.
     */
    private void require() throws IOException {
        if (Thread.currentThread() != worker || Thread.currentThread().isInterrupted()
                || !current()) throw AndroidManualPreauthWire63.held();
    }

    /**
     * Single use, and rejected on the main looper because it blocks on network calls and route
     * gathering; the calling thread becomes the worker that every later check compares against.
     */
    Result runOriginal() throws Exception {
        if (started || Looper.myLooper() == Looper.getMainLooper()) throw AndroidManualPreauthWire63.held();
        started = true; worker = Thread.currentThread();
        try {
            require();
            scope = source.manualRegisteredScopeForHost63(host);
            require();
            // waitSeconds 0 asks for whatever offer is already pending rather than a long poll.
            Map<String, Object> response = post(PREFIX + "/host/offers", Map.of("protocol", 1L,
                    "deviceId", AndroidManualPreauthWire63.text(scope, "deviceId"),
                    "hostInstanceId", instance, "waitSeconds", 0L));
            // Both clocks are sampled immediately after the response, so the budget starts from
            // admission rather than from request start.
            long admitNanos = System.nanoTime(); long admitMillis = System.currentTimeMillis();
            AndroidManualPreauthWire63.Offer offer = AndroidManualPreauthWire63.parseOffer(
                    response, scope, admitMillis);
            // An empty offer leaves every session field null, which is the state
            // normalEmptyBodyOnOriginalWorker63 checks.
            if (offer == null) { result = Result.NO_PENDING_REQUEST; return result; }
            session = offer.session(); challenge = offer.challenge();
            controllerTransport = offer.controllerTransport();
            offerSdp = offer.sdp(); admittedWallMillis = admitMillis;
            admittedNanos = admitNanos; expires = offer.expiresAt();
            require();
            // Posts the expiry observer on the main looper after the remaining budget. If it fires
            // before any transfer, it closes this object. A false from postDelayed is treated as
            // failure.
            expiryHandler = new Handler(Looper.getMainLooper());
            expiry = new SetupExpiryObserver63();
            if (!expiryHandler.postDelayed(expiry, AndroidManualPreauthWire63.remainingBudget(
                    expires, admittedWallMillis, admittedNanos, System.currentTimeMillis(),
                    System.nanoTime()))) throw AndroidManualPreauthWire63.held();
            // Fresh ephemeral transport key pair and a nonce of 32 random bytes in base64url.
            transport = DirectP2pSession.generateEphemeralKeyPair(); nonce = random(32);
            require();
            route = host.createManualPreauthRoute63(this, offerSdp);
            require();
            // gatheredAnswer waits at most remaining() ms, which is capped at 10000, and the
            // answer SDP is validated before it is bound.
            answerSdp = route.gatheredAnswer(remaining());
            WebRtcDataDescription.require(answerSdp, false);
            require(); Map<String, Object> answer = answerBinding();
            // signing is assigned before the signer runs, because SignatureInput's checks require
            // owner.signing to be this instance.
            signing = new SignatureInput(this, answer);
            String signature = source.signManualPreauthForHost63(host, signing);
            require();
            // Verifies the signature locally with the challenge's hostPublicKey over the same
            // canonical answer bytes, so a signature from any other key fails before anything is
            // posted.
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                    Base64Url.decode(AndroidManualPreauthWire63.text(challenge, "hostPublicKey")))));
            verifier.update(AndroidManualPreauthWire63.canonical(
                    "FRONT-SUPPORT-MANUAL-PREAUTH-ANSWER/1", answer,
                    AndroidManualPreauthWire63.ANSWER).getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64Url.decode(signature))) throw AndroidManualPreauthWire63.held();
            require();
            // Sends the answer SDP, nonce, encoded transport public key and proof, scoped by
            // session, request and device.
            Map<String, Object> accepted = post(PREFIX + "/attempts/" + session + "/preauth-answer",
                    Map.of("protocol", 1L, "deviceId", AndroidManualPreauthWire63.text(scope, "deviceId"),
                            "requestId", AndroidManualPreauthWire63.text(challenge, "requestId"),
                            "sessionId", session, "hostInstanceId", instance, "hostNonce", nonce,
                            "hostTransportPublicKey", DirectP2pSession.encodePublicKey(transport.getPublic()),
                            "webrtc", Map.of("type", "answer", "sdp", answerSdp), "answerProof", signature));
            // Checks that the server's receipt echoes the signed binding, signature, key, SDP,
            // session, request and expiry.
            AndroidManualPreauthWire63.requireAnswerReceipt(accepted, answer, signature,
                    DirectP2pSession.encodePublicKey(transport.getPublic()), answerSdp, session,
                    AndroidManualPreauthWire63.text(challenge, "requestId"), expires);
            require();
            result = Result.SIGNED_PREAUTH_ANSWER_ONLY;
            return result;
        } catch (Throwable t) {
            remember(t);
            try { close(); } catch (Throwable cleanup) { remember(cleanup); }
            throwSelected();
            throw AndroidManualPreauthWire63.held();
        } finally { bodyReturned = true; }
    }

    /**
     * Allowed only on the worker after a successful signed answer, and only once, since approval
     * must still be null.
     */
    void runManualApprovalOnce63() throws Exception {
        require();
        if (result != Result.SIGNED_PREAUTH_ANSWER_ONLY || !bodyReturned ||
                approval != null) throw AndroidManualPreauthWire63.held();
        approval = new AndroidManualApproval63(this, source, host); approval.runOriginal();
    }

    /**
     * The ownership test behind most approval accessors; it also requires current().
     */
    boolean ownsApproval63(AndroidManualApproval63 candidate) {
        return candidate != null && approval == candidate && current(); }
    /**
     * A strict check that the run ended in the empty-offer path on this worker: no failure, no
     * retirement, every session field unset, and the single offers post fully closed with a parsed
     * value.
     */
    boolean normalEmptyBodyOnOriginalWorker63() {
        if (Thread.currentThread() != worker || !started || !bodyReturned ||
                result != Result.NO_PENDING_REQUEST || first.get() != null ||
                fatal.get() != null || retired.get() || expires != 0L ||
                admittedNanos != 0L || admittedWallMillis != 0L || session != null ||
                challenge != null || offerSdp != null || controllerTransport != null ||
                transport != null || nonce != null ||
                answerSdp != null || route != null || signing != null || expiry != null ||
                expiryHandler != null || setupTransfer != null || finiteHold != null || approval != null ||
                approvalTransport != null || approvalConnectEntered ||
                approvalConnectReturned || phases.size() != 1) return false;
        Phase phase = phases.get(0);
        return phase.normalReturn && phase.outputClosed &&
                phase.inputEof && phase.inputClosed && phase.disconnected && phase.value != null; }
    /**
     * Like ownsApproval63, but it also enforces worker-thread use and the signed-answer result,
     * and it throws instead of returning false.
     */
    private void requireApproval63(AndroidManualApproval63 candidate) throws Exception {
        require(); if (approval != candidate || result != Result.SIGNED_PREAUTH_ANSWER_ONLY)
            throw AndroidManualPreauthWire63.held();
    }
    long approvalExpires63(AndroidManualApproval63 candidate) throws IOException {
        if (!ownsApproval63(candidate)) throw AndroidManualPreauthWire63.held();
        return expires; }
    /**
     * Remaining budget in ms computed from the admission clocks; it is not capped, unlike
     * remaining().
     */
    long approvalRemaining63(AndroidManualApproval63 candidate) throws IOException {
        if (!ownsApproval63(candidate)) throw AndroidManualPreauthWire63.held();
        return AndroidManualPreauthWire63.remainingBudget(expires,
                admittedWallMillis, admittedNanos, System.currentTimeMillis(), System.nanoTime()); }
    /**
     * Copies the listed challenge keys in fixed order; an absent key is stored as a null value. It
     * then adds the session, openDigest, and an answerDigest hashed from exactly the canonical
     * bytes that were signed.
     */
    Map<String, Object> approvalBase63(AndroidManualApproval63 candidate) throws Exception {
        requireApproval63(candidate); LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (String key : new String[]{"challengeId", "requestId", "deviceId",
                "authorizationBasis", "hostIdentityKeyHash", "hostCredentialHash",
                "authorizationVersion", "accountId", "browserSessionHash",
                "browserMfaRevision", "installationId", "installationKeyHash",
                "companyId", "assignmentRevision", "assignmentSequence", "controllerKeyHash",
                "controllerTransportKeyHash"}) values.put(key, challenge.get(key));
        Map<String, Object> answer = answerBinding(); values.put("sessionId", session);
        values.put("openDigest", answer.get("openDigest"));
        values.put("answerDigest", AndroidManualPreauthWire63.hash(AndroidManualPreauthWire63.canonical(
                "FRONT-SUPPORT-MANUAL-PREAUTH-ANSWER/1", answer,
                AndroidManualPreauthWire63.ANSWER).getBytes(StandardCharsets.UTF_8)));
        for (String key : new String[]{"hostInstanceId", "hostNonce", "hostTransportKeyHash",
                "descriptionHash"}) values.put(key, answer.get(key));
        return Collections.unmodifiableMap(values); }
    /**
     * Single entry. It accepts the answer on the route, waits for the authenticated route, then
     * needs at least 3000 ms left. For example, 2500 ms left fails, while 12000 ms left is capped
     * to 10000.
     */
    DirectP2pSession openApprovalTransport63(AndroidManualApproval63 candidate,
            DirectP2pSession.Listener listener) throws Exception {
        requireApproval63(candidate); if (approvalConnectEntered || route == null)
            throw AndroidManualPreauthWire63.held(); approvalConnectEntered = true;
        route.answerAccepted(); requireApproval63(candidate);
        EstablishedPeerPacketTransport authenticated = route.awaitRoute(remaining());
        requireApproval63(candidate); int handshakeTimeout = remaining();
        if (handshakeTimeout < 3000) throw AndroidManualPreauthWire63.held();
        // Connects as HOST using the session id, the challenge punchToken, this object's transport
        // key pair and the controller transport key from the offer.
        DirectP2pSession encrypted = DirectP2pSession.connectEstablished(authenticated,
                DirectP2pSession.Role.HOST, session, AndroidManualPreauthWire63.text(
                        challenge, "punchToken"), transport, controllerTransport,
                handshakeTimeout, 1200, listener); approvalTransport = encrypted;
        approvalConnectReturned = true; requireApproval63(candidate); return encrypted; }
    /**
     * Posts to the attempt's host-approval endpoint under the same worker and approval checks.
     */
    Map<String, Object> postApproval63(AndroidManualApproval63 candidate,
            Map<String, Object> request) throws Exception { requireApproval63(candidate);
        return post(PREFIX + "/attempts/" + session + "/host-approval", request); }
    boolean approvalMaterialMatches63(AndroidManualApproval63 candidate,
            HostRegisteredAgentHttp61.Material material) { return ownsApproval63(candidate) &&
            source.matchesRegisteredMaterialForHost61(host, material); }
    boolean approvalSignerMatches63(AndroidManualApproval63 candidate,
            GuestHostCredentialStore.OriginalSigningIdentity59 identity) {
        return ownsApproval63(candidate) && source.matchesOriginalSignerForHost59(host, identity); }
    /**
     * Ignored for any other candidate. Otherwise it retires the object and closes the route.
     */
    void retireApprovalRoute63(AndroidManualApproval63 candidate) {
        if (approval != candidate) return;
        retired.set(true); AndroidWebRtcHostRoute exact = route;
        if (exact != null) exact.close(); }
    /**
     * Hands the still-pending setup expiry observer to the guard. It needs the encrypted session
     * open, the observer not yet fired, and no earlier transfer or hold.
     */
    SetupObserverReturn63 observeOriginalSetupReturn63(AndroidManualApproval63 candidate,
            AndroidManualApproval63.GuardAdmission63 guard) throws Exception {
        requireApproval63(candidate);
        if (guard == null || !guard.belongsToOriginal63(this, candidate) ||
                !guard.observerAdmissionCurrent63(this) || setupTransfer != null || finiteHold != null ||
                expiryHandler == null || expiry == null || expiry.entered.get() || route == null ||
                transport == null || approvalTransport == null || !approvalConnectReturned)
            throw AndroidManualPreauthWire63.held();
        SetupObserverTransfer63 request = new SetupObserverTransfer63(candidate, guard, expiry, expiryHandler);
        // Assigned before posting, because the main-looper run checks that setupTransfer is this
        // request.
        setupTransfer = request;
        // The transfer runs on the main looper; this worker waits for its outcome.
        if (!request.handler.post(request)) throw AndroidManualPreauthWire63.held();
        // Blocks for at most the guard's observer budget; a timeout fails without any further
        // wait.
        if (!request.returned.await(guard.observerRemainingMillis63(), TimeUnit.MILLISECONDS))
            throw AndroidManualPreauthWire63.held();
        throwSelected(); requireApproval63(candidate);
        // A failure from the main-looper side is rethrown as is when it is an Error or Exception.
        if (request.failure != null) { Throwable failure = request.failure;
            if (failure instanceof Error) throw (Error) failure;
            if (failure instanceof Exception) throw (Exception) failure;
            throw AndroidManualPreauthWire63.held(); }
        // The receipt must match the current owner state exactly, not merely be non-null.
        if (request.receipt == null || !request.receipt.matches63(this, guard))
            throw AndroidManualPreauthWire63.held();
        return request.receipt; }
    /**
     * Receipt pinning the transfer request, guard, route, encrypted session and key pair.
     * matches63 rechecks each against the owner's current fields, so any replaced field
     * invalidates it.
     */
    static final class SetupObserverReturn63 {
        private final AndroidManualPreauth63 owner;
        private final SetupObserverTransfer63 request;
        private final AndroidManualApproval63.GuardAdmission63 guard;
        private final AndroidWebRtcHostRoute route;
        private final DirectP2pSession encrypted;
        private final KeyPair transport;
        private SetupObserverReturn63(AndroidManualPreauth63 owner,
                SetupObserverTransfer63 request,
                AndroidManualApproval63.GuardAdmission63 guard,
                AndroidWebRtcHostRoute route, DirectP2pSession encrypted, KeyPair transport) {
            this.owner = owner; this.request = request; this.guard = guard;
            this.route = route; this.encrypted = encrypted; this.transport = transport; }
        boolean matches63(AndroidManualPreauth63 candidate,
                AndroidManualApproval63.GuardAdmission63 exact) {
            return owner == candidate && guard == exact && owner.setupTransfer == request
                    && request.receipt == this && request.failure == null &&
                    request.entered.get() && request.observer.entered.get() &&
                    request.observer.normalReturn && request.observer.transfer == request &&
                    owner.expiry == request.observer && owner.expiryHandler == request.handler &&
                    route != null && route == owner.route && encrypted != null &&
                    encrypted == owner.approvalTransport &&
                    transport != null && transport == owner.transport; }
    }
    /**
     * Runs once on the main looper to move expiry handling from the setup observer to the guard;
     * the worker waits on returned.
     */
    private final class SetupObserverTransfer63 implements Runnable {
        private final AndroidManualApproval63 candidate;
        private final AndroidManualApproval63.GuardAdmission63 guard;
        private final SetupExpiryObserver63 observer; private final Handler handler;
        private final CountDownLatch returned = new CountDownLatch(1);
        private final AtomicBoolean entered = new AtomicBoolean();
        private volatile Throwable failure; private volatile SetupObserverReturn63 receipt;
        private SetupObserverTransfer63(AndroidManualApproval63 candidate,
                AndroidManualApproval63.GuardAdmission63 guard, SetupExpiryObserver63 observer,
                Handler handler) {
            this.candidate = candidate; this.guard = guard;
            this.observer = observer; this.handler = handler; }
        @Override public void run() {
            try {
                // The transfer must be on the main looper, entered once, and the observer must be
                // the unchanged, unfired one already attached to this handler.
                if (Looper.myLooper() != Looper.getMainLooper() || setupTransfer != this ||
                        !entered.compareAndSet(false, true) || expiry != observer ||
                        expiryHandler != handler || observer.entered.get() ||
                        observer.transfer != null || approval != candidate ||
                        !guard.observerAdmissionCurrent63(AndroidManualPreauth63.this))
                    throw AndroidManualPreauthWire63.held();
                // The guard's expiry is scheduled before the observer's callback is removed, so an
                // expiry callback stays pending throughout the handoff.
                guard.scheduleNegativeExpiryOnMain63(handler);
                handler.removeCallbacks(observer); observer.transfer = this;
                // The observer is run directly with transfer set, so it takes its validating
                // branch instead of closing the object.
                observer.run(); if (!observer.normalReturn ||
                        !guard.observerAdmissionCurrent63(AndroidManualPreauth63.this))
                    throw AndroidManualPreauthWire63.held();
                receipt = new SetupObserverReturn63(AndroidManualPreauth63.this, this,
                        guard, route, approvalTransport, transport);
            } catch (Throwable t) { failure = t; remember(t);
                if (t instanceof Error) throw (Error) t;
            } finally { returned.countDown(); } } }
    /**
     * Worker-only, and only with a receipt that still matches this guard. After this the guard can
     * take custody, at which point current() turns false.
     */
    void installFiniteHold63(AndroidManualApproval63 candidate,
            AndroidManualApproval63.GuardAdmission63 guard, SetupObserverReturn63 return63)
            throws IOException {
        if (Thread.currentThread() != worker ||
                retired.get() || first.get() != null || approval != candidate ||
                finiteHold != null || guard == null || !guard.belongsToOriginal63(this, candidate)
                || return63 == null || !return63.matches63(this, guard))
            throw AndroidManualPreauthWire63.held();
        finiteHold = guard; }
    /**
     * True only for the installed guard, and only while it still belongs to this object's
     * approval.
     */
    boolean retainedFiniteHold63(AndroidManualApproval63.GuardAdmission63 guard) {
        return guard != null && finiteHold == guard && guard.belongsToOriginal63(this, approval); }
    boolean finiteHoldSourceCurrent63(AndroidManualApproval63.GuardAdmission63 guard) {
        return !retired.get() && first.get() == null && retainedFiniteHold63(guard)
                && host.ownsManualFiniteHold63(this, guard) && source.currentForOriginalHost59(host); }
    /**
     * The operation decides between the renewal and the first-challenge endpoint.
     */
    Map<String, Object> requestOriginalActiveStart63(
            AndroidManualApproval63.GuardAdmission63 guard,
            AndroidManualApproval63.ActiveStartOperation63 operation) throws Exception {
        requireActiveWorker63(operation); if (!retainedFiniteHold63(guard))
            throw AndroidManualPreauthWire63.held();
        Map<String, Object> request = operation.requestForOriginal63(this, guard);
        String suffix = operation.renewalForOriginal63(this)
                ? "/active/renewal-challenges" : "/active/challenges";
        Map<String, Object> response = post(PREFIX + "/attempts/" + session + suffix,
                request, operation);
        // Both the hold and the operation are rechecked after the post, because the post can block
        // for up to 15 seconds.
        if (!retainedFiniteHold63(guard) || !operation.current63()) throw AndroidManualPreauthWire63.held();
        return response; }
    Map<String, Object> proveOriginalActiveStart63(
            AndroidManualApproval63.GuardAdmission63 guard,
            AndroidManualApproval63.ActiveStartOperation63 operation) throws Exception {
        requireActiveWorker63(operation); if (!retainedFiniteHold63(guard))
            throw AndroidManualPreauthWire63.held();
        Map<String, Object> request = operation.proveRequestForOriginal63(this, guard);
        Map<String, Object> response = post(PREFIX + "/attempts/" + session + "/active/prove",
                request, operation);
        if (!retainedFiniteHold63(guard) || !operation.current63()) throw AndroidManualPreauthWire63.held();
        return response; }
    /**
     * Acts only for the retained hold. It retires and closes the route, recording any close
     * failure before rethrowing it.
     */
    void closeFiniteHoldRoute63(AndroidManualApproval63.GuardAdmission63 guard) {
        if (!retainedFiniteHold63(guard)) return; retired.set(true); AndroidWebRtcHostRoute exact = route;
        if (exact != null) { try { exact.close(); } catch (RuntimeException | Error e) { remember(e); throw e; } } }
    /**
     * Recomputed from current fields on every call, in a fixed key order, and callable only on the
     * worker because of require().
     */
    private Map<String, Object> answerBinding() throws Exception {
        require(); LinkedHashMap<String, Object> value = new LinkedHashMap<>();
        value.put("protocol", 1L); value.put("purpose", "MANUAL_PREAUTH_ANSWER");
        for (String key : new String[]{"challengeId", "requestId", "deviceId",
                "authorizationBasis", "hostIdentityKeyHash", "hostCredentialHash",
                "authorizationVersion", "offerHash", "expiresAt"}) value.put(key, challenge.get(key));
        value.put("sessionId", session);
        // openDigest hashes the canonical OPEN form of the whole challenge. The SDP hashes use
        // framed labels, so the offer and answer fields stay distinguishable.
        value.put("openDigest", AndroidManualPreauthWire63.hash(AndroidManualPreauthWire63.canonical(
                "FRONT-SUPPORT-MANUAL-PREAUTH-OPEN/1", challenge,
                AndroidManualPreauthWire63.OPEN).getBytes(StandardCharsets.UTF_8)));
        value.put("hostInstanceId", instance); value.put("hostNonce", nonce);
        value.put("hostTransportKeyHash", AndroidManualPreauthWire63.hash(
                transport.getPublic().getEncoded()));
        value.put("answerHash", AndroidManualPreauthWire63.framed(
                "FRONT-SUPPORT-MANUAL-ANSWER/1", "answer", answerSdp));
        value.put("descriptionHash", AndroidManualPreauthWire63.framed(
                "FRONT-SUPPORT-MANUAL-DESCRIPTIONS/1", "offer", offerSdp, "answer", answerSdp));
        return Collections.unmodifiableMap(value); }
    private Map<String, Object> post(String path, Map<String, Object> body) throws Exception {
        return post(path, body, null); }
    /**
     * Each call adds one Phase. Exceptions inside are recorded rather than thrown, resources are
     * closed in finally, and throwSelected afterwards rethrows the earliest recorded failure, even
     * one from another thread.
     */
    private Map<String, Object> post(String path, Map<String, Object> body,
            AndroidManualApproval63.ActiveStartOperation63 operation) throws Exception {
        requirePurpose63(operation); Phase phase = new Phase(operation);
        phases.add(phase); byte[] payload = new JSONObject(body).toString()
                .getBytes(StandardCharsets.UTF_8);
        try {
            phase.connection = (HttpURLConnection) new URL(
                    PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59()) + path)
                    .openConnection();
            // Redirects and caches are off, and both timeouts come from the remaining budget,
            // which is at most 10000 ms for setup posts.
            phase.connection.setInstanceFollowRedirects(false);
            phase.connection.setUseCaches(false); phase.connection.setConnectTimeout(remaining(phase));
            phase.connection.setReadTimeout(remaining(phase)); phase.connection.setRequestMethod("POST");
            phase.connection.setDoOutput(true); phase.connection.setFixedLengthStreamingMode(payload.length);
            // The bearer is checked by the wire helper before use, and an empty Cookie header is
            // sent.
            String bearer = source.originalBearerForHost59(host); AndroidManualPreauthWire63.encoded(bearer, 32);
            phase.connection.setRequestProperty("Authorization", "Bearer " + bearer);
            phase.connection.setRequestProperty("Cookie", "");
            phase.connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            phase.connection.setRequestProperty("Accept", "application/json"); requirePurpose63(operation);
            phase.output = phase.connection.getOutputStream(); phase.output.write(payload);
            phase.output.close(); phase.outputClosed = true; requirePurpose63(operation);
            int status = phase.connection.getResponseCode();
            // Non-200 responses use the error stream and are drained before being rejected.
            phase.input = status == 200 ? phase.connection.getInputStream() : phase.connection.getErrorStream();
            String contentType = phase.connection.getContentType();
            // The content type is lowercased first. For example, "application/json; charset=UTF-8"
            // passes, while "text/json" or a declared length over 65536 fails.
            if (status == 200 && (contentType == null || !contentType.toLowerCase(Locale.ROOT).matches(
                    "application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?") ||
                    phase.connection.getContentLengthLong() > 65536L))
                throw AndroidManualPreauthWire63.held();
            if (phase.input == null) throw AndroidManualPreauthWire63.held();
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] read = new byte[2048];
            try {
                int count;
                while (true) {
                    requirePhase(phase);
                    count = phase.input.read(read);
                    requirePhase(phase);
                    if (count < 0) break;
                    // Written as a subtraction so it cannot overflow. For example, size 65000 with
                    // count 2048 gives 65000 > 63488, so the body is rejected.
                    if (out.size() > 65536 - count) throw AndroidManualPreauthWire63.held();
                    out.write(read, 0, count);
                }
                phase.inputEof = true;
            } finally { Arrays.fill(read, (byte) 0); }
            byte[] raw = out.toByteArray();
            try {
                // The HTTP status is reported only after the body has been drained.
                if (status != 200) throw new IOException(
                        "Manual preauthorization metadata was rejected (HTTP " + status + ")");
                // The strict decoder rejects malformed UTF-8 instead of substituting replacement
                // characters.
                phase.value = AndroidManualPreauthWire63.map(MiniJson.parse(
                        StandardCharsets.UTF_8.newDecoder().onMalformedInput(
                                CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(raw)).toString(), 65536));
            } finally { Arrays.fill(raw, (byte) 0); }
        } catch (Throwable t) { remember(t); } finally {
            // The request payload is zeroed, then each resource is closed separately so one failed
            // close does not skip the rest.
            Arrays.fill(payload, (byte) 0);
            if (phase.output != null && !phase.outputClosed) { try { phase.output.close();
                phase.outputClosed = true; } catch (Throwable t) { remember(t); } }
            if (phase.input != null) { try { phase.input.close(); phase.inputClosed = true;
            } catch (Throwable t) { remember(t); } }
            if (phase.connection != null) { try { phase.connection.disconnect(); phase.disconnected = true;
            } catch (Throwable t) { remember(t); } }
        }
        // Success also needs every closure flag and a parsed value.
        throwSelected(); requirePhase(phase); if (!phase.outputClosed || !phase.inputEof ||
                !phase.inputClosed || !phase.disconnected || phase.value == null)
            throw AndroidManualPreauthWire63.held();
        phase.normalReturn = true; return phase.value; }

    /**
     * No admitted offer means no deadline. A budget error from the helper counts as expired.
     */
    private boolean deadlineCurrent() { if (expires == 0L) return true;
        try { return AndroidManualPreauthWire63.remainingBudget(expires,
                admittedWallMillis, admittedNanos, System.currentTimeMillis(), System.nanoTime()) > 0L;
        } catch (IOException unchanged) { return false; } }
    /**
     * Examples: expires 0 gives 10000; a budget of 4200 gives 4200; a budget of 60000 gives 10000.
     */
    private int remaining() throws IOException { require();
        long left = expires == 0L ? 10000L : AndroidManualPreauthWire63.remainingBudget(
                expires, admittedWallMillis, admittedNanos, System.currentTimeMillis(), System.nanoTime());
        return (int) Math.min(10000L, left); }
    /**
     * Active-start posts take their timeout from the operation instead of the preauth deadline.
     */
    private int remaining(Phase phase) throws IOException { requirePurpose63(phase.active);
        return phase.active == null ? remaining() : phase.active.remainingForOriginal63(this); }
    /**
     * Rechecked around every read, which caps each request at 15 seconds regardless of the budget.
     */
    private void requirePhase(Phase phase) throws IOException { requirePurpose63(phase.active);
        if (System.nanoTime() - phase.startedNanos > TimeUnit.SECONDS.toNanos(15))
            throw AndroidManualPreauthWire63.held(); }
    /**
     * Retires the object and closes any installed hold; it does not close the route directly.
     */
    void withdrawFromHostClose63() {
        retired.set(true);
        AndroidManualApproval63.GuardAdmission63 guard = finiteHold;
        if (guard != null) guard.closeFromParent63();
    }
    /**
     * Runs at most once. Fired by the timer with no transfer, it closes the whole object. Run by a
     * transfer, it only validates that the handoff is still current.
     */
    private final class SetupExpiryObserver63 implements Runnable {
        private final AtomicBoolean entered = new AtomicBoolean();
        private volatile boolean normalReturn; private SetupObserverTransfer63 transfer;
        @Override public void run() {
            try {
                if (Looper.myLooper() != Looper.getMainLooper() || expiry != this ||
                        !entered.compareAndSet(false, true)) throw AndroidManualPreauthWire63.held();
                SetupObserverTransfer63 owner = transfer;
                if (owner == null) close();
                else if (setupTransfer != owner || owner.observer != this ||
                        !owner.guard.observerAdmissionCurrent63(AndroidManualPreauth63.this))
                    throw AndroidManualPreauthWire63.held();
                normalReturn = true;
            } catch (Throwable t) { remember(t); if (t instanceof Error) throw (Error) t; } } }
    /**
     * Keeps only the first failure, and the first Error separately. An InterruptedException
     * re-sets the interrupt flag, so later require() checks fail.
     */
    private void remember(Throwable t) {
        first.compareAndSet(null, t); if (t instanceof Error) fatal.compareAndSet(null, t);
        if (t instanceof InterruptedException) Thread.currentThread().interrupt(); }
    /**
     * Prefers a recorded Error, then the first failure. A Throwable that is neither Error nor
     * Exception becomes the held failure.
     */
    private void throwSelected() throws Exception { Throwable t = fatal.get() != null ? fatal.get() : first.get();
        if (t instanceof Error) throw (Error) t; if (t instanceof Exception) throw (Exception) t;
        if (t != null) throw AndroidManualPreauthWire63.held(); }
    @Override public void close() {
        retired.set(true);
        AndroidManualApproval63.GuardAdmission63 guard = finiteHold;
        // With a hold installed, teardown belongs to the guard, and the route is not closed here.
        if (guard != null) { guard.closeFromParent63(); return; }
        AndroidManualApproval63 child = approval; if (child != null) child.withdrawFromParent63();
        AndroidWebRtcHostRoute exact = route;
        if (exact != null) { try { exact.close(); } catch (RuntimeException | Error e) { remember(e); throw e; } }
    }
    /**
     * Fixed text, so no session values appear in logs.
     */
    @Override public String toString() { return "AndroidManualPreauth63[metadata-only,redacted]"; }
    /**
     * Creates a new SecureRandom per call and returns the bytes as base64url.
     */
    private static String random(int length) { byte[] value = new byte[length];
        new SecureRandom().nextBytes(value); return Base64Url.encode(value); }
}
