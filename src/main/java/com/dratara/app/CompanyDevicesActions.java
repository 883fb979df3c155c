/*
 * Runs the device-management dialogs for one company inventory snapshot: a per-device action menu,
 * unassign and revoke confirmations, multi-device selection, recipient and profile choice, and a
 * final review before a grant batch. At most one dialog is owned at a time through own() and
 * dismiss(), and each button handler re-checks ownership, revision, account and scope before
 * acting. Confirmed changes go through write() or loadRecipients(): custody.submit() claims a
 * scope, a single background worker performs the portal calls, and results return to the UI thread
 * only while that scope is still dispatched. Errors and rejected tasks all end in failed().
 * dispose() tears everything down.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratara.p2p.CompanyAccessPlan;
import com.dratara.p2p.CompanyExperienceText;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Bound to one owner and snapshot for its lifetime; after dispose() the worker rejects new tasks,
 * and the submit paths catch that and route it to failed().
 */
final class CompanyDevicesActions {
    /**
     * An action receives the owner token and a supplier that stays true only while the submitted
     * scope is still dispatched and the stored account still matches, so long portal work can stop
     * partway.
     */
    private interface Write {
        void run(String token, BooleanSupplier current) throws Exception;
    }

    private final Activity activity;
    private final String language;
    private final CompanyDevicesModel.Owner owner;
    private final CompanyDevicesModel.Snapshot snapshot;
    private final BooleanSupplier ownerCurrentOnUi;
    private final Consumer<String> status;
    private final Runnable changed;
    private final Runnable confirmed;
    private final Runnable accountExpired;
    private final Consumer<String> connect;
    /**
     * One thread, so recipient loads and writes run one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PortalClient portal = new PortalClient();
    /**
     * Tracks which scope is current, submitted, dispatched and settled; every dialog and worker
     * step checks it before acting.
     */
    private final CompanyDevicesModel.Custody custody;
    /**
     * The single dialog this object owns; dialogRevision increases on every own() call, so a
     * handler from an earlier dialog fails dialogCurrent().
     */
    private AlertDialog confirmation;
    private long dialogRevision;

    CompanyDevicesActions(Activity activity, String language, CompanyDevicesModel.Owner owner,
            CompanyDevicesModel.Snapshot snapshot, BooleanSupplier ownerCurrentOnUi,
            Consumer<String> status, Runnable changed,
            Runnable confirmed, Runnable accountExpired, Consumer<String> connect) {
        // Rejects a null owner or snapshot, and any snapshot whose company or actor role differs
        // from the owner's, so all later checks compare against matching data.
        if (owner == null || snapshot == null || !owner.companyId().equals(snapshot.companyId())
                || !owner.role().equals(snapshot.actorRole())) {
            throw new IllegalArgumentException("Original company inventory required");
        }
        this.activity = activity;
        this.language = language;
        this.owner = owner;
        this.snapshot = snapshot;
        this.ownerCurrentOnUi = ownerCurrentOnUi;
        this.status = status;
        this.changed = changed;
        this.confirmed = confirmed;
        this.accountExpired = accountExpired;
        this.connect = connect;
        this.custody = new CompanyDevicesModel.Custody(owner);
    }

    /**
     * These three helpers look up localized text for the fixed language in three separate
     * catalogs.
     */
    private String t(CompanyUiText.Key key) {
        return CompanyUiText.text(language, key);
    }

    private String x(CompanyExperienceText.Key key) {
        return CompanyExperienceText.text(language, key);
    }

    private String message(CompanyDevicesText.Key key) {
        return CompanyDevicesText.text(language, key);
    }

    /**
     * Converts density-independent units to pixels, for example dp(20) at density 2.0 gives 40.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Reloads the stored session on every call; a missing session, a different token or a
     * different normalized email makes the account stale. It is called from both the worker and
     * the UI thread.
     */
    private boolean accountCurrent() {
        ControllerAccountStore.Session account = ControllerAccountStore.load(activity);
        return account != null && owner.token().equals(account.token)
                && owner.email().equals(CompanyTeamMembersModel.normalizeEmail(account.email));
    }

