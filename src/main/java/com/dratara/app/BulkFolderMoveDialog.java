/*
 * Walks the user through moving devices into a folder. A multi-choice dialog picks devices from a
 * snapshot of one page. A background fetch loads the folders (device groups) from the portal, and
 * a list dialog chooses one, with an extra first entry for ungrouped. The move then runs in the
 * background behind a progress dialog and ends with a toast and the refresh callback. Each
 * instance owns one single-thread worker that is shut down on cancel, when the folder dialog
 * detaches, after the move or after a failed fetch. Before any later UI step, active() checks that
 * the activity is alive and the token is still current.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.dratara.p2p.BulkMoveText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

final class BulkFolderMoveDialog {
    private final Activity activity;
    private final String token, language;
    private final Supplier<String> current;
    private final Runnable refresh;
    /**
     * Runs the folder fetch and the move one after the other; once shut down it accepts no new
     * tasks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PortalClient portal = new PortalClient();
    private BulkFolderMoveDialog(Activity activity, String token, Supplier<String> current, Runnable refresh) {
        // The first configured locale's language tag is the key for every BulkMoveText lookup this
        // dialog makes.
        this.activity = activity; this.token = token; this.current = current; this.refresh = refresh; language = activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    static void show(Activity activity, List<PortalClient.ControllerDevice> page,
                     String token, Supplier<String> current, Runnable refresh) {
        // A missing token or an empty page shows nothing and creates no worker.
        if (token == null || page.isEmpty()) return;
        // The copy fixes row order, so the checkbox indices in select keep matching the same
        // devices.
        new BulkFolderMoveDialog(activity, token, current, refresh).select(List.copyOf(page));
    }

    private String text(BulkMoveText.Key key) { return BulkMoveText.text(language, key); }
    /**
     * A dialog goes stale once the activity is finishing or destroyed, or the supplier's current
     * token differs from the one captured at show time.
     */
    private boolean active() { return !activity.isFinishing() && !activity.isDestroyed() && token.equals(current.get()); }

    private void select(List<PortalClient.ControllerDevice> rows) {
        // Shared with the multi-choice listener; index i tracks rows.get(i).
        boolean[] checked = new boolean[rows.size()];
        String[] labels = rows.stream().map(row -> row.alias + " · " + row.deviceId).toArray(String[]::new);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(text(BulkMoveText.Key.SELECT))
                .setMultiChoiceItems(labels, checked, (d, i, c) -> checked[i] = c)
                .setNegativeButton(android.R.string.cancel, (d, w) -> worker.shutdownNow())
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnCancelListener(d -> worker.shutdownNow());
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            List<String> ids = new ArrayList<>();
            // Device IDs are collected in row order; only checked rows are included.
            for (int i = 0; i < rows.size(); i++) if (checked[i]) ids.add(rows.get(i).deviceId);
            if (ids.isEmpty()) { Toast.makeText(activity, text(BulkMoveText.Key.EMPTY), Toast.LENGTH_SHORT).show(); return; }
            dialog.dismiss(); loadFolders(ids);
        });
    }

    private void loadFolders(List<String> ids) {
        // The network fetch runs on the worker, and the dialog is built back on the UI thread.
        worker.execute(() -> {
            try {
                List<PortalClient.DeviceGroup> groups = portal.deviceGroups(token);
                activity.runOnUiThread(() -> {
                    // A result that arrives after the activity closed or the token changed is
                    // dropped, and the worker is stopped.
                    if (!active()) { worker.shutdownNow(); return; }
                    String[] labels = new String[groups.size() + 1]; labels[0] = text(BulkMoveText.Key.UNGROUPED);
                    for (int i = 0; i < groups.size(); i++) labels[i + 1] = groups.get(i).name();
                    // Item 0 maps to a null groupId (ungrouped); item w maps to groups.get(w - 1),
                    // so w = 2 moves into the second fetched group.
                    AlertDialog folders = new AlertDialog.Builder(activity).setTitle(text(BulkMoveText.Key.FOLDER))
                            .setItems(labels, (d, w) -> move(ids, w == 0 ? null : groups.get(w - 1).groupId()))
                            .setNegativeButton(android.R.string.cancel, (d, w) -> worker.shutdownNow())
                            .setOnCancelListener(d -> worker.shutdownNow()).show();
                    // A chosen move is queued before the window goes, so shutdown() still lets it run.
                    folders.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override public void onViewAttachedToWindow(View v) { }
                        @Override public void onViewDetachedFromWindow(View v) { worker.shutdown(); }
                    });
                });
            } catch (Exception ignored) { failed(); }
        });
    }

    private void move(List<String> ids, String groupId) {
        // Re-checked at click time because the folder list may stay open while the session
        // changes.
        if (!active()) { worker.shutdownNow(); return; }
        // The progress dialog cannot be cancelled, so the user waits for the single move call to
        // finish.
        AlertDialog progress = new AlertDialog.Builder(activity).setMessage(text(BulkMoveText.Key.WORKING))
                .setCancelable(false).create();
        progress.show();
        worker.execute(() -> {
            boolean ok = false;
            // The finally block shuts the worker down whether or not the move succeeded, so this
            // instance runs no further tasks.
            try { portal.moveDevicesToGroup(token, ids, groupId); ok = true; }
            catch (Exception ignored) { } finally { worker.shutdown(); }
            // An effectively final copy of ok is needed to use it inside the UI lambda.
            boolean succeeded = ok;
            activity.runOnUiThread(() -> {
                // The progress dialog is closed even when the token changed; the toast and refresh
                // happen only while still active.
                if (!activity.isDestroyed()) progress.dismiss();
                if (!active()) return;
                Toast.makeText(activity, text(succeeded ? BulkMoveText.Key.DONE : BulkMoveText.Key.FAILED),
                        Toast.LENGTH_LONG).show();
                refresh.run();
            });
        });
    }

    /**
     * Runs on the worker thread after a failed fetch; the toast is posted to the UI thread and
     * skipped if the dialog went stale.
     */
    private void failed() {
        worker.shutdown();
        activity.runOnUiThread(() -> {
            if (active()) Toast.makeText(activity, text(BulkMoveText.Key.FAILED), Toast.LENGTH_LONG).show();
        });
    }
}
