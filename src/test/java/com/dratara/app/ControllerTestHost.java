package com.dratara.app;

import android.graphics.Bitmap;

import com.dratara.p2p.DirectP2pCoordinator;
import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.P2pSignalingHttpClient;
import com.dratara.p2p.P2pSignalingService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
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
 * One waiting host, as AndroidP2pHost runs it: the app's coordinator answers the next offer,
 * the host's DirectP2pAuthorization decides on the first CONTROL message, then a frame goes
 * out and input and files come in.
 */
final class ControllerTestHost {
    static final String PASSWORD = "ABCDEFGHJKLM";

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
    private final BlockingQueue<String> control = new LinkedBlockingQueue<>();
    private final ExecutorService inbox = Executors.newSingleThreadExecutor();
    private final AtomicReference<String> hostNonce = new AtomicReference<>();
    private final AtomicReference<DirectP2pSession> session = new AtomicReference<>();
    final Device device;
    private final boolean guest;
    private final DirectP2pFileReceiver files;
    private DirectP2pAuthorization gate;

    ControllerTestHost(Device device, boolean guest) {
        this.device = device;
        this.guest = guest;
        files = new DirectP2pFileReceiver(RuntimeEnvironment.getApplication().getCacheDir(),
                (name, input, length) -> saved.add(name + "="
                        + new String(input.readAllBytes(), StandardCharsets.UTF_8)));
        Thread thread = new Thread(this::run, "test-host");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        try {
            P2pSignalingService http = new P2pSignalingHttpClient(BuildConfig.PORTAL_BASE_URL);
            // The answer's nonce is the one the controller's capability must carry.
            P2pSignalingService signaling = (P2pSignalingService) Proxy.newProxyInstance(
                    P2pSignalingService.class.getClassLoader(),
                    new Class<?>[] {P2pSignalingService.class}, (proxy, method, arguments) -> {
                        if (method.getName().equals("answer")) hostNonce.set((String) arguments[5]);
                        try {
                            return method.invoke(http, arguments);
                        } catch (InvocationTargetException failure) {
                            throw failure.getCause();
                        }
                    });
            session.set(new DirectP2pCoordinator(signaling).acceptHostSession(device.token(),
                    device.id(), "test-host-instance", "1.1.3", guest, offer -> true, 60_000,
                    (channel, body) -> inbox.execute(() -> handle(channel, body))));
        } catch (Exception failure) {
            control.add("host failed: " + failure);
        }
    }

    private void handle(DirectP2pSession.Channel channel, byte[] body) {
        try {
            while (session.get() == null) Thread.sleep(10);
            if (channel == DirectP2pSession.Channel.FILE) {
                files.accept(body);
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8);
            if (gate != null) {
                control.add(text);
                return;
            }
            gate = new DirectP2pAuthorization(device.id(), guest
                    ? DirectP2pAuthorization.GUEST_ATTENDED : DirectP2pAuthorization.SAVED_ACCOUNT,
                    hostNonce.get(), Set.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER"),
                    CapabilityVerifier.fromBuildConfig(), new CapabilityAuthorizationState(
                            RuntimeEnvironment.getApplication(), device.id()),
                    new CapabilityReplayCache(), false, PASSWORD,
                    () -> approvals.incrementAndGet() > 0);
            DirectP2pAuthorization.Result result = gate.authorize(new JSONObject(text),
                    System.currentTimeMillis());
            if (!result.accepted()) {
                send(DirectP2pSession.Channel.CONTROL, new JSONObject()
                        .put("type", "p2p_authorization_failed")
                        .put("reason", result.failure()).toString(), true);
                return;
            }
            send(DirectP2pSession.Channel.CONTROL, new JSONObject().put("type", "ready")
                    .put("fileTransfer", result.fileTransferAllowed()).toString(), true);
            Bitmap screen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            screen.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            session.get().send(DirectP2pSession.Channel.VIDEO, jpeg.toByteArray(), false);
        } catch (Exception failure) {
            control.add("host failed: " + failure);
        }
    }

    private void send(DirectP2pSession.Channel channel, String text, boolean reliable)
            throws IOException {
        session.get().send(channel, text.getBytes(StandardCharsets.UTF_8), reliable);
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
