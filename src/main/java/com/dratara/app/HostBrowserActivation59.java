package com.dratara.app;

import com.dratara.p2p.LicenseLease;
import com.dratara.p2p.MiniJson;
import com.dratara.p2p.SessionSecurityLease;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** Original-Android host side of the browser READY activation: challenge, signed proof, commit. */
final class HostBrowserActivation59 {
    private HostBrowserActivation59() {
    }

    static Exchange openOriginal59(
            final AndroidP2pHost.BrowserReady59 ready
    ) throws Exception {
        return new Exchange(Objects.requireNonNull(ready));
    }

    static final class Exchange {
        private final AndroidP2pHost.BrowserReady59 ready;

        private final PortalClient portal;

        private final Map<String, Object> expected;

        private final String base;

        private final String session;

        private final String bearer;

        private final long deadline;

        private Challenge challenge;

        private Phase challengePhase;

        private Phase commitPhase;

        private Receipt receipt;

        private final Thread originalCaller = Thread.currentThread();

        private final AtomicReference<Throwable> first = new AtomicReference<>();

        private boolean entered;

        private Exchange(
                final AndroidP2pHost.BrowserReady59 ready
        ) throws Exception {
            this.ready = ready;
            this.portal = ready.originalPortal59();
            ready.requireOriginalCaller59(portal);
            this.expected = ready.expectedBinding59();
            this.base = PortalClient.validateBaseUrl(
                    portal.originalAssignmentBaseUrl59());
            this.session = ready.originalSession59();
            this.bearer = ready.originalBearer59();
            this.deadline = ready.originalDeadline59();
            ready.retainOriginalExchange59(this);
        }

        boolean belongsToReady59(
                final AndroidP2pHost.BrowserReady59 original
        ) {
            return ready == original;
        }

        private void requireCaller() throws IOException {
            final Object captured = first.get();
            if (captured instanceof Error error) {
                throw error;
            }
            if (Thread.currentThread() != originalCaller
                    || first.get() != null) {
                throw held();
            }
            ready.requireOriginalCaller59(portal);
            budget();
        }

        private void requireWorker() throws IOException {
            if (first.get() != null || !ready.currentOriginal59()) {
                throw held();
            }
            budget();
        }

        private void budget() throws IOException {
            if (deadline - System.nanoTime() <= 0L) {
                throw held();
            }
        }

