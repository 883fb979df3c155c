package com.dratara.app;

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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Original Android browser-listener participant.  Each exchange sends at most
 * one challenge request, only on the thread that created it, and holds every
 * failure instead of retrying.
 */
final class HostBrowserListener59 {
  private HostBrowserListener59() {}

  private static IOException held() {
    return new IOException("Original Android listener proof/current/normal custody unavailable; no retry or grant");
  }

  private static String text(Map<String, Object> fields, String key) throws IOException {
    Object value = fields.get(key);
    if (!(value instanceof String string) || string.isEmpty() || string.length() > 8192
        || string.indexOf('\n') >= 0 || string.indexOf('\r') >= 0 || string.indexOf('\u0000') >= 0) {
      throw held();
    }
    return string;
  }

  private static long number(Map<String, Object> fields, String key) throws IOException {
    Object value = fields.get(key);
    if (!(value instanceof Long number)) throw held();
    return number;
  }

  private static void uuid(String value) throws IOException {
    try {
      if (!UUID.fromString(value).toString().equals(value)) throw held();
    } catch (IllegalArgumentException cause) {
      throw held();
    }
  }

  private static void hash(String value) throws IOException {
    try {
      if (!value.matches("[A-Za-z0-9_-]{43}") || Base64Url.decode(value).length != 32
          || !Base64Url.encode(Base64Url.decode(value)).equals(value)) throw held();
    } catch (IllegalArgumentException cause) {
      throw held();
    }
  }

  private static final class Phase {
    URLConnection returnedConnection;
    HttpURLConnection connection;
    OutputStream output;
    InputStream input;
    Map<String, Object> result;
    Throwable bodyFailure;
    Throwable outputFailure;
    Throwable inputFailure;
    Throwable disconnectFailure;
    boolean outputCloseReturned;
    boolean inputCloseReturned;
    boolean disconnectReturned;
    boolean bodyReturned;

    boolean normal() {
      return connection != null && output != null && input != null && outputCloseReturned
          && inputCloseReturned && disconnectReturned && bodyReturned;
    }
  }

  static final class Challenge {
    private final Exchange exchange;
    private final Map<String, Object> fields;
    private final String canonical;
    private final long issued;
    private final long expires;

    private Challenge(Exchange exchange, Map<String, Object> fields, String canonical, long issued, long expires) {
      this.exchange = exchange;
      this.fields = Map.copyOf(fields);
      this.canonical = canonical;
      this.issued = issued;
      this.expires = expires;
    }

    boolean belongsToOriginalMaterial59(HostAssignedColdHttp59.CommittedCredential59 material) {
      return exchange.challenge == this && exchange.matchesOriginalMaterial59(material);
    }

    boolean belongsToRegisteredMaterial61(HostRegisteredAgentHttp61.Material material) {
      return exchange.challenge == this && exchange.registeredScope61()
          && exchange.matchesRegisteredMaterial61(material);
    }

    boolean belongsToOriginalPublication59(CaptureService.BrowserCapturePublication59 source,
        AndroidP2pHost host) {
      return exchange.challenge == this
          && exchange.belongsToOriginalPublication59(source, host)
          && exchange.currentSource();
    }

    private void requireFresh() throws IOException {
      exchange.requirePrepare();
      long now = System.currentTimeMillis();
      if (exchange.challenge != this || !exchange.originalHttp.normal()
          || now < issued || now >= expires) throw held();
    }

    String canonicalForOriginalIdentity59(
        GuestHostCredentialStore.OriginalSigningIdentity59 signer) throws IOException {
      requireFresh();
      if (signer == null || !exchange.source.matchesOriginalSignerForHost59(
          exchange.host,
          signer)
          || !signer.publicKeyHash59().equals(fields.get("identityKeyHash"))) {
        throw held();
      }
      return canonical;
    }

    @Override
    public String toString() {
      return "OriginalAndroidListenerChallenge[purpose-only,redacted]";
    }
  }

