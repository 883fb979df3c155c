package com.dratara.app;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.SessionDescription;

/**
 * Client of the Direct63 server for one admitted attendance: it registers a fresh P-256 key for
 * this attendance, renews that same registration, lists peers and incoming offers, and opens one
 * signed pair at a time. Every call runs on the room's IO worker inside the attempt the room is
 * running (OriginalRoomIo); registration state read from the server is only staged there and is
 * adopted when the room settles that attempt normally. Every refusal throws the same exception.
 *
 * Routes, below the portal's API base: registrations are posted to REGISTRATIONS; a registration
 * has /renewals, /peers, /incoming and /pairs, and a pair has /ice, /sdp and /media.
 */
final class NativeMeetingRegistration63 {
    static final String REGISTRATIONS = "/api/v1/meetings/direct63/registrations";
    private static final String REGISTERED =
            "DIRECT63_CURRENT_REGISTRATION_METADATA";
    private static final int MAX_RESPONSE_BYTES = 131_072;

    private final NativeDirectLifecycle63.RegistrationOpening opening;
    private final KeyPair key;
    private final String publicKey;
    private final String keyHash;
    private final String clientIncarnation = UUID.randomUUID().toString();
    private final String keyIncarnation = UUID.randomUUID().toString();
    private volatile NativeDirectRoom63 room;
    private volatile OriginalRoomIo batch;
    /**
     * Returned by register and staged by stageOriginalRegistrationHead.
     */
    private Head registered;
    /**
     * The adopted registration; replaced only by a normal settlement.
     */
    private volatile Head head;
    private volatile OriginalDirectPair pair;