        Receipt activateOriginal59() throws Exception {
            requireCaller();
            if (entered) {
                throw held();
            }
            entered = true;
            try {
                final Map<String, Object> challengeBody =
                        ready.challengeBody59();
                challengePhase = new Phase(this, false, challengeBody);
                final Map<String, Object> c =
                        challengePhase.startAndJoinOriginal();
                final HashSet<String> challengeKeys =
                        new HashSet<>(expected.keySet());
                challengeKeys.addAll(Set.of("protocol",
                        "purpose", "challengeId", "randomNonce",
                        "issuedAt", "expiresAt"));
                only(c, challengeKeys);
                if (number(c, "protocol") != 1L
                        || !"BROWSER_READY_ACTIVATE".equals(
                                text(c, "purpose"))) {
                    throw held();
                }
                requireBinding(c);
                final String challengeId = uuid(text(c, "challengeId"));
                hash(text(c, "randomNonce"));
                final long issuedAt = number(c, "issuedAt");
                final long expiresAt = number(c, "expiresAt");
                final long wallNow = System.currentTimeMillis();
                if (issuedAt < 0L
                        || issuedAt > wallNow
                        || issuedAt < wallNow - 30000L
                        || expiresAt <= wallNow
                        || expiresAt <= issuedAt
                        || expiresAt - issuedAt > 20000L
                        || expiresAt > ready.originalSetupExpiry59()) {
                    throw held();
                }
                // Fixed-order v1 transcript; no field may add a line.
                final String[] order = {
                        "purpose", "challengeId", "randomNonce",
                        "signalingSessionId", "activationId",
                        "deviceId", "hostInstanceId",
                        "hostIdentityKeyHash", "hostCredentialHash",
                        "hostAuthorizationVersion",
                        "subjectAccountId", "workspaceId",
                        "controllerInstallationId",
                        "controllerKeyHash", "hostNonce",
                        "capabilityJti", "requestId",
                        "securityLeaseId", "licenseLeaseId",
                        "issuedAt", "expiresAt"
                };
                final StringBuilder canonical = new StringBuilder(
                        "FRONT-SUPPORT-BROWSER-READY-ACTIVATION/1");
                for (final String key : order) {
                    final Object value = c.get(key);
                    final String part = value instanceof Long number
                            ? Long.toString(number)
                            : text(c, key);
                    if (part.indexOf('\n') >= 0 || part.indexOf('\r') >= 0
                            || part.indexOf('\u0000') >= 0) {
                        throw held();
                    }
                    canonical.append('\n').append(part);
                }
                challenge = new Challenge(
                        this, c, canonical.toString(), issuedAt, expiresAt);
                final String proof = ready.signOriginalChallenge59(challenge);
                requireCaller();
                final Map<String, Object> body = Map.of(
                        "protocol", 1,
                        "deviceId", expected.get("deviceId"),
                        "hostInstanceId",
                        expected.get("hostInstanceId"),
                        "challengeId", challengeId,
                        "activationId", expected.get("activationId"),
                        "proof", proof);
                commitPhase = new Phase(this, true, body);
                final Map<String, Object> accepted =
                        commitPhase.startAndJoinOriginal();
                final HashSet<String> acceptedKeys =
                        new HashSet<>(expected.keySet());
                acceptedKeys.addAll(Set.of("protocol",
                        "purpose", "challengeId", "securityLease",
                        "licenseLease", "activeUntil", "committedAt"));
                only(accepted, acceptedKeys);
                if (number(accepted, "protocol") != 1L
                        || !"BROWSER_READY_ACTIVATED".equals(
                                text(accepted, "purpose"))
                        || !challengeId.equals(
                                text(accepted, "challengeId"))) {
                    throw held();
                }
                requireBinding(accepted);
                requireCaller();
                final Map<String, Object> security =
                        object(accepted.get("securityLease"));
                final Map<String, Object> paid =
                        object(accepted.get("licenseLease"));
                only(security, Set.of("protocol",
                        "id", "accountId", "deviceId",
                        "controllerKeyHash", "hostNonce",
                        "authorizationVersion", "expiresAt"));
                only(paid, Set.of("protocol",
                        "id", "companyId", "deviceId",
                        "controllerKeyHash", "hostNonce",
                        "expiresAt"));
                final long leaseNow = System.currentTimeMillis();
                final SessionSecurityLease parsedSecurity = SessionSecurityLease.parse(
                        security,
                        (String) expected.get("subjectAccountId"),
                        (String) expected.get("deviceId"),
                        (String) expected.get("controllerKeyHash"),
                        (String) expected.get("hostNonce"),
                        (Long) expected.get("hostAuthorizationVersion"),
                        leaseNow);
                final LicenseLease parsedPaid = LicenseLease.parse(
                        paid,
                        (String) expected.get("deviceId"),
                        (String) expected.get("controllerKeyHash"),
                        (String) expected.get("hostNonce"),
                        leaseNow);
                final long activeUntil =
                        number(accepted, "activeUntil");
                final long committedAt =
                        number(accepted, "committedAt");
                if (!expected.get("securityLeaseId")
                        .equals(parsedSecurity.id())
                        || !expected.get("licenseLeaseId")
                                .equals(parsedPaid.id())
                        || activeUntil <= leaseNow
                        || activeUntil > Math.min(
                                parsedSecurity.expiresAt(),
                                parsedPaid.expiresAt())
                        || committedAt < issuedAt
                        || committedAt > leaseNow + 30000L) {
                    throw held();
                }
                requireCaller();
                requireNormalPhases();
                receipt = new Receipt(
                        this, parsedSecurity, parsedPaid,
                        activeUntil, committedAt);
                receipt.requireOriginalNormal59(ready);
                return receipt;
            } catch (Exception | Error e) {
                first.compareAndSet(null, e);
                throw e;
            }
        }

        private void requireBinding(
                final Map<String, Object> actual
        ) throws IOException {
            for (final Map.Entry<String, Object> e : expected.entrySet()) {
                if (!e.getValue().equals(actual.get(e.getKey()))) {
                    throw held();
                }
            }
        }

