package com.dratara.app;

import android.os.Looper;

import com.dratara.p2p.HostEventChannel;
import com.dratara.p2p.HostEventStreamReader;
import com.dratara.p2p.MiniJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** One-attempt original Android END. */
final class HostBrowserListenerEnd59 {
    private final Thread originalWorker = Thread.currentThread();
    private final long started = System.nanoTime();
    private final AtomicBoolean requested = new AtomicBoolean();
    private final AtomicReference<Throwable> first = new AtomicReference<>();
    private final AtomicReference<Throwable> fatal = new AtomicReference<>();
    private final Phase originalHttp = new Phase();
    private final HostBrowserListener59.Exchange exchange;
    private final CaptureService.BrowserCapturePublication59 source;
    private final AndroidP2pHost host;
    private final HostEventChannel channel;
    private final long generation;
    private final int route;
    private volatile SignatureInput signature;
    private volatile Map<String, Object> request;
    private volatile Map<String, Object> response;
    private long issued;
    private long expires;

    HostBrowserListenerEnd59(HostBrowserListener59.Exchange exchange,
                             CaptureService.BrowserCapturePublication59 source,
                             AndroidP2pHost host, HostEventChannel channel,
                             long generation, int route) {
        this.exchange = exchange;
        this.source = source;
        this.host = host;
        this.channel = channel;
        this.generation = generation;
        this.route = route;
    }

    void requireOriginalCurrent59() throws IOException {
        if (Thread.currentThread() != originalWorker
                || Thread.currentThread().isInterrupted()
                || Looper.myLooper() == Looper.getMainLooper()
                || first.get() != null || channel == null || generation < 1L
                || !exchange.ownsOriginalEnd59(this, channel, generation,
                route)
                || first.get() != null || Thread.currentThread()
                .isInterrupted()) throw held();
    }

    private void requireBudget59() throws IOException {
        requireOriginalCurrent59();
        long elapsed = System.nanoTime() - started;
        if (elapsed < 0L || elapsed >= 20_000_000_000L) throw held();
    }

