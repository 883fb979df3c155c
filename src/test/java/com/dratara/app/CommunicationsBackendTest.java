package com.dratara.app;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Company chat through the communications screen against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationsBackendTest {
    @Test
    public void aChatLineSentToTheTeamIsReadByTheOtherAccount() throws Exception {
        AndroidKeyStoreStandIn.install();
        BackendFixture.Account sender = BackendFixture.account("Sender");
        BackendFixture.Account reader = BackendFixture.account("Reader");
        BackendFixture.join(BackendFixture.company(sender.token(), "Chatters"), sender, reader);

        CommunicationsActivity sending = team(sender);
        EditText compose = Screens.find(sending.getWindow().getDecorView(), EditText.class,
                CommunicationsText.text("en", CommunicationsText.Key.SEND));
        compose.setText("Lunch at noon?");
        // Send is ignored while the conversation still loads: tap until the line has gone out.
        Screens.waitFor(() -> {
            Button send = Screens.find(sending.getWindow().getDecorView(), Button.class,
                    CommunicationsText.text("en", CommunicationsText.Key.SEND));
            // While the line is in flight the button reads Retry, and a tap would be ignored.
            if (compose.getText().length() > 0 && send != null) send.performClick();
            return compose.getText().length() == 0;
        });
        sending.finish();

        CommunicationsActivity reading = team(reader);
        Screens.waitFor(() -> Screens.text(reading.getWindow().getDecorView()).contains("Sender\nLunch at noon?"));
        assertTrue(Screens.text(reading.getWindow().getDecorView()).contains("Lunch at noon?"));
    }

    /** The account's phone opens communications and the team conversation. */
    private static CommunicationsActivity team(BackendFixture.Account account) throws Exception {
        ControllerAccountStore.save(RuntimeEnvironment.getApplication(), account.email(), account.token());
        CommunicationsActivity screen = Robolectric.buildActivity(CommunicationsActivity.class).setup().get();
        String team = CommunicationsText.text("en", CommunicationsText.Key.TEAM);
        // A tap while the companies still load is ignored: tap until the conversation opens.
        Screens.waitFor(() -> {
            View chat = Screens.find(screen.getWindow().getDecorView(), EditText.class,
                    CommunicationsText.text("en", CommunicationsText.Key.SEND));
            if (chat != null && chat.isShown()) return true;
            Button button = Screens.find(screen.getWindow().getDecorView(), Button.class, team);
            if (button != null && button.isEnabled()) button.performClick();
            return false;
        });
        return screen;
    }
}