        private void requireNormalPhases() throws IOException {
            if (challengePhase == null || commitPhase == null
                    || !challengePhase.normalOriginal()
                    || !commitPhase.normalOriginal()) {
                throw held();
            }
        }

        void requireOriginalAccepted59(
                final AndroidP2pHost.BrowserReady59 original
        ) throws IOException {
            if (ready != original || receipt == null) {
                throw held();
            }
            requireCaller();
            requireNormalPhases();
        }

        @Override
        public String toString() {
            return "OriginalAndroidBrowserActivationExchange[held,redacted]";
        }
    }

    /** Logical-only receipt of a committed activation. */
    static final class Receipt {
        private final Exchange exchange;

        private final SessionSecurityLease security;

        private final LicenseLease paid;

        private final long activeUntil;

        private final long committedAt;

        private Receipt(
                final Exchange exchange,
                final SessionSecurityLease security,
                final LicenseLease paid,
                final long activeUntil,
                final long committedAt
        ) {
            this.exchange = exchange;
            this.security = security;
            this.paid = paid;
            this.activeUntil = activeUntil;
            this.committedAt = committedAt;
        }

        void requireOriginalNormal59(
                final AndroidP2pHost.BrowserReady59 original
        ) throws IOException {
            if (exchange.receipt != this
                    || !exchange.belongsToReady59(original)) {
                throw held();
            }
            exchange.requireCaller();
            exchange.requireNormalPhases();
        }

        SessionSecurityLease security59() {
            return security;
        }

        LicenseLease paid59() {
            return paid;
        }

        @Override
        public String toString() {
            return "OriginalAndroidBrowserActivationReceipt"
                    + "[logical-only,redacted]";
        }
    }

    /** Fixed activation challenge and its canonical signing transcript. */
    static final class Challenge {
        private final Exchange exchange;

        private final Map<String, Object> fields;

        private final String canonical;

        private final long issued;

        private final long expires;

        private Challenge(
                final Exchange exchange,
                final Map<String, Object> fields,
                final String canonical,
                final long issued,
                final long expires
        ) {
            this.exchange = exchange;
            this.fields = fields;
            this.canonical = canonical;
            this.issued = issued;
            this.expires = expires;
        }

        boolean belongsToOriginalMaterial59(
                final HostAssignedColdHttp59.CommittedCredential59 material
        ) {
            return exchange.challenge == this
                    && exchange.ready.matchesOriginalMaterial59(material)
                    && exchange.ready.currentOriginal59();
        }

        boolean belongsToRegisteredMaterial61(
                final HostRegisteredAgentHttp61.Material material
        ) {
            return exchange.challenge == this
                    && exchange.ready.matchesRegisteredMaterial61(material)
                    && exchange.ready.currentOriginal59();
        }

        String canonicalForOriginalIdentity59(
                final GuestHostCredentialStore.OriginalSigningIdentity59 signer
        ) throws IOException {
            exchange.requireCaller();
            if (exchange.challenge != this
                    || exchange.challengePhase == null
                    || !exchange.challengePhase.normalOriginal()
                    || !exchange.ready.matchesOriginalSigner59(signer)
                    || System.currentTimeMillis() < issued
                    || System.currentTimeMillis() >= expires
                    || !signer.publicKeyHash59().equals(
                            fields.get("hostIdentityKeyHash"))) {
                throw held();
            }
            return canonical;
        }

        boolean belongsToOriginalPublication59(
                final CaptureService.BrowserCapturePublication59 source,
                final AndroidP2pHost host
        ) {
            return exchange.challenge == this
                    && exchange.ready.belongsToOriginalPublication59(
                            source, host);
        }

        @Override
        public String toString() {
            return "OriginalAndroidBrowserActivationChallenge[redacted]";
        }
    }

    /** One-shot HTTP phase run on a daemon worker thread. */
    private static final class Phase {
        private final Exchange exchange;

        private final boolean commit;

        private final Map<String, Object> body;

        private final Thread originalWorker;

        private volatile Map<String, Object> result;

        private boolean startAttempted;