    void request59() throws Exception {
        if (!requested.compareAndSet(false, true)) throw held();
        try {
            requireBudget59();
            LinkedHashMap<String, Object> values = new LinkedHashMap<>(
                    exchange.originalEndBinding59(this));
            if ((exchange.registeredScope61()
                    || values.size() == 16)
                    && List.of("browser-webrtc-v1")
                    .equals(values.get("supports"))) {
            values.put("protocol",
                    exchange.registeredScope61() ? 2L : 1L);
            values.put("purpose", exchange.registeredScope61()
                    ? "REGISTERED_COMPANY_HOST_LISTENER_END"
                    : "BROWSER_LISTENER_END");
            values.put("listenerChallengeId",
                    exchange.originalEndChallengeId59(this));
            values.put("generation", generation);
            values.put("endId", UUID.randomUUID().toString());
            issued = System.currentTimeMillis();
            expires = Math.addExact(issued, 20_000L);
            if (issued < 0L) throw held();
            values.put("issuedAt", issued);
            values.put("expiresAt", expires);
            StringBuilder builder = new StringBuilder(
                    "FRONT-SUPPORT-BROWSER-LISTENER-END/1");
            if (!exchange.registeredScope61()) for (String key : new String[] {
                    "purpose", "listenerChallengeId", "generation", "endId",
                    "actorAccountId", "accountSessionHash", "mfaRevision",
                    "deviceId", "identityKeyHash", "credentialHash",
                    "revision", "sequence", "authorizationVersion",
                        "companyId", "companyIntentRevision", "actorEmail",
                    "instanceId", "supports", "eventProtocol",
                        "licenseGuardProtocol", "issuedAt", "expiresAt"}) {
                Object value = values.get(key);
                String text = "supports".equals(key) ? "browser-webrtc-v1"
                        : value instanceof Long ? Long.toString((Long) value)
                        : text59(values, key);
                if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
                    throw held();
                }
                builder.append('\n').append(text);
            }
                signature = new SignatureInput(this, Map.copyOf(values),
                        exchange.registeredScope61()
                                ? HostRegisteredAgentProtocol61
                                .canonicalUnsignedEnd(values)
                                : builder.toString());
            String proof = exchange.signOriginalEnd59(signature);
            requireBudget59();
                signature.requireFresh59();
            values.put("proof", proof);
            request = Map.copyOf(values);
            channel.requestBrowserTerminalOnly59();
            requireBudget59();
                Map<String, Object> result = postOriginal59(request);
            requireBudget59();
                Set<String> expected = Set.of("protocol", "purpose", "endId",
                    "listenerChallengeId", "generation", "deviceId",
                    "instanceId", "observedAt", "outcome");
                if (!result.keySet().equals(expected)
                    || number59(result, "protocol") != (exchange
                    .registeredScope61() ? 2 : 1)
                        || !(exchange.registeredScope61()
                        ? "REGISTERED_COMPANY_HOST_LISTENER_END"
                        : "BROWSER_LISTENER_END")
                            .equals(text59(result, "purpose"))
                        || !(exchange.registeredScope61()
                        ? "ORIGINAL_REGISTERED_LISTENER_END_INITIATED"
                                : "ORIGINAL_LISTENER_END_INITIATED")
                                .equals(text59(result, "outcome"))) {
                throw held();
            }
                for (String key : new String[] {"endId", "listenerChallengeId",
                        "generation", "deviceId", "instanceId"}) {
                if (!request.get(key).equals(result.get(key))) throw held();
            }
            long observedAt = number59(result, "observedAt");
            long after = System.currentTimeMillis();
            if (observedAt < issued || observedAt >= expires
                    || observedAt > after || after < issued
                        || after >= expires || !originalHttp.normal59()) {
                throw held();
            }
            response = result;
            } else throw held();
        } catch (Exception | Error failure) {
            remember59(failure);
            throwSelected59();
            throw held();
        }
    }

    boolean requestInitiated59() {
        return first.get() == null && response != null && request != null
                && originalHttp.normal59();
    }

    HostEventStreamReader.BrowserBody59 originalBodyReturned59() {
        HostEventStreamReader.BrowserBody59 body =
                exchange.originalEndBody59(this);
        HostEventChannel.BrowserCloseObservation59 close =
                channel == null ? null
                        : channel.originalBrowserCloseObservation59();
        return requestInitiated59() && body != null
                && body.generation59() == generation && close != null
                && channel.ownsBrowserObservation59(close)
                && close.firstFailure59() == null
                && close.outputCloseReturned59()
                && close.responseCloseReturned59()
                && close.disconnectReturned59() ? body : null;
    }

    void remember59(Throwable failure) {
        Objects.requireNonNull(failure);
        first.compareAndSet(null, failure);
        if (failure instanceof VirtualMachineError
                || failure instanceof ThreadDeath
                || failure instanceof LinkageError) {
            fatal.compareAndSet(null, failure);
        }
        exchange.remember59(failure);
    }

    private void throwSelected59() throws Exception {
        Throwable selected = fatal.get() != null ? fatal.get() : first.get();
        if (selected instanceof Error) throw (Error) selected;
        if (selected instanceof Exception) throw (Exception) selected;
        if (selected != null) throw held();
    }

    private Map<String, Object> postOriginal59(Map<String, Object> body)
            throws Exception {
        try {
            requireBudget59();
                originalHttp.returnedConnection = new URL(PortalClient
                        .validateBaseUrl(exchange.originalEndBase59(this))
                        + exchange.originalEndPath61(this)).openConnection();
            if (!(originalHttp.returnedConnection instanceof HttpURLConnection)) {
                throw held();
            }
            HttpURLConnection conn =
                    (HttpURLConnection) originalHttp.returnedConnection;
            originalHttp.connection = conn;
            requireBudget59();
            int remaining = remainingTimeout59();
            conn.setConnectTimeout(remaining);
            conn.setReadTimeout(remaining);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer "
                    + exchange.originalEndAccount59(this));
            if (!exchange.registeredScope61()) {
                conn.setRequestProperty("X-Front-Support-Host-Credential",
                        exchange.originalEndBearer59(this));
            }
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            conn.setRequestProperty("Cookie", "");
            byte[] payload = new JSONObject(body).toString()
                    .getBytes(StandardCharsets.UTF_8);
            try {
                if (payload.length > 16_384) throw held();
                conn.setFixedLengthStreamingMode(payload.length);
                requireBudget59();
                    originalHttp.output = conn.getOutputStream();
                try {
                    requireBudget59();
                    originalHttp.output.write(payload);
                    requireBudget59();
                } catch (Exception | Error failure) {
                    originalHttp.bodyFailure = failure;
                    remember59(failure);
                } finally {
                    closeOutput59();
                }
            } finally {
                Arrays.fill(payload, (byte) 0);
            }
            throwSelected59();
            requireBudget59();
                int http = conn.getResponseCode();
            requireBudget59();
            originalHttp.input = http == 200 ? conn.getInputStream()
                    : conn.getErrorStream();
            if (originalHttp.input == null) throw held();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] bytes = new byte[2_048];
            byte[] selfized;
            try {
                for (;;) {
                    requireBudget59();
                    int count = originalHttp.input.read(bytes);
                    requireBudget59();
                    if (count == -1) break;
                    if (count < 0 || response.size() > 32_768 - count) {
                        throw held();
                    }
                    response.write(bytes, 0, count);
                }
                selfized = response.toByteArray();
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
            try {
                if (http != 200) throw new IOException(
                        "Original Android Host End rejected (HTTP " + http
                                + ")");
                Object parsed = MiniJson.parse(StandardCharsets.UTF_8
                        .newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(selfized)).toString(), 32_768);
                if (!(parsed instanceof Map<?, ?>)) throw held();
                LinkedHashMap<String, Object> result = new LinkedHashMap<>();
                for (Map.Entry<?, ?> item : ((Map<?, ?>) parsed).entrySet()) {
                    if (!(item.getKey() instanceof String)
                            || item.getValue() == null) {
                        throw held();
                    }
                    result.put((String) item.getKey(), item.getValue());
                }
                originalHttp.result = Map.copyOf(result);
                requireBudget59();
            } finally {
                Arrays.fill(selfized, (byte) 0);
            }
        } catch (Exception | Error failure) {
            if (originalHttp.bodyFailure == null) {
                originalHttp.bodyFailure = failure;
            }
            remember59(failure);
        } finally {
            if (originalHttp.input != null) {
                try {
                    originalHttp.input.close();
                    originalHttp.inputCloseReturned = true;
                } catch (Exception | Error failure) {
                    originalHttp.inputFailure = failure;
                    remember59(failure);
                }
            }
            if (originalHttp.connection != null) {
                try {
                    originalHttp.connection.disconnect();
                    originalHttp.disconnectReturned = true;
                } catch (RuntimeException | Error failure) {
                    originalHttp.disconnectFailure = failure;
                    remember59(failure);
                }
            }
        }
        throwSelected59();
        requireBudget59();
        originalHttp.bodyReturned = true;
        if (!originalHttp.normal59() || originalHttp.result == null) {
            throw held();
        }
        return originalHttp.result;
    }

    private void closeOutput59() {
        if (originalHttp.output == null) return;
        try {
            originalHttp.output.close();
            originalHttp.outputCloseReturned = true;
        } catch (Exception | Error failure) {
            originalHttp.outputFailure = failure;
            remember59(failure);
        }
    }

    private int remainingTimeout59() throws IOException {
        requireBudget59();
        long remaining = 20_000_000_000L - (System.nanoTime() - started);
        long milliseconds = TimeUnit.NANOSECONDS
                .toMillis(remaining);
        if (milliseconds < 1L) throw held();
        return (int) Math.min(10_000L, milliseconds);
    }

    private static String text59(Map<String, Object> values, String key)
            throws IOException {
        Object value = values.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()
                || ((String) value).length() > 8_192
                || ((String) value).indexOf('\n') >= 0
                || ((String) value).indexOf('\r') >= 0
                || ((String) value).indexOf('\u0000') >= 0) throw held();
        return (String) value;
    }

    private static long number59(Map<String, Object> values, String key)
            throws IOException {
        Object value = values.get(key);
        if (!(value instanceof Long)) throw held();
        return (Long) value;
    }

    private static IOException held() {
        return new IOException("Original Android Host End held; no retry, "
                + "cleanup authority or successor");
    }

    @Override
    public String toString() {
        return "OriginalAndroidHostEnd[one-attempt-held,redacted]";
    }

    /** Package-only purpose authority; by itself it has no key signing method. */
    static final class SignatureInput {
        private final HostBrowserListenerEnd59 end;
        private final Map<String, Object> fields;
        private final String canonical;

        private SignatureInput(HostBrowserListenerEnd59 end,
                              Map<String, Object> fields,
                              String canonical) {
            this.end = end;
            this.fields = fields;
            this.canonical = canonical;
        }

        private void requireFresh59() throws IOException {
            end.requireBudget59();
            long now = System.currentTimeMillis();
            if (end.signature != this || now < end.issued
                    || now >= end.expires) throw held();
        }

        boolean belongsToOriginalMaterial59(
                HostAssignedColdHttp59
                        .CommittedCredential59 candidate) {
            return end.signature == this
                    && end.exchange.matchesOriginalMaterial59(candidate);
        }

        boolean belongsToRegisteredMaterial61(
                HostRegisteredAgentHttp61.Material candidate) {
            return end.signature == this && end.exchange
                    .registeredScope61()
                    && end.exchange.matchesRegisteredMaterial61(candidate);
        }

        boolean belongsToOriginalPublication59(
                CaptureService.BrowserCapturePublication59 candidate,
                AndroidP2pHost candidateHost) {
            return end.signature == this && end.source == candidate
                    && end.host == candidateHost
                    && end.exchange.ownsOriginalEnd59(end, end.channel,
                    end.generation, end.route);
        }

        String canonicalForOriginalIdentity59(
                GuestHostCredentialStore.OriginalSigningIdentity59 identity)
                throws IOException {
            requireFresh59();
            if (identity == null
                    || !end.exchange.matchesOriginalEndSigner59(identity)
                    || !identity.publicKeyHash59().equals(
                    fields.get("identityKeyHash"))) throw held();
            return canonical;
        }

        @Override
        public String toString() {
            return "OriginalAndroidHostEndSignature[purpose-only,redacted]";
        }
    }

    private static final class Phase {
        URLConnection returnedConnection;
        HttpURLConnection connection;
        OutputStream output;
        InputStream input;
        Map<String, Object> result;
        Throwable bodyFailure;
        Throwable inputFailure;
        Throwable outputFailure;
        Throwable disconnectFailure;
        boolean outputCloseReturned;
        boolean inputCloseReturned;
        boolean disconnectReturned;
        boolean bodyReturned;

        boolean normal59() {
            return connection != null && output != null && input != null
                    && outputCloseReturned && inputCloseReturned
                    && disconnectReturned && bodyReturned;
        }
    }

}