    /**
     * Omits the Activity checks, so the worker thread can use it.
     */
    private boolean currentWorker(CompanyDevicesModel.Scope scope) {
        return custody.current(scope) && accountCurrent();
    }

    /**
     * Adds the Activity lifecycle checks and the host's own currency check on top of
     * currentWorker(); it is used from UI-thread callbacks.
     */
    private boolean currentOnUi(CompanyDevicesModel.Scope scope) {
        return !activity.isFinishing() && !activity.isDestroyed()
                && currentWorker(scope) && ownerCurrentOnUi.getAsBoolean();
    }

    /**
     * Gates every entry point: custody must be ready and its current scope must still pass the UI
     * checks.
     */
    private boolean ready() {
        return custody.ready() && currentOnUi(custody.scope());
    }

    boolean canAssign() {
        return ready() && snapshot.canAssign();
    }

    boolean canSelect() {
        return ready() && snapshot.legacyAccess();
    }

    /**
     * A click counts only if this exact dialog is still owned at the same revision, is still
     * showing, and both the current scope and the scope captured when the dialog opened are still
     * valid.
     */
    private boolean dialogCurrent(AlertDialog dialog, long revision, CompanyDevicesModel.Scope scope) {
        return confirmation == dialog && dialogRevision == revision && dialog.isShowing()
                && ready() && currentOnUi(scope);
    }

    /**
     * Dismisses any earlier dialog first, so only one is ever owned. The dismiss listener clears
     * the field only while it still points at this dialog, so a late dismissal of an old dialog
     * cannot clear a newer one.
     */
    private long own(AlertDialog dialog) {
        dismiss();
        confirmation = dialog;
        long revision = ++dialogRevision;
        dialog.setOnDismissListener(ignored -> {
            if (confirmation == dialog) confirmation = null;
        });
        return revision;
    }

    /**
     * The field is cleared before calling dismiss(), so the old dialog's listener sees a different
     * owner and leaves it alone.
     */
    private void dismiss() {
        AlertDialog old = confirmation;
        confirmation = null;
        if (old != null) old.dismiss();
    }

