/*
 * Runs RemoteControllerClient end to end under Robolectric against ControllerTestHost, covering
 * saved, relay-only, same-network and guest connects. The client's Listener turns each callback
 * into a short text event on the controller queue. next() takes those events in order until one
 * with the wanted prefix, so each test reads the session's progress step by step. connectSaved and
 * savedClient create an account, enrol a host and give the controller a fresh EC installation key.
 * The host field keeps the last host connectSaved made, which the first two tests read after
 * connecting.
 */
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
    /**
     * Listener events in arrival order, such as "ready true", "frame 64x48", "sound DISABLED",
     * "metrics ID" or "closed STATUS". The client's callbacks fill it and next() drains it.
     */
    private final BlockingQueue<String> controller = new LinkedBlockingQueue<>();
    /**
     * Set only by connectSaved; the LAN and guest tests build their own hosts and leave it as it
     * was.
     */
    private ControllerTestHost host;

    @Test
    public void aSavedDeviceShowsItsScreenTakesATapAndSavesASentFile() throws Exception {
        RemoteControllerClient client = connectSaved(false);
        // Reads back, as JSON text, the control message of that type that the host received, and
        // checks its type field.
        assertEquals("frame_ack", new JSONObject(host.control("frame_ack")).getString("type"));

        // The tap is parsed again on the host side, so y must come back exactly as 0.75 (delta
        // 0.0).
        assertTrue(client.input(client.inputTicket(), ControlCommand.tap(0.25, 0.75)));
        ControlCommand tap = ControlMessageParser.parse(host.control("tap"));
        assertEquals(ControlCommand.Type.TAP, tap.type);
        assertEquals(0.75, tap.y, 0.0);

        // Registers OneFile under the authority of the Uri below, so the client's content resolver
        // reads report.txt from it.
        Robolectric.setupContentProvider(OneFile.class, "controller.test.files");
        client.sendFile(Uri.parse("content://controller.test.files/report.txt"),
                failure -> controller.add("file failed"));
        // The host reports each saved file as name=content, and "hello host" is what
        // OneFile.openFile writes. The test waits up to 30 seconds for it.
        assertEquals("report.txt=hello host", host.saved.poll(30, TimeUnit.SECONDS));

        // This host reports its sound as DISABLED, and the metrics event carries the enrolled
        // device's id.
        client.requestAudio();
        assertEquals("sound DISABLED", next("sound"));
        client.requestMetrics();
        assertEquals("metrics " + host.device.id(), next("metrics"));
        client.close();
    }

    @Test
    public void withoutADirectRouteTheSessionMeetsOnTheRelay() throws Exception {
        // relayOnly true makes the host offer no direct route; the host records that the session
        // met on the relay.
        connectSaved(true).close();
        assertTrue(host.relayed);
    }

    @Test
    public void onThisNetworkTheSessionFollowsTheHostsChallenge() throws Exception {
        BackendFixture.Account owner = BackendFixture.account("Owner");
        ControllerTestHost.Device device = ControllerTestHost.enroll(owner, "Front desk");
        // serveLan serves the host's LAN route with a log sink that drops lines.
        // Try-with-resources stops it after the test, and connectLegacy reaches the host through
        // that route.
        try (AutoCloseable lan = ControllerTestHost.serveLan(device, line -> {})) {
            RemoteControllerClient client = savedClient();
            client.connectLegacy(owner.token(), savedDevice(device));
            assertEquals("ready true", next("ready"));
            assertEquals("frame 64x48", next("frame"));
            client.close();
        }
    }

    /** A saved device of a new account, connected until its first frame shows. */
    private RemoteControllerClient connectSaved(boolean relayOnly) throws Exception {
        BackendFixture.Account owner = BackendFixture.account("Owner");
        host = new ControllerTestHost(ControllerTestHost.enroll(owner, "Front desk"), false,
                relayOnly);
        RemoteControllerClient client = savedClient();
        // The portal record's id is the enrolled host's id, which is how the client finds this
        // host.
        client.connectSaved(owner.token(), savedDevice(host.device));
        // A saved device must report ready (files true) and then its 64x48 first frame before the
        // caller goes on.
        assertEquals("ready true", next("ready"));
        assertEquals("frame 64x48", next("frame"));
        return client;
    }

    /** A controller with its own installation key, as a signed-in account's phone has. */
    private RemoteControllerClient savedClient() throws Exception {
        // A new EC 256-bit pair for each client, so each controller signs as its own installation.
        KeyPair installation = pair();
        return client(new PortalClient(BuildConfig.PORTAL_BASE_URL,
                () -> new ControllerInstallationKey(installation.getPublic(),
                        installation.getPrivate())));
    }

    /**
     * Wraps the enrolled host's id in the portal's device record, named as at enrolment, with
     * empty sets, lists and strings for the other fields.
     */
    private static PortalClient.ControllerDevice savedDevice(ControllerTestHost.Device device) {
        return new PortalClient.ControllerDevice(device.id(), "Front desk", true, Set.of(),
                List.of(), "", "");
    }

    @Test
    public void aGuestIsAdmittedWithTheHostsPasswordOnlyAfterTheOwnerApproves() throws Exception {
        BackendFixture.Account owner = BackendFixture.account("Owner");
        ControllerTestHost.Device device = ControllerTestHost.enroll(owner, "Front desk");
        // A portal client without an installation key, so this controller connects as a guest and
        // not as an account's device.
        RemoteControllerClient client = client(new PortalClient(BuildConfig.PORTAL_BASE_URL));

        // An approval count of 0 after BAD_PASSWORD shows the wrong password is turned away before
        // the owner is asked.
        ControllerTestHost refusing = new ControllerTestHost(device, true);
        client.connectGuest(device.id(), "WRNGPASSW2RD");
        assertEquals("closed BAD_PASSWORD", next("closed"));
        assertEquals(0, refusing.approvals.get());

        // A second host for the same device; the right password leads to exactly one approval
        // before ready.
        ControllerTestHost approving = new ControllerTestHost(device, true);
        client.connectGuest(device.id(), ControllerTestHost.PASSWORD);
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
                    @Override public void onAudioStatus(AudioStreamStatus status) {
                        controller.add("sound " + status);
                    }
                    @Override public void onMetrics(DeviceMetricsSnapshot metrics) {
                        controller.add("metrics " + metrics.device().deviceId());
                    }
                    @Override public void onInputError(String reason) {}
                    @Override public void onClosed(RemoteControllerClient.Status status) {
                        controller.add("closed " + status);
                    }
                }, Runnable::run);
    }

    /**
     * Drops events with other prefixes and returns the first match, or any "closed" event so that
     * a failed session shows its status in the assertion. It returns "nothing" after 120 seconds
     * in all. Example: for the queue "frame 64x48", "sound DISABLED" and prefix "sound", the frame
     * is dropped and "sound DISABLED" is returned.
     */
    private String next(String prefix) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        String event;
        // Polls for the time left until the shared deadline; once that is used up, poll returns
        // null at once on an empty queue and the loop ends.
        while ((event = controller.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            if (event.startsWith(prefix) || event.startsWith("closed")) return event;
        }
        return "nothing";
    }

    private static KeyPair pair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /**
     * Serves one text file for any Uri. query reports report.txt with size 10, the byte length of
     * "hello host", and openFile writes that text to a new temp file on each call.
     */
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
                // openFile may only throw FileNotFoundException, so a write failure is rethrown as
                // one.
                throw new FileNotFoundException(failure.getMessage());
            }
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        /**
         * Writes are not served: insert returns null, and delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection,
                String[] arguments) { return 0; }
    }
}