        private boolean joined;

        private volatile boolean outputReturned;

        private volatile boolean inputReturned;

        private volatile boolean disconnectReturned;

        private volatile boolean normalBodyReturned;

        private volatile HttpURLConnection originalConnection;

        private volatile InputStream originalInput;

        private volatile OutputStream originalOutput;

        private final AtomicReference<Throwable> first =
                new AtomicReference<>();

        private Phase(
                final Exchange exchange,
                final boolean commit,
                final Map<String, Object> body
        ) {
            this.exchange = exchange;
            this.commit = commit;
            this.body = Map.copyOf(body);
            this.originalWorker = new Thread(
                    this::originalBody, "front-support-browser-activation-"
                    + (commit ? "commit" : "challenge"));
        }

        private Map<String, Object> startAndJoinOriginal() throws Exception {
            exchange.requireCaller();
            if (startAttempted || first.get() != null) {
                throw held();
            }
            startAttempted = true;
            try {
                originalWorker.setDaemon(true);
                originalWorker.start();
            } catch (final RuntimeException | Error e) {
                first.compareAndSet(null, e);
                exchange.first.compareAndSet(null, e);
                throw e;
            }
            while (true) {
                exchange.requireCaller();
                final long remaining = exchange.deadline - System.nanoTime();
                if (remaining <= 0L) {
                    throw held();
                }
                final long wait = Math.max(1L,
                        Math.min(100L,
                                TimeUnit.NANOSECONDS.toMillis(remaining)));
                try {
                    originalWorker.join(wait);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    first.compareAndSet(null, e);
                    throw e;
                }
                if (!originalWorker.isAlive()) {
                    break;
                }
            }
            originalWorker.join();
            joined = true;
            exchange.requireCaller();
            final Throwable captured = first.get();
            if (captured instanceof Error error) {
                throw error;
            }
            if (captured instanceof Exception error) {
                throw error;
            }
            if (captured != null || !normalOriginal() || result == null) {
                throw held();
            }
            return result;
        }

        private void originalBody() {
            Throwable bodyError = null;
            try {
                exchange.requireWorker();
                originalConnection = (HttpURLConnection) new URL(
                        exchange.base + "/api/v1/signaling/sessions/"
                                + exchange.session + "/browser-activation/"
                                + (commit ? "commit" : "challenge"))
                        .openConnection();
                final HttpURLConnection c = originalConnection;
                exchange.requireWorker();
                final int timeout = remainingTimeout();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(timeout);
                c.setReadTimeout(timeout);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty(
                        "Content-Type",
                        "application/json; charset=utf-8");
                c.setRequestProperty("Authorization", "Bearer " + exchange.bearer);
                // Keep this POST free of ambient cookies.
                c.setRequestProperty("Cookie", "");
                final byte[] raw = new JSONObject(body)
                        .toString().getBytes(StandardCharsets.UTF_8);
                try {
                    if (raw.length > 16384) {
                        throw held();
                    }
                    c.setFixedLengthStreamingMode(raw.length);
                    exchange.requireWorker();
                    try (OutputStream out = c.getOutputStream()) {
                        originalOutput = out;
                        exchange.requireWorker();
                        out.write(raw);
                        exchange.requireWorker();
                    }
                } finally {
                    Arrays.fill(raw, (byte) 0);
                }
                outputReturned = true;
                exchange.requireWorker();
                final int status = c.getResponseCode();
                exchange.requireWorker();
                originalInput = status == HttpURLConnection.HTTP_OK
                        ? c.getInputStream() : c.getErrorStream();
                if (originalInput == null) {
                    throw held();
                }
                final byte[] response;
                try (InputStream source = originalInput;
                        ByteArrayOutputStream sink = new ByteArrayOutputStream()) {
                    final byte[] buffer = new byte[2048];
                    while (true) {
                        exchange.requireWorker();
                        final int c2 = source.read(buffer);
                        exchange.requireWorker();
                        if (c2 == -1) {
                            break;
                        }
                        if (sink.size() > 32768 - c2) {
                            throw held();
                        }
                        sink.write(buffer, 0, c2);
                    }
                    response = sink.toByteArray();
                }
                inputReturned = true;
                exchange.requireWorker();
                try {
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException(
                                "Original browser activation rejected (HTTP "
                                        + status + ")");
                    }
                    final String text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(
                                    CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(response)).toString();
                    result = object(MiniJson.parse(text, 32768));
                } finally {
                    Arrays.fill(response, (byte) 0);
                }
                exchange.requireWorker();
            } catch (final Exception | Error e) {
                bodyError = e;
                first.compareAndSet(null, e);
                exchange.first.compareAndSet(null, e);
                if (e instanceof Error error) {
                    throw error;
                }
            } finally {
                if (originalConnection != null) {
                    try {
                        originalConnection.disconnect();
                        disconnectReturned = true;
                    } catch (final RuntimeException | Error e) {
                        first.compareAndSet(null, e);
                        exchange.first.compareAndSet(null, e);
                        if (bodyError != null && bodyError != e) {
                            e.addSuppressed(bodyError);
                        }
                        bodyError = e;
                        if (e instanceof Error error) {
                            throw error;
                        }
                    }
                }
            }
            if (bodyError == null && first.get() == null) {
                try {
                    exchange.requireWorker();
                    normalBodyReturned = true;
                } catch (final IOException e) {
                    first.compareAndSet(null, e);
                    exchange.first.compareAndSet(null, e);
                }
            }
        }

