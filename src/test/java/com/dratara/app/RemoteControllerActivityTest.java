/*
 * Drives RemoteControllerActivity under Robolectric against the test backend: searching and moving
 * a device into a folder, creating two folders in a row, turning a touch on the remote image into
 * a tap at the host, and leaving the screen while a sign-in reply is pending. Most tests save an
 * account before the screen starts, so it opens signed in. await carries the results of background
 * requests onto the screen by idling the main looper between reads until a condition holds or 30
 * seconds pass, and it returns the last value either way so the assertion after it reports what
 * was seen. rows turns the device list's adapter into its items' strings, which the tests match
 * on.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The signed-in controller screen: search and folders change the listed devices, and a touch on
 * the remote screen reaches the host.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerActivityTest {
    @Test
    public void searchAndAFolderMoveChangeTheListedDevices() throws Exception {
        // Every test here installs AndroidKeyStoreStandIn before any account is saved or any
        // screen is built.
        AndroidKeyStoreStandIn.install();
        BackendFixture.Account owner = BackendFixture.account("Owner");
        for (String alias : List.of("Front desk", "Back office", "Warehouse")) {
            BackendFixture.device(owner, alias);
        }
        ControllerAccountStore.save(RuntimeEnvironment.getApplication(), owner.email(), owner.token());
        RemoteControllerActivity activity = Robolectric.buildActivity(RemoteControllerActivity.class)
                .setup().get();
        ListView list = activity.findViewById(R.id.controllerSavedDevices);
        // All three devices created above must be listed before the search runs.
        assertEquals(3, await(() -> rows(list), found -> found.size() == 3).size());

        EditText search = activity.findViewById(R.id.controllerDeviceSearch);
        // The lower-case fragment "ware" leaves only Warehouse, so the search matches part of an
        // alias regardless of case.
        search.setText("ware");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A row reads as the alias followed by " (", so the text before it is the alias.
        assertEquals(List.of("Warehouse"), await(() -> rows(list), found -> found.size() == 1)
                .stream().map(row -> row.substring(0, row.indexOf(" ("))).toList());

        // The folder is created through the API rather than the screen, so it is already there
        // when the picker loads.
        BackendFixture.request("POST", "/api/v1/device-groups",
                ControllerAccountStore.load(activity).token, new JSONObject().put("name", "Stores"));
        // After the search the only row is Warehouse, so row 0 selects it for the move.
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.controllerMoveDeviceButton).performClick();
        // The picker is awaited until its list holds two entries; item 1 is chosen and a separate
        // confirm dialog must then open.
        AlertDialog picker = await(RemoteControllerActivityTest::latestDialog,
                dialog -> dialog != null && dialog.getListView() != null
                        && dialog.getListView().getCount() == 2);
        shadowOf(picker).clickOnItem(1);
        AlertDialog confirm = await(RemoteControllerActivityTest::latestDialog,
                dialog -> dialog != picker && dialog.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The search still filters to one row, and once the move lands that row ends with the
        // folder name after the separator.
        String moved = await(() -> rows(list), found -> found.size() == 1
                && found.get(0).endsWith("· Stores")).get(0);
        assertEquals("· Stores", moved.substring(moved.lastIndexOf('·')));
    }

    @Test
    public void aSecondNewFolderOpensItsEditorAndIsSaved() throws Exception {
        AndroidKeyStoreStandIn.install();
        BackendFixture.Account owner = BackendFixture.account("Owner");
        ControllerAccountStore.save(RuntimeEnvironment.getApplication(), owner.email(), owner.token());
        RemoteControllerActivity activity = Robolectric.buildActivity(RemoteControllerActivity.class)
                .setup().get();
        TextView status = activity.findViewById(R.id.controllerStatus);
        // Account ready in the status means the account has loaded, so the folder buttons act on
        // it.
        await(status::getText, shown -> activity.getString(R.string.account_ready).contentEquals(shown));
        for (String name : List.of("Lobby", "Yard")) {
            // Item 0 of the manage-folders list opens the new-folder editor, and running it twice
            // checks that the second create opens an editor too.
            activity.findViewById(R.id.controllerManageFoldersButton).performClick();
            shadowOf(latestDialog()).clickOnItem(0);
            AlertDialog editor = latestDialog();
            Screens.find(editor.getWindow().getDecorView(), EditText.class, "Folder name").setText(name);
            editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Each editor must close before the next round, so the next latestDialog is the new
            // one.
            await(editor::isShowing, showing -> !showing);
        }
        // A new PortalClient reads the folders from the backend, and sorting the names removes any
        // dependence on their order.
        assertEquals(List.of("Lobby", "Yard"), new PortalClient().deviceGroups(
                ControllerAccountStore.load(activity).token).stream()
                .map(PortalClient.DeviceGroup::name).sorted().toList());
    }

    @Test
    public void aTouchOnTheRemoteScreenArrivesAtTheHostAsATapThere() throws Exception {
        AndroidKeyStoreStandIn.install();
        BackendFixture.Account owner = BackendFixture.account("Owner");
        // One host is enrolled for the owner and runs inside the test, so the screen lists exactly
        // one device.
        ControllerTestHost host = new ControllerTestHost(
                ControllerTestHost.enroll(owner, "Front desk"), false);
        ControllerAccountStore.save(RuntimeEnvironment.getApplication(), owner.email(), owner.token());
        RemoteControllerActivity activity = Robolectric.buildActivity(RemoteControllerActivity.class)
                .setup().get();
        ListView list = activity.findViewById(R.id.controllerSavedDevices);
        await(() -> rows(list), found -> found.size() == 1);
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.controllerConnectSavedButton).performClick();
        ImageView screen = activity.findViewById(R.id.remoteScreenImage);
        // A drawable on the remote image means a first frame arrived, and the host must then have
        // received a frame_ack control message.
        await(screen::getDrawable, shown -> shown != null);
        assertEquals("frame_ack", new JSONObject(host.control("frame_ack")).getString("type"));

        // The 64x48 frame fits the view's width; a touch a quarter across and at mid-height of
        // the drawn image lands at (0.25, 0.5) on the remote screen.
        screen.layout(0, 0, 640, 960);
        // The 64x48 frame scaled to the 640-wide view is drawn 480 high and centred in 960, over
        // rows 240 to 720, so x 160/640 = 0.25 and y (480-240)/480 = 0.5.
        float x = 160, y = 480;
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up 60 ms apart at the same point form one short tap, which the host must
        // report as a single TAP command.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        ControlCommand tap = ControlMessageParser.parse(host.control("tap"));
        assertEquals(ControlCommand.Type.TAP, tap.type);
        assertEquals(0.25, tap.x, 0.01);
        assertEquals(0.5, tap.y, 0.01);
    }

    @Test
    public void leavingWhileASignInRunsDoesNotCrashWhenItAnswers() throws Exception {
        AndroidKeyStoreStandIn.install();
        BackendFixture.Account owner = BackendFixture.account("Owner");
        ActivityController<RemoteControllerActivity> controller =
                Robolectric.buildActivity(RemoteControllerActivity.class).setup();
        RemoteControllerActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.controllerAccountEmail)).setText(owner.email());
        ((EditText) activity.findViewById(R.id.controllerAccountPassword)).setText("long-enough-1");
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.controllerSignInButton).performClick();
        // The answer is posted, and the user leaves before the screen takes it; the device list
        // it then loads must not go to the stopped worker.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // The looper stays idle until the sign-in reply is posted; polling every 10 ms for up to
        // 30 seconds catches that moment without running the reply.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        // The activity is torn down with the reply still queued, and idling afterwards delivers it
        // to the destroyed screen.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The status still reads account ready, so the late reply was handled without a crash.
        assertEquals(activity.getString(R.string.account_ready),
                ((TextView) activity.findViewById(R.id.controllerStatus)).getText().toString());
    }

    private static AlertDialog latestDialog() {
        // Returns the most recent AlertDialog that Robolectric recorded, cast so the button and
        // list calls can be used.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf yields each item's toString, or "null" for a null item.
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /** Runs the main looper until the screen shows what the background requests brought. */
    private static <T> T await(Supplier<T> read, java.util.function.Predicate<T> done)
            throws InterruptedException {
        // The 30-second limit bounds the wait; when it passes, the last value read is returned and
        // the caller's assertion fails on it.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        T value = read.get();
        while (!done.test(value) && System.nanoTime() < end) {
            // Sleeping lets the background requests progress, and idling then runs whatever they
            // posted to the main thread before the next read.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            value = read.get();
        }
        return value;
    }
}
