/*
 * Drives CompanyAccountSettingsActivity under Robolectric against the backend, finding views by
 * their text, hint or first spinner choice and polling until an exact text appears. The first test
 * tries a malformed code and an unknown well-formed code, checking that no join request reaches
 * the backend. It then sends the real code in a different format, has the owner approve through
 * the backend, refreshes, and saves the default company and confirms it on the backend. The second
 * test pauses and resumes the screen during a refresh and expects the screen to load again with
 * its buttons enabled.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Company account settings on the stand-in backend: join by code and the default company. */
@RunWith(RobolectricTestRunner.class)
public class CompanyAccountSettingsActivityTest {
    @Test
    public void joinByCodeIsPendingAnInvalidCodeSendsNothingAndTheDefaultIsSaved()
            throws Exception {
        AndroidKeyStoreStandIn.install();
        BackendFixture.Account owner = BackendFixture.account("Owner");
        BackendFixture.Account member = BackendFixture.account("Member");
        String companyId = BackendFixture.company(owner.token(), "Harbour Repairs");
        // The owner reads the company's join code from the onboarding endpoint.
        String code = BackendFixture.request("GET", "/api/v1/companies/onboarding?companyId="
                + companyId, owner.token(), null).getString("companyCode");
        // The member's account is saved before the activity is built, so the screen loads as the
        // member.
        ControllerAccountStore.save(RuntimeEnvironment.getApplication(), member.email(),
                member.token());
        Activity activity = Robolectric.buildActivity(CompanyAccountSettingsActivity.class)
                .setup().get();
        // Waits for the first load to finish before typing.
        await(activity, "No company join requests.");

        ((EditText) find(activity, "Company code")).setText("ABC");
        find(activity, "Request to join").performClick();
        await(activity, "Enter an eight-character code, for example ABCD-2345.");
        // Asks the backend directly, showing that the invalid code sent no request.
        assertEquals(0, new PortalClient().companyAccountProfile(member.token())
                .joinRequests().size());
        // A well-formed code that no company has is invalid too.
        ((EditText) find(activity, "Company code")).setText("ABCD-2345");
        find(activity, "Request to join").performClick();
        await(activity, "Enter an eight-character code, for example ABCD-2345.");

        ((EditText) find(activity, "Company code")).setText(code.substring(0, 4) + "-"
                + code.substring(4).toLowerCase());
        // The code is sent as its first four characters, a hyphen, then the rest in lower case;
        // for a code ABCDEFGH that is ABCD-efgh, so the screen must accept this format.
        find(activity, "Request to join").performClick();
        await(activity, "Harbour Repairs — Pending approval — no company access");

        // The first entry is read because only the member has asked to join this new company.
        String memberId = BackendFixture.request("GET", "/api/v1/companies/onboarding?companyId="
                + companyId, owner.token(), null).getJSONArray("requests").getJSONObject(0)
                .getString("accountId");
        BackendFixture.request("POST", "/api/v1/companies/onboarding", owner.token(),
                new JSONObject().put("action", "approve").put("companyId", companyId)
                        .put("accountId", memberId).put("role", "TECHNICIAN"));
        find(activity, "Refresh membership").performClick();
        await(activity, "Your only approved company is used automatically.");
        ((Spinner) find(activity, "No selected default")).setSelection(1);
        // Position 0 is the "No selected default" choice that find matched on, so selecting
        // position 1 picks the approved company.
        find(activity, "Save default company").performClick();
        await(activity, "Default company confirmed. Existing devices were not transferred. "
                + "It is used by the next already-authorized Host account sync.");
        // The saved default is checked on the backend, not only on the screen.
        assertEquals(companyId, new PortalClient().companyAccountProfile(member.token())
                .primaryCompanyId());
    }

    @Test
    public void aPauseWhileARefreshRunsStillLoadsOnResume() throws Exception {
        AndroidKeyStoreStandIn.install();
        BackendFixture.Account member = BackendFixture.account("Member");
        ControllerAccountStore.save(RuntimeEnvironment.getApplication(), member.email(),
                member.token());
        // The controller is kept so that pause and resume can be driven.
        ActivityController<CompanyAccountSettingsActivity> screen =
                Robolectric.buildActivity(CompanyAccountSettingsActivity.class).setup();
        Activity activity = screen.get();
        await(activity, "No company join requests.");

        // The user leaves and comes back while the refresh is in flight; its result is stale, and
        // the screen must load again rather than stay busy with its buttons off.
        find(activity, "Refresh membership").performClick();
        // The pause and resume happen straight after the tap, while the refresh is still running.
        screen.pause().resume();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // Each round sleeps so background work can finish, then idles the main looper to run what
        // it posted; the loop gives up after 30 seconds.
        while (!find(activity, "Refresh membership").isEnabled() && System.nanoTime() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(find(activity, "Refresh membership").isEnabled());
        await(activity, "No company join requests.");
    }

    /**
     * Polls for up to 30 seconds, sleeping 50 ms and running pending main-looper tasks each round;
     * it needs an exact match with one TextView's text, and on failure the message lists every
     * text shown.
     */
    private static void await(Activity activity, String text) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (texts(activity.getWindow().getDecorView()).stream().noneMatch(text::equals)
                && System.nanoTime() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text + " in " + texts(activity.getWindow().getDecorView()),
                texts(activity.getWindow().getDecorView()).contains(text));
    }

    /** The view showing the text, or the field or spinner whose hint or first choice it is. */
    private static View find(Activity activity, String text) {
        // Views are checked in depth-first order from the decor view, and the first match wins; if
        // nothing matches, find throws AssertionError rather than returning null.
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof Spinner && ((Spinner) view).getCount() > 0
                    && text.equals(String.valueOf(((Spinner) view).getItemAtPosition(0)))) {
                return view;
            }
            if (view instanceof EditText && text.contentEquals(((EditText) view).getHint())) {
                return view;
            }
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
                return view;
            }
        }
        throw new AssertionError("no view " + text);
    }

    /**
     * Buttons and edit fields are TextViews too, so their labels and typed text are included.
     */
    private static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /**
     * Adds the parent before its children, giving a depth-first pre-order list.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), into);
            }
        }
    }
}
