package com.dratara.app;

import android.graphics.Bitmap;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.P2pCandidate;
import com.dratara.p2p.P2pSignalingHttpClient;
import com.dratara.p2p.P2pSignalingService;
import com.dratara.p2p.StunCandidateGatherer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * One waiting host, as AndroidP2pHost runs it: it answers the next offer through the app's
 * signalling client, connects with AndroidDirectSession (relay fallback included), lets its own
 * DirectP2pAuthorization decide on the first CONTROL message, then sends a frame and takes
 * input and files.
 */
final class ControllerTestHost {
    static final String PASSWORD = "ABCDEFGHJKLM";
    /** A documentation address nothing answers on. */
    private static final P2pCandidate NOWHERE =
            new P2pCandidate("nowhere", P2pCandidate.Type.HOST, "192.0.2.1", 9, 1L);

    /** An enrolled device: its id and device token. */
    record Device(String id, String token) {}

    /** Enrolls a new device of the account on the stand-in backend. */
    static Device enroll(BackendFixture.Account owner, String alias) throws Exception {
        String deviceId = String.valueOf(100_000_000 + (int) (Math.random() * 899_999_999));
        return new Device(deviceId, BackendFixture.request("POST", "/api/v1/devices/enroll",
                owner.token(), new JSONObject().put("deviceId", deviceId).put("alias", alias)
                        .put("appVersion", "1.1.3")).getString("deviceToken"));
    }

    final BlockingQueue<String> saved = new LinkedBlockingQueue<>();
    final AtomicInteger approvals = new AtomicInteger();
    final Device device;
    private final BlockingQueue<String> control = new LinkedBlockingQueue<>();
    private final ExecutorService inbox = Executors.newSingleThreadExecutor();
    private final AtomicReference<AndroidDirectSession> session = new AtomicReference<>();
    private final boolean guest;
    private final boolean relayOnly;
    private final DirectP2pFileReceiver files;
    private String hostNonce;
    private DirectP2pAuthorization gate;
    /** Whether the session met on the relay. */
    volatile boolean relayed;

    /** relayOnly: the host offers no reachable candidate, so both ends must meet on the relay. */
    ControllerTestHost(Device device, boolean guest, boolean relayOnly) {
        this.device = device;
        this.guest = guest;
        this.relayOnly = relayOnly;
        files = new DirectP2pFileReceiver(RuntimeEnvironment.getApplication().getCacheDir(),
                (name, input, length) -> saved.add(name + "="
                        + new String(input.readAllBytes(), StandardCharsets.UTF_8)));
        Thread thread = new Thread(this::run, "test-host");
        thread.setDaemon(true);
        thread.start();
    }

    ControllerTestHost(Device device, boolean guest) {
        this(device, guest, false);
    }

    /** Waits for the controller's offer, answers it and connects as AndroidP2pHost does. */
    private void run() {
        try {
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
                    config.directTimeoutMillis(), config.maxDatagramBytes(),
                    new AndroidDirectSession.Listener() {
                        @Override public void onControl(byte[] message) {
                            inbox.execute(() -> handle(message));
                        }
                        @Override public void onVideo(byte[] jpeg) {}
                        @Override public void onFile(byte[] envelope) {
                            inbox.execute(() -> receive(envelope));
                        }
                        @Override public void onClosed(String reason) {}
                    }, new DirectP2pSession.Listener() {
                        @Override public void onMessage(DirectP2pSession.Channel c, byte[] b) {}
                        @Override public void onStatus(DirectP2pSession.Status status) {
                            if (status == DirectP2pSession.Status.RELAY_CONNECTED) relayed = true;
                        }
                    }, () -> relay.openRelay(device.token(), sessionId,
                            DirectP2pSession.Role.HOST, device.id(), false));
            session.set(connected);
            connected.activate();
        } catch (Exception failure) {
            control.add("host failed: " + failure);
        }
    }

    private void receive(byte[] envelope) {
        try {
            files.accept(envelope);
        } catch (IOException failure) {
            control.add("host failed: " + failure);
        }
    }

    /** The first CONTROL message is the authorization, decided by the host's own gate. */
    private void handle(byte[] body) {
        try {
            String text = new String(body, StandardCharsets.UTF_8);
            if (gate != null) {
                control.add(text);
                return;
            }
            gate = new DirectP2pAuthorization(device.id(), guest
                    ? DirectP2pAuthorization.GUEST_ATTENDED : DirectP2pAuthorization.SAVED_ACCOUNT,
                    hostNonce, Set.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER"),
                    CapabilityVerifier.fromBuildConfig(), new CapabilityAuthorizationState(
                            RuntimeEnvironment.getApplication(), device.id()),
                    new CapabilityReplayCache(), false, PASSWORD,
                    () -> approvals.incrementAndGet() > 0);
            DirectP2pAuthorization.Result result = gate.authorize(new JSONObject(text),
                    System.currentTimeMillis());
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
