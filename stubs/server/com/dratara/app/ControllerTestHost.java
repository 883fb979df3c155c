/*
 * Stand-in for a remote host program: another device running host support, which the controller
 * connects to. Own code, built from the app's own signalling client, AndroidDirectSession and
 * DirectP2pAuthorization (on this network, from DiscoveryServer and LegacyLanListener too); the
 * tests start it in-process, and RemoteHostDriver (src/test) runs it from the command line.
 */
package com.dratara.app;

import android.graphics.Bitmap;

import com.dratara.p2p.AudioStreamStatus;
import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.P2pCandidate;
import com.dratara.p2p.P2pSignalingHttpClient;
import com.dratara.p2p.P2pSignalingService;
import com.dratara.p2p.StunCandidateGatherer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * One waiting host, as AndroidP2pHost runs it: it answers the next offer through the app's
 * signalling client, connects with AndroidDirectSession (relay fallback included), lets its own
 * DirectP2pAuthorization decide on the first CONTROL message in the offer's access mode, then
 * sends a frame, takes input and files, and answers sound and metrics requests, telling each step
 * to its log.
 */
final class ControllerTestHost {
    static final String PASSWORD = "ABCDEFGHJKLM";
    /** A documentation address nothing answers on. */
    private static final P2pCandidate NOWHERE =
            new P2pCandidate("nowhere", P2pCandidate.Type.HOST, "192.0.2.1", 9, 1L);

    /** An enrolled device: its id and device token. */
    record Device(String id, String token) {}

    /** A connection to the LAN endpoint that got its challenge, and the store that issued it. */
    record Lan(Socket client, String hostNonce, CapabilityChallengeStore challenges) {}

    /** Enrolls a new device of the account on the stand-in backend. */
    static Device enroll(BackendFixture.Account owner, String alias) throws Exception {
        String deviceId = String.valueOf(100_000_000 + (int) (Math.random() * 899_999_999));
        return new Device(deviceId, BackendFixture.request("POST", "/api/v1/devices/enroll",
                owner.token(), new JSONObject().put("deviceId", deviceId).put("alias", alias)
                        .put("appVersion", "1.1.3")).getString("deviceToken"));
    }

    /** Enrolls a device of no account, as a guest host with its own identity key. */
    static Device enrollUnassigned() throws Exception {
        String deviceId = String.valueOf(100_000_000 + (int) (Math.random() * 899_999_999));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair identity = generator.generateKeyPair();
        byte[] random = new byte[56];
        new SecureRandom().nextBytes(random);
        String token = Base64Url.encode(Arrays.copyOf(random, 32));
        String nonce = Base64Url.encode(Arrays.copyOfRange(random, 32, 56));
        long now = System.currentTimeMillis();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        Signature proof = Signature.getInstance("SHA256withECDSA");
        proof.initSign(identity.getPrivate());
        proof.update(GuestHostCredentialStore.enrollmentCanonical(deviceId, "test-host-instance",
                "1.1.3", now, nonce, Base64Url.encode(sha.digest(identity.getPublic().getEncoded())),
                Base64Url.encode(sha.digest(Base64Url.decode(token)))).getBytes(StandardCharsets.UTF_8));
        return new Device(deviceId, new PortalClient(BuildConfig.PORTAL_BASE_URL).enrollGuestHost(
                deviceId, "test-host-instance", "1.1.3", token,
                Base64Url.encode(identity.getPublic().getEncoded()), now, nonce,
                Base64Url.encode(proof.sign())).deviceToken());
    }

    final BlockingQueue<String> saved = new LinkedBlockingQueue<>();
    final AtomicInteger approvals = new AtomicInteger();
    /** Counted down once this host is done: its session closed, it failed, or no offer came. */
    final CountDownLatch closed = new CountDownLatch(1);
    final Device device;
    private final BlockingQueue<String> control = new LinkedBlockingQueue<>();
    private final ExecutorService inbox = Executors.newSingleThreadExecutor();
    private final AtomicReference<AndroidDirectSession> session = new AtomicReference<>();
    private final boolean guest;
    private final boolean relayOnly;
    private final Lan lan;
    private final DirectP2pAuthorization.Approval approval;
    private final Consumer<String> log;
    private final DirectP2pFileReceiver files;
    private final DeviceMetricsRequestGate metricsRequests = new DeviceMetricsRequestGate();
    private String hostNonce;
    private DirectP2pAuthorization gate;
    private String accessMode;
    /** Whether the gate admitted the controller; sound and metrics are answered only then. */
    private volatile boolean granted;
    /** Whether the session met on the relay. */
    volatile boolean relayed;