        private int remainingTimeout() throws IOException {
            final long remaining = TimeUnit.NANOSECONDS.toMillis(
                    exchange.deadline - System.nanoTime());
            if (remaining < 1L) {
                throw held();
            }
            return (int) Math.min(10000L, remaining);
        }

        private boolean normalOriginal() {
            return startAttempted && joined
                    && originalWorker.getState() == Thread.State.TERMINATED
                    && !originalWorker.isAlive()
                    && first.get() == null
                    && outputReturned && inputReturned
                    && disconnectReturned && normalBodyReturned;
        }

        @Override
        public String toString() {
            return "OriginalAndroidBrowserActivationHttpThread"
                    + "[held,redacted]";
        }
    }

    private static Map<String, Object> object(
            final Object raw
    ) throws IOException {
        if (!(raw instanceof Map<?, ?> source)) {
            throw held();
        }
        final LinkedHashMap<String, Object> result =
                new LinkedHashMap<>();
        for (final Map.Entry<?, ?> entry : source.entrySet()) {
            if (!(entry.getKey() instanceof String key)
                    || entry.getValue() == null) {
                throw held();
            }
            result.put(key, entry.getValue());
        }
        return Map.copyOf(result);
    }

    private static void only(
            final Map<String, Object> source,
            final Set<String> expected
    ) throws IOException {
        // Reject both missing and unexpected fields.
        if (!source.keySet().equals(expected)) {
            throw held();
        }
    }

    private static String text(
            final Map<String, Object> source,
            final String key
    ) throws IOException {
        final Object value = source.get(key);
        if (!(value instanceof String v) || v.isEmpty()
                || v.length() > 8192
                || v.indexOf('\n') >= 0
                || v.indexOf('\r') >= 0
                || v.indexOf('\u0000') >= 0) {
            throw held();
        }
        return v;
    }

    private static long number(
            final Map<String, Object> source,
            final String key
    ) throws IOException {
        final Object value = source.get(key);
        if (!(value instanceof Long number)) {
            throw held();
        }
        return number;
    }

    private static String uuid(
            final String raw
    ) throws IOException {
        try {
            if (!UUID.fromString(raw).toString().equals(raw)) {
                throw held();
            }
            return raw;
        } catch (final IllegalArgumentException e) {
            throw held();
        }
    }

    private static String hash(
            final String raw
    ) throws IOException {
        try {
            if (!raw.matches("[A-Za-z0-9_-]{43}")
                    || Base64Url.decode(raw).length != 32
                    || !Base64Url.encode(Base64Url.decode(raw))
                            .equals(raw)) {
                throw held();
            }
            return raw;
        } catch (final IllegalArgumentException e) {
            throw held();
        }
    }

    private static IOException held() {
        return new IOException(
                "Original browser READY activation/current/normal receipt "
                        + "unavailable; original custody held");
    }
}