    private LinearLayout form() {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(12), dp(20), dp(12));
        return body;
    }

    private TextView label(String value) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextSize(15);
        label.setPadding(0, dp(8), 0, dp(8));
        return label;
    }

    private ScrollView scroll(LinearLayout body) {
        ScrollView view = new ScrollView(activity);
        view.setFillViewport(true);
        view.addView(body);
        return view;
    }

    /**
     * Runs only in the devices section. Labels and actions are parallel lists, so a click index
     * maps to its action; for example, with grant allowed and unassign not, index 1 opens the
     * recipient load.
     */
    void device(String deviceId) {
        if (!ready() || !owner.section().equals("devices")) return;
        CompanyDevicesModel.Device target = snapshot.device(deviceId);
        if (target == null) return;
        CompanyDevicesModel.Scope scope = custody.scope();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(t(CompanyUiText.Key.CONNECT));
        actions.add(() -> connect.accept(target.deviceId()));
        if (snapshot.canGrant(target)) {
            labels.add(t(CompanyUiText.Key.GRANT));
            actions.add(() -> loadRecipients(scope, Collections.singletonList(target)));
        }
        if (snapshot.canUnassign(target)) {
            labels.add(t(CompanyUiText.Key.UNASSIGN));
            actions.add(() -> unassign(scope, target));
        }
        // The items get no builder listener; the list view's listener is installed on show so that
        // every click passes through the re-checks below.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(target.alias() + " · " + target.deviceId())
                .setItems(labels.toArray(new String[0]), null)
                .create();
        long revision = own(dialog);
        dialog.setOnShowListener(ignored -> dialog.getListView().setOnItemClickListener((parent, view, index, id) -> {
            // The snapshot is compared by identity, so the menu only acts while the snapshot still
            // returns this same Device object.
            if (!dialogCurrent(dialog, revision, scope)
                    || snapshot.device(target.deviceId()) != target) {
                dialog.dismiss();
                return;
            }
            // Ignores any index outside the action list instead of failing.
            if (index < 0 || index >= actions.size()) {
                dialog.dismiss();
                return;
            }
            dialog.dismiss();
            actions.get(index).run();
        }));
        dialog.show();
    }

    /**
     * Re-validates because it runs later, from a menu click, when state may have changed.
     */
    private void unassign(CompanyDevicesModel.Scope scope, CompanyDevicesModel.Device target) {
        if (!ready() || !currentOnUi(scope) || !snapshot.canUnassign(target)) return;
        LinearLayout body = form();
        body.addView(label(target.alias() + " · " + target.deviceId()));
        body.addView(label(message(CompanyDevicesText.Key.UNASSIGN_HELP)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(t(CompanyUiText.Key.UNASSIGN)).setView(scroll(body))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t(CompanyUiText.Key.UNASSIGN), null)
                .create();
        long revision = own(dialog);
        CompanyDevicesModel.Device pinned = target;
        // Setting the listener on the button after show replaces the default auto-close; the
        // handler dismisses the dialog itself, only after its checks pass.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!dialogCurrent(dialog, revision, scope) || !snapshot.canUnassign(pinned)) {
                dialog.dismiss();
                return;
            }
            dialog.dismiss();
            // An unassign passes no grant, an empty recipient and no permissions.
            write(scope, (token, current) -> portal.changeCompanyDevice(token, snapshot, pinned, null,
                    "unassign", "", Collections.emptyList(), current));
        }));
        dialog.show();
    }

    /**
     * Runs only in the grants section; the grant is used only after canRevoke() accepts it.
     */
    void grant(String deviceId, String email) {
        if (!ready() || !owner.section().equals("grants")) return;
        CompanyDevicesModel.Grant target = snapshot.grant(deviceId, email);
        if (!snapshot.canRevoke(target)) return;
        CompanyDevicesModel.Scope scope = custody.scope();
        LinearLayout body = form();
        body.addView(label(target.email() + "\n" + target.deviceId()));
        body.addView(label(t(CompanyUiText.Key.REVOKE_WARNING)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(t(CompanyUiText.Key.REVOKE)).setView(scroll(body))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t(CompanyUiText.Key.REVOKE), null)
                .create();
        long revision = own(dialog);
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!dialogCurrent(dialog, revision, scope) || !snapshot.canRevoke(target)) {
                dialog.dismiss();
                return;
            }
            dialog.dismiss();
            // The device is looked up again when the action runs on the worker, and is passed with
            // the grant being revoked.
            write(scope, (token, current) -> portal.changeCompanyDevice(token, snapshot,
                    snapshot.device(target.deviceId()), target, "revoke", "",
                    Collections.emptyList(), current));
        }));
        dialog.show();
    }

    /**
     * Keeps only known, grantable devices and drops repeats; for example, ids ["a","a","b"] with b
     * not grantable yield [a].
     */
    void select(List<String> visibleIds) {
        if (!canSelect() || !owner.section().equals("devices")) return;
        List<CompanyDevicesModel.Device> values = new ArrayList<>();
        for (String id : visibleIds) {
            CompanyDevicesModel.Device target = snapshot.device(id);
            if (target != null && snapshot.canGrant(target) && !values.contains(target)) values.add(target);
        }
        // With nothing to share, a status message is shown instead of an empty dialog.
        if (values.isEmpty()) {
            status.accept(t(CompanyUiText.Key.EMPTY_DEVICES));
            return;
        }
        List<CompanyDevicesModel.Device> devices = Collections.unmodifiableList(values);
        CompanyDevicesModel.Scope scope = custody.scope();
        // Shared between the multi-choice listener, which records each toggle, and the positive
        // handler; all entries start unchecked.
        boolean[] checked = new boolean[devices.size()];
        String[] labels = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) labels[i] = devices.get(i).alias() + " · " + devices.get(i).deviceId();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(x(CompanyExperienceText.Key.SELECT_DEVICES))
                .setMultiChoiceItems(labels, checked, (d, position, on) -> checked[position] = on)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(x(CompanyExperienceText.Key.SHARE_SELECTED), null)
                .create();
        long revision = own(dialog);
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!dialogCurrent(dialog, revision, scope)) {
                dialog.dismiss();
                return;
            }
            List<CompanyDevicesModel.Device> selected = new ArrayList<>();
            for (int i = 0; i < checked.length; i++) if (checked[i]) selected.add(devices.get(i));
            // An empty selection or more than 100 devices shows the limit message and leaves the
            // dialog open; for example, 101 checked devices are refused.
            if (selected.isEmpty() || selected.size() > 100) {
                status.accept(x(CompanyExperienceText.Key.LIMIT));
                return;
            }
            dialog.dismiss();
            loadRecipients(scope, Collections.unmodifiableList(selected));
        }));
        dialog.show();
    }

    /**
     * Fetches the team members on the worker before a recipient can be chosen. Every target must
     * still be grantable; one failure aborts the whole load without a message.
     */
    private void loadRecipients(CompanyDevicesModel.Scope opening,
            List<CompanyDevicesModel.Device> targets) {
        if (!ready() || !currentOnUi(opening) || !snapshot.legacyAccess() || targets.isEmpty()
                || targets.size() > 100) return;
        for (CompanyDevicesModel.Device target : targets) if (!snapshot.canGrant(target)) return;
        // A null result means custody declined the scope, so nothing is started and no busy state
        // is shown.
        CompanyDevicesModel.Scope submitted = custody.submit(opening);
        if (submitted == null) return;
        dismiss();
        changed.run();
        status.accept(t(CompanyUiText.Key.BUSY));
        try {
            worker.execute(() -> {
                try {
                    // Checked again on the worker, because the scope or account may have changed
                    // while the task was queued.
                    if (!custody.dispatched(submitted) || !currentWorker(submitted)) {
                        throw new IOException("Original grant recipients retired");
                    }
                    // The supplier lets the portal call stop once the scope stops being dispatched
                    // or the account changes.
                    CompanyTeamMembersModel.Snapshot members = portal.companyTeamMembers(
                            owner.token(), owner.companyId(), owner.role(), owner.email(),
                            () -> custody.dispatched(submitted) && currentWorker(submitted));
                    // A managed team, or no right to invite, turns into an IOException so the
                    // normal failure path reports it.
                    if (members.managed() || !members.canInvite()) {
                        throw new IOException("Legacy device grants are not current");
                    }
                    // The result is applied only if the scope is still dispatched on the UI
                    // thread; otherwise it is dropped silently.
                    activity.runOnUiThread(() -> {
                        if (currentOnUi(submitted) && custody.dispatched(submitted)) {
                            custody.settled(submitted, true);
                            changed.run();
                            chooseRecipient(submitted, targets, members);
                        }
                    });
                } catch (Exception error) {
                    failed(submitted, error);
                }
            });
        } catch (RejectedExecutionException closing) {
            failed(submitted, closing);
        }
    }

    private void chooseRecipient(CompanyDevicesModel.Scope scope,
            List<CompanyDevicesModel.Device> targets,
            CompanyTeamMembersModel.Snapshot members) {
        // Only active members whose role maps to at least one access profile are offered.
        if (!ready() || !currentOnUi(scope) || members.managed()) return;
        List<CompanyTeamMembersModel.Member> candidates = new ArrayList<>();
        for (CompanyTeamMembersModel.Member member : members.members()) {
            if (member.status().equals("ACTIVE") && !CompanyAccessPlan.profilesFor(member.role()).isEmpty()) {
                candidates.add(member);
            }
        }
        if (candidates.isEmpty()) {
            status.accept(x(CompanyExperienceText.Key.NO_MEMBERS));
            return;
        }
        LinearLayout body = form();
        body.addView(label(targets.size() + " " + x(CompanyExperienceText.Key.SELECTED)));
        Spinner member = new Spinner(activity);
        List<String> names = new ArrayList<>();
        for (CompanyTeamMembersModel.Member target : candidates) {
            names.add(target.email() + " · " + CompanyUiText.code(language, target.role()));
        }
        member.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, names));
        member.setContentDescription(t(CompanyUiText.Key.EMAIL));
        body.addView(member);
        Spinner profile = new Spinner(activity);
        profile.setContentDescription(t(CompanyUiText.Key.PERMISSIONS));
        body.addView(profile);
        CheckBox manage = new CheckBox(activity);
        manage.setText(t(CompanyUiText.Key.MANAGE));
        body.addView(manage);
        List<CompanyAccessPlan.Profile> available = new ArrayList<>();
        // Only profiles that every selected device permits are offered for the chosen member.
        member.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int index, long id) {
                // The manage checkbox is reset on each member change and can only be enabled for
                // ADMIN members.
                manage.setChecked(false);
                manage.setEnabled(candidates.get(index).role().equals("ADMIN"));
                available.clear();
                // A profile is offered only if every target has all its permissions; for example,
                // a profile needing P and Q is dropped when one device lacks Q.
                for (CompanyAccessPlan.Profile value : CompanyAccessPlan.profilesFor(candidates.get(index).role())) {
                    boolean permitted = true;
                    for (CompanyDevicesModel.Device device : targets) {
                        if (!device.permissions().containsAll(value.permissions())) permitted = false;
                    }
                    if (permitted) available.add(value);
                }
                List<String> labels = new ArrayList<>();
                for (CompanyAccessPlan.Profile value : available) {
                    labels.add(CompanyExperienceText.profile(language, value));
                }
                // The adapter is rebuilt so its labels line up by index with `available`. A
                // Spinner also reports its initial selection, which fills this list before the
                // first click.
                profile.setAdapter(new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_dropdown_item, labels));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(x(CompanyExperienceText.Key.SHARE_SELECTED)).setView(scroll(body))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(x(CompanyExperienceText.Key.REVIEW), null)
                .create();
        long revision = own(dialog);
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!dialogCurrent(dialog, revision, scope) || members.managed()) {
                dialog.dismiss();
                return;
            }
            // A position is -1 when nothing is selected; with an empty profile list the click does
            // nothing and the dialog stays open.
            int m = member.getSelectedItemPosition();
            int p = profile.getSelectedItemPosition();
            if (m < 0 || m >= candidates.size() || p < 0 || p >= available.size()) return;
            CompanyTeamMembersModel.Member recipient = candidates.get(m);
            CompanyAccessPlan.Profile chosen = available.get(p);
            // Manage access requires the box to be enabled and checked and the recipient to be
            // ADMIN.
            boolean manageAccess = manage.isEnabled() && manage.isChecked()
                    && recipient.role().equals("ADMIN");
            dialog.dismiss();
            reviewGrant(scope, targets, recipient, chosen, manageAccess);
        }));
        dialog.show();
    }

    private void reviewGrant(CompanyDevicesModel.Scope scope,
            List<CompanyDevicesModel.Device> targets,
            CompanyTeamMembersModel.Member recipient, CompanyAccessPlan.Profile profile,
            boolean manageAccess) {
        // Re-validates the recipient: active, holding a profile allowed for their role, and, when
        // manage access is requested, an ADMIN.
        if (!ready() || !currentOnUi(scope) || !snapshot.legacyAccess() || !recipient.status().equals("ACTIVE")
                || !CompanyAccessPlan.profilesFor(recipient.role()).contains(profile)) return;
        if (manageAccess && !recipient.role().equals("ADMIN")) return;
        // The requested permissions are the profile's, plus MANAGE_ACCESS when requested; any
        // target lacking one of them aborts the review without a dialog.
        List<String> requested = new ArrayList<>(profile.permissions());
        if (manageAccess) requested.add("MANAGE_ACCESS");
        List<String> permissions = Collections.unmodifiableList(requested);
        for (CompanyDevicesModel.Device target : targets) {
            if (!target.permissions().containsAll(permissions)) return;
        }
        LinearLayout body = form();
        body.addView(label(recipient.email() + "\n" + CompanyExperienceText.profile(language, profile)
                + (manageAccess ? "\n" + t(CompanyUiText.Key.MANAGE) : "")));
        body.addView(label(x(CompanyExperienceText.Key.REVIEW_HELP)));
        for (CompanyDevicesModel.Device target : targets) {
            body.addView(label(target.alias() + " · " + target.deviceId()));
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(x(CompanyExperienceText.Key.REVIEW)).setView(scroll(body))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(x(CompanyExperienceText.Key.APPLY), null)
                .create();
        long revision = own(dialog);
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!dialogCurrent(dialog, revision, scope) || !snapshot.legacyAccess()) {
                dialog.dismiss();
                return;
            }
            dialog.dismiss();
            // grantBatch is given the targets and a per-device callback that issues one portal
            // change for each, sharing the token, permissions and cancellation supplier.
            write(scope, (token, current) -> CompanyDevicesModel.grantBatch(snapshot, targets,
                    recipient.email(), permissions, current,
                    target -> portal.changeCompanyDevice(token, snapshot,
                            target, null, "grant", recipient.email(), permissions, current)));
        }));
        dialog.show();
    }

    /**
     * Follows the same steps as loadRecipients(): claim the scope, close the dialog, show the busy
     * state, then run the action on the worker. On success it settles the scope, refreshes,
     * reports the update and calls confirmed.
     */
    private void write(CompanyDevicesModel.Scope opening, Write action) {
        if (!ready() || !currentOnUi(opening)) return;
        CompanyDevicesModel.Scope submitted = custody.submit(opening);
        if (submitted == null) return;
        dismiss();
        status.accept(t(CompanyUiText.Key.BUSY));
        changed.run();
        try {
            worker.execute(() -> {
                try {
                    // shutdownNow() interrupts the worker, so an interrupted thread skips the
                    // action.
                    if (Thread.currentThread().isInterrupted() || !custody.dispatched(submitted)
                            || !currentWorker(submitted)) {
                        throw new IOException("Original device operation retired");
                    }
                    action.run(owner.token(), () -> custody.dispatched(submitted) && currentWorker(submitted));
                    // Success is posted to the UI and applied only while the same scope is still
                    // dispatched.
                    activity.runOnUiThread(() -> {
                        if (currentOnUi(submitted) && custody.dispatched(submitted)) {
                            custody.settled(submitted, true);
                            changed.run();
                            status.accept(message(CompanyDevicesText.Key.UPDATED));
                            confirmed.run();
                        }
                    });
                } catch (Exception error) {
                    failed(submitted, error);
                }
            });
        } catch (RejectedExecutionException closing) {
            failed(submitted, closing);
        }
    }

    /**
     * Settles a failed scope as false, only if that scope is still current and dispatched. A
     * portal 401 hands control to accountExpired; any other error shows the unconfirmed message
     * with error text, using status 0 and an empty code for non-portal exceptions.
     */
    private void failed(CompanyDevicesModel.Scope scope, Exception error) {
        activity.runOnUiThread(() -> {
            if (!currentOnUi(scope) || !custody.dispatched(scope)) return;
            custody.settled(scope, false);
            changed.run();
            if (error instanceof PortalClient.PortalException
                    && ((PortalClient.PortalException) error).status == 401) {
                accountExpired.run();
            } else {
                status.accept(message(CompanyDevicesText.Key.UNCONFIRMED) + "\n"
                        + CompanyWorkflowText.error(language, error instanceof PortalClient.PortalException
                        ? ((PortalClient.PortalException) error).status : 0,
                        error instanceof PortalClient.PortalException
                                ? ((PortalClient.PortalException) error).code : "", true));
            }
        });
    }

    /**
     * Custody is retired first; queued and posted callbacks all re-check custody.dispatched()
     * before acting. Then the dialog is closed, the in-flight portal request is cancelled and the
     * worker is interrupted.
     */
    void dispose() {
        custody.retire();
        dismiss();
        portal.cancelInFlightRequest();
        worker.shutdownNow();
    }
}