    /**
     * guest: the host takes attended connects by ID and password, asking approval each time.
     * relayOnly: the host offers no reachable candidate, so both ends must meet on the relay.
     * lan: instead of an offer, this LAN connection's session (null for none).
     */
    ControllerTestHost(Device device, boolean guest, boolean relayOnly,
            DirectP2pAuthorization.Approval approval, Consumer<String> log, Lan lan) {
        this.device = device;
        this.guest = guest;
        this.relayOnly = relayOnly;
        this.approval = approval;
        this.log = log;
        this.lan = lan;
        files = new DirectP2pFileReceiver(RuntimeEnvironment.getApplication().getCacheDir(),
                (name, input, length) -> {
                    log.accept("file " + name + ", " + length + " bytes");
                    saved.add(name + "=" + new String(input.readAllBytes(), StandardCharsets.UTF_8));
                });
        AndroidDeviceMetrics.initialize(RuntimeEnvironment.getApplication());
        Thread thread = new Thread(this::run, "test-host");
        thread.setDaemon(true);
        thread.start();
    }

    ControllerTestHost(Device device, boolean guest, boolean relayOnly,
            DirectP2pAuthorization.Approval approval, Consumer<String> log) {
        this(device, guest, relayOnly, approval, log, null);
    }

    ControllerTestHost(Device device, boolean guest, boolean relayOnly) {
        this(device, guest, relayOnly, () -> true, line -> {});
    }

    ControllerTestHost(Device device, boolean guest) {
        this(device, guest, false);
    }

    /**
     * Serves the LAN route as a host program on the same network does, on the host phone's ports:
     * the app's DiscoveryServer answers discovery for the device and LegacyLanListener issues
     * challenges on TCP 8989, each connection then running one saved-account session. Closing
     * stops both.
     */
    static AutoCloseable serveLan(Device device, Consumer<String> log) throws IOException {
        DiscoveryServer discovery = new DiscoveryServer(RuntimeEnvironment.getApplication(),
                device.id());
        discovery.start();
        CapabilityChallengeStore challenges = new CapabilityChallengeStore();
        LegacyLanListener listener = new LegacyLanListener(device.id(), challenges,
                LegacyLanListener.PORT, (client, issued) -> {
                    try {
                        new ControllerTestHost(device, false, false, () -> true, log,
                                new Lan(client, issued.hostNonce, challenges)).closed.await();
                    } catch (InterruptedException stopped) {
                        Thread.currentThread().interrupt();
                    }
                });
        listener.start();
        return () -> {
            listener.stop();
            discovery.stop();
        };
    }

    /**
     * Waits for the controller's offer, answers it and connects as AndroidP2pHost does (or runs
     * the LAN connection's session).
     */
    private void run() {
        try {
            if (lan != null) {
                runLan();
                return;
            }
            P2pSignalingHttpClient signaling = new P2pSignalingHttpClient(BuildConfig.PORTAL_BASE_URL);
            P2pSignalingService.Config config = signaling.configuration();
            P2pSignalingService.StunServer stun = config.stunServers().get(0);
            StunCandidateGatherer gathered = StunCandidateGatherer.gather(stun.host(), stun.port(),
                    3_000);
            List<P2pCandidate> candidates = relayOnly ? List.of(NOWHERE) : gathered.candidates();
            P2pSignalingService.Offer offer = signaling.heartbeat(device.token(), device.id(),
                    "test-host-instance", "1.1.3", candidates, guest, "IDLE").offer();
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            while (offer == null && System.nanoTime() < end) {
                offer = signaling.pollOffer(device.token(), device.id(), 5);
            }
            if (offer == null) {
                closed.countDown();
                return;
            }
            accessMode = offer.accessMode();
            KeyPair pair = DirectP2pSession.generateEphemeralKeyPair();
            byte[] nonce = new byte[32];
            new SecureRandom().nextBytes(nonce);
            hostNonce = Base64Url.encode(nonce);
            signaling.answer(device.token(), device.id(), offer.sessionId(), candidates,
                    DirectP2pSession.encodePublicKey(pair.getPublic()), hostNonce);
            PortalClient relay = new PortalClient(BuildConfig.PORTAL_BASE_URL);
            relay.signalingConfig();
            String sessionId = offer.sessionId();
            AndroidDirectSession connected = AndroidDirectSession.connectWithRelay(gathered.socket(),
                    DirectP2pSession.Role.HOST, sessionId, offer.punchToken(), pair,
                    offer.controllerPublicKey(),
                    relayOnly ? List.of(NOWHERE) : offer.controllerCandidates(),
                    config.directTimeoutMillis(), config.maxDatagramBytes(), listener(),
                    new DirectP2pSession.Listener() {
                        @Override public void onMessage(DirectP2pSession.Channel c, byte[] b) {}
                        @Override public void onStatus(DirectP2pSession.Status status) {
                            if (status == DirectP2pSession.Status.RELAY_CONNECTED) relayed = true;
                        }
                    }, () -> relay.openRelay(device.token(), sessionId,
                            DirectP2pSession.Role.HOST, device.id(), false));
            session.set(connected);
            log.accept(accessMode + " connect over " + (relayed ? "the relay" : "direct P2P"));
            connected.activate();
        } catch (Exception failure) {
            log.accept("failed: " + failure);
            control.add("host failed: " + failure);
            closed.countDown();
        }
    }

