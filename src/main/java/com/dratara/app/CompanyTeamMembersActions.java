/*
 * Shows dialogs for acting on team members and pending invitations, and sends the chosen change
 * through PortalClient on a single worker thread. Each entry method captures the custody Scope
 * when its dialog opens. Control then runs from that dialog to a confirmation dialog, then to
 * write, the worker and back to the UI thread. Every step rechecks that the activity is alive, the
 * stored account session still matches the owner, the scope is still current and ownerCurrentOnUi
 * still holds. Only one dialog is owned at a time. dispose retires the custody, closes the dialog,
 * cancels the request and stops the worker.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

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

final class CompanyTeamMembersActions {
    /**
     * Receives the owner token and a supplier the portal call can poll to learn whether its
     * operation is still current.
     */
    private interface Write {
        void run(String token, BooleanSupplier current) throws Exception;
    }

    private final Activity activity;
    private final String language;
    private final CompanyTeamMembersModel.Owner owner;
    private final CompanyTeamMembersModel.Snapshot snapshot;
    private final List<CompanyTeamMembersModel.Invitation> invitations;
    private final BooleanSupplier ownerCurrentOnUi;
    private final Consumer<String> status;
    private final Runnable changed;
    private final Runnable accountExpired;
    private final Consumer<String> confirmed;
    private final Consumer<String> openGrants;
    private final PortalClient portal = new PortalClient();
    /**
     * One thread, so submitted writes run one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final CompanyTeamMembersModel.Custody custody;
    private AlertDialog confirmation;
    /**
     * Raised by own for each dialog, so handlers of an earlier dialog fail dialogCurrent.
     */
    private long dialogRevision;

    CompanyTeamMembersActions(
            Activity activity, String language, CompanyTeamMembersModel.Owner owner,
            CompanyTeamMembersModel.Snapshot snapshot,
            List<CompanyTeamMembersModel.Invitation> invitations,
            BooleanSupplier ownerCurrentOnUi, Consumer<String> status, Runnable changed,
            Runnable accountExpired, Consumer<String> confirmed, Consumer<String> openGrants) {
        this.activity = activity;
        this.language = language;
        this.owner = owner;
        this.snapshot = snapshot;
        // Copied at construction, so later contains checks compare against the invitations given
        // here.
        this.invitations = Collections.unmodifiableList(new ArrayList<>(invitations));
        this.ownerCurrentOnUi = ownerCurrentOnUi;
        this.status = status;
        this.changed = changed;
        this.accountExpired = accountExpired;
        this.confirmed = confirmed;
        this.openGrants = openGrants;
        custody = new CompanyTeamMembersModel.Custody(owner);
        // The "members" section needs a snapshot whose company ID, role and email match the owner.
        // The "invitations" section must have none. Other sections are not checked.
        if (owner.section().equals("members") && (snapshot == null
                || !snapshot.companyId().equals(owner.companyId())
                || !snapshot.actorRole().equals(owner.role())
                || !snapshot.actorEmail().equals(owner.email()))) {
            throw new IllegalArgumentException("Original team snapshot required");
        }
        if (owner.section().equals("invitations") && snapshot != null) {
            throw new IllegalArgumentException("Invitation scope cannot carry manager authority");
        }
    }

    private String t(CompanyUiText.Key key) { return CompanyUiText.text(language, key); }
    private String message(CompanyTeamMembersText.Key key) {
        return CompanyTeamMembersText.text(language, key);
    }
    private int dp(int value) {
        // Converts dp to pixels by screen density, e.g. a density of 2.75 turns dp(20) into 55
        // pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Reloads the stored session on each call. It is false when there is no session, the token
     * differs, or the normalized stored email differs from the owner's.
     */
    private boolean accountCurrent() {
        ControllerAccountStore.Session account = ControllerAccountStore.load(activity);
        return account != null && owner.token().equals(account.token)
                && owner.email().equals(CompanyTeamMembersModel.normalizeEmail(account.email));
    }

    /**
     * Has no activity or ownerCurrentOnUi checks, so the worker thread can use it.
     */
    private boolean currentWorker(CompanyTeamMembersModel.Scope scope) {
        return custody.current(scope) && accountCurrent();
    }

    /**
     * Adds the activity lifecycle and owner checks, for use on the UI thread.
     */
    private boolean currentOnUi(CompanyTeamMembersModel.Scope scope) {
        return !activity.isFinishing() && !activity.isDestroyed() && currentWorker(scope)
                && ownerCurrentOnUi.getAsBoolean();
    }

    /**
     * Checks the scope custody holds now, while the handlers below also check the scope captured
     * when their dialog opened.
     */
    private boolean ready() { return custody.ready() && currentOnUi(custody.scope()); }

    boolean canInvite() {
        return ready() && snapshot != null && snapshot.canInvite();
    }

    private boolean dialogCurrent(
            AlertDialog dialog, long revision, CompanyTeamMembersModel.Scope scope) {
        // A tap counts only while this dialog is still the owned one of the same revision and is
        // still showing.
        return confirmation == dialog && dialogRevision == revision && dialog.isShowing()
                && ready() && currentOnUi(scope);
    }

    /**
     * Dismisses any earlier dialog first. The dismiss listener clears the field only if it still
     * holds this dialog, so a late dismiss of a replaced dialog cannot clear a newer one.
     */
    private long own(AlertDialog dialog) {
        dismiss();
        confirmation = dialog;
        long revision = ++dialogRevision;
        dialog.setOnDismissListener(value -> {
            if (confirmation == dialog) confirmation = null;
        });
        return revision;
    }

    private void dismiss() {
        AlertDialog old = confirmation;
        // Cleared before dismissing, so the old dialog's listener finds nothing to clear.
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

    private Spinner roles(LinearLayout body, String selected) {
        List<String> codes = new ArrayList<>();
        codes.add("TECHNICIAN");
        codes.add("VIEWER");
        // ADMIN is offered only when the owner is OWNER, while TECHNICIAN and VIEWER are always
        // offered.
        if (owner.role().equals("OWNER")) codes.add("ADMIN");
        List<String> labels = new ArrayList<>();
        for (String code : codes) labels.add(CompanyUiText.code(language, code));
        body.addView(label(t(CompanyUiText.Key.ROLE)));
        Spinner spinner = new Spinner(activity);
        spinner.setContentDescription(t(CompanyUiText.Key.ROLE));
        // The role codes travel in the tag, so selectedRole maps the position back to a code
        // without reading the localized label.
        spinner.setTag(codes);
        spinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, labels));
        int index = codes.indexOf(selected);
        // If the current role is not offered, the spinner stays on its first entry.
        if (index >= 0) spinner.setSelection(index);
        body.addView(spinner);
        return spinner;
    }

    @SuppressWarnings("unchecked")
    private String selectedRole(Spinner spinner) {
        List<String> codes = (List<String>) spinner.getTag();
        int index = spinner.getSelectedItemPosition();
        // Returns an empty string when no valid position is selected.
        return index >= 0 && index < codes.size() ? codes.get(index) : "";
    }

    void member(String accountId) {
        if (!ready() || snapshot == null) return;
        CompanyTeamMembersModel.Member target = snapshot.member(accountId);
        if (target == null) return;
        CompanyTeamMembersModel.Scope scope = custody.scope();
        String remove = t(target.status().equals("INVITED")
                ? CompanyUiText.Key.CANCEL_INVITE : CompanyUiText.Key.REMOVE);
        // Parallel lists: the tapped row's index picks the action at the same index.
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Grants are offered only for active members and only when the snapshot is not managed.
        // Role change and removal need canEdit.
        if (target.status().equals("ACTIVE") && !snapshot.managed()) {
            labels.add(t(CompanyUiText.Key.GRANTS));
            actions.add(() -> openGrants.accept(target.email()));
        }
        if (snapshot.canEdit(target)) {
            labels.add(CompanyWorkflowText.text(language, CompanyWorkflowText.Key.CHANGE_ROLE));
            actions.add(() -> changeRole(scope, target));
            labels.add(remove);
            actions.add(() -> remove(scope, target));
        }
        // With nothing allowed, no dialog opens.
        if (actions.isEmpty()) return;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(target.email())
                .setItems(labels.toArray(new String[0]), null).create();
        long revision = own(dialog);
        dialog.setOnShowListener(value -> dialog.getListView().setOnItemClickListener((parent, view, index, id) -> {
            if (!dialogCurrent(dialog, revision, scope) || index < 0 || index >= actions.size()) {
                dialog.dismiss();
                return;
            }
            dialog.dismiss();
            // The action opens its own dialog after this one is dismissed.
            actions.get(index).run();
        }));
        dialog.show();
    }

    private void changeRole(CompanyTeamMembersModel.Scope scope, CompanyTeamMembersModel.Member target) {
        // Rechecked because this runs later, from a tap in the member dialog.
        if (!currentOnUi(scope) || !ready() || !snapshot.canEdit(target)) return;
        LinearLayout body = form();
        body.addView(label(target.email()));
        Spinner role = roles(body, target.role());
        body.addView(label(CompanyWorkflowText.text(language,
                CompanyWorkflowText.Key.ROLE_CHANGE_HELP)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(CompanyWorkflowText.text(language, CompanyWorkflowText.Key.CHANGE_ROLE))
                .setView(scroll(body)).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null).create();
        long revision = own(dialog);
        // The positive button's listener is replaced after show. AlertDialog then no longer closes
        // on its own, so a rejected choice leaves the dialog open.
        dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (!dialogCurrent(dialog, revision, scope) || !snapshot.canEdit(target)) {
                        dialog.dismiss();
                        return;
                    }
                    String requested = selectedRole(role);
                    // A role the owner may not grant leaves the dialog open with no message.
                    if (!CompanyTeamMembersModel.allowedRole(owner.role(), requested)) return;
                    dialog.dismiss();
                    // Sends the "role" operation with no email, and an empty accepted company.
                    write(scope, (token, current) -> portal.changeCompanyTeamMember(token,
                            snapshot, target, "role", "", requested, current), "");
                }));
        dialog.show();
    }

    private void remove(CompanyTeamMembersModel.Scope scope, CompanyTeamMembersModel.Member target) {
        if (!currentOnUi(scope) || !ready() || !snapshot.canEdit(target)) return;
        LinearLayout body = form();
        body.addView(label(target.email()));
        body.addView(label(t(CompanyUiText.Key.MEMBER_WARNING)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(t(CompanyUiText.Key.CONFIRM)).setView(scroll(body))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null).create();
        long revision = own(dialog);
        dialog.setOnShowListener(value -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                if (!dialogCurrent(dialog, revision, scope) || !snapshot.canEdit(target)) {
                    dialog.dismiss();
                    return;
                }
                dialog.dismiss();
                // Sends the "remove" operation with no email or role.
                write(scope, (token, current) -> portal.changeCompanyTeamMember(
                        token, snapshot, target, "remove", "", "", current), "");
            });
        });
        dialog.show();
    }

    void invite() {
        if (!canInvite()) return;
        CompanyTeamMembersModel.Scope scope = custody.scope();
        LinearLayout body = form();
        body.addView(label(t(CompanyUiText.Key.INVITE_HELP)));
        EditText email = new EditText(activity);
        email.setSingleLine(true);
        email.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(t(CompanyUiText.Key.EMAIL));
        email.setContentDescription(t(CompanyUiText.Key.EMAIL));
        body.addView(email);
        Spinner role = roles(body, "TECHNICIAN");
        body.addView(label(t(CompanyUiText.Key.ROLE_HELP)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(t(CompanyUiText.Key.INVITE)).setView(scroll(body))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t(CompanyUiText.Key.INVITE), null).create();
        long revision = own(dialog);
        dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (!dialogCurrent(dialog, revision, scope) || !snapshot.canInvite()) {
                        dialog.dismiss();
                        return;
                    }
                    // The address is normalized, then must pass both the model's check and
                    // Android's email pattern, and must not already be on the team. Otherwise the
                    // field shows an error and the dialog stays open.
                    String address = CompanyTeamMembersModel.normalizeEmail(
                            email.getText().toString());
                    String requested = selectedRole(role);
                    if (!CompanyTeamMembersModel.email(address)
                            || !Patterns.EMAIL_ADDRESS.matcher(address).matches()
                            || snapshot.containsEmail(address)) {
                        email.setError(t(CompanyUiText.Key.EMAIL));
                        return;
                    }
                    if (!CompanyTeamMembersModel.allowedRole(owner.role(), requested)) return;
                    dialog.dismiss();
                    // An invite has no existing member, so the target is null.
                    write(scope, (token, current) -> portal.changeCompanyTeamMember(token,
                            snapshot, null, "invite", address, requested, current), "");
                }));
        dialog.show();
    }

    void invitation(String companyId) {
        if (!ready() || !owner.section().equals("invitations")) return;
        CompanyTeamMembersModel.Invitation target = null;
        // The loop does not stop early, so the last invitation with a matching company ID is used.
        for (CompanyTeamMembersModel.Invitation candidate : invitations) {
            if (candidate.companyId().equals(companyId)) target = candidate;
        }
        if (target == null) return;
        // Effectively final copy for use in the lambda.
        CompanyTeamMembersModel.Invitation pending = target;
        CompanyTeamMembersModel.Scope scope = custody.scope();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(pending.name())
                .setItems(new String[]{t(CompanyUiText.Key.ACCEPT), t(CompanyUiText.Key.DECLINE)}, null)
                .create();
        long revision = own(dialog);
        dialog.setOnShowListener(value -> dialog.getListView().setOnItemClickListener((parent, view, index, id) -> {
            if (!dialogCurrent(dialog, revision, scope)) {
                dialog.dismiss();
                return;
            }
            dialog.dismiss();
            // Row 0 accepts and row 1 declines.
            if (index == 0 || index == 1) confirmInvitation(scope, pending, index == 0);
        }));
        dialog.show();
    }

    private void confirmInvitation(CompanyTeamMembersModel.Scope scope,
            CompanyTeamMembersModel.Invitation target, boolean accept) {
        // The invitation must still be one of those given at construction.
        if (!currentOnUi(scope) || !ready() || !invitations.contains(target)) return;
        LinearLayout body = form();
        body.addView(label(message(CompanyTeamMembersText.Key.COMPANY) + ": " + target.name()
                + "\n" + target.companyId()));
        body.addView(label(message(CompanyTeamMembersText.Key.INVITATION_CONFIRM)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(t(accept ? CompanyUiText.Key.ACCEPT : CompanyUiText.Key.DECLINE))
                .setView(scroll(body)).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t(accept ? CompanyUiText.Key.ACCEPT : CompanyUiText.Key.DECLINE), null)
                .create();
        long revision = own(dialog);
        dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (!dialogCurrent(dialog, revision, scope) || !invitations.contains(target)) {
                        dialog.dismiss();
                        return;
                    }
                    dialog.dismiss();
                    write(scope, (token, current) -> portal.respondCompanyTeamInvitation(
                            token, target, accept, current),
                            accept ? target.companyId() : "");
                }));
        dialog.show();
    }

    /**
     * Runs on the UI thread. A null from custody.submit stops here with nothing shown. Otherwise
     * the dialog closes, the busy status is shown and changed runs before the worker starts.
     */
    private void write(CompanyTeamMembersModel.Scope opening, Write action, String acceptedCompany) {
        if (!ready() || !currentOnUi(opening)) return;
        CompanyTeamMembersModel.Scope submitted = custody.submit(opening);
        if (submitted == null) return;
        dismiss();
        status.accept(t(CompanyUiText.Key.BUSY));
        changed.run();
        try {
            worker.execute(() -> {
                try {
                    // Rechecked on the worker because dispose or a session change may come between
                    // queueing and running. The thrown IOException goes through the same failure
                    // path.
                    if (Thread.currentThread().isInterrupted() || !custody.dispatched(submitted)
                            || !currentWorker(submitted)) {
                        throw new IOException("Original team operation retired");
                    }
                    // The supplier lets the portal call recheck dispatch and the session while the
                    // request is under way.
                    action.run(owner.token(),
                            () -> custody.dispatched(submitted) && currentWorker(submitted));
                    activity.runOnUiThread(() -> {
                        // A result that arrives after the scope was retired or replaced is
                        // dropped, so it cannot settle a newer operation.
                        if (!currentOnUi(submitted) || !custody.dispatched(submitted)) return;
                        custody.settled(submitted, true);
                        status.accept(message(CompanyTeamMembersText.Key.UPDATED));
                        changed.run();
                        confirmed.accept(acceptedCompany);
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> {
                        if (!currentOnUi(submitted) || !custody.dispatched(submitted)) return;
                        custody.settled(submitted, false);
                        changed.run();
                        // A 401 settles the operation as failed and hands over to accountExpired
                        // without a status message.
                        if (error instanceof PortalClient.PortalException
                                && ((PortalClient.PortalException) error).status == 401) {
                            accountExpired.run();
                            return;
                        }
                        // Other failures show the unconfirmed message with error text. Errors that
                        // are not portal errors pass status 0 and an empty code.
                        status.accept(message(CompanyTeamMembersText.Key.UNCONFIRMED)
                                + "\n" + CompanyWorkflowText.error(language,
                                        error instanceof PortalClient.PortalException
                                                ? ((PortalClient.PortalException) error).status : 0,
                                        error instanceof PortalClient.PortalException
                                                ? ((PortalClient.PortalException) error).code : "",
                                        true));
                    });
                }
            });
        } catch (RejectedExecutionException closed) {
            // The executor refuses work once dispose has shut it down. The operation is then
            // settled as failed here, on the calling thread.
            custody.settled(submitted, false);
            if (currentOnUi(submitted)) {
                changed.run();
                status.accept(message(CompanyTeamMembersText.Key.UNCONFIRMED));
            }
        }
    }

    void dispose() {
        // Custody is retired first, so queued worker tasks and pending UI posts fail their custody
        // checks. shutdownNow then interrupts the worker, which the first check in the task also
        // tests.
        custody.retire();
        dismiss();
        portal.cancelInFlightRequest();
        worker.shutdownNow();
    }
}