  static final class Exchange {
    private final CaptureService.BrowserCapturePublication59 source;
    private final AndroidP2pHost host;
    private final PortalClient portal;
    private final String instance;
    private final Thread originalWorker = Thread.currentThread();
    private final long started = System.nanoTime();
    private final AtomicReference<Throwable> first = new AtomicReference<>();
    private final AtomicReference<Throwable> fatal = new AtomicReference<>();
    private final Phase originalHttp = new Phase();
    private final AtomicReference<HostBrowserListenerEnd59> originalEnd =
        new AtomicReference<>();
    private HostAssignedColdHttp59.ListenerCold59 cold;
    private HostRegisteredAgentHttp61.ListenerCold61 registeredCold61;
    private Map<String, Object> expected;
    private Challenge challenge;
    private HostEventChannel channel;
    private boolean prepareAttempted;
    private boolean channelClaimed;
    private volatile boolean readyObserved;
    private volatile long originalReadyGeneration;
    private volatile HostEventStreamReader.BrowserBody59 originalTerminalBody;

    Exchange(CaptureService.BrowserCapturePublication59 source, AndroidP2pHost host,
        PortalClient portal, String instance) {
      this.source = Objects.requireNonNull(source);
      this.host = Objects.requireNonNull(host);
      this.portal = Objects.requireNonNull(portal);
      this.instance = Objects.requireNonNull(instance);
    }

    boolean belongsToOriginalPublication59(CaptureService.BrowserCapturePublication59 candidate,
        AndroidP2pHost candidateHost) {
      return source == candidate && host == candidateHost;
    }

    boolean matchesOriginalMaterial59(HostAssignedColdHttp59.CommittedCredential59 material) {
      return currentSource() && source.matchesOriginalMaterialForHost59(host, material);
    }

    boolean ownsOriginalCold59(HostAssignedColdHttp59.ListenerCold59 scope) {
      return cold == scope && currentSource();
    }

    boolean matchesRegisteredMaterial61(HostRegisteredAgentHttp61.Material material) {
      return currentSource() && source.matchesRegisteredMaterialForHost61(host, material);
    }

    boolean ownsRegisteredCold61(HostRegisteredAgentHttp61.ListenerCold61 scope) {
      return registeredCold61 == scope && currentSource();
    }

    boolean registeredScope61() {
      return registeredCold61 != null;
    }

    private boolean currentSource() {
      return first.get() == null && source.ownsOriginalListenerAttempt59(host, this)
          && first.get() == null;
    }

    private void requireWorker() throws IOException {
      if (Thread.currentThread() != originalWorker || Thread.currentThread().isInterrupted()
          || !currentSource()) throw held();
    }

    private void requirePrepare() throws IOException {
      requireWorker();
      long elapsed = System.nanoTime() - started;
      if (elapsed < 0L || elapsed >= 30_000_000_000L) throw held();
    }

