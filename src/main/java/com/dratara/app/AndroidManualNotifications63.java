/*
 * Runs one manual-notification listener session for a host on a worker thread, once
 * dispatchReturned63 releases it. run fetches the registered scope, requests and strictly checks a
 * challenge, has the source sign it through a SignatureInput, opens a listener, long-polls
 * pending-revision events and then closes the listener, every request going through post. Each
 * revision change becomes a Wake passed to the host by a coalescing dispatch loop, and the host
 * claims it through Wake's methods. Failures are recorded rather than propagated, and retirement
 * via close or withdrawBeforeHostClose63 makes every later ownership check fail.
 */
package com.dratara.app;

import android.os.Looper;

import com.dratara.p2p.MiniJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class AndroidManualNotifications63 implements Runnable, AutoCloseable {
  /**
   * Path placed after the portal's original assignment base URL; post appends one endpoint suffix
   * such as notification-events.
   */
  private static final String ROOT = "/api/v1/manual-browser63/host/";
  /**
   * Exact key set a challenge response must carry, also passed to canonical when the signed text
   * is built.
   */
  private static final String[] FIELDS = { "protocol", "purpose", "requestId",
      "challengeId", "nonce", "deviceId", "hostInstanceId",
      "hostIdentityKeyHash", "hostCredentialHash", "authorizationVersion",
      "authorizationBasis", "companyId", "assignmentRevision",
      "assignmentSequence", "issuedAt", "expiresAt" };
  private final CaptureService.BrowserCapturePublication59 source;
  private final AndroidP2pHost host;
  private final PortalClient portal;
  private final String instance;
  private final AndroidManualNotifications63 predecessor;
  /**
   * First failure passed to remember; once set, ownerCurrent is false so every require call fails.
   */
  private final AtomicReference<Throwable> first = new AtomicReference<>();
  /**
   * First Error recorded; throwSelected prefers it over first.
   */
  private final AtomicReference<Throwable> fatal = new AtomicReference<>();
  /**
   * Set by close and withdrawBeforeHostClose63 and never cleared, so the session stays retired for
   * every ownership check.
   */
  private final AtomicBoolean retired = new AtomicBoolean();
  /**
   * Lets afterOriginalRun63 act only on its first call.
   */
  private final AtomicBoolean returnObserved = new AtomicBoolean();
  /**
   * With dispatchRequested, lets one thread at a time run dispatchPendingBody63 while requests
   * made meanwhile cause another pass.
   */
  private final AtomicBoolean dispatching = new AtomicBoolean();
  private final AtomicBoolean dispatchRequested = new AtomicBoolean();
  private final List<Phase> phases = new ArrayList<>();
  /**
   * Lock guarding desiredRevision, dispatchedRevision and pendingWake.
   */
  private final Object wakes = new Object();
  /**
   * Thread executing run; require rejects calls from any other thread.
   */
  private volatile Thread worker;
  /**
   * Latest Phase, read by close from another thread to disconnect an in-flight request.
   */
  private volatile Phase activePhase;
  /**
   * Set by dispatchReturned63, dispatchFailed63, withdrawBeforeHostClose63 and close; run waits
   * until it is true.
   */
  private volatile boolean dispatchSettled;
  /**
   * Only dispatchReturned63 sets this, so run goes past its wait only after that call.
   */
  private volatile boolean executeReturned;
  private volatile boolean runReturned;
  private volatile boolean normalClose;
  /**
   * Listener generation from the open response; null until the listener is open, which keeps wakes
   * and observeCheckReturned63 inert.
   */
  private volatile String generation;
  /**
   * Highest revision requested, never decreasing; dispatchedRevision is the revision of the last
   * wake the host accepted.
   */
  private long desiredRevision;
  private long dispatchedRevision;
  private long observedRevision;
  /**
   * Monotonic and wall-clock instants of admission; remaining measures the deadline from both.
   */
  private long admittedNanos;
  private long admittedWall;
  /**
   * Wall-clock deadline in milliseconds, 0 before admission; starts at admission plus 60 s and is
   * later lowered to the challenge and listener deadlines.
   */
  private long expires;
  /**
   * Listener expiry from the open response; every event must echo it exactly.
   */
  private long serverExpires;
  private Map<String, Object> scope;
  private Map<String, Object> challenge;
  private SignatureInput signing;
  private Wake pendingWake;
  private String request;

  AndroidManualNotifications63(
      final CaptureService.BrowserCapturePublication59 source,
      final AndroidP2pHost host,
      final PortalClient portal,
      final String instance,
      final AndroidManualNotifications63 predecessor
  ) {
    this.source = Objects.requireNonNull(source);
    this.host = Objects.requireNonNull(host);
    this.portal = Objects.requireNonNull(portal);
    this.instance = Objects.requireNonNull(instance);
    this.predecessor = predecessor;
  }

  /**
   * Marks dispatch as returned and wakes run; the only call that lets run continue past its
   * executeReturned check.
   */
  void dispatchReturned63() {
    synchronized (this) {
      executeReturned = true;
      dispatchSettled = true;
      notifyAll();
    }
  }

  /**
   * Records the failure and releases run, which then stops at its executeReturned check or at
   * require because first is set.
   */
  void dispatchFailed63(final Throwable failure) {
    remember(failure);
    synchronized (this) {
      dispatchSettled = true;
      notifyAll();
    }
  }

  /**
   * Identity test: true only for the exact source and host objects given to the constructor.
   */
  boolean belongsTo63(
      final CaptureService.BrowserCapturePublication59 candidate,
      final AndroidP2pHost owner
  ) {
    return source == candidate && host == owner;
  }

  /**
   * True while not retired, with no recorded failure, while the host still owns this object and
   * the source is still current for that host.
   */
  private boolean ownerCurrent() {
    return !retired.get() && first.get() == null
        && host.ownsManualNotifications63(this)
        && source.currentForOriginalHost59(host);
  }

  /**
   * Guard before each network or signing step: the caller must be the worker thread, uninterrupted
   * and still owner. With closeOnly false and a deadline set it also calls remaining, which throws
   * once time is up; closeOnly lets the final close request skip that deadline check.
   */
  private void require(final boolean closeOnly) throws IOException {
    if (Thread.currentThread() != worker
        || Thread.currentThread().isInterrupted()
        || !ownerCurrent()) {
      throw AndroidManualPreauthWire63.held();
    }
    if (!closeOnly && expires != 0L) {
      remaining();
    }
  }

  /**
   * Returns milliseconds left as the smaller of wall-clock time to expires and monotonic time left
   * of the budget expires minus admittedWall. Example: a 60,000 ms budget with 10 s of nanoTime
   * elapsed gives (60,000,000,000 − 10,000,000,000) / 1,000,000 = 50,000; if the wall clock shows
   * 49,000 ms left, 49,000 is returned.
   */
  private long remaining() throws IOException {
    final long begin = System.nanoTime();
    final long wallBegin = System.currentTimeMillis();
    final long end = System.nanoTime();
    final long total = expires - admittedWall;
    final long elapsedMillis = end - admittedNanos;
    // Throws if either clock ran backwards, the budget lies outside 1..900,000 ms, the monotonic
    // budget is spent or the wall clock reached expires; elapsedMillis is a nanoTime difference,
    // so total is scaled by 1,000,000 to compare.
    if (begin - admittedNanos < 0 || end - begin < 0 || total < 1
        || total > 900_000L || elapsedMillis < 0
        || elapsedMillis >= total * 1_000_000L || wallBegin >= expires) {
      throw AndroidManualPreauthWire63.held();
    }
    final long value = Math.min(
        expires - wallBegin,
        (total * 1_000_000L - elapsedMillis) / 1_000_000L
    );
    // Less than 1 ms left also counts as expired.
    if (value < 1) {
      throw AndroidManualPreauthWire63.held();
    }
    return value;
  }

  @Override
  public void run() {
    // Recorded first so require accepts only this thread.
    worker = Thread.currentThread();
    try {
      synchronized (this) {
        // Loops on wait until one of the settle calls sets the flag, so a spurious wakeup just
        // waits again.
        while (!dispatchSettled) {
          wait();
        }
      }
      // Goes on only after dispatchReturned63, and never on the main looper thread, since the
      // steps below block on the network.
      if (!executeReturned || Looper.myLooper() == Looper.getMainLooper()) {
        throw AndroidManualPreauthWire63.held();
      }
      admittedNanos = System.nanoTime();
      admittedWall = System.currentTimeMillis();
      // First budget of 60 s from admission; addExact throws rather than wrap.
      expires = Math.addExact(admittedWall, 60_000L);
      require(false);
      final Map<String, Object> registered = source
          .manualRegisteredScopeForHost63(host);
      scope = registered;
      require(false);
      // Fresh request id, which the challenge must echo.
      request = UUID.randomUUID().toString();
      final Map<String, Object> challengeResponse = post(
          "notification-challenges",
          Map.of("protocol", 1L,
              "deviceId", AndroidManualPreauthWire63.text(registered, "deviceId"),
              "hostInstanceId", instance,
              "requestId", request),
          false
      );
      final long challengeMonotonic = System.nanoTime();
      final long challengeClock = System.currentTimeMillis();
      // Checked against the wall clock read right after the response arrived.
      validateChallenge(
          challengeResponse, registered, instance, request, challengeClock
      );
      challenge = challengeResponse;
      // The challenge's own expiry can only shorten the deadline.
      expires = Math.min(
          expires,
          AndroidManualPreauthWire63.number(challengeResponse, "expiresAt")
      );
      require(false);
      // Stored before signing so SignatureInput can match owner.signing against this instance
      // while the source signs.
      signing = new SignatureInput(this);
      final String signature = source.signManualNotificationForHost63(
          host, signing
      );
      require(false);
      final Map<String, Object> open = post(
          "notification-listeners",
          Map.of("protocol", 1L,
              "deviceId", AndroidManualPreauthWire63.text(registered, "deviceId"),
              "hostInstanceId", instance,
              "requestId", request,
              "challengeId", AndroidManualPreauthWire63.text(
                  challengeResponse, "challengeId"
              ),
              "proof", signature),
          false
      );
      final long openMonotonic = System.nanoTime();
      final long openClock = System.currentTimeMillis();
      AndroidManualPreauthWire63.exact(open, "protocol", "phase", "deviceId",
          "hostInstanceId", "generation", "afterRevision", "expiresAt",
          "initialCheckRequired");
      AndroidManualPreauthWire63.one(open);
      final long serverDeadline =
          AndroidManualPreauthWire63.number(open, "expiresAt");
      // The open response must confirm this host and device, start at revision 0, require an
      // initial check and expire after now but within 15 minutes.
      if (!"MANUAL_NOTIFICATION_LISTENER_OPEN"
          .equals(AndroidManualPreauthWire63.text(open, "phase"))
          || !instance.equals(AndroidManualPreauthWire63.text(open, "hostInstanceId"))
          || !AndroidManualPreauthWire63.text(registered, "deviceId")
              .equals(AndroidManualPreauthWire63.text(open, "deviceId"))
          || AndroidManualPreauthWire63.number(open, "afterRevision") != 0
          || !Boolean.TRUE.equals(open.get("initialCheckRequired"))
          || serverDeadline <= openClock
          || serverDeadline - openClock > 900_000L) {
        throw AndroidManualPreauthWire63.held();
      }
      final String openGeneration = AndroidManualPreauthWire63.uuid(
          AndroidManualPreauthWire63.text(open, "generation")
      );
      require(false);
      serverExpires = serverDeadline;
      // Deadline becomes the server expiry, capped at 15 minutes after admission.
      expires = Math.min(serverDeadline, Math.addExact(admittedWall, 900_000L));
      require(false);
      // Set last so wakes and observeCheckReturned63 act only once the listener is fully open.
      generation = openGeneration;
      observedRevision = 0;
      // Revision 0 queues the initial check that the open response demands.
      requestWake(0);
      // Polls until 3 s or less remain, leaving time for the close request.
      while (remaining() > 3_000L) {
        require(false);
        // Long-poll wait in seconds, at most 25 and ending about 2 s before the deadline. Example:
        // 10,000 ms left gives (10,000 − 2,000) / 1,000 = 8 s; 100,000 ms gives 98, capped to 25.
        final long budget = Math.max(1, (remaining() - 2_000L) / 1_000L);
        final long wait = Math.min(25, budget);
        final Map<String, Object> event = post(
            "notification-events",
            Map.of("protocol", 1L,
                "deviceId", AndroidManualPreauthWire63.text(registered, "deviceId"),
                "hostInstanceId", instance,
                "generation", generation,
                "afterRevision", observedRevision,
                "waitSeconds", wait),
            false
        );
        AndroidManualPreauthWire63.exact(event, "protocol", "phase", "deviceId",
            "generation", "revision", "expiresAt");
        AndroidManualPreauthWire63.one(event);
        final long revision = AndroidManualPreauthWire63.number(event, "revision");
        // Each event must echo the device, generation and exact server expiry, and revisions may
        // never go backwards.
        if (!AndroidManualPreauthWire63.text(registered, "deviceId").equals(
                AndroidManualPreauthWire63.text(event, "deviceId")
            ) || !generation.equals(
                AndroidManualPreauthWire63.text(event, "generation")
            ) || AndroidManualPreauthWire63.number(event, "expiresAt")
            != serverExpires
            || revision < 0 || revision < observedRevision) {
          throw AndroidManualPreauthWire63.held();
        }
        final String phase = AndroidManualPreauthWire63.text(event, "phase");
        // A change must raise the revision and queues a wake for it; NO_CHANGE must repeat the
        // current revision, and any other phase fails.
        if ("MANUAL_PENDING_CHANGED".equals(phase)) {
          if (revision <= observedRevision) {
            throw AndroidManualPreauthWire63.held();
          }
          observedRevision = revision;
          requestWake(revision);
        } else if (!"NO_CHANGE".equals(phase) || revision != observedRevision) {
          throw AndroidManualPreauthWire63.held();
        }
        require(false);
      }
      // closeOnly is true so this request is sent without the deadline check.
      final Map<String, Object> close = post(
          "notification-close",
          Map.of("protocol", 1L,
              "deviceId", AndroidManualPreauthWire63.text(registered, "deviceId"),
              "hostInstanceId", instance,
              "generation", generation),
          true
      );
      AndroidManualPreauthWire63.exact(close, "protocol", "phase", "deviceId",
          "generation");
      AndroidManualPreauthWire63.one(close);
      if (!"MANUAL_NOTIFICATION_LISTENER_CLOSED"
          .equals(AndroidManualPreauthWire63.text(close, "phase"))
          || !AndroidManualPreauthWire63.text(registered, "deviceId").equals(
              AndroidManualPreauthWire63.text(close, "deviceId"))
          || !generation.equals(
            AndroidManualPreauthWire63.text(close, "generation"))) {
        throw AndroidManualPreauthWire63.held();
      }
      require(true);
      // Both flags are read by afterOriginalRun63 and mayReplaceAfterNormalReturn63 to recognise a
      // clean finish.
      normalClose = true;
      runReturned = true;
    } catch (final Throwable failure) {
      // Failures are stored, not rethrown, except Errors; the interrupt flag is restored for
      // InterruptedException.
      remember(failure);
      if (failure instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      if (failure instanceof Error) {
        throw (Error) failure;
      }
    }
  }

  /**
   * Called after run returns, with any throwable from it; acts once, and reports a normal return
   * to the host only when run closed cleanly with no recorded failure.
   */
  void afterOriginalRun63(final Throwable thrown) {
    if (thrown != null) {
      remember(thrown);
    }
    if (!returnObserved.compareAndSet(false, true)) {
      return;
    }
    // If the first call comes from a thread other than the worker, the return is recorded as a
    // failure instead.
    if (Thread.currentThread() != worker) {
      remember(new IOException("Original manual notification return unobserved"));
      return;
    }
    try {
      if (runReturned && normalClose && first.get() == null) {
        host.manualNotificationReturnedNormally63(this);
      }
    } catch (final Throwable failure) {
      remember(failure);
      if (failure instanceof Error) {
        throw (Error) failure;
      }
    }
  }

  /**
   * True only after afterOriginalRun63 ran and the session closed cleanly with no failure or
   * retirement.
   */
  boolean mayReplaceAfterNormalReturn63() {
    return returnObserved.get() && runReturned && normalClose
        && first.get() == null && fatal.get() == null && !retired.get();
  }

  /**
   * Raises desiredRevision and queues a Wake if none is pending: revision 0 only before anything
   * was dispatched, later revisions only when above the dispatched one. A revision below the
   * desired one throws.
   */
  private void requestWake(final long revision) throws Exception {
    synchronized (wakes) {
      if (revision < desiredRevision) {
        throw AndroidManualPreauthWire63.held();
      }
      desiredRevision = revision;
      if (pendingWake == null && dispatchedRevision == 0L && revision == 0L) {
        pendingWake = new Wake(this, 0L);
      } else if (revision > dispatchedRevision && pendingWake == null) {
        pendingWake = new Wake(this, revision);
      }
    }
    dispatchPending63();
  }

  /**
   * Each caller flags a request; the thread that wins dispatching runs the body and loops while
   * new requests came in during the pass and it can take the flag again, so concurrent callers
   * return at once without a request being lost.
   */
  void dispatchPending63() throws Exception {
    dispatchRequested.set(true);
    if (!dispatching.compareAndSet(false, true)) {
      return;
    }
    do {
      dispatchRequested.set(false);
      try {
        dispatchPendingBody63();
      } finally {
        dispatching.set(false);
      }
    } while (dispatchRequested.get()
        && dispatching.compareAndSet(false, true));
  }

  /**
   * Submits at most one Wake to the host, creating one for desiredRevision if none is pending but
   * that revision is ahead of the dispatched one.
   */
  private void dispatchPendingBody63() throws Exception {
    requireOwnerOnly63();
    final Wake wake;
    synchronized (wakes) {
      if (pendingWake == null && desiredRevision > dispatchedRevision) {
        pendingWake = new Wake(this, desiredRevision);
      }
      wake = pendingWake;
    }
    if (wake == null) {
      return;
    }
    // On acceptance the wake must still be pending and already claimed through claim63, or the
    // call fails; its revision then counts as dispatched. If the host declines, the wake stays
    // pending for a later pass.
    if (host.submitManualNotificationWake63(wake)) {
      synchronized (wakes) {
        if (pendingWake != wake || !wake.claimed.get()) {
          throw AndroidManualPreauthWire63.held();
        }
        dispatchedRevision = wake.revision;
        pendingWake = null;
      }
    }
  }

  /**
   * Retries dispatch after a check returns; skipped before the listener opens or after retirement
   * or failure. Failures are recorded and Errors rethrown.
   */
  void observeCheckReturned63() {
    if (generation == null || retired.get() || first.get() != null) {
      return;
    }
    try {
      dispatchPending63();
    } catch (final Throwable failure) {
      remember(failure);
      if (failure instanceof Error) {
        throw (Error) failure;
      }
    }
  }

  /**
   * Ownership check for dispatch from any thread: unlike require it doesn't demand the worker
   * thread, but it needs an open listener, a scope and time left.
   */
  private void requireOwnerOnly63() throws IOException {
    if (!ownerCurrent() || generation == null || scope == null
        || !normalScopeCurrent()) {
      throw AndroidManualPreauthWire63.held();
    }
    remaining();
  }

  /**
   * remaining as a boolean for Wake's checks; expiry gives false instead of an exception.
   */
  private boolean deadlineCurrent63() {
    try {
      return remaining() > 0L;
    } catch (final IOException ignored) {
      return false;
    }
  }

  private boolean normalScopeCurrent() {
    return source.currentForOriginalHost59(host);
  }

  /**
   * Throws unless the body has exactly FIELDS, echoes this purpose, request and host instance,
   * matches the registered scope and carries a short, current validity window.
   */
  private static void validateChallenge(
      final Map<String, Object> body,
      final Map<String, Object> scope,
      final String instance,
      final String request,
      final long now
  ) throws Exception {
    AndroidManualPreauthWire63.exact(body, FIELDS);
    AndroidManualPreauthWire63.one(body);
    if (!"MANUAL_NOTIFICATION_LISTENER".equals(
            AndroidManualPreauthWire63.text(body, "purpose"))
        || !request.equals(AndroidManualPreauthWire63.text(body, "requestId"))
        || !instance.equals(AndroidManualPreauthWire63.text(body, "hostInstanceId"))) {
      throw AndroidManualPreauthWire63.held();
    }
    AndroidManualPreauthWire63.requireOriginalBasisAndHead63(body, scope);
    AndroidManualPreauthWire63.uuid(
        AndroidManualPreauthWire63.text(body, "requestId")
    );
    AndroidManualPreauthWire63.uuid(
        AndroidManualPreauthWire63.text(body, "challengeId")
    );
    AndroidManualPreauthWire63.encoded(
        AndroidManualPreauthWire63.text(body, "nonce"), 32
    );
    // Each pair maps a challenge field to the scope field it must equal, for example
    // assignmentRevision to headRevision.
    for (final String[] pair : new String[][] {
        {"deviceId", "deviceId"}, {"hostIdentityKeyHash", "identityKeyHash"},
        {"hostCredentialHash", "credentialHash"}, {"companyId", "companyId"},
        {"assignmentRevision", "headRevision"},
        {"assignmentSequence", "headSequence"},
    }) {
      if (!AndroidManualPreauthWire63.text(body, pair[0]).equals(
          AndroidManualPreauthWire63.text(scope, pair[1]))) {
        throw AndroidManualPreauthWire63.held();
      }
    }
    // authorizationVersion arrives as decimal text but is compared with the scope's number.
    if (AndroidManualPreauthWire63.decimal(
            AndroidManualPreauthWire63.text(body, "authorizationVersion"), false
        ) != AndroidManualPreauthWire63.number(scope, "authorizationVersion")) {
      throw AndroidManualPreauthWire63.held();
    }
    AndroidManualPreauthWire63.encoded(
        AndroidManualPreauthWire63.text(body, "hostIdentityKeyHash"), 32
    );
    AndroidManualPreauthWire63.encoded(
        AndroidManualPreauthWire63.text(body, "hostCredentialHash"), 32
    );
    final long issued = AndroidManualPreauthWire63.number(body, "issuedAt");
    final long expired = AndroidManualPreauthWire63.number(body, "expiresAt");
    // Issued must be positive and not after now, expiry after now, lifetime 1..60,000 ms, issued
    // at most 60 s ago. Example: now 100,000, issued 95,000 and expires 155,000 pass with a 60,000
    // ms lifetime; expires 155,001 fails.
    if (issued <= 0 || issued > now || expired <= now
        || expired - issued < 1L || expired - issued > 60_000L
        || now - issued > 60_000L) {
      throw AndroidManualPreauthWire63.held();
    }
    AndroidManualPreauthWire63.canonical(
        "FRONT-SUPPORT-MANUAL-NOTIFICATION-LISTENER/1", body, FIELDS
    );
  }

  /**
   * Sends one JSON POST and returns the parsed response map. Failures inside are passed to
   * remember rather than thrown, streams and connection are closed in finally, then throwSelected
   * throws what was recorded, so any earlier recorded failure also surfaces here.
   */
  private Map<String, Object> post(
      final String suffix,
      final Map<String, Object> payload,
      final boolean closeOnly
  ) throws Exception {
    require(closeOnly);
    // Published as activePhase so close can disconnect it from another thread.
    final Phase phase = new Phase();
    phases.add(phase);
    activePhase = phase;
    final byte[] body = new JSONObject(payload).toString()
        .getBytes(StandardCharsets.UTF_8);
    try {
      phase.connection = (HttpURLConnection) new URL(
          PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59())
              + ROOT + suffix
      ).openConnection();
      // No redirects or caches, so the response comes only from the base URL built above.
      phase.connection.setInstanceFollowRedirects(false);
      phase.connection.setUseCaches(false);
      // Timeout is 10 s for the close call or before a deadline exists, otherwise the time
      // remaining, capped at 30 s; connect is capped further at 10 s.
      final long limit = closeOnly ? 10_000L
          : (expires == 0L ? 10_000L : remaining());
      final int timeout = (int) Math.min(30_000L, limit);
      phase.connection.setConnectTimeout(Math.min(10_000, timeout));
      phase.connection.setReadTimeout(timeout);
      phase.connection.setRequestMethod("POST");
      phase.connection.setDoOutput(true);
      phase.connection.setFixedLengthStreamingMode(body.length);
      final String bearer = source.originalBearerForHost59(host);
      AndroidManualPreauthWire63.encoded(bearer, 32);
      phase.connection.setRequestProperty("Authorization", "Bearer " + bearer);
      phase.connection.setRequestProperty("Cookie", "");
      phase.connection.setRequestProperty("Content-Type",
          "application/json; charset=utf-8");
      phase.connection.setRequestProperty("Accept", "application/json");
      // Ownership is checked again before the body is written and before waiting for the status.
      require(closeOnly);
      phase.output = phase.connection.getOutputStream();
      phase.output.write(body);
      phase.output.close();
      phase.outputClosed = true;
      require(closeOnly);
      final int status = phase.connection.getResponseCode();
      phase.input = status == HttpURLConnection.HTTP_OK
          ? phase.connection.getInputStream()
          : phase.connection.getErrorStream();
      final String contentType = phase.connection.getContentType();
      // A 200 must declare JSON, optionally with charset utf-8 in any letter case, and no more
      // than 32,768 bytes.
      if (status == HttpURLConnection.HTTP_OK
          && (contentType == null
          || !contentType.toLowerCase(Locale.ROOT)
              .matches("application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")
          || phase.connection.getContentLengthLong() > 32_768L)) {
        throw AndroidManualPreauthWire63.held();
      }
      if (phase.input == null) {
        throw AndroidManualPreauthWire63.held();
      }
      final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      final byte[] chunk = new byte[2_048];
      try {
        while (true) {
          // Checks ownership and the 35 s phase limit around each blocking read, so close or
          // retirement ends the loop.
          requirePhase(phase, closeOnly);
          final int read = phase.input.read(chunk);
          requirePhase(phase, closeOnly);
          if (read < 0) {
            phase.inputEof = true;
            break;
          }
          // Written as size > 32,768 − read so the test cannot overflow; the body may reach
          // exactly 32,768 bytes.
          if (buffer.size() > 32_768 - read) {
            throw AndroidManualPreauthWire63.held();
          }
          buffer.write(chunk, 0, read);
        }
      } finally {
        Arrays.fill(chunk, (byte) 0);
      }
      final byte[] raw = buffer.toByteArray();
      try {
        // A non-200 body is read to its end but then rejected with the status.
        if (status != HttpURLConnection.HTTP_OK) {
          throw new IOException("Manual notification metadata rejected "
              + "(HTTP " + status + ")");
        }
        // Strict UTF-8 decoding rejects malformed bytes instead of replacing them.
        phase.value = AndroidManualPreauthWire63.map(MiniJson.parse(
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw))
                .toString(),
            32_768
        ));
      } finally {
        Arrays.fill(raw, (byte) 0);
      }
    } catch (final Throwable thrown) {
      remember(thrown);
    } finally {
      // Each cleanup step sets its flag only on success, and its failure is recorded.
      Arrays.fill(body, (byte) 0);
      if (phase.output != null && !phase.outputClosed) {
        try {
          phase.output.close();
          phase.outputClosed = true;
        } catch (final Throwable failure) {
          remember(failure);
        }
      }
      if (phase.input != null) {
        try {
          phase.input.close();
          phase.inputClosed = true;
        } catch (final Throwable failure) {
          remember(failure);
        }
      }
      if (phase.connection != null) {
        try {
          phase.connection.disconnect();
          phase.disconnected = true;
        } catch (final Throwable failure) {
          remember(failure);
        }
      }
    }
    throwSelected();
    requirePhase(phase, closeOnly);
    // Success needs every cleanup step completed and a parsed value.
    if (!phase.outputClosed || !phase.inputEof || !phase.inputClosed
        || !phase.disconnected || phase.value == null) {
      throw AndroidManualPreauthWire63.held();
    }
    phase.normalReturn = true;
    return phase.value;
  }

  private void requirePhase(
      final Phase phase,
      final boolean closeOnly
  ) throws IOException {
    require(closeOnly);
    // Each phase may last at most 35 s of nanoTime, longer than the 30 s read timeout cap.
    if (System.nanoTime() - phase.startedNanos > 35_000_000_000L) {
      throw AndroidManualPreauthWire63.held();
    }
  }

  /**
   * Keeps only the first failure and, separately, the first Error.
   */
  private void remember(final Throwable value) {
    first.compareAndSet(null, value);
    if (value instanceof Error) {
      fatal.compareAndSet(null, value);
    }
  }

  /**
   * Throws fatal if set, else first; a Throwable that is neither Error nor Exception becomes the
   * held error.
   */
  private void throwSelected() throws Exception {
    final Throwable selected = (fatal.get() != null ? fatal : first).get();
    if (selected instanceof Error) {
      throw (Error) selected;
    }
    if (selected instanceof Exception) {
      throw (Exception) selected;
    }
    if (selected != null) {
      throw AndroidManualPreauthWire63.held();
    }
  }

  /**
   * Retires without disconnecting; run wakes and fails its next check.
   */
  void withdrawBeforeHostClose63() {
    retired.set(true);
    synchronized (this) {
      dispatchSettled = true;
      notifyAll();
    }
  }

  @Override
  public void close() {
    retired.set(true);
    synchronized (this) {
      dispatchSettled = true;
      notifyAll();
    }
    final Phase phase = activePhase;
    if (phase != null && phase.connection != null) {
      try {
        phase.connection.disconnect();
      } catch (final RuntimeException | Error failure) {
        remember(failure);
        throw failure;
      }
    }
  }

  /**
   * One revision handed to the host; claimed flips once through claim63, which
   * dispatchPendingBody63 requires after submission.
   */
  static final class Wake {
    private final AndroidManualNotifications63 owner;
    private final long revision;
    private final AtomicBoolean claimed = new AtomicBoolean();

    private Wake(
        final AndroidManualNotifications63 owner,
        final long revision
    ) {
      this.owner = owner;
      this.revision = revision;
    }

    /**
     * True while unclaimed and the session is open, owned and within its deadline.
     */
    boolean availableForDispatch63(final AndroidP2pHost host) {
      return owner.host == host && !claimed.get() && owner.generation != null
          && owner.ownerCurrent() && owner.deadlineCurrent63();
    }

    /**
     * Claims once via compareAndSet; unlike availableForDispatch63 it checks retired and first
     * directly instead of ownerCurrent.
     */
    boolean claim63(final AndroidP2pHost host) {
      return owner.host == host && owner.generation != null
          && !owner.retired.get() && owner.first.get() == null
          && owner.deadlineCurrent63() && claimed.compareAndSet(false, true);
    }

    /**
     * Checks that a claimed wake is still tied to this host and a source current for it; the
     * deadline is not checked.
     */
    boolean currentForCheck63(final AndroidP2pHost host) {
      return owner.host == host && claimed.get() && owner.generation != null
          && owner.scope != null && owner.source
              .currentForOriginalHost59(host);
    }
  }

  /**
   * Passed to the source for signing; valid only while its owner still holds it as signing and
   * stays current.
   */
  static final class SignatureInput {
    private final AndroidManualNotifications63 owner;

    private SignatureInput(final AndroidManualNotifications63 owner) {
      this.owner = owner;
    }

    boolean belongsTo(
        final CaptureService.BrowserCapturePublication59 source,
        final AndroidP2pHost host
    ) {
      return owner.belongsTo63(source, host) && owner.signing == this
          && owner.ownerCurrent();
    }

    boolean belongsTo(final HostRegisteredAgentHttp61.Material material) {
      return owner.signing == this && owner.ownerCurrent()
          && owner.source.matchesRegisteredMaterialForHost61(
              owner.host, material
          );
    }

    /**
     * Checks ownership and the signer identity, validates the stored challenge again against the
     * current time, then returns its canonical text.
     */
    String canonicalForOriginalIdentity63(
        final GuestHostCredentialStore.OriginalSigningIdentity59 identity
    ) throws Exception {
      owner.require(false);
      if (owner.signing != this
          || !owner.source.matchesOriginalSignerForHost59(owner.host, identity)
          || !identity.publicKeyHash59().equals(
              AndroidManualPreauthWire63.text(owner.challenge,
                  "hostIdentityKeyHash"))) {
        throw AndroidManualPreauthWire63.held();
      }
      validateChallenge(
          owner.challenge,
          owner.scope,
          owner.instance,
          owner.request,
          System.currentTimeMillis()
      );
      return AndroidManualPreauthWire63.canonical(
          "FRONT-SUPPORT-MANUAL-NOTIFICATION-LISTENER/1",
          owner.challenge,
          FIELDS
      );
    }
  }

  /**
   * State of one post call; the flags record which cleanup steps succeeded so post can verify
   * them.
   */
  private static final class Phase {
    final long startedNanos = System.nanoTime();
    /**
     * Volatile because close reads it from another thread.
     */
    volatile HttpURLConnection connection;
    OutputStream output;
    InputStream input;
    Map<String, Object> value;
    boolean outputClosed;
    boolean inputEof;
    boolean inputClosed;
    boolean disconnected;
    boolean normalReturn;
  }
}