    /**
     * A LAN connection's session on its socket, in the saved-account mode bound to the
     * connection's challenge, whose nonce is taken once here.
     */
    private void runLan() throws Exception {
        accessMode = DirectP2pAuthorization.SAVED_ACCOUNT;
        hostNonce = lan.hostNonce();
        Socket client = lan.client();
        if (!lan.challenges().consume(hostNonce, device.id(), client.getInetAddress(),
                System.currentTimeMillis())) {
            throw new IOException("The challenge is spent or expired");
        }
        AndroidDirectSession connected = AndroidDirectSession.connectLan(client,
                client.getInputStream(), client.getOutputStream(), DirectP2pSession.Role.HOST,
                hostNonce, listener());
        session.set(connected);
        log.accept(accessMode + " connect on this network");
        connected.activate();
    }

    private AndroidDirectSession.Listener listener() {
        return new AndroidDirectSession.Listener() {
            @Override public void onControl(byte[] message) {
                inbox.execute(() -> handle(message));
            }
            @Override public void onVideo(byte[] jpeg) {}
            @Override public void onFile(byte[] envelope) {
                inbox.execute(() -> receive(envelope));
            }
            @Override public void onClosed(String reason) {
                log.accept("closed" + (reason == null ? "" : ": " + reason));
                closed.countDown();
            }
        };
    }

    /** A file's records; once it is whole, the controller is told it arrived. */
    private void receive(byte[] envelope) {
        try {
            String completed = files.accept(envelope);
            if (completed != null) {
                send(new JSONObject().put("type", "p2p_file_result").put("transferId", completed)
                        .put("ok", true).put("accepted", true).put("message", "File received"));
            }
        } catch (Exception failure) {
            control.add("host failed: " + failure);
        }
    }

    /**
     * The first CONTROL message is the authorization, decided by the host's own gate. Then, as
     * AndroidP2pHost does, a metrics request gets the app's metrics reply and audio_enable the
     * sound status: DISABLED, as this host shares no sound.
     */
    private void handle(byte[] body) {
        try {
            String text = new String(body, StandardCharsets.UTF_8);
            if (gate != null) {
                log.accept("received " + text);
                String requestId = AndroidDeviceMetrics.requestId(text);
                if (granted && requestId != null) {
                    AndroidDeviceMetrics.request(device.id(), requestId, metricsRequests,
                            () -> granted, session.get()::sendControl);
                } else if (granted && "audio_enable".equals(new JSONObject(text).optString("type"))) {
                    session.get().sendControl(
                            AudioStreamStatus.DISABLED.message().getBytes(StandardCharsets.UTF_8));
                }
                control.add(text);
                return;
            }
            gate = new DirectP2pAuthorization(device.id(), accessMode,
                    hostNonce, Set.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER"),
                    CapabilityVerifier.fromBuildConfig(), new CapabilityAuthorizationState(
                            RuntimeEnvironment.getApplication(), device.id()),
                    new CapabilityReplayCache(), false, PASSWORD, () -> {
                        approvals.incrementAndGet();
                        return approval.approve();
                    });
            DirectP2pAuthorization.Result result = gate.authorize(new JSONObject(text),
                    System.currentTimeMillis());
            granted = result.accepted();
            log.accept(result.accepted() ? "access granted" : "access refused: " + result.failure());
            if (!result.accepted()) {
                send(new JSONObject().put("type", "p2p_authorization_failed")
                        .put("reason", result.failure()));
                return;
            }
            send(new JSONObject().put("type", "ready")
                    .put("fileTransfer", result.fileTransferAllowed()));
            Bitmap screen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            screen.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            session.get().offerVideo(jpeg.toByteArray());
        } catch (Exception failure) {
            control.add("host failed: " + failure);
        }
    }

    private void send(JSONObject message) throws IOException {
        session.get().sendControlBlocking(message.toString().getBytes(StandardCharsets.UTF_8),
                10_000);
    }

    /** The next CONTROL message of this type (others, such as metrics requests, are passed). */
    String control(String type) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        String message;
        while ((message = control.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            if (message.startsWith("host failed")
                    || type.equals(new JSONObject(message).optString("type"))) return message;
        }
        return "";
    }
}