    HostEventChannel prepareOriginalChannel59() throws Exception {
      try {
        requirePrepare();
        if (prepareAttempted) throw held();
        prepareAttempted = true;
        Map<String, Object> request;
        if (source.registeredScopeForHost61(host)) {
          registeredCold61 = source.registeredListenerColdForHost61(host, this);
          expected = registeredCold61.freshBinding(this, instance);
          LinkedHashMap<String, Object> body = new LinkedHashMap<>();
          for (String key : new String[] {
              "deviceId",
              "identityKeyHash",
              "coldChallengeId",
              "instanceId",
              "supports",
              "eventProtocol",
              "licenseGuardProtocol"}) {
            body.put(key, expected.get(key));
          }
          body.put("protocol", 2L);
          request = body;
        } else {
          cold = source.originalListenerColdForHost59(host, this);
          expected = cold.expectedBinding59(this, instance);
          LinkedHashMap<String, Object> body = new LinkedHashMap<>(expected);
          body.put("protocol", 1L);
          request = body;
        }
        Map<String, Object> response = postOriginal(request);
        requirePrepare();
        Set<String> fields = new HashSet<>(expected.keySet());
        fields.addAll(Set.of("protocol", "purpose", "challengeId", "nonce", "issuedAt", "expiresAt"));
        if (!response.keySet().equals(fields) || number(response, "protocol")
            != (registeredScope61() ? 2L : 1L)
            || !(registeredScope61()
                ? "REGISTERED_COMPANY_HOST_LISTENER" : "BROWSER_LISTENER_ATTACH")
                .equals(text(response, "purpose"))) throw held();
        for (Map.Entry<String, Object> entry : expected.entrySet()) {
          if (!entry.getValue().equals(response.get(entry.getKey()))) throw held();
        }
        uuid(text(response, "challengeId"));
        hash(text(response, "nonce"));
        long issued = number(response, "issuedAt");
        long requestExpiry = number(response, "expiresAt");
        long now = System.currentTimeMillis();
        if (issued < 0L || issued > now || issued < now - 30_000L
            || requestExpiry <= now || requestExpiry <= issued || requestExpiry - issued > 20_000L) {
          throw held();
        }
        StringBuilder canonicalProof =
            new StringBuilder("FRONT-SUPPORT-BROWSER-LISTENER-ATTACH/1");
        if (!registeredScope61()) {
          for (String field : new String[] {
              "purpose",
              "challengeId",
              "nonce",
              "actorAccountId",
              "accountSessionHash",
              "mfaRevision",
              "deviceId",
              "identityKeyHash",
              "credentialHash",
              "revision",
              "sequence",
              "authorizationVersion",
              "companyId",
              "companyIntentRevision",
              "actorEmail",
              "instanceId",
              "supports",
              "eventProtocol",
              "licenseGuardProtocol",
              "issuedAt",
              "expiresAt"}) {
            String part;
            if ("supports".equals(field)) {
              if (!List.of("browser-webrtc-v1").equals(response.get(field))) throw held();
              part = "browser-webrtc-v1";
            } else {
              Object value = response.get(field);
              part = value instanceof Long number ? Long.toString(number) : text(response, field);
            }
            if (part.indexOf('\n') >= 0 || part.indexOf('\r') >= 0) throw held();
            canonicalProof.append('\n').append(part);
          }
        }
        if (!originalHttp.normal()) throw held();
        String canonicalText = registeredScope61()
            ? HostRegisteredAgentProtocol61.canonicalListener(response)
            : canonicalProof.toString();
        challenge = new Challenge(this, response, canonicalText, issued, requestExpiry);
        String proof = source.signOriginalListenerChallengeForHost59(host, challenge);
        requirePrepare();
        challenge.requireFresh();
        if (channelClaimed || channel != null) throw held();
        channelClaimed = true;
        if (registeredScope61()) {
          LinkedHashMap<String, Object> attach = new LinkedHashMap<>(request);
          attach.put("challengeId", response.get("challengeId"));
          attach.put("proof", proof);
          channel = HostEventChannel.prepareRegisteredOriginal61(portal.originalAssignmentBaseUrl59(),
              registeredCold61.bearer(this), attach);
        } else {
          channel = HostEventChannel.prepareBrowserOriginal59(portal.originalAssignmentBaseUrl59(),
              cold.originalBearer59(this), text(expected, "deviceId"), instance,
              List.of("browser-webrtc-v1"), text(response, "challengeId"), proof);
        }
        requirePrepare();
        challenge.requireFresh();
        return channel;
      } catch (Exception | Error error) {
        remember59(error);
        throwSelected59();
        throw held();
      }
    }

    boolean originalChannelCurrent59(HostEventChannel candidate) {
      if (channel != candidate || !channelClaimed || !currentSource()) return false;
      if (readyObserved) return currentSource();
      long elapsed = System.nanoTime() - started;
      long now = System.currentTimeMillis();
      return challenge != null && elapsed >= 0L && elapsed < 30_000_000_000L
          && now >= challenge.issued && now < challenge.expires && currentSource();
    }

    void observeOriginalReady59(HostEventChannel candidate, long generation) throws IOException {
      requireWorker();
      if (readyObserved || generation < 1L || !originalChannelCurrent59(candidate)) {
        throw held();
      }
      originalReadyGeneration = generation;
      readyObserved = true;
    }

    HostBrowserListenerEnd59 reserveOriginalEnd59(AndroidP2pHost exactHost, int route)
        throws IOException {
      if (exactHost != host) throw held();
      HostBrowserListenerEnd59 exact = new HostBrowserListenerEnd59(this, source, host,
          channel, originalReadyGeneration, route);
      if (!originalEnd.compareAndSet(null, exact)) throw held();
      try {
        exact.requireOriginalCurrent59();
        return exact;
      } catch (RuntimeException | Error error) {
        exact.remember59(error);
        throw error;
      } catch (IOException error) {
        exact.remember59(error);
        throw error;
      }
    }

    boolean activeWorkCurrent59() {
      return originalEnd.get() == null && currentSource() && originalEnd.get() == null;
    }

