/*
 * Builds the create, rename, delete and move-to-folder dialogs and runs their portal calls through
 * a ControllerFolderWorkflow. The workflow gets a daemon worker thread, a UI-thread poster and a
 * check of which Form is showing. Every dialog goes through show, which dismisses the previous one
 * and issues a new Form, and the result callbacks and click handlers check that their Form is
 * still current so that stale results are dropped. If the user dismisses the current dialog
 * outside show, the whole helper closes, after which active is false and create, manage and move
 * do nothing. A successful change shows a toast, closes the helper, then runs refresh.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Shows the dialogs for creating, renaming, deleting and moving device folders. */
final class ControllerFolderDialogs implements AutoCloseable {
    private final Activity activity;
    private final PortalClient portal = new PortalClient();
    /**
     * One daemon thread, so portal calls run one after another and do not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "front-support-android-folder");
        thread.setDaemon(true);
        return thread;
    });
    private final ControllerFolderWorkflow workflow;
    private final BooleanSupplier current;
    private final Runnable refresh;
    private final String language;
    /**
     * The dialog now on screen and the Form issued for it; show and close are the only places that
     * change both.
     */
    private AlertDialog dialog;
    private ControllerFolderWorkflow.Form dialogForm;
    /**
     * Set only while show dismisses the outgoing dialog, so that dismissal retires its Form
     * without closing the helper.
     */
    private boolean switching;
    /**
     * Volatile so that a close made on one thread is seen by active on any other thread.
     */
    private volatile boolean closed;

    ControllerFolderDialogs(Activity activity, String token, BooleanSupplier current, Runnable refresh) {
        this.activity = activity;
        this.current = current;
        this.refresh = refresh;
        this.language = LanguageManager.currentTag(activity);
        // Maps each request kind to one portal call and converts the portal's DeviceGroup into a
        // workflow Group. LIST fills the group list, CREATE and RENAME return the resulting group,
        // and DELETE and MOVE return an empty receipt.
        ControllerFolderWorkflow.Session session = new ControllerFolderWorkflow.Session() {
            @Override public boolean current() { return active(); }
            @Override public ControllerFolderWorkflow.Receipt request(
                    ControllerFolderWorkflow.Request request) throws Exception {
                switch (request.kind()) {
                    case LIST:
                        List<ControllerFolderWorkflow.Group> groups = new ArrayList<>();
                        for (PortalClient.DeviceGroup group : portal.deviceGroups(token)) {
                            groups.add(new ControllerFolderWorkflow.Group(group.groupId(), group.name()));
                        }
                        return new ControllerFolderWorkflow.Receipt(groups, null);
                    case CREATE:
                        PortalClient.DeviceGroup created = portal.createDeviceGroup(token, request.name());
                        return new ControllerFolderWorkflow.Receipt(Collections.emptyList(),
                                new ControllerFolderWorkflow.Group(created.groupId(), created.name()));
                    case RENAME:
                        PortalClient.DeviceGroup renamed = portal.renameDeviceGroup(
                                token, request.target(), request.name());
                        return new ControllerFolderWorkflow.Receipt(Collections.emptyList(),
                                new ControllerFolderWorkflow.Group(renamed.groupId(), renamed.name()));
                    case DELETE:
                        portal.deleteDeviceGroup(token, request.target());
                        return new ControllerFolderWorkflow.Receipt(Collections.emptyList(), null);
                    case MOVE:
                        portal.moveDeviceToGroup(token, request.target(), request.folder());
                        return new ControllerFolderWorkflow.Receipt(Collections.emptyList(), null);
                }
                // Reached only for a kind that matches none of the cases above.
                throw new IncompatibleClassChangeError();
            }
        };
        this.workflow = new ControllerFolderWorkflow(session, worker, activity::runOnUiThread, this::showing);
    }

    /**
     * False once the helper is closed, the host reports that it is no longer current, or the
     * activity is finishing or destroyed.
     */
    private boolean active() {
        return !closed && current.getAsBoolean() && !activity.isFinishing() && !activity.isDestroyed();
    }

