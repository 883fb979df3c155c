/*
 * Drives the registration screen under Robolectric against the backend started in boot. Each case
 * fills the form with a fresh email, taps Create and waits until the screen either finishes or
 * stops showing its progress text. The cases then check the activity result and the stored
 * account, the message shown for an email the backend already holds, and the path from the remote
 * controller's create-account button through the result hand-back to confirming the account with
 * the code taken from the backend's outbox.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dratara.p2p.AccountUiText;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Account registration through its screen against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountRegistrationBackendTest {
    /**
     * The keystore provider has to be registered before any activity is built, because Robolectric
     * offers no AndroidKeyStore of its own.
     */
    @Before
    public void boot() throws Exception {
        AndroidKeyStoreStandIn.install();
        com.dratara.stub.StubBackend.ensureRunning();
    }

    @Test
    public void aNewAccountIsSignedIn() throws Exception {
        // A random UUID makes every run and every case use an address the backend has not seen, so
        // registration takes the new-account path.
        String email = "ada-" + UUID.randomUUID() + "@example.test";
        AccountRegistrationActivity screen = submit(email, null);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertEquals(email, ControllerAccountStore.load(RuntimeEnvironment.getApplication()).email);
    }

    @Test
    public void aTakenEmailIsRefusedWithTheScreensMessage() throws Exception {
        String email = "taken-" + UUID.randomUUID() + "@example.test";
        // Registering the address directly over HTTP first means the screen's own attempt meets an
        // account that already exists.
        BackendFixture.request("POST", "/api/v1/accounts/register", null, new JSONObject()
                .put("email", email).put("password", "long-enough-1").put("displayName", "First"));
        AccountRegistrationActivity screen = submit(email, null);
        assertTrue(Screens.text(screen.getWindow().getDecorView())
                .contains(screen.getString(R.string.signup_exists)));
    }

    @Test
    public void theControllerAsksForTheNewAccountsConfirmationAndTheMailedCodeConfirmsIt()
            throws Exception {
        String email = "new-" + UUID.randomUUID() + "@example.test";
        // The controller is built fully, through setup, so its create-account button is laid out
        // and clickable.
        RemoteControllerActivity controller =
                Robolectric.buildActivity(RemoteControllerActivity.class).setup().get();
        controller.findViewById(R.id.controllerCreateAccountButton).performClick();
        // The intent the controller started is reused to build the registration screen, so the
        // screen sees the same extras the controller sent.
        Intent started = Shadows.shadowOf(controller).getNextStartedActivity();
        AccountRegistrationActivity screen = submit(email, started);
        // Robolectric does not route one activity's result to another by itself, so the screen's
        // result code and intent are handed to the controller explicitly.
        Shadows.shadowOf(controller).receiveResult(started, Shadows.shadowOf(screen).getResultCode(),
                Shadows.shadowOf(screen).getResultIntent());
        assertTrue(Screens.text(controller.getWindow().getDecorView())
                .contains(controller.getString(R.string.account_ready)));
        Screens.find(controller.getWindow().getDecorView(), Button.class,
                CommunicationsText.text("en", CommunicationsText.Key.TEAM)).performClick();
        // The display name passed on must be the "Ada" that submit typed into the form.
        assertEquals("Ada", Shadows.shadowOf(controller).getNextStartedActivity()
                .getStringExtra("displayName"));
        // The confirmation code is read from the backend's outbox for this address, as a user
        // would read it from the mail.
        String code = BackendFixture.request("GET", "/stub/outbox?email=" + email, null, null)
                .getString("code");
        // The code dialog opened by the controller is searched from the current root view rather
        // than from the controller's own window.
        View dialog = Screens.root(controller);
        Screens.find(dialog, EditText.class, AccountUiText.text("en", AccountUiText.Key.CODE))
                .setText(code);
        Screens.find(dialog, Button.class, AccountUiText.text("en", AccountUiText.Key.COMPLETE))
                .performClick();
        Screens.waitFor(() -> Screens.text(dialog)
                .contains(AccountUiText.text("en", AccountUiText.Key.DONE)));
    }

    /** Fills the form as a new user would, taps Create, and waits for the answer. */
    private static AccountRegistrationActivity submit(String email, Intent intent) throws Exception {
        AccountRegistrationActivity screen =
                Robolectric.buildActivity(AccountRegistrationActivity.class, intent).setup().get();
        field(screen, R.string.signup_name).setText("Ada");
        field(screen, R.string.signup_email).setText(email);
        field(screen, R.string.signup_password).setText("long-enough-1");
        field(screen, R.string.signup_confirm).setText("long-enough-1");
        Screens.find(screen.getWindow().getDecorView(), Button.class,
                screen.getString(R.string.signup_create)).performClick();
        // Finishing means success; losing the progress text means an error message has replaced
        // it. Both outcomes end the wait, and each caller then checks which one happened.
        Screens.waitFor(() -> screen.isFinishing() || !Screens.text(screen.getWindow().getDecorView())
                .contains(screen.getString(R.string.creating_account)));
        return screen;
    }

    /**
     * Form fields are found by their hint text, so a field is located through its string resource
     * instead of a view id.
     */
    private static EditText field(Activity screen, int hint) {
        return Screens.find(screen.getWindow().getDecorView(), EditText.class, screen.getString(hint));
    }
}