    boolean ownsOriginalEnd59(HostBrowserListenerEnd59 exact,
        HostEventChannel exactChannel, long generation, int route) {
      if (exact == null || originalEnd.get() != exact || channel != exactChannel
          || !readyObserved || generation != originalReadyGeneration
          || generation < 1L || !currentSource()) return false;
      boolean hostCurrent = host.ownsOriginalListenerEnd59(this, exactChannel, route);
      return hostCurrent && originalEnd.get() == exact && channel == exactChannel
          && generation == originalReadyGeneration && currentSource();
    }

    Map<String, Object> originalEndBinding59(HostBrowserListenerEnd59 exact)
        throws IOException {
      exact.requireOriginalCurrent59();
      if (expected == null || cold == null && registeredCold61 == null || challenge == null)
        throw held();
      if (registeredScope61()) {
        LinkedHashMap<String, Object> registered = new LinkedHashMap<>(expected);
        registered.remove("coldChallengeId");
        return Map.copyOf(registered);
      }
      return expected;
    }

    String originalEndChallengeId59(HostBrowserListenerEnd59 exact) throws IOException {
      exact.requireOriginalCurrent59();
      if (challenge == null) throw held();
      return text(challenge.fields, "challengeId");
    }

    String originalEndAccount59(HostBrowserListenerEnd59 exact) throws IOException {
      exact.requireOriginalCurrent59();
      return registeredScope61() ? registeredCold61.bearer(this) : cold.originalAccount59(this);
    }

    String originalEndBearer59(HostBrowserListenerEnd59 exact) throws IOException {
      exact.requireOriginalCurrent59();
      return registeredScope61() ? registeredCold61.bearer(this) : cold.originalBearer59(this);
    }

    String originalEndPath61(HostBrowserListenerEnd59 exact) throws IOException {
      exact.requireOriginalCurrent59();
      return registeredScope61()
          ? "/api/v1/hosts/company-agent61/listener-end"
          : "/api/v1/hosts/assignment-operations/listener-end";
    }

    String originalEndBase59(HostBrowserListenerEnd59 exact) throws IOException {
      exact.requireOriginalCurrent59();
      return portal.originalAssignmentBaseUrl59();
    }

    String signOriginalEnd59(HostBrowserListenerEnd59.SignatureInput exact) throws Exception {
      if (exact == null || !exact.belongsToOriginalPublication59(source, host)) throw held();
      return source.signOriginalListenerEndForHost59(host, exact);
    }

    boolean matchesOriginalEndSigner59(GuestHostCredentialStore.OriginalSigningIdentity59 signer) {
      return currentSource() && source.matchesOriginalSignerForHost59(host, signer);
    }

    void observeOriginalTerminalBody59(HostEventChannel exact,
        HostEventStreamReader.BrowserBody59 body) throws IOException {
      if (Thread.currentThread() != originalWorker || exact != channel || body == null
          || body.generation59() != originalReadyGeneration || originalEnd.get() == null
          || originalTerminalBody != null) throw held();
      originalTerminalBody = body;
    }

    HostEventStreamReader.BrowserBody59 originalEndBody59(HostBrowserListenerEnd59 exact) {
      return originalEnd.get() == exact ? originalTerminalBody : null;
    }

    boolean originalTerminalCleanupReturned59() {
      HostBrowserListenerEnd59 exact = originalEnd.get();
      HostEventChannel.BrowserCloseObservation59 cleanup = channel == null ? null
          : channel.originalBrowserCloseObservation59();
      return first.get() == null && exact != null && originalTerminalBody != null
          && originalTerminalBody.generation59() == originalReadyGeneration
          && cleanup != null && channel.ownsBrowserObservation59(cleanup)
          && cleanup.firstFailure59() == null && cleanup.outputCloseReturned59()
          && cleanup.responseCloseReturned59() && cleanup.disconnectReturned59();
    }

    void remember59(Throwable error) {
      Objects.requireNonNull(error);
      first.compareAndSet(null, error);
      if (error instanceof VirtualMachineError || error instanceof ThreadDeath
          || error instanceof LinkageError) {
        fatal.compareAndSet(null, error);
      }
    }

    void throwSelected59() throws Exception {
      Throwable selected = fatal.get() != null ? fatal.get() : first.get();
      if (selected instanceof Error error) throw error;
      if (selected instanceof Exception exception) throw exception;
      if (selected != null) throw held();
    }