    private boolean showing(ControllerFolderWorkflow.Form form) {
        return dialogForm == form && dialog != null && dialog.isShowing();
    }

    /**
     * The workflow decides whether a click belongs to the form, given whether it came from the
     * dialog now stored and whether that dialog is showing.
     */
    private boolean owns(DialogInterface trigger, ControllerFolderWorkflow.Form form) {
        return workflow.currentDialog(form, dialog == trigger, dialog != null && dialog.isShowing());
    }

    private String t(ControllerFolderText.Key key) { return ControllerFolderText.text(language, key); }

    void create() { if (active()) editor(null); }

    /**
     * Loads the folders first; an empty list shows a message instead of the picker.
     */
    void manage() {
        if (!active()) return;
        folders(groups -> {
            if (groups.isEmpty()) { message(t(ControllerFolderText.Key.EMPTY)); return; }
            String[] labels = groups.stream().map(ControllerFolderWorkflow.Group::name).toArray(String[]::new);
            // A one-element array, because the click lambda needs the Form, which exists only
            // after show returns.
            ControllerFolderWorkflow.Form[] form = new ControllerFolderWorkflow.Form[1];
            AlertDialog picker = new AlertDialog.Builder(activity).setTitle(t(ControllerFolderText.Key.MANAGE))
                    .setItems(labels, (d, i) -> { if (owns(d, form[0]) && i >= 0 && i < groups.size()) options(groups.get(i)); })
                    .setNegativeButton(android.R.string.cancel, null).create();
            // The picker's item click calls options, whose show replaces this picker while
            // switching is set, so the picker's own dismissal does not close the helper.
            form[0] = show(picker);
        });
    }

    void move(String deviceId) {
        if (!active()) return;
        // Validates the device id before any folder is loaded.
        new ControllerFolderWorkflow.Request(ControllerFolderWorkflow.Kind.MOVE, deviceId, null, null);
        folders(groups -> {
            // Index 0 is the "ungrouped" choice, so folders shift by one. With folders A and B,
            // the labels are [ungrouped, A, B]; tapping 2 moves the device to groups.get(1), which
            // is B, and tapping 0 passes null.
            String[] labels = new String[groups.size() + 1];
            labels[0] = t(ControllerFolderText.Key.UNGROUPED);
            for (int i = 0; i < groups.size(); i++) labels[i + 1] = groups.get(i).name();
            ControllerFolderWorkflow.Form[] form = new ControllerFolderWorkflow.Form[1];
            AlertDialog picker = new AlertDialog.Builder(activity).setTitle(t(ControllerFolderText.Key.MOVE))
                    .setItems(labels, (d, i) -> {
                        if (owns(d, form[0]) && i >= 0 && i <= groups.size())
                            moveConfirm(deviceId, i == 0 ? null : groups.get(i - 1));
                    })
                    .setNegativeButton(android.R.string.cancel, null).create();
            form[0] = show(picker);
        });
    }

    /**
     * Shows a cancellable progress dialog and lists the folders. If the user cancels, the
     * dismissal closes the helper, and the Form check keeps next from running on a late result.
     */
    private void folders(Consumer<List<ControllerFolderWorkflow.Group>> next) {
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setMessage(t(ControllerFolderText.Key.LOADING))
                .setNegativeButton(android.R.string.cancel, null).create();
        ControllerFolderWorkflow.Form form = show(progress);
        workflow.run(form, new ControllerFolderWorkflow.Request(ControllerFolderWorkflow.Kind.LIST, null, null, null),
                receipt -> {
            if (workflow.current(form)) next.accept(receipt.groups());
        }, e -> failed(form, e));
    }

