/*
 * Runs the company workspace under Robolectric against the backend. The owner creates the company
 * Acme through its dialog, opens the team members tab and invites the member by email. The member
 * accepts through the backend, and the test taps refresh about every two seconds until the
 * member's row shows the active status text. It then checks that the owner's row shows it too.
 * Dialogs are read with ShadowDialog after the main looper has been idled.
 */
package com.dratara.app;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.dratara.p2p.CompanyUiText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The company workspace against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CompanyWorkspaceBackendTest {
    @Test
    public void anOwnerCreatesACompanyInvitesAMemberWhoAcceptsAndBothAreListed() throws Exception {
        AndroidKeyStoreStandIn.install();
        BackendFixture.Account owner = BackendFixture.account("Owner");
        BackendFixture.Account member = BackendFixture.account("Member");
        ControllerAccountStore.save(RuntimeEnvironment.getApplication(), owner.email(), owner.token());
        CompanyWorkspaceActivity screen = Robolectric.buildActivity(CompanyWorkspaceActivity.class).setup().get();

        String create = CompanyUiText.text("en", CompanyUiText.Key.CREATE);
        // Waits until the create button exists, since the screen loads before showing it.
        Screens.waitFor(() -> Screens.find(Screens.root(screen), Button.class, create) != null);
        Screens.find(Screens.root(screen), Button.class, create).performClick();
        // Idling runs the click's posted work, so the dialog is showing before it is fetched.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is found by the text "company-managed-create-name", not by a visible
        // label.
        Screens.find(dialog.getWindow().getDecorView(), EditText.class, "company-managed-create-name").setText("Acme");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String team = CompanyNavigationText.text("en", CompanyNavigationText.Key.TEAM_MEMBERS);
        String invite = CompanyUiText.text("en", CompanyUiText.Key.INVITE);
        // A tap while the screen is still loading is ignored, as on the phone: tap until it opens.
        Screens.waitFor(() -> {
            // Any dialog still showing is dismissed before each tap.
            Dismiss.open();
            Button tab = Screens.find(screen.getWindow().getDecorView(), Button.class, team);
            if (tab != null) tab.performClick();
            // The invite button appearing shows that the team members tab has opened.
            return Screens.find(screen.getWindow().getDecorView(), Button.class, invite) != null;
        });
        Screens.find(screen.getWindow().getDecorView(), Button.class, invite).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AlertDialog invitation = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.find(invitation.getWindow().getDecorView(), EditText.class,
                CompanyUiText.text("en", CompanyUiText.Key.EMAIL)).setText(member.email());
        invitation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The invited email showing on screen means the invitation has been sent.
        Screens.waitFor(() -> Screens.text(screen.getWindow().getDecorView()).contains(member.email()));

        // The member accepts on their own phone.
        String companyId = BackendFixture.request("GET", "/api/v1/companies/invitations", member.token(), null)
                .getJSONArray("invitations").getJSONObject(0).getString("companyId");
        BackendFixture.request("POST", "/api/v1/companies/members", member.token(),
                new JSONObject().put("companyId", companyId).put("action", "accept"));
        String refresh = CompanyUiText.text("en", CompanyUiText.Key.REFRESH);
        // The status is matched by the text the screen shows for the code ACTIVE.
        String active = CompanyUiText.code("en", "ACTIVE");
        // A one-element array lets the lambda update the last tap time; starting at 0 makes the
        // first round tap straight away.
        long[] tapped = {0};
        Screens.waitFor(() -> {
            // Refresh is tapped at most once every 2000 ms while the condition is polled.
            if (System.currentTimeMillis() - tapped[0] > 2000) {
                tapped[0] = System.currentTimeMillis();
                Screens.find(screen.getWindow().getDecorView(), Button.class, refresh).performClick();
            }
            return row(screen, member.email()).contains(active);
        });
        assertTrue(row(screen, owner.email()).contains(active));
    }

    /** The list row naming the account, or "". */
    private static String row(CompanyWorkspaceActivity screen, String email) {
        // A member row is taken to be a screen line that starts with "{" and contains the email.
        for (String line : Screens.text(screen.getWindow().getDecorView()).split("\n")) {
            if (line.startsWith("{") && line.contains(email)) return line;
        }
        // Returning an empty string makes the ACTIVE check fail, so waitFor keeps polling.
        return "";
    }

    /** Closes an information dialog the screen opens on the way. */
    private static final class Dismiss {
        /**
         * Only a dialog that is still showing is dismissed; if no dialog exists, nothing happens.
         */
        static void open() {
            android.app.Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown.isShowing()) shown.dismiss();
        }
    }
}
