/*
 * Drives MainActivity under Robolectric through the host's jobs: showing the ID and password,
 * starting support behind Android's capture consent, stopping it from the screen or the
 * notification, signing in, and language and permission prompts. Each test starts from a fresh
 * process state with a built activity. Support is started by answerConsent(), which accepts the
 * consent prompt, and startSupport(), which then builds CaptureService from the service intent
 * that was started. Stop requests come back as another started service intent, which the tests
 * hand to that same controller as start id 2. The await() helper keeps running the main looper,
 * because background work posts its results there. Reflection reads private fields of the service
 * to check how a listener ended.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratara.p2p.DirectP2pSession;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.dratara.stub.StubBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The Host jobs from the launcher: ID and password, Start and Stop support, sign-in and assignment. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity built in launch(); text() and every view lookup read from it.
     */
    private MainActivity home;
    /**
     * Holds the last service that startSupport() built, so phoneOff() can destroy it when the test
     * did not stop it.
     */
    private ServiceController<CaptureService> support;

    @Before
    public void launch() {
        // Process, key store, HTTP and capture state are reset before the activity is built,
        // because setup() runs the activity's create, start and resume with whatever state is
        // there.
        FreshProcess.start();
        AndroidKeyStoreStandIn.wipe();
        AndroidHttpStandIn.on();
        WindowCaptureStandIn.install(RuntimeEnvironment.getApplication());
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test starts from the screen as it is after this button has been pressed.
        home.findViewById(R.id.allowControlButton).performClick();
    }

    @After
    public void phoneOff() {
        // Support left running would keep its LAN discovery and capture threads for later tests.
        if (support != null && !shadowOf(support.get()).isStoppedBySelf()) support.destroy();
        // Turns off what AndroidHttpStandIn.on() switched on in launch().
        AndroidHttpStandIn.off();
    }

    @Test
    public void homeShowsNineDigitIdAndPassword() {
        // The ID may be shown with spaces, so they are stripped before matching nine digits with
        // no leading zero, for example "123 456 789".
        assertTrue(text(R.id.codeText).replace(" ", "").matches("[1-9][0-9]{8}"));
        // The password is checked the way the store itself would, after normalizePassword(), so
        // display formatting does not fail the test.
        assertTrue(HostAccessStore.isValidPassword(HostAccessStore.normalizePassword(text(R.id.hostPasswordText))));
    }

    @Test
    public void startSupportWithConsentWaitsForAController() {
        startSupport();
        assertEquals(home.getString(R.string.notification_waiting), text(R.id.sessionStatus));
    }

    @Test
    public void personalHostSetUpOnAFreshInstallThenStartSupportWaitsAsThatHost() throws Exception {
        // The backend must be up before the SET_UP text is clicked, because setting up a personal
        // host goes through it.
        StubBackend.ensureRunning();
        String setUp = MainActivity.GuestText.text("en", MainActivity.GuestText.SET_UP);
        ArrayList<View> found = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, setUp, View.FIND_VIEWS_WITH_TEXT);
        // The SET_UP view is found by its English text, so the first match is taken as the button.
        found.get(0).performClick();
        String ready = MainActivity.GuestText.text("en", MainActivity.GuestText.READY);
        // await() lets the background set-up post READY to the host status before support starts.
        await(() -> text(R.id.hostStatus).startsWith(ready));
        startSupport();
        assertEquals(home.getString(R.string.notification_waiting), text(R.id.sessionStatus));
        // Starting support must not replace the personal host's READY status or its ID.
        assertTrue(text(R.id.hostStatus).startsWith(ready));
        assertTrue(text(R.id.codeText).replace(" ", "").matches("[1-9][0-9]{8}"));
    }

    @Test
    public void stopAsksForTheAdminPasswordWhenOneIsSet() throws Exception {
        // An admin password set before support starts makes Stop ask for it.
        AdminPasswordStore.set(home, "admin-pass-1");
        ServiceController<CaptureService> host = startSupport();
        // The wrong password is typed first: its dialog must stay open, and the right password
        // must close it.
        for (String typed : new String[] {"wrong-pass-1", "admin-pass-1"}) {
            home.findViewById(R.id.stopButton).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The dialog is still showing only when the typed password started with "wrong".
            assertEquals(typed.startsWith("wrong"), dialog.isShowing());
        }
        // The accepted stop starts the service again; that intent is delivered as start id 2,
        // after the first start's id 1.
        host.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        // Android destroys a service that stopped itself.
        assertTrue(shadowOf(host.get()).isStoppedBySelf());
        host.destroy();
        // Two seconds of looper time let the activity post the service's end to the status line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.ready_to_connect), text(R.id.sessionStatus));
    }

    @Test
    public void stopFromTheNotificationShowsSupportOff() throws Exception {
        ServiceController<CaptureService> host = startSupport();
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        // The first action of the first notification is sent, the same path a user's Stop in the
        // notification shade takes.
        shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();
        // The notification's stop arrives as a started service intent and is delivered as start id
        // 2, as the screen's Stop is.
        host.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        host.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.ready_to_connect), text(R.id.sessionStatus));
    }

    @Test
    public void anAccountWithNoCompanyMayTryAgainOnceItHasOne() throws Exception {
        BackendFixture.Account owner = BackendFixture.account("Owner");
        // With no company the status shows the fresh-company text and its help, and the assign
        // button stays enabled so the same account can try again.
        assertEquals(HostFreshCompanySetupText63.status("en") + "\n" + HostFreshCompanySetupText63.help("en"),
                signIn(owner.email(), "long-enough-1"));
        assertTrue(home.findViewById(R.id.assignButton).isEnabled());
        // Once the account has a company, signing in again with the same email and password
        // assigns the phone.
        BackendFixture.company(owner.token(), "Front Desk Ltd");
        signIn(owner.email(), "long-enough-1");
        await(() -> text(R.id.hostStatus).contains(owner.email()));
    }

    @Test
    public void signInAssignsThisPhoneAndShowsTheServersRefusals() throws Exception {
        BackendFixture.Account owner = BackendFixture.account("Owner");
        BackendFixture.company(owner.token(), "Front Desk Ltd");
        // A wrong password must show the same text that HostSignInPresentation60 gives for a 401
        // with invalid_credentials.
        assertEquals(HostSignInPresentation60.error("en", 401, "invalid_credentials"),
                signIn(owner.email(), "wrong password 1"));

        // The backend is told to require this MFA code for the account, so the next sign-in is
        // refused with 403 mfa_required.
        BackendFixture.request("POST", "/stub/accounts/mfa", null,
                new JSONObject().put("email", owner.email()).put("code", "246810"));
        assertEquals(HostSignInPresentation60.error("en", 403, "mfa_required"),
                signIn(owner.email(), "long-enough-1"));
        ((EditText) home.findViewById(R.id.accountMfaCode)).setText("246810");
        // With the code typed into accountMfaCode, the same credentials now assign the phone.
        signIn(owner.email(), "long-enough-1");
        await(() -> text(R.id.hostStatus).contains(owner.email()));
        assertTrue(text(R.id.hostStatus).contains(home.getString(R.string.device_assigned)));
    }

    @Test
    public void anAssignedHostStartsSupportAndComesOnline() throws Exception {
        BackendFixture.Account owner = BackendFixture.account("Owner");
        BackendFixture.company(owner.token(), "Front Desk Ltd");
        signIn(owner.email(), "long-enough-1");
        await(() -> text(R.id.hostStatus).contains(owner.email()));
        // The network is connected before support starts, so the assigned host can reach the
        // backend.
        StartDriver.connectNetwork();
        startSupport();
        // Online: the assigned host signed its listener challenge and its event stream is ready.
        await(() -> ShadowLog.getLogsForTag("FrontsCapture").stream().anyMatch(
                log -> log.msg.equals("Host status " + DirectP2pSession.Status.SIGNALING_CONNECTED)));
    }

    @Test
    public void stoppingAnOnlineAssignedHostEndsItsListenerAndItsStreamCloses() throws Exception {
        // Reuses the whole online test as setup, then stops through the screen.
        anAssignedHostStartsSupportAndComesOnline();
        stoppingEndsTheListener();
    }

    /** Stop support, Stop support: the backend takes the listener end and the stream closes. */
    private void stoppingEndsTheListener() throws Exception {
        // Private fields are read by name, so renaming publication, listener or originalEnd in the
        // production classes breaks this helper.
        CaptureService.BrowserCapturePublication59 publication = field(support.get(), "publication");
        HostBrowserListener59.Exchange listener = field(publication, "listener");
        home.findViewById(R.id.stopButton).performClick();
        // Stop is confirmed with no admin password typed, since these tests never set one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stop intent is delivered as start id 2; the service then stops itself only after the
        // listener has ended.
        support.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        // Support stops once the backend took the end and its stream carried the terminal record.
        await(() -> shadowOf(support.get()).isStoppedBySelf());
        // originalEnd is read from the listener taken before Stop, because the service may drop
        // its publication once it has stopped.
        AtomicReference<HostBrowserListenerEnd59> end = field(listener, "originalEnd");
        // requestInitiated59 must be true and a body must have come back for the end the backend
        // took.
        assertTrue(end.get().requestInitiated59());
        assertTrue(end.get().originalBodyReturned59() != null);
    }

    @Test
    public void stoppingAfterDeviceSoundStillEndsTheListener() throws Exception {
        anAssignedHostStartsSupportAndComesOnline();
        home.findViewById(R.id.activeAudioButton).performClick();
        // Pressing the sound button opens AudioConsentActivity for a result; the test plays that
        // prompt and the system screen it opens.
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        ActivityController<AudioConsentActivity> prompt =
                Robolectric.buildActivity(AudioConsentActivity.class, consent.intent).setup();
        // Robolectric is granted RECORD_AUDIO and the prompt is told the request succeeded, with
        // request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prompt.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult system = shadowOf(prompt.get()).getNextStartedActivityForResult();
        shadowOf(prompt.get()).receiveResult(system.intent, Activity.RESULT_OK, new Intent());
        // The prompt's own result is passed back to the launcher, as Android would when the prompt
        // finishes.
        shadowOf(home).receiveResult(consent.intent, shadowOf(prompt.get()).getResultCode(),
                shadowOf(prompt.get()).getResultIntent());
        // Device sound must be shared before the second press of the same button and the stop.
        assertTrue(CaptureService.isAudioSharing());
        home.findViewById(R.id.activeAudioButton).performClick();
        stoppingEndsTheListener();
    }

    @Test
    public void aTypedAccountPasswordIsKeptTwoMinutes() {
        EditText password = home.findViewById(R.id.accountPassword);
        password.setText("correct horse battery");
        // 119 seconds keep the typed text and two more clear it, so the clearing falls after 119
        // seconds and by 121 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals("correct horse battery", password.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", password.getText().toString());
    }

    @Test
    public void choosingSpanishOnTheFirstScreenTurnsTheLauncherSpanish() {
        // A launcher built apart from home, so the language chosen here is checked on a new
        // screen.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        ((Spinner) launcher.get().findViewById(R.id.languageSpinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Permitir el control de este dispositivo",
                ((TextView) launcher.get().findViewById(R.id.allowControlButton)).getText().toString());
    }

    @Test
    public void aDeniedScreenCaptureStaysOnTheStatusLine() {
        // Android's consent screen is cancelled, so no service intent is left for a
        // CaptureService.
        answerConsent(Activity.RESULT_CANCELED);
        // Three seconds of looper time show that the denial message is not replaced later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(home.getString(R.string.capture_denied), text(R.id.sessionStatus));
    }

    @Test
    public void aGrantedMicrophoneAfterADenialPutsTheDeviceSoundExplanationBack() {
        ((CheckBox) home.findViewById(R.id.sharePlaybackAudio)).setChecked(true);
        // The first pass answers the microphone request with a denial, the second with a grant,
        // through the system's permission-result extras.
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            home.findViewById(R.id.startButton).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                            new String[] {Manifest.permission.RECORD_AUDIO})
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer}));
        }
        // After the grant the explanation must be back in its view, even though the denial came
        // first.
        assertEquals(home.getString(R.string.device_sound_explanation), text(R.id.deviceSoundExplanation));
    }

    /** Start, Stop, Start: the owner keeps the first service's source, so the second never enters. */
    @Test
    public void aHostThatStopsBeforeItEnteredLeavesTheStartFailed() {
        ServiceController<CaptureService> first = startSupport();
        home.findViewById(R.id.stopButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first service gets its stop intent as start id 2 and is destroyed, and only after
        // that does the second start begin.
        first.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        first.destroy();
        ServiceController<CaptureService> second = startSupport();
        // The screen first reports the second start as starting.
        assertEquals(home.getString(R.string.session_starting), text(R.id.sessionStatus));
        // The second service stops itself without ever entering; two seconds later the screen
        // shows the start as failed.
        await(() -> shadowOf(second.get()).isStoppedBySelf());
        second.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.support_start_failed), text(R.id.sessionStatus));
    }

    /** Start support, Start, and Android's consent screen answered as the user allows it. */
    private ServiceController<CaptureService> startSupport() {
        // The consent prompt is accepted, and the capture service intent that follows is used to
        // build the service.
        answerConsent(Activity.RESULT_OK);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<CaptureService> host = Robolectric.buildService(CaptureService.class, start).create();
        // Kept in support so that phoneOff() destroys it if the test leaves it running.
        support = host;
        // Start id 1 is the first start; the stop intents in the tests use 2.
        host.startCommand(0, 1);
        await(() -> CaptureService.isRunning());
        // After the service is running, two seconds of looper time let the activity update its
        // status line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return host;
    }

    /** Start support, Start, and Android's consent screen answered with the given result. */
    private void answerConsent(int result) {
        // Start opens a confirmation dialog; accepting it and idling the looper opens
        // CaptureConsentActivity for a result.
        home.findViewById(R.id.startButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        ActivityController<CaptureConsentActivity> prompt =
                Robolectric.buildActivity(CaptureConsentActivity.class, consent.intent).setup();
        // CaptureConsentActivity opens the system capture screen, whose answer is fed back with
        // the given result code.
        ShadowActivity.IntentForResult system = shadowOf(prompt.get()).getNextStartedActivityForResult();
        shadowOf(prompt.get()).receiveResult(system.intent, result, new Intent());
        // The prompt's result code and intent are passed on to home, as Android returns a finished
        // activity's result.
        shadowOf(home).receiveResult(consent.intent, shadowOf(prompt.get()).getResultCode(),
                shadowOf(prompt.get()).getResultIntent());
    }

    /** Signs in from the account card and returns the message under the assignment state. */
    private String signIn(String email, String password) {
        ((EditText) home.findViewById(R.id.accountEmail)).setText(email);
        ((EditText) home.findViewById(R.id.accountPassword)).setText(password);
        // The status before the click is kept so the wait can tell when a new status has been
        // posted.
        String before = text(R.id.hostStatus);
        home.findViewById(R.id.assignButton).performClick();
        // Waits for a status that differs from the old one and is no longer the assigning_device
        // progress text.
        await(() -> !text(R.id.hostStatus).equals(before)
                && !text(R.id.hostStatus).endsWith(home.getString(R.string.assigning_device)));
        String status = text(R.id.hostStatus);
        // Returns the text after the first line break; with no break, indexOf returns -1, so the
        // whole status is returned.
        return status.substring(status.indexOf('\n') + 1);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only in the object's own class, not its superclasses, so each
        // name must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked, so a wrong type shows up as a ClassCastException where the caller
        // uses the value.
        return (T) field.get(owner);
    }

    private String text(int id) {
        // Every id passed here must belong to a TextView or one of its subclasses in home.
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    private static void await(BooleanSupplier condition) {
        // Twenty seconds of real time; nanoTime is used because it does not jump with the wall
        // clock.
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            // Each round moves the looper 50 ms ahead, so delayed posts run, then sleeps 20 ms so
            // background threads can catch up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                // An interrupt fails the test rather than letting the wait go on.
                throw new AssertionError(stop);
            }
        }
    }
}