    private void options(ControllerFolderWorkflow.Group group) {
        ControllerFolderWorkflow.Form[] form = new ControllerFolderWorkflow.Form[1];
        form[0] = show(new AlertDialog.Builder(activity).setTitle(group.name())
                .setMessage(t(ControllerFolderText.Key.OWNERSHIP))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(t(ControllerFolderText.Key.DELETE), (d, w) -> {
                    if (owns(d, form[0])) deleteConfirm(group); })
                .setPositiveButton(t(ControllerFolderText.Key.RENAME), (d, w) -> {
                    if (owns(d, form[0])) editor(group); }).create());
    }

    /**
     * With existing null this creates a folder; otherwise it renames existing, starting with its
     * current name.
     */
    private void editor(ControllerFolderWorkflow.Group existing) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(padding, 0, padding, 0);
        TextView hint = new TextView(activity);
        hint.setText(t(ControllerFolderText.Key.OWNERSHIP));
        box.addView(hint);
        EditText name = new EditText(activity);
        name.setSingleLine(true);
        // Caps typing at 80 characters; whether a name is accepted is decided when the Request is
        // built.
        name.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(80)});
        name.setHint(t(ControllerFolderText.Key.NAME));
        name.setContentDescription(t(ControllerFolderText.Key.NAME));
        if (existing != null) name.setText(existing.name());
        box.addView(name);
        AlertDialog editor = new AlertDialog.Builder(activity)
                .setTitle(t(existing == null ? ControllerFolderText.Key.CREATE : ControllerFolderText.Key.RENAME))
                .setView(box).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t(ControllerFolderText.Key.SAVE), null).create();
        ControllerFolderWorkflow.Form form = show(editor);
        // A null Form means the helper was inactive and the editor was dismissed at once, so there
        // is no live button to wire up.
        if (form == null) return;
        Button save = editor.getButton(AlertDialog.BUTTON_POSITIVE);
        // Setting the listener after show keeps the dialog open on Save, so errors can appear in
        // place. The builder's null listener alone would dismiss it.
        save.setOnClickListener(v -> {
            // Ignores clicks from a dialog that has been replaced, dismissed or retired.
            if (!workflow.current(form) || dialog != editor || !editor.isShowing()) return;
            try {
                // The Request constructor rejects an invalid name with IllegalArgumentException,
                // which is shown as a field error without sending anything.
                ControllerFolderWorkflow.Request request = new ControllerFolderWorkflow.Request(existing == null
                        ? ControllerFolderWorkflow.Kind.CREATE : ControllerFolderWorkflow.Kind.RENAME,
                        existing == null ? null : existing.id(), name.getText().toString(), null);
                // Disabled while the call runs to stop double submits. On error they are
                // re-enabled only if the Form is still current, since a replaced dialog must stay
                // untouched.
                editor.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                name.setEnabled(false);
                workflow.run(form, request, receipt -> done(form), error -> {
                    if (workflow.current(form)) {
                        editor.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        name.setEnabled(true);
                    }
                    failed(form, error);
                });
            } catch (IllegalArgumentException invalid) {
                name.setError(t(ControllerFolderText.Key.INVALID));
            }
        });
    }

    private void deleteConfirm(ControllerFolderWorkflow.Group group) {
        AlertDialog warning = new AlertDialog.Builder(activity).setTitle(group.name())
                .setMessage(t(ControllerFolderText.Key.DELETE_WARNING) + "\n\n"
                        + t(ControllerFolderText.Key.OWNERSHIP))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t(ControllerFolderText.Key.DELETE), null).create();
        ControllerFolderWorkflow.Form form = show(warning);
        if (form == null) return;
        warning.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Same stale-click guard as the editor, with the same disable-and-restore handling
            // around the delete call.
            if (!workflow.current(form) || dialog != warning || !warning.isShowing()) return;
            warning.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            workflow.run(form, new ControllerFolderWorkflow.Request(ControllerFolderWorkflow.Kind.DELETE,
                    group.id(), null, null),
                    receipt -> done(form), error -> {
                        if (workflow.current(form)) warning.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setEnabled(true);
                        failed(form, error);
                    });
        });
    }

    private void moveConfirm(String deviceId, ControllerFolderWorkflow.Group group) {
        AlertDialog warning = new AlertDialog.Builder(activity).setTitle(t(ControllerFolderText.Key.MOVE))
                .setMessage((group == null ? t(ControllerFolderText.Key.UNGROUPED) : group.name())
                        + "\n\n" + t(ControllerFolderText.Key.OWNERSHIP))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t(ControllerFolderText.Key.SAVE), null).create();
        ControllerFolderWorkflow.Form form = show(warning);
        if (form == null) return;
        Button save = warning.getButton(AlertDialog.BUTTON_POSITIVE);
        save.setOnClickListener(v -> {
            if (!workflow.current(form) || dialog != warning || !warning.isShowing()) return;
            warning.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // A null folder id asks the portal to move the device out of every folder.
            workflow.run(form, new ControllerFolderWorkflow.Request(ControllerFolderWorkflow.Kind.MOVE, deviceId,
                    null, group == null ? null : group.id()), receipt -> done(form), error -> {
                if (workflow.current(form)) warning.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                failed(form, error);
            });
        });
    }

    private ControllerFolderWorkflow.Form show(AlertDialog next) {
        // When inactive, the new dialog is dismissed and null is returned; callers must check for
        // null before touching its buttons.
        if (!active()) { next.dismiss(); return null; }
        switching = true;
        try { if (dialog != null) dialog.dismiss(); } finally { switching = false; }
        ControllerFolderWorkflow.Form form = workflow.form();
        dialog = next;
        dialogForm = form;
        // Retiring the Form drops any late result for this dialog. A dismissal that did not come
        // from show (back, cancel, tapping outside) while this dialog is still current closes the
        // whole helper.
        next.setOnDismissListener(d -> {
            form.retire();
            if (!switching && dialog == next) close();
        });
        next.show();
        return form;
    }

    private void done(ControllerFolderWorkflow.Form form) {
        if (!workflow.current(form)) return;
        // Read before close, because close sets closed and active would then always be false. The
        // activity is checked again after close because refresh runs only once the helper is shut.
        boolean shouldRefresh = active();
        Toast.makeText(activity, t(ControllerFolderText.Key.DONE), Toast.LENGTH_LONG).show();
        close();
        if (shouldRefresh && current.getAsBoolean() && !activity.isFinishing()
                && !activity.isDestroyed()) refresh.run();
    }

    private void failed(ControllerFolderWorkflow.Form form, Exception e) {
        if (!workflow.current(form)) return;
        // 401, 403 and 404 count as denied; any other status or exception counts as failed. For
        // example, 404 shows the denied text and 500 shows the failed text.
        boolean denied = e instanceof PortalClient.PortalException denial
                && (denial.status == 401 || denial.status == 403 || denial.status == 404);
        // The message is replaced in the dialog that is now showing and is also shown as a toast.
        if (dialog != null) dialog.setMessage(t(denied
                ? ControllerFolderText.Key.DENIED : ControllerFolderText.Key.FAILED));
        Toast.makeText(activity, t(denied
                ? ControllerFolderText.Key.DENIED : ControllerFolderText.Key.FAILED),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Goes through show, so it replaces the progress dialog, and dismissing it closes the helper.
     */
    private void message(String value) {
        show(new AlertDialog.Builder(activity).setMessage(value)
                .setPositiveButton(android.R.string.ok, null).create());
    }

    /**
     * Closing twice does nothing. The workflow is closed, the in-flight portal request is
     * cancelled and the worker is interrupted before any dialog is touched.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        workflow.close();
        portal.cancelInFlightRequest();
        worker.shutdownNow();
        AlertDialog previous = dialog;
        // Cleared before the dismiss, so the dismiss listener no longer finds its dialog current,
        // and showing is false from here on.
        dialog = null;
        dialogForm = null;
        if (previous != null && previous.isShowing()) previous.dismiss();
    }
}