    private NativeMeetingRegistration63(NativeDirectLifecycle63.RegistrationOpening opening,
            KeyPair key) throws Exception {
        this.opening = opening;
        this.key = key;
        byte[] spki = key.getPublic().getEncoded();
        publicKey = Base64Url.encode(spki);
        keyHash = Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(spki));
    }

    /**
     * Off Main only, with a current opening. The key pair is made here and never leaves this
     * object.
     */
    static NativeMeetingRegistration63 openOriginalDirect(Context application,
            NativeDirectLifecycle63.RegistrationOpening opening) throws Exception {
        if (application == null || opening == null || Looper.myLooper() == Looper.getMainLooper()) {
            throw unavailable();
        }
        opening.requireCurrentForRegistration();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return new NativeMeetingRegistration63(opening, generator.generateKeyPair());
    }

    /**
     * True for the room's own withdrawal, also when it arrives as the cause of another failure.
     */
    static boolean isOriginalRoomWithdrawal(Throwable failure) {
        Throwable cause = failure;
        // Bounded, so a cyclic cause chain cannot loop.
        for (int depth = 0; cause != null && depth < 16; depth++, cause = cause.getCause()) {
            if (cause instanceof NativeDirectRoom63.OriginalRegistrationWithdrawal) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds the attempt the room's worker is running now. A registration serves one room only.
     */
    OriginalRoomIo beginOriginalRoomIo(NativeDirectRoom63 actual) throws Exception {
        synchronized (this) {
            if (actual == null || room != null && room != actual) {
                throw unavailable();
            }
            room = actual;
        }
        Object task = actual.requireOriginalRegistrationIo(this, null);
        OriginalRoomIo value = new OriginalRoomIo(this, actual, task);
        batch = value;
        return value;
    }

    /**
     * Posts this attendance's key. The response must name the same attendance, stay within the
     * attendance's end, and carry a renewal policy and a scope matching the lifecycle's role.
     */
    void register() throws Exception {
        OriginalRoomIo exact = requireIo();
        if (head != null || registered != null) {
            throw unavailable();
        }
        DirectMeetingRegistrationTuple63.Tuple tuple = opening.tuple;
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("protocol", 1);
        request.put("requestId", requestId);
        request.put("code", tuple.code);
        request.put("attendanceId", tuple.attendance);
        request.put("admissionEpoch", tuple.epoch);
        request.put("clientIncarnation", clientIncarnation);
        request.put("keyIncarnation", keyIncarnation);
        request.put("publicKey", publicKey);
        request.put("keyHash", keyHash);
        long wall = System.currentTimeMillis();
        long nanos = System.nanoTime();
        Map<String, Object> raw = ok(exchange("POST", REGISTRATIONS, request));
        requireIo(exact);
        long now = System.currentTimeMillis();
        if (!REGISTERED.equals(raw.get("purpose")) || !requestId.equals(raw.get("requestId"))
                || !Boolean.FALSE.equals(raw.get("mediaEnabled"))
                || !keyHash.equals(raw.get("keyHash")) || number(raw, "sequence") != 0L) {
            throw unavailable();
        }
        long contextEnd = number(raw, "contextExpiresAt");
        DirectMeetingRegistrationTuple63.requireServerContext(tuple, text(raw, "code"),
                text(raw, "meetingId"), text(raw, "selfAccountId"), text(raw, "attendanceId"),
                text(raw, "admissionEpoch"), contextEnd, wall, now);
        NativeDirectRegistrationScope63.Expected scope =
                NativeDirectRegistrationScope63.expected(raw.get("scope"));
        NativeDirectRegistrationScope63.requireLifecycleHost(scope, tuple.actor, opening.host);
        if (!scope.meeting.equals(tuple.meeting)) {
            throw unavailable();
        }
        NativeRegistrationRenewalData63.PolicyData policy =
                NativeRegistrationRenewalData63.policyData(raw.get("renewalPolicy"));
        NativeRegistrationRenewalData63.WindowData window = NativeRegistrationRenewalData63.windowData(
                number(raw, "issuedAt"), number(raw, "registrationExpiresAt"), contextEnd,
                wall, nanos, policy);
        registered = new Head(uuid(raw, "registrationId"), uuid(raw, "roomId"),
                uuid(raw, "generationId"), number(raw, "generationRevision"),
                uuid(raw, "serverIncarnation"), 0L, window, scope);
    }

    /**
     * Stages the registration register returned, for adoption when this attempt settles.
     */
    void stageOriginalRegistrationHead() throws Exception {
        OriginalRoomIo exact = requireIo();
        Head value = registered;
        if (value == null || head != null || exact.staged != null) {
            throw unavailable();
        }
        value.window.requireOldCurrent(System.currentTimeMillis(), System.nanoTime());
        exact.staged = value;
    }

    /**
     * Renews the same registered key once the renewal window has opened: the transcript is signed
     * with the registration key, and the acknowledgement's window is staged.
     */
    void stageOriginalRegistrationRenewal() throws Exception {
        OriginalRoomIo exact = requireIo();
        Head current = head;
        if (current == null || exact.staged != null) {
            throw unavailable();
        }
        DirectMeetingRegistrationTuple63.Tuple tuple = opening.tuple;
        String requestId = UUID.randomUUID().toString();
        NativeRegistrationRenewalData63.ExpectedData expected =
                NativeRegistrationRenewalData63.expectedData(requestId, tuple.code, tuple.actor,
                        current.registrationId, current.roomId, current.generationId,
                        current.revision, current.serverIncarnation, clientIncarnation,
                        keyIncarnation, keyHash, current.sequence, current.window);
        byte[] transcript = NativeRegistrationRenewalData63.requestBytes(expected,
                System.currentTimeMillis(), System.nanoTime());
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("protocol", 1);
        request.put("requestId", requestId);
        request.put("previousSequence", current.sequence);
        request.put("previousExpiresAt", current.window.registrationEnd);
        request.put("signature", sign(transcript));
        Map<String, Object> raw = ok(exchange("POST", registration(current) + "/renewals", request));
        requireIo(exact);
        long wall = System.currentTimeMillis();
        long nanos = System.nanoTime();
        NativeRegistrationRenewalData63.AckData ack = NativeRegistrationRenewalData63
                .acknowledgementData(raw.get("acknowledgement"), expected, wall, nanos);
        NativeRegistrationRenewalData63.WindowData window =
                ack.compareFreshContextForAdoption(number(raw, "contextExpiresAt"), wall, nanos);
        exact.staged = new Head(current.registrationId, current.roomId, current.generationId,
                current.revision, current.serverIncarnation, ack.sequence, window, current.scope);
    }

    /**
     * Main only: true while the adopted registration is inside its renewal window.
     */
    boolean originalRenewalAvailableForPresentationOnMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Original registration Main required");
        }
        Head current = head;
        if (current == null) {
            return false;
        }
        try {
            current.window.requireRenewalWindow(System.currentTimeMillis(), System.nanoTime());
            return true;
        } catch (IllegalArgumentException closed) {
            return false;
        }
    }

    /**
     * Records that the attempt's body ended by the room's withdrawal; what it staged is dropped.
     */
    void observeOriginalNegativeBody(NativeDirectRoom63 actual, OriginalRoomIo exact)
            throws Exception {
        if (exact == null || exact.registration != this || exact.room != actual) {
            throw unavailable();
        }
        actual.requireOriginalNegativeRegistrationBody(this, exact, exact.task);
        exact.staged = null;
        exact.negativeObserved = true;
    }

    /**
     * Inside the room's settlement task. Adopts what the attempt staged unless the body ended
     * negatively or the room has been withdrawn meanwhile; returns true for such a negative-only
     * settlement.
     */
    boolean settleOriginalRoomIo(NativeDirectRoom63 actual, OriginalRoomIo exact) throws Exception {
        if (exact == null || exact.registration != this || exact.room != actual || exact.settled) {
            throw unavailable();
        }
        actual.requireOriginalRegistrationSettlement(this, exact, exact.task);
        exact.settled = true;
        boolean negative = exact.negativeObserved
                || actual.originalRegistrationSettlementIsWithdrawn(this, exact, exact.task);
        Head staged = exact.staged;
        exact.staged = null;
        if (!negative && staged != null) {
            head = staged;
        }
        return negative;
    }

    DirectPeerPage63 readOriginalPeers(String cursor) throws Exception {
        OriginalRoomIo exact = requireIo();
        Head current = requireHead();
        Map<String, Object> raw = ok(exchange("GET",
                registration(current) + "/peers?after=" + query(cursor), null));
        requireIo(exact);
        return DirectPeerPage63.parse(raw, opening.tuple.code, current.registrationId, cursor);
    }

    DirectIncomingPairPage63 readOriginalIncomingPairs(String cursor) throws Exception {
        OriginalRoomIo exact = requireIo();
        Head current = requireHead();
        Map<String, Object> raw = ok(exchange("GET",
                registration(current) + "/incoming?after=" + query(cursor), null));
        requireIo(exact);
        return DirectIncomingPairPage63.parse(raw, opening.tuple.code, current.registrationId,
                cursor, System.currentTimeMillis());
    }

    /**
     * Offers a new pair to another registration; this side becomes the offerer (source).
     */
    OriginalDirectPair prepareOriginalDirectPair(String registrationId, String pairId)
            throws Exception {
        OriginalRoomIo exact = requireIo();
        Head current = requireHead();
        if (pair != null) {
            throw unavailable();
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("protocol", 1);
        request.put("pairId", pairId);
        request.put("targetRegistrationId", registrationId);
        Map<String, Object> raw = ok(exchange("POST", registration(current) + "/pairs", request));
        requireIo(exact);
        return adoptPair(current, raw, pairId, true, registrationId);
    }

    /**
     * Reads an offer made to this registration; this side becomes the answerer (target).
     */
    OriginalDirectPair readOriginalIncomingPair(String pairId) throws Exception {
        OriginalRoomIo exact = requireIo();
        Head current = requireHead();
        if (pair != null) {
            throw unavailable();
        }
        Map<String, Object> raw = ok(exchange("GET",
                registration(current) + "/pairs/" + query(pairId), null));
        requireIo(exact);
        return adoptPair(current, raw, pairId, false, null);
    }

    /**
     * The context must be the server's exact signed-pair context for this registration's room and
     * generation, with this client's own record on its side and an expiry still ahead.
     */
    private OriginalDirectPair adoptPair(Head current, Map<String, Object> raw, String pairId,
            boolean offerer, String expectedPeer) throws Exception {
        Map<String, Object> context = NativeDirectSdp63.exactContext(raw.get("context"));
        Map<String, Object> own = NativeDirectSdp63.object(context.get(offerer ? "source" : "target"));
        Map<String, Object> other = NativeDirectSdp63.object(context.get(offerer ? "target" : "source"));
        DirectMeetingRegistrationTuple63.Tuple tuple = opening.tuple;
        if (!pairId.equals(context.get("pairId")) || !tuple.code.equals(context.get("code"))
                || !tuple.meeting.equals(context.get("meetingId"))
                || !current.roomId.equals(context.get("roomId"))
                || !current.generationId.equals(context.get("generationId"))
                || current.revision != NativeDirectSdp63.number(context, "generationRevision")
                || !current.serverIncarnation.equals(context.get("serverIncarnation"))
                || !current.registrationId.equals(own.get("registrationId"))
                || !tuple.actor.equals(own.get("accountId"))
                || !tuple.attendance.equals(own.get("attendanceId"))
                || !tuple.epoch.equals(own.get("admissionEpoch"))
                || !clientIncarnation.equals(own.get("clientIncarnation"))
                || !keyIncarnation.equals(own.get("keyIncarnation"))
                || !keyHash.equals(own.get("keyHash")) || !publicKey.equals(own.get("publicKey"))
                || expectedPeer != null && !expectedPeer.equals(other.get("registrationId"))
                || NativeDirectSdp63.number(context, "expiresAt") <= System.currentTimeMillis()) {
            throw unavailable();
        }
        pair = new OriginalDirectPair(this, context, current.registrationId,
                (String) other.get("registrationId"), (String) other.get("publicKey"), offerer);
        return pair;
    }

    private Head requireHead() throws Exception {
        Head current = head;
        if (current == null) {
            throw unavailable();
        }
        current.window.requireOldCurrent(System.currentTimeMillis(), System.nanoTime());
        return current;
    }

    /**
     * Any thread: the room still holds this registration, the opening is current and the adopted
     * registration has not expired.
     */
    private void requireMemoryCurrent() throws Exception {
        NativeDirectRoom63 actual = room;
        if (actual == null) {
            throw unavailable();
        }
        actual.requireOriginalRegistrationMemoryCurrent(this);
        opening.requireCurrentForRegistration();
    }

    private OriginalRoomIo requireIo() throws Exception {
        OriginalRoomIo exact = batch;
        if (exact == null) {
            throw unavailable();
        }
        requireIo(exact);
        return exact;
    }

    /**
     * The room's worker must still be running the attempt exact was opened for. The room's final
     * media close, which it sends after withdrawal, needs no current opening.
     */
    private void requireIo(OriginalRoomIo exact) throws Exception {
        if (exact != batch || exact.settled || exact.negativeObserved) {
            throw unavailable();
        }
        exact.room.requireOriginalRegistrationMemoryCurrent(this);
        if (!exact.room.originalRegistrationIoIsNegativeClose(this, exact.task)) {
            opening.requireCurrentForRegistration();
        }
    }

    private String registration(Head current) throws Exception {
        return REGISTRATIONS + "/" + query(current.registrationId);
    }

    /**
     * DER ECDSA over SHA-256 with the registration key, as base64url.
     */
    private String sign(byte[] transcript) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(transcript);
        return Base64Url.encode(signer.sign());
    }

    private Reply exchange(String method, String path, Map<String, Object> body) throws Exception {
        return exchange(opening.routes, opening.accountToken, method, path, body);
    }

    /**
     * One JSON exchange with the Direct63 server under the account's bearer token. Redirects are
     * not followed and a body over 128 KiB is refused. Numbers arrive as Integer or Long where
     * they are whole, as the parsers require.
     */
    static Reply exchange(NativeDirectRouteData63 routes, String token, String method, String path,
            Map<String, Object> body) throws Exception {
        if (routes == null || token == null || token.isEmpty()) {
            throw unavailable();
        }
        HttpURLConnection connection =
                (HttpURLConnection) new URL(routes.apiBase + path).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream input = stream) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        if (out.size() + read > MAX_RESPONSE_BYTES) {
                            throw unavailable();
                        }
                        out.write(buffer, 0, read);
                    }
                }
            }
            String text = out.toString(StandardCharsets.UTF_8.name());
            return new Reply(status, text.isEmpty() ? null : plain(new JSONObject(text)));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * JSON into plain maps and lists, keeping key order; JSON null becomes null.
     */
    @SuppressWarnings("unchecked")
    static <T> T plain(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> out = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                out.put(name, plain(object.get(name)));
            }
            return (T) out;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> out = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                out.add(plain(array.get(index)));
            }
            return (T) out;
        }
        return (T) (value == JSONObject.NULL ? null : value);
    }

    static Map<String, Object> ok(Reply reply) throws Exception {
        if (reply.status != 200 || reply.body == null) {
            throw unavailable();
        }
        return reply.body;
    }

    private static String query(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String text(Map<String, Object> value, String name) throws Exception {
        return NativeDirectSdp63.text(value, name, 64);
    }

    private static String uuid(Map<String, Object> value, String name) throws Exception {
        return NativeDirectSdp63.id(value, name);
    }

    private static long number(Map<String, Object> value, String name) throws Exception {
        return NativeDirectSdp63.number(value, name);
    }

    /**
     * The "sha-256" fingerprint an SDP states, uppercase, as the media lease names it.
     */
    static String fingerprint(String sdp) throws Exception {
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("a=fingerprint:sha-256 ")) {
                return line.substring("a=fingerprint:sha-256 ".length()).toUpperCase(Locale.ROOT);
            }
        }
        throw unavailable();
    }

    static Exception unavailable() {
        return new Exception("Original direct registration unavailable");
    }

    @Override
    public String toString() {
        return "OriginalDirect63Registration[REDACTED_KEY_NOT_AUTHORITY]";
    }

    static final class Reply {
        final int status;
        final Map<String, Object> body;

        Reply(int status, Map<String, Object> body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * One adopted (or staged) registration: the server's ids, the renewal sequence and the
     * window in which it holds.
     */
    private static final class Head {
        final String registrationId;
        final String roomId;
        final String generationId;
        final long revision;
        final String serverIncarnation;
        final long sequence;
        final NativeRegistrationRenewalData63.WindowData window;
        final NativeDirectRegistrationScope63.Expected scope;

        Head(String registrationId, String roomId, String generationId, long revision,
                String serverIncarnation, long sequence,
                NativeRegistrationRenewalData63.WindowData window,
                NativeDirectRegistrationScope63.Expected scope) {
            this.registrationId = registrationId;
            this.roomId = roomId;
            this.generationId = generationId;
            this.revision = revision;
            this.serverIncarnation = serverIncarnation;
            this.sequence = sequence;
            this.window = window;
            this.scope = scope;
        }
    }

    /**
     * The registration's share of one room IO attempt: task is the attempt itself.
     */
    static final class OriginalRoomIo {
        private final NativeMeetingRegistration63 registration;
        private final NativeDirectRoom63 room;
        private final Object task;
        private Head staged;
        private boolean negativeObserved;
        private boolean settled;

        private OriginalRoomIo(NativeMeetingRegistration63 registration, NativeDirectRoom63 room,
                Object task) {
            this.registration = registration;
            this.room = room;
            this.task = task;
        }

        /**
         * The negative end of this attempt's body must have been observed for this room and task.
         */
        void requireOriginalNegativeBodyObservation(NativeDirectRoom63 actual, Object expected)
                throws Exception {
            if (actual != room || expected != task || !negativeObserved) {
                throw unavailable();
            }
        }

        @Override
        public String toString() {
            return "OriginalDirect63RoomIo[NOT_AUTHORITY]";
        }
    }

    /**
     * A local description signed with the registration key, ready to publish once.
     */
    static final class SignedLocalDescription {
        final String requestId;
        private final OriginalDirectPair pair;
        private final String kind;
        private final String offerDigest;
        private final String sdp;
        private final String signature;

        private SignedLocalDescription(OriginalDirectPair pair, String kind, String requestId,
                String offerDigest, String sdp, String signature) {
            this.pair = pair;
            this.kind = kind;
            this.requestId = requestId;
            this.offerDigest = offerDigest;
            this.sdp = sdp;
            this.signature = signature;
        }

        @Override
        public String toString() {
            return "OriginalDirect63SignedLocal[REDACTED]";
        }
    }

    /**
     * The other side's description after its signature verified against its registered key.
     */
    static final class VerifiedRemoteDescription {
        final OriginalDirectPair pair;
        /**
         * "OFFER" or "ANSWER".
         */
        final String kind;
        final String sdp;

        private VerifiedRemoteDescription(OriginalDirectPair pair, String kind, String sdp) {
            this.pair = pair;
            this.kind = kind;
            this.sdp = sdp;
        }

        @Override
        public String toString() {
            return "OriginalDirect63VerifiedRemote[REDACTED]";
        }
    }

    /**
     * One pair between this registration and one other. The offerer is the context's source.
     * It keeps both descriptions' digests and the current media grant, which later requests chain
     * from.
     */
    static final class OriginalDirectPair {
        final String pairId;
        final String ownRegistration;
        final boolean offerer;
        private final NativeMeetingRegistration63 registration;
        private final Map<String, Object> context;
        private final String peerRegistration;
        private final String peerPublicKey;
        private String localSdp;
        private String localDigest;
        private String remoteSdp;
        private String remoteDigest;
        private SignedLocalDescription published;
        private NativeDirectMediaLease63.Grant grant;

        private OriginalDirectPair(NativeMeetingRegistration63 registration,
                Map<String, Object> context, String ownRegistration, String peerRegistration,
                String peerPublicKey, boolean offerer) {
            this.registration = registration;
            this.context = context;
            this.pairId = (String) context.get("pairId");
            this.ownRegistration = ownRegistration;
            this.peerRegistration = peerRegistration;
            this.peerPublicKey = peerPublicKey;
            this.offerer = offerer;
        }

        /**
         * Any worker thread: the registration is current and neither it nor the pair context has
         * expired.
         */
        void requireCurrentForPeer() throws Exception {
            registration.requireMemoryCurrent();
            long now = System.currentTimeMillis();
            if (registration.pair != this || NativeDirectSdp63.number(context, "expiresAt") <= now) {
                throw unavailable();
            }
            registration.requireHead();
        }

        /**
         * grant must be this pair's latest grant and still current for trust.
         */
        void requireOriginalMedia(NativeDirectMediaLease63.Grant actual,
                NativeDirectMediaLease63.ConfiguredTrust trust) throws Exception {
            requireCurrentForPeer();
            synchronized (this) {
                if (actual == null || actual != grant) {
                    throw unavailable();
                }
            }
            actual.requireCurrent(this, trust, System.currentTimeMillis(), System.nanoTime());
        }

        /**
         * Signs and posts one media request (issue, renew, read or close) bound to both
         * descriptions, then verifies the signed lease against trust, chained to the previous
         * grant. Only the room's IO worker calls it; a close is admitted after withdrawal.
         */
        NativeDirectMediaLease63.Grant requestOriginalMedia(String action, String requestId,
                NativeDirectMediaLease63.ConfiguredTrust trust) throws Exception {
            OriginalRoomIo exact = registration.requireIo();
            String offerDigest;
            String answerDigest;
            String offerSdp;
            String answerSdp;
            NativeDirectMediaLease63.Grant previous;
            synchronized (this) {
                if (published == null || remoteDigest == null) {
                    throw unavailable();
                }
                offerDigest = offerer ? localDigest : remoteDigest;
                answerDigest = offerer ? remoteDigest : localDigest;
                offerSdp = offerer ? localSdp : remoteSdp;
                answerSdp = offerer ? remoteSdp : localSdp;
                previous = grant;
            }
            byte[] transcript = NativeDirectMediaLease63.requestBytes(action, requestId,
                    registration.opening.tuple.code, pairId, ownRegistration, offerDigest,
                    answerDigest, previous == null ? "" : previous.leaseId,
                    previous == null ? 0L : previous.sequence);
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("protocol", 1);
            request.put("action", action);
            request.put("requestId", requestId);
            request.put("registrationId", ownRegistration);
            request.put("leaseId", previous == null ? "" : previous.leaseId);
            request.put("sequence", previous == null ? 0L : previous.sequence);
            request.put("signature", registration.sign(transcript));
            Map<String, Object> raw = ok(registration.exchange("POST", path("/media"), request));
            registration.requireIo(exact);
            NativeDirectMediaLease63.Grant verified = NativeDirectMediaLease63.verify(this, trust,
                    raw, context, offerDigest, answerDigest, fingerprint(offerSdp),
                    fingerprint(answerSdp), action, requestId, previous,
                    System.currentTimeMillis(), System.nanoTime());
            synchronized (this) {
                if (grant != previous) {
                    throw unavailable();
                }
                grant = verified;
            }
            return verified;
        }

        /**
         * Signs and posts an ICE request; the server's receipt must match it and name the
         * release's fixed media origin. A receipt saying authenticated ICE is not configured
         * gives a configuration without servers (direct connection only).
         */
        OriginalIceConfiguration requestOriginalIce(NativeDirectRoom63 actual) throws Exception {
            OriginalRoomIo exact = registration.requireIo();
            if (actual == null || actual != exact.room) {
                throw unavailable();
            }
            String requestId = UUID.randomUUID().toString();
            byte[] transcript = NativeDirectIceData63.canonical(requestId, ownRegistration, context);
            String digest = NativeDirectSdp63.digest(transcript);
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("protocol", 1);
            request.put("requestId", requestId);
            request.put("registrationId", ownRegistration);
            request.put("requestDigest", digest);
            request.put("signature", registration.sign(transcript));
            long wall = System.currentTimeMillis();
            long nanos = System.nanoTime();
            Reply reply = registration.exchange("POST", path("/ice"), request);
            registration.requireIo(exact);
            if (reply.status == 503 && reply.body != null) {
                NativeDirectIceData63.requireExactDisabledReceipt(reply.body);
                return new OriginalIceConfiguration(this, null);
            }
            NativeDirectIceData63.Data data = NativeDirectIceData63.checkedReceipt(ok(reply),
                    requestId, ownRegistration, context, digest,
                    registration.opening.routes.mediaOrigin, wall, nanos,
                    System.currentTimeMillis(), System.nanoTime());
            return new OriginalIceConfiguration(this, data);
        }

        /**
         * Publishes this pair's signed local description, once.
         */
        void sendOriginal(SignedLocalDescription signed) throws Exception {
            OriginalRoomIo exact = registration.requireIo();
            synchronized (this) {
                if (signed == null || signed.pair != this || published != null) {
                    throw unavailable();
                }
            }
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("protocol", 1);
            request.put("kind", signed.kind);
            request.put("requestId", signed.requestId);
            request.put("signer", ownRegistration);
            request.put("offerDigest", signed.offerDigest);
            request.put("sdp", signed.sdp);
            request.put("signature", signed.signature);
            Map<String, Object> raw = ok(registration.exchange("POST", path("/sdp"), request));
            registration.requireIo(exact);
            if (!pairId.equals(raw.get("pairId")) || !signed.kind.equals(raw.get("kind"))
                    || !signed.requestId.equals(raw.get("requestId"))) {
                throw unavailable();
            }
            synchronized (this) {
                published = signed;
            }
        }

        /**
         * Reads the other side's description: null while it has published none. The signature
         * must verify against the other side's registered key, and an answer must name the offer
         * this side published.
         */
        VerifiedRemoteDescription readOriginalRemote() throws Exception {
            OriginalRoomIo exact = registration.requireIo();
            String kind = offerer ? "ANSWER" : "OFFER";
            String expectedOffer;
            synchronized (this) {
                if (remoteDigest != null || offerer && published == null) {
                    throw unavailable();
                }
                expectedOffer = offerer ? localDigest : "";
            }
            Map<String, Object> raw = ok(registration.exchange("GET",
                    path("/sdp?kind=" + kind), null));
            registration.requireIo(exact);
            Object described = raw.get("description");
            if (described == null) {
                return null;
            }
            Map<String, Object> value = NativeDirectSdp63.object(described);
            String sdp = NativeDirectSdp63.text(value, "sdp", NativeDirectSdp63.MAX_SDP_BYTES);
            if (!kind.equals(value.get("kind")) || !peerRegistration.equals(value.get("signer"))
                    || !expectedOffer.equals(value.get("offerDigest"))) {
                throw unavailable();
            }
            String digest = NativeDirectSdp63.verify(kind,
                    NativeDirectSdp63.id(value, "requestId"), peerRegistration, expectedOffer,
                    context, sdp, NativeDirectSdp63.text(value, "signature", 104), peerPublicKey);
            synchronized (this) {
                remoteSdp = sdp;
                remoteDigest = digest;
            }
            return new VerifiedRemoteDescription(this, kind, sdp);
        }

        /**
         * Signs the description the peer connection actually applied locally; an answer names the
         * verified offer it answers.
         */
        SignedLocalDescription signActualAppliedLocal(PeerConnection peer, String requestId)
                throws Exception {
            requireCurrentForPeer();
            SessionDescription applied = peer == null ? null : peer.getLocalDescription();
            SessionDescription.Type type = offerer
                    ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
            if (applied == null || applied.type != type) {
                throw unavailable();
            }
            String kind = offerer ? "OFFER" : "ANSWER";
            synchronized (this) {
                if (localDigest != null || !offerer && remoteDigest == null) {
                    throw unavailable();
                }
                String offerDigest = offerer ? "" : remoteDigest;
                byte[] canonical = NativeDirectSdp63.canonical(kind, requestId, ownRegistration,
                        offerDigest, context, applied.description);
                SignedLocalDescription signed = new SignedLocalDescription(this, kind, requestId,
                        offerDigest, applied.description, registration.sign(canonical));
                localSdp = applied.description;
                localDigest = NativeDirectSdp63.digest(canonical);
                return signed;
            }
        }

        private String path(String suffix) throws Exception {
            Head current = registration.head;
            if (current == null) {
                throw unavailable();
            }
            return registration.registration(current) + "/pairs/"
                    + query(pairId) + suffix;
        }

        @Override
        public String toString() {
            return "OriginalDirect63Pair[REDACTED_NOT_MEDIA_AUTHORITY]";
        }

        /**
         * ICE servers granted for this pair, handed to exactly one peer connection.
         */
        static final class OriginalIceConfiguration {
            private final OriginalDirectPair pair;
            /**
             * Null when the server has no authenticated ICE configured.
             */
            private final NativeDirectIceData63.Data data;
            private Object consumer;

            private OriginalIceConfiguration(OriginalDirectPair pair, NativeDirectIceData63.Data data) {
                this.pair = pair;
                this.data = data;
            }

            /**
             * Before a peer has taken them, the servers must still be current.
             */
            synchronized void requirePreparedForSdk(OriginalDirectPair exact) throws Exception {
                if (exact != pair) {
                    throw unavailable();
                }
                exact.requireCurrentForPeer();
                if (consumer == null && data != null) {
                    data.requireCurrent(System.currentTimeMillis(), System.nanoTime());
                }
            }

            /**
             * Once: hands the servers (or null for none) to peer.
             */
            synchronized NativeDirectIceData63.Data consumeForOriginalPeer(OriginalDirectPair exact,
                    NativeDirectPeer63 peer) throws Exception {
                requirePreparedForSdk(exact);
                if (peer == null || consumer != null) {
                    throw unavailable();
                }
                consumer = peer;
                return data;
            }

            synchronized void requireOriginalConstructor(OriginalDirectPair exact,
                    NativeDirectPeer63 peer) throws Exception {
                if (exact != pair || peer == null || consumer != peer) {
                    throw unavailable();
                }
            }

            @Override
            public String toString() {
                return "OriginalDirect63Ice[REDACTED]";
            }
        }
    }
}