    private Map<String, Object> postOriginal(Map<String, Object> body)
        throws Exception {
      try {
        requirePrepare();
        originalHttp.returnedConnection = new URL(PortalClient.validateBaseUrl(
            portal.originalAssignmentBaseUrl59())
            + (registeredScope61()
                ? "/api/v1/hosts/company-agent61/listener-challenge"
                : "/api/v1/hosts/assignment-operations/listener-challenge"))
            .openConnection();
        if (!(originalHttp.returnedConnection instanceof HttpURLConnection connection)) {
          throw held();
        }
        originalHttp.connection = connection;
        requirePrepare();
        int timeout = remainingTimeout();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization",
            "Bearer " + (registeredScope61()
                ? registeredCold61.bearer(this) : cold.originalAccount59(this)));
        if (!registeredScope61()) {
          connection.setRequestProperty("X-Front-Support-Host-Credential",
              cold.originalBearer59(this));
        }
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Cookie", "");
        byte[] request = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
        try {
          if (request.length > 16_384) throw held();
          connection.setFixedLengthStreamingMode(request.length);
          requirePrepare();
          originalHttp.output = connection.getOutputStream();
          try {
            requirePrepare();
            originalHttp.output.write(request);
            requirePrepare();
          } catch (Exception | Error error) {
            originalHttp.bodyFailure = error;
            remember59(error);
          } finally {
            closeOutput();
          }
        } finally {
          Arrays.fill(request, (byte) 0);
        }
        throwSelected59();
        requirePrepare();
        int status = connection.getResponseCode();
        requirePrepare();
        originalHttp.input = status == 200 ? connection.getInputStream()
            : connection.getErrorStream();
        if (originalHttp.input == null) throw held();
        ByteArrayOutputStream rawStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        byte[] raw;
        try {
          while (true) {
            requirePrepare();
            int count = originalHttp.input.read(buffer);
            requirePrepare();
            if (count == -1) break;
            if (count < 0 || rawStream.size() > 32_768 - count) throw held();
            rawStream.write(buffer, 0, count);
          }
          raw = rawStream.toByteArray();
        } finally {
          Arrays.fill(buffer, (byte) 0);
        }
        try {
          if (status != 200) {
            throw new IOException("Original Android listener challenge rejected (HTTP "
                + status + ")");
          }
          String text = StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(raw))
              .toString();
          Object parsed = MiniJson.parse(text, 32_768);
          if (!(parsed instanceof Map<?, ?> map)) throw held();
          LinkedHashMap<String, Object> values = new LinkedHashMap<>();
          for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getKey() instanceof String key) || entry.getValue() == null) {
              throw held();
            }
            values.put(key, entry.getValue());
          }
          originalHttp.result = Map.copyOf(values);
          requirePrepare();
        } finally {
          Arrays.fill(raw, (byte) 0);
        }
      } catch (Exception | Error error) {
        if (originalHttp.bodyFailure == null) originalHttp.bodyFailure = error;
        remember59(error);
      } finally {
        if (originalHttp.input != null) {
          try {
            originalHttp.input.close();
            originalHttp.inputCloseReturned = true;
          } catch (Exception | Error error) {
            originalHttp.inputFailure = error;
            remember59(error);
          }
        }
        if (originalHttp.connection != null) {
          try {
            originalHttp.connection.disconnect();
            originalHttp.disconnectReturned = true;
          } catch (RuntimeException | Error error) {
            originalHttp.disconnectFailure = error;
            remember59(error);
          }
        }
      }
      throwSelected59();
      requirePrepare();
      originalHttp.bodyReturned = true;
      if (!originalHttp.normal() || originalHttp.result == null) throw held();
      return originalHttp.result;
    }

    private void closeOutput() {
      if (originalHttp.output != null) {
        try {
          originalHttp.output.close();
          originalHttp.outputCloseReturned = true;
        } catch (Exception | Error error) {
          originalHttp.outputFailure = error;
          remember59(error);
        }
      }
    }

    private int remainingTimeout() throws IOException {
      requirePrepare();
      long remaining = 30_000_000_000L - (System.nanoTime() - started);
      long ms = TimeUnit.NANOSECONDS.toMillis(remaining);
      if (ms < 1L) throw held();
      return (int) Math.min(10_000L, ms);
    }

    @Override
    public String toString() {
      return "OriginalAndroidListenerExchange[one-attempt-held,redacted]";
    }
  }
}
