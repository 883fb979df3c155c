package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowAlertDialog;

/** The signed-in controller's saved devices: search and folders change what the list shows. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerActivityTest {
    @Test
    public void searchAndAFolderMoveChangeTheListedDevices() throws Exception {
        AndroidKeyStoreStandIn.install();
        BackendFixture.Account owner = BackendFixture.account("Owner");
        for (String alias : List.of("Front desk", "Back office", "Warehouse")) {
            BackendFixture.request("POST", "/api/v1/devices/enroll", owner.token(), new JSONObject()
                    .put("deviceId", String.valueOf(100_000_000 + (int) (Math.random() * 899_999_999)))
                    .put("alias", alias).put("appVersion", "1.1.3"));
        }
        ControllerAccountStore.save(RuntimeEnvironment.getApplication(), owner.email(), owner.token());
        RemoteControllerActivity activity = Robolectric.buildActivity(RemoteControllerActivity.class)
                .setup().get();
        ListView list = activity.findViewById(R.id.controllerSavedDevices);
        assertEquals(3, await(() -> rows(list), found -> found.size() == 3).size());

        EditText search = activity.findViewById(R.id.controllerDeviceSearch);
        search.setText("ware");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("Warehouse"), await(() -> rows(list), found -> found.size() == 1)
                .stream().map(row -> row.substring(0, row.indexOf(" ("))).toList());

        BackendFixture.request("POST", "/api/v1/device-groups",
                ControllerAccountStore.load(activity).token, new JSONObject().put("name", "Stores"));
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.controllerMoveDeviceButton).performClick();
        AlertDialog picker = await(RemoteControllerActivityTest::latestDialog,
                dialog -> dialog != null && dialog.getListView() != null
                        && dialog.getListView().getCount() == 2);
        shadowOf(picker).clickOnItem(1);
        AlertDialog confirm = await(RemoteControllerActivityTest::latestDialog,
                dialog -> dialog != picker && dialog.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String moved = await(() -> rows(list), found -> found.size() == 1
                && found.get(0).endsWith("· Stores")).get(0);
        assertEquals("· Stores", moved.substring(moved.lastIndexOf('·')));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /** Runs the main looper until the screen shows what the background requests brought. */
    private static <T> T await(Supplier<T> read, java.util.function.Predicate<T> done)
            throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        T value = read.get();
        while (!done.test(value) && System.nanoTime() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            value = read.get();
        }
        return value;
    }
}
