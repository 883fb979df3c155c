package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;

/** The host runtime: capture start, attended approval, remote input and device sound. */
@RunWith(RobolectricTestRunner.class)
public class HostRuntimeTest {
    /**
     * Each test gets a new Application.
     */
    private Application app;
    /**
     * Controller for the capture service under test; it stays null in tests that never build one,
     * which tearDown checks.
     */
    private ServiceController<CaptureService> host;

    @Before
    public void setUp() throws Exception {
        // Each test is a fresh app process: the capture broker and the assignment owner are
        // per-process singletons bound to the first Application they saw, and Robolectric keeps
        // statics between tests.
        FreshProcess.start();
        app = RuntimeEnvironment.getApplication();
        WindowCaptureStandIn.install(app);
    }

    @After
    public void tearDown() {
        if (host != null) host.destroy();
        // Drains main-looper work posted during destroy, so it does not run inside the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The assignment owner's cold start has settled (on a phone the first of sign-in, personal Host
     * setup or the host service's registration starts it; here this call does).
     */
    private void ownerSettled() {
        HostAssignmentProcessOwner owner = HostAssignmentProcessOwner.ensureOnMain(app);
        // Polls up to 500 rounds of 10 ms while idling the main looper, until the owner publishes
        // local metadata.
        for (int attempt = 0; attempt < 500 && owner.currentLocalMetadata() == null; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertNotNull(owner.currentLocalMetadata());
    }

    private CaptureService startHost() {
        ownerSettled();
        return startHostOnThisProcess();
    }

    /** The owner's start as the home screen makes it: consent approved, lease dispatched. */
    private CaptureService startHostOnThisProcess() {
        // The device code must exist before the start is committed and the broker request is
        // prepared for it.
        String device = SessionStore.getOrCreateCode(app);
        SessionStore.OwnerStart ticket = SessionStore.commitSupportStart(app);
        SupportCaptureBroker broker = SupportCaptureBroker.forProcess(app);
        SupportCaptureRequestOwner owner = broker.newUiOwner();
        SupportCaptureBroker.Receipt receipt = broker.prepare(owner, ticket, device, false);
        // The receipt's epoch, nonce and code identify the request; claiming the prompt launch
        // must precede consuming its result.
        assertTrue(broker.claimPromptLaunch(receipt.epoch(), receipt.nonce(), receipt.code(),
                false));
        // A true result stands for approved consent; a null return here would mean no lease was
        // granted.
        assertNotNull(broker.consumeResult(receipt.epoch(), receipt.nonce(), receipt.code(),
                true));
        // Only a dispatched lease lets the start intent below be accepted; the next test shows
        // that a start without one stops.
        assertTrue(broker.markDispatched(receipt));
        host = Robolectric.buildService(CaptureService.class, CaptureService.createStartIntent(
                app, receipt, Activity.RESULT_OK, new Intent()));
        // The service is created, then given start id 1; idling afterwards runs the work the start
        // posted to the main looper.
        host.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return host.get();
    }

    @Test
    public void startWithCaptureLeaseWaitsForControllerAndAnswersLanDiscovery() throws Exception {
        // A fresh process: the service's registration creates the assignment owner, whose cold
        // start must settle before the capture source is taken.
        CaptureService service = startHostOnThisProcess();
        // Up to 100 rounds, each advancing the main looper by 250 ms of simulated time and
        // sleeping 20 ms, until the session becomes active.
        for (int attempt = 0; attempt < 100 && !SessionStore.isActive(app); attempt++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            sleep(20);
        }

        assertTrue(CaptureService.isRunning());
        assertTrue(SessionStore.isActive(app));
        assertEquals(app.getString(R.string.notification_waiting), service.stateText());
        // Notification id 1 carries the service's status text.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1);
        assertEquals(app.getString(R.string.notification_waiting),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(3000);
            // The request carries this device's own code, so the server answers with the token and
            // port.
            byte[] ask = ("FRONTS_SUPPORT_DISCOVER/1 " + SessionStore.getOrCreateCode(app)
                    + " token_5678").getBytes(StandardCharsets.UTF_8);
            client.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(),
                    DiscoveryServer.PORT));
            DatagramPacket reply = new DatagramPacket(new byte[256], 256);
            client.receive(reply);
            assertEquals("FRONTS_SUPPORT_HERE/1 token_5678 8989", new String(reply.getData(), 0,
                    reply.getLength(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void startWithoutDispatchedLeaseStopsAtOnce() {
        // The start is committed in SessionStore, but no broker lease was prepared or dispatched.
        SessionStore.commitSupportStart(app);
        host = Robolectric.buildService(CaptureService.class, new Intent(app,
                CaptureService.class).setAction(CaptureService.ACTION_START));
        host.create().startCommand(0, 1);
        // Lacking a dispatched lease, the service stops itself at once and leaves the session
        // inactive.
        assertTrue(shadowOf(host.get()).isStoppedBySelf());
        assertFalse(SessionStore.isActive(app));
    }

    /** Asks for approval on another thread, as the host's authorizer does. */
    private CompletableFuture<Boolean> askApproval(CaptureService service) {
        // approve blocks until decided, so it runs on a common-pool thread while this thread keeps
        // idling the main looper.
        CompletableFuture<Boolean> decided = CompletableFuture.supplyAsync(
                service.guestApproval::approve);
        Notification prompt = null;
        // Polls for the approval prompt, notification id 2, for up to 100 rounds of 20 ms.
        for (int attempt = 0; attempt < 100 && prompt == null; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            prompt = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
            if (prompt == null) sleep(20);
        }
        assertNotNull(prompt);
        return decided;
    }

    private void press(Notification prompt, int action) {
        // The action's PendingIntent is unwrapped to its saved intent and delivered as start
        // command 2, as a tap on the button would.
        Intent intent = shadowOf(prompt.actions[action].actionIntent).getSavedIntent();
        host.withIntent(intent).startCommand(0, 2);
    }

    @Test
    public void attendedControllerIsAdmittedOnlyAfterApproval() throws Exception {
        CaptureService service = startHost();
        CompletableFuture<Boolean> decided = askApproval(service);
        Notification prompt = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(2);
        assertEquals(app.getString(R.string.approve_controller), prompt.actions[0].title);
        // The prompt text shows a 30-second countdown through the plural resource.
        assertEquals(app.getString(R.string.notification_approval_countdown,
                app.getResources().getQuantityString(R.plurals.approval_countdown, 30, 30)),
                prompt.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The approval is still undecided before the button is pressed.
        assertFalse(decided.isDone());

        press(prompt, 0);
        assertTrue(decided.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void attendedControllerIsRefusedAfterRejectionOrCountdown() throws Exception {
        CaptureService service = startHost();
        CompletableFuture<Boolean> rejected = askApproval(service);
        // Action index 1 is the reject button.
        press(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2), 1);
        assertFalse(rejected.get(5, TimeUnit.SECONDS));

        CompletableFuture<Boolean> lapsed = askApproval(service);
        // Advancing simulated time by 31 s passes the 30 s countdown, which refuses the
        // controller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(lapsed.get(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the approval lapses, the prompt notification is removed.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
    }

    @Test
    public void tapCommandReachesTheAccessibilityServiceAsGesture() throws Exception {
        RemoteControlAccessibilityService service = connectAccessibility();
        // Coordinates are fractions of the screen: 0.5 across and 0.25 down.
        ControlCommand tap = ControlMessageParser.parse(
                "{\"type\":\"tap\",\"x\":0.5,\"y\":0.25}");

        // submit returns true once accepted; the callback is null, and the supplier reports the
        // session as still authorized.
        assertTrue(RemoteControlAccessibilityService.submit(tap, null, () -> true));

        ShadowAccessibilityService shadow = shadowOf(service);
        // The gesture is dispatched asynchronously, so this polls for up to about two seconds.
        for (int attempt = 0; attempt < 100 && shadow.getGesturesDispatched().isEmpty(); attempt++) {
            sleep(20);
        }
        assertEquals(1, shadow.getGesturesDispatched().size());
        GestureDescription.StrokeDescription stroke =
                shadow.getGesturesDispatched().get(0).description().getStroke(0);
        assertEquals(60, stroke.getDuration());
        RectF at = new RectF();
        stroke.getPath().computeBounds(at, true);
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        // Fractions scale by size minus one; on a 320-pixel width, 0.5 maps to 159.5, checked
        // within one pixel.
        assertEquals(0.5f * (metrics.widthPixels - 1), at.left, 1f);
        assertEquals(0.25f * (metrics.heightPixels - 1), at.top, 1f);
    }

    @Test
    public void commandsAreRefusedWhenNotConnectedOrNoLongerAuthorized() throws Exception {
        ControlCommand back = ControlCommand.global("back");
        // With no accessibility service connected, submit refuses at once.
        assertFalse(RemoteControlAccessibilityService.submit(back, null, () -> true));

        RemoteControlAccessibilityService service = connectAccessibility();
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        BooleanSupplier revoked = () -> false;
        // The command is accepted, but the supplier reports it as revoked, so the callback
        // receives false and no global action runs.
        assertTrue(RemoteControlAccessibilityService.submit(back, result::complete, revoked));
        assertFalse(result.get(5, TimeUnit.SECONDS));
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());

        // Text needs an editable field with input focus; without one the input is refused.
        CompletableFuture<Boolean> typed = new CompletableFuture<>();
        assertTrue(RemoteControlAccessibilityService.submit(ControlCommand.text("hello"),
                typed::complete, () -> true));
        assertFalse(typed.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void connectingControlAccessRestoresTheUnattendedHostWithoutPrompt() throws Exception {
        ownerSettled();
        SessionStore.getOrCreateCode(app);
        // The unattended start is committed from the support-start ticket, and the accessibility
        // service is listed as enabled in secure settings.
        assertTrue(SessionStore.commitUnattendedStart(app, SessionStore.commitSupportStart(app)));
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, RemoteControlAccessibilityService.class).flattenToString());

        connectAccessibility();
        // Connecting the accessibility service starts CaptureService with the restore action,
        // which the test then delivers itself.
        Intent restore = shadowOf(app).getNextStartedService();
        assertEquals(CaptureService.ACTION_RESTORE_UNATTENDED, restore.getAction());
        assertTrue(CaptureService.isStartingOrRunning());

        host = Robolectric.buildService(CaptureService.class, restore);
        host.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.notification_waiting), host.get().stateText());
        // The restored service reaches the waiting state with the session active.
        assertTrue(SessionStore.isActive(app));
    }

    private RemoteControlAccessibilityService connectAccessibility() throws Exception {
        RemoteControlAccessibilityService service =
                Robolectric.setupService(RemoteControlAccessibilityService.class);
        java.lang.reflect.Method connected = RemoteControlAccessibilityService.class
                .getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        assertTrue(RemoteControlAccessibilityService.isConnected());
        return service;
    }

    @After
    public void disconnectAccessibility() {
        RemoteControlAccessibilityService connected =
                RemoteControlAccessibilityService.connectedService();
        // Destroying the connected instance clears it, so the next test's submit finds no service
        // connected.
        if (connected != null) connected.onDestroy();
    }

    @Test
    public void sharingDeviceSoundFollowsTheAudioConsentSteps() throws Exception {
        startHost();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Any object serves as the owner that begins the audio consent.
        Object ui = new Object();
        AudioConsentOwner.Ticket ticket = CaptureService.beginAudioConsent(ui);
        assertNotNull(ticket);

        ActivityController<AudioConsentActivity> consent = Robolectric.buildActivity(
                AudioConsentActivity.class, AudioConsentActivity.createIntent(app, ticket))
                .create();
        AudioConsentActivity activity = consent.get();
        // The consent activity asks for a projection result, which is answered with RESULT_OK and
        // a data intent.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent("projection"));
        assertTrue(activity.isFinishing());
        Intent envelope = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Sharing does not start until startAudioSharing receives both the ticket and the
        // activity's result envelope.
        assertFalse(CaptureService.isAudioSharing());

        assertTrue(CaptureService.startAudioSharing(ticket, envelope));
        assertTrue(CaptureService.isAudioSharing());
        CaptureService.stopAudioSharing();
        assertFalse(CaptureService.isAudioSharing());
    }

    @Test
    public void deniedRecordPermissionEndsTheConsentWithoutSharing() {
        startHost();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AudioConsentOwner.Ticket ticket = CaptureService.beginAudioConsent(new Object());
        ActivityController<AudioConsentActivity> consent = Robolectric.buildActivity(
                AudioConsentActivity.class, AudioConsentActivity.createIntent(app, ticket))
                .create();
        AudioConsentActivity activity = consent.get();
        // Request code 1 with grant result -1, which is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {-1});

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The cancelled consent's result cannot start sharing.
        assertFalse(CaptureService.startAudioSharing(ticket, shadowOf(activity).getResultIntent()));
        assertFalse(CaptureService.isAudioSharing());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored rather than dropped, so a caller that checks it still
            // sees the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
