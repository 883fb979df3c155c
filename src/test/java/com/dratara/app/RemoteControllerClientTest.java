package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.dratara.p2p.AudioStreamStatus;
import com.dratara.p2p.DeviceMetricsSnapshot;
import com.dratara.p2p.DirectP2pCoordinator;
import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.P2pSignalingHttpClient;
import com.dratara.p2p.P2pSignalingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A controller and a host meeting on the stand-in backend: the host answers through the app's
 * signalling coordinator and decides with its own DirectP2pAuthorization, as AndroidP2pHost does.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerClientTest {
    private static final String PASSWORD = "ABCDEFGHJKLM";
    private final BlockingQueue<String> controller = new LinkedBlockingQueue<>();

    @Test
    public void aSavedDeviceShowsItsScreenTakesATapAndSavesASentFile() throws Exception {
        BackendFixture.Account owner = BackendFixture.account("Owner");
        TestHost host = new TestHost(enroll(owner), false);
        KeyPair installation = pair();
        RemoteControllerClient client = client(new PortalClient(BuildConfig.PORTAL_BASE_URL,
                () -> new ControllerInstallationKey(installation.getPublic(),
                        installation.getPrivate())));
        client.connectSaved(owner.token(), new PortalClient.ControllerDevice(host.device.id(),
                "Front desk", true, Set.of(), List.of(), "", ""));
        assertEquals("ready true", next("ready"));
        assertEquals("frame 64x48", next("frame"));
        assertEquals("frame_ack", new JSONObject(host.control()).getString("type"));

        assertTrue(client.input(client.inputTicket(), ControlCommand.tap(0.25, 0.75)));
        ControlCommand tap = ControlMessageParser.parse(host.control());
        assertEquals(ControlCommand.Type.TAP, tap.type);
        assertEquals(0.75, tap.y, 0.0);

        Robolectric.setupContentProvider(OneFile.class, "controller.test.files");
        client.sendFile(Uri.parse("content://controller.test.files/report.txt"),
                failure -> controller.add("file failed"));
        assertEquals("report.txt=hello host", host.saved.poll(30, TimeUnit.SECONDS));
        client.close();
    }

    @Test
    public void aGuestIsAdmittedWithTheHostsPasswordOnlyAfterTheOwnerApproves() throws Exception {
        BackendFixture.Account owner = BackendFixture.account("Owner");
        Device device = enroll(owner);
        RemoteControllerClient client = client(new PortalClient(BuildConfig.PORTAL_BASE_URL));

        TestHost refusing = new TestHost(device, true);
        client.connectGuest(device.id(), "WRNGPASSW2RD");
        assertEquals("closed BAD_PASSWORD", next("closed"));
        assertEquals(0, refusing.approvals.get());

        TestHost approving = new TestHost(device, true);
        client.connectGuest(device.id(), PASSWORD);
        assertEquals("ready true", next("ready"));
        assertEquals(1, approving.approvals.get());
        client.close();
    }

    private RemoteControllerClient client(PortalClient portal) {
        return new RemoteControllerClient(RuntimeEnvironment.getApplication().getContentResolver(),
                portal, new RemoteControllerClient.Listener() {
                    @Override public void onStatus(RemoteControllerClient.Status status) {}
                    @Override public void onReady(boolean files) { controller.add("ready " + files); }
                    @Override public void onFrame(Bitmap frame) {
                        controller.add("frame " + frame.getWidth() + "x" + frame.getHeight());
                    }
                    @Override public void onFileResult(boolean ok, String message) {}
                    @Override public void onAudioStatus(AudioStreamStatus status) {}
                    @Override public void onMetrics(DeviceMetricsSnapshot metrics) {}
                    @Override public void onInputError(String reason) {}
                    @Override public void onClosed(RemoteControllerClient.Status status) {
                        controller.add("closed " + status);
                    }
                }, Runnable::run);
    }

    private String next(String prefix) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        String event;
        while ((event = controller.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            if (event.startsWith(prefix) || event.startsWith("closed")) return event;
        }
        return "nothing";
    }

    private static Device enroll(BackendFixture.Account owner) throws Exception {
        String deviceId = String.valueOf(100_000_000 + (int) (Math.random() * 899_999_999));
        return new Device(deviceId, BackendFixture.request("POST", "/api/v1/devices/enroll",
                owner.token(), new JSONObject().put("deviceId", deviceId)
                        .put("alias", "Front desk").put("appVersion", "1.1.3"))
                .getString("deviceToken"));
    }

    private static KeyPair pair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /**
     * One waiting host, as AndroidP2pHost runs it: the app's coordinator answers the next offer,
     * the host's DirectP2pAuthorization decides on the first CONTROL message, then a frame goes
     * out and input and files come in.
     */
    private static final class TestHost {
        final BlockingQueue<String> saved = new LinkedBlockingQueue<>();
        final AtomicInteger approvals = new AtomicInteger();
        private final BlockingQueue<String> control = new LinkedBlockingQueue<>();
        private final ExecutorService inbox = Executors.newSingleThreadExecutor();
        private final AtomicReference<String> hostNonce = new AtomicReference<>();
        private final AtomicReference<DirectP2pSession> session = new AtomicReference<>();
        private final Device device;
        private final boolean guest;
        private final DirectP2pFileReceiver files;
        private DirectP2pAuthorization gate;

        TestHost(Device device, boolean guest) {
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

        String control() throws InterruptedException { return control.poll(30, TimeUnit.SECONDS); }
    }

    private record Device(String id, String token) {}

    public static final class OneFile extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection,
                String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {"report.txt", 10L});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
                throws FileNotFoundException {
            try {
                File file = File.createTempFile("report", ".txt");
                Files.writeString(file.toPath(), "hello host");
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException failure) {
                throw new FileNotFoundException(failure.getMessage());
            }
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection,
                String[] arguments) { return 0; }
    }
}
