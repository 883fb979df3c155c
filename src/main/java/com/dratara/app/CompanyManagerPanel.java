/*
 * Shows one of two manager views for a company: pending join requests with approve and reject, or
 * settings with the company code, enabling management and deletion, all built from a profile
 * fetched from the portal. Every portal call goes through work, which runs it on a single
 * background thread, stamps it with a freshly incremented generation and hands the result back to
 * the UI thread only while the Scope, the stored account token and the host's owner check still
 * agree. A read replaces the shown profile and calls render. A write (reviewing a request,
 * enabling management) first clears the view and marks the state uncertain, then reloads with
 * refresh(true) on success, so decision buttons stay off until a fresh profile arrives.
 * Confirmation dialogs recheck the same conditions when their positive button is pressed, and
 * dispose retires the panel permanently, dismissing any dialog, cancelling the in-flight request
 * and shutting the worker down.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratara.p2p.CompanyDeletionText;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class CompanyManagerPanel extends LinearLayout {
    /**
     * Background step run by work: it receives the owner's token on the worker thread, its return
     * value goes to the completion callback on the UI thread, and any exception it throws goes to
     * the error path.
     */
    private interface Work {
        Object run(String token) throws Exception;
    }

    private final Activity activity;
    private final String language;
    private final String section;
    private final CompanyManagerModel.Owner owner;
    private final BooleanSupplier ownerCurrentOnUi;
    private final Runnable accountExpiredOnUi;
    private final Runnable deleteOnUi;
    private final PortalClient portal = new PortalClient();
    /**
     * A single thread runs operations one at a time; after dispose calls shutdownNow it rejects
     * further tasks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Button refresh;
    private final TextView status;
    private final LinearLayout content;
    /**
     * Every button whose action depends on the loaded profile, so enable can switch them together;
     * clearPresentation and render empty it whenever content is rebuilt.
     */
    private final List<Button> decisionButtons = new ArrayList<>();
    /**
     * Null whenever nothing current is shown, which keeps ready false.
     */
    private CompanyManagerModel.Profile profile;
    /**
     * Zero-based page of the request list, reset to 0 by each successful load.
     */
    private int page;
    /**
     * The open dialog, if any, kept so dispose can dismiss it.
     */
    private AlertDialog confirmation;
    /**
     * Incremented by every work call and by dispose; volatile because the worker thread reads it
     * through currentWorker, and callbacks compare it with the value their call started with.
     */
    private volatile long generation;
    /**
     * Set once by dispose and never cleared; volatile for the same worker-thread reads.
     */
    private volatile boolean retired;
    /**
     * True while a work call is outstanding; it blocks new calls and disables every button.
     */
    private boolean busy;
    // A write may commit on the portal even when its response is lost.
    private boolean uncertain;

    CompanyManagerPanel(
            Activity activity,
            String language,
            String section,
            CompanyManagerModel.Owner owner,
            BooleanSupplier ownerCurrentOnUi,
            Runnable accountExpiredOnUi,
            Runnable deleteOnUi) {
        super(activity);
        this.activity = activity;
        this.language = language;
        this.section = section;
        this.owner = owner;
        this.ownerCurrentOnUi = ownerCurrentOnUi;
        this.accountExpiredOnUi = accountExpiredOnUi;
        this.deleteOnUi = deleteOnUi;
        // Only the two known sections are accepted; a bad value fails the constructor after super
        // and the field assignments.
        if (!section.equals("requests") && !section.equals("settings")) {
            throw new IllegalArgumentException("Unknown manager section");
        }
        setOrientation(LinearLayout.VERTICAL);
        setTag("company-manager-panel");
        // The section picks which help text comes first. LayoutParams(-1, -2) means MATCH_PARENT
        // width and WRAP_CONTENT height, the sizing used for children throughout.
        addView(label(t(section.equals("requests")
                ? CompanyManagerText.Key.REQUEST_HELP : CompanyManagerText.Key.CODE_HELP), 14, false),
                new LinearLayout.LayoutParams(-1, -2));
        // A manual reload passes false, so it clears the status instead of showing UPDATED.
        refresh = button(this, t(CompanyManagerText.Key.REFRESH), () -> refresh(false));
        refresh.setTag("company-manager-refresh");
        status = label("", 14, false);
        status.setTag("company-manager-status");
        addView(status, new LinearLayout.LayoutParams(-1, -2));
        // Everything render rebuilds goes into content; the help text, refresh button and status
        // sit outside it and survive clearPresentation.
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LinearLayout.LayoutParams(-1, -2));
    }

    private String t(CompanyManagerText.Key key) {
        return CompanyManagerText.text(language, key);
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest; at density 2.0,
     * dp(48) is 96 px, and at 1.5, dp(8) is 12 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Size is in sp; headings are bold and use the main text color, other labels use the muted
     * color.
     */
    private TextView label(String value, int size, boolean heading) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(getResources().getColor(
                heading ? R.color.fronts_text : R.color.fronts_muted, activity.getTheme()));
        view.setPadding(0, dp(8), 0, dp(8));
        if (heading) {
            view.setTypeface(null, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Appends a full-width button of at least 48 dp to parent, running action on each click.
     */
    private Button button(LinearLayout parent, String title, Runnable action) {
        Button view = new Button(activity);
        view.setAllCaps(false);
        view.setText(title);
        view.setMinHeight(dp(48));
        view.setOnClickListener(clicked -> action.run());
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * Reads the stored session on every check rather than caching it, so a sign-out or account
     * switch is noticed at the next call; false when no session is stored or its token differs
     * from the owner's.
     */
    private boolean accountCurrent() {
        ControllerAccountStore.Session account = ControllerAccountStore.load(activity);
        return account != null && owner.token().equals(account.token);
    }

    /**
     * Usable on the worker thread: passes the owner, the current generation and the not-retired
     * flag to Scope.current, and also requires the stored account to match.
     */
    private boolean currentWorker(CompanyManagerModel.Scope scope) {
        return scope.current(owner, generation, !retired) && accountCurrent();
    }

    /**
     * UI-thread variant that also requires a live activity and the host's owner check; every
     * completion callback and dialog click passes through it.
     */
    private boolean currentOnUi(CompanyManagerModel.Scope scope) {
        return !activity.isFinishing() && !activity.isDestroyed()
                && currentWorker(scope) && ownerCurrentOnUi.getAsBoolean();
    }

    /**
     * Gate for every profile-based action: fails while retired, busy or uncertain after a write,
     * without a profile, or when owner or account is no longer current.
     */
    private boolean ready() {
        return !retired && !busy && !uncertain && profile != null
                && ownerCurrentOnUi.getAsBoolean() && accountCurrent();
    }

    /**
     * Runs on the worker just before the portal call; an interrupt from shutdownNow or a stale
     * scope becomes an IOException, so the call is skipped and the UI-thread error path decides
     * what to show.
     */
    private void requireCurrent(CompanyManagerModel.Scope scope) throws IOException {
        if (Thread.currentThread().isInterrupted() || !currentWorker(scope)) {
            throw new IOException("Company manager operation retired");
        }
    }

    private void enable() {
        // Refresh ignores uncertain and profile, so it stays usable after a write and is the way
        // out of the uncertain state; decision buttons follow ready.
        refresh.setEnabled(!retired && !busy && ownerCurrentOnUi.getAsBoolean());
        boolean enabled = ready();
        for (Button button : decisionButtons) {
            button.setEnabled(enabled);
        }
    }

    private void clearPresentation() {
        // Dropping profile makes ready false, so a handler still attached to a removed button does
        // nothing.
        profile = null;
        decisionButtons.clear();
        content.removeAllViews();
    }

    /**
     * confirmed is true only when called after a successful write, which shows UPDATED. The call
     * is ignored while busy or retired, and the old list is cleared first so it cannot be acted on
     * during the load.
     */
    void refresh(boolean confirmed) {
        if (retired || busy) {
            return;
        }
        clearPresentation();
        // On success this is the only place uncertain is cleared, and paging restarts at the first
        // page.
        work(false, token -> portal.companyManagerProfile(token, owner.companyId(), owner.role()),
                result -> {
                    profile = (CompanyManagerModel.Profile) result;
                    uncertain = false;
                    page = 0;
                    render();
                    status.setText(confirmed ? t(CompanyManagerText.Key.UPDATED) : "");
                });
    }

    /**
     * Rebuilds content from profile and page. Each handler captures the profile it was built from
     * and compares it with the current one, so clicks on buttons from an older render are ignored.
     */
    private void render() {
        decisionButtons.clear();
        content.removeAllViews();
        if (profile == null) {
            enable();
            return;
        }
        content.addView(label(CompanyUiText.code(language, profile.role()), 16, true),
                new LinearLayout.LayoutParams(-1, -2));
        // For an unmanaged company only the settings section offers Enable, and only to a profile
        // role of OWNER; every other case shows OWNER_REQUIRED, including the requests section for
        // an owner.
        if (!profile.managed()) {
            content.addView(label(t(CompanyManagerText.Key.UNMANAGED), 16, true),
                    new LinearLayout.LayoutParams(-1, -2));
            if (section.equals("settings") && profile.role().equals("OWNER")) {
                CompanyManagerModel.Profile loaded = profile;
                Button enable = button(content, t(CompanyManagerText.Key.ENABLE),
                        () -> confirmEnable(loaded));
                enable.setTag("company-manager-enable");
                decisionButtons.add(enable);
            } else {
                content.addView(label(t(CompanyManagerText.Key.OWNER_REQUIRED), 14, false),
                        new LinearLayout.LayoutParams(-1, -2));
            }
            if (section.equals("settings")) {
                renderDelete(profile);
            }
            enable();
            return;
        }
        if (section.equals("settings")) {
            content.addView(label(t(CompanyManagerText.Key.CODE), 17, true),
                    new LinearLayout.LayoutParams(-1, -2));
            // The code is selectable so it can be copied.
            TextView code = label(profile.companyCode(), 23, true);
            code.setTextIsSelectable(true);
            code.setContentDescription(t(CompanyManagerText.Key.CODE));
            code.setTag("company-manager-code");
            content.addView(code, new LinearLayout.LayoutParams(-1, -2));
            renderDelete(profile);
        } else {
            if (profile.requests().isEmpty()) {
                content.addView(label(t(CompanyManagerText.Key.EMPTY), 15, false),
                        new LinearLayout.LayoutParams(-1, -2));
            }
            // Request times use the panel's language, with a medium date and a short time.
            DateFormat dates = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT, Locale.forLanguageTag(language));
            CompanyManagerModel.Profile loaded = profile;
            // Pages hold 50 rows. With 120 requests and pageStart returning 100 for page 2, end is
            // min(150, 120) = 120, the label gets 101, 120 and 120, and NEXT is left out because
            // end equals the size.
            int start = CompanyManagerModel.pageStart(profile.requests().size(), page);
            int end = Math.min(start + 50, profile.requests().size());
            // An empty page gets no range label.
            if (end > start) {
                content.addView(label(String.format(Locale.forLanguageTag(language),
                                t(CompanyManagerText.Key.PAGE), start + 1, end, profile.requests().size()),
                        14, false), new LinearLayout.LayoutParams(-1, -2));
            }
            // Previous appears only after the first page and Next only while rows remain past end;
            // both join decisionButtons so they are disabled while busy.
            if (page > 0) {
                decisionButtons.add(button(content, t(CompanyManagerText.Key.PREVIOUS), () -> {
                    if (ready() && profile == loaded && page > 0) {
                        page--;
                        render();
                    }
                }));
            }
            if (end < profile.requests().size()) {
                decisionButtons.add(button(content, t(CompanyManagerText.Key.NEXT), () -> {
                    if (ready() && profile == loaded) {
                        page++;
                        render();
                    }
                }));
            }
            // Each row shows name, selectable email and request time, with approve and reject both
            // opening confirm for that request.
            for (int index = start; index < end; index++) {
                CompanyManagerModel.Request request = profile.requests().get(index);
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(dp(12), dp(8), dp(12), dp(16));
                row.setBackgroundColor(getResources().getColor(R.color.fronts_card, activity.getTheme()));
                row.addView(label(request.displayName(), 18, true), new LinearLayout.LayoutParams(-1, -2));
                TextView person = label(request.email(), 14, false);
                person.setTextIsSelectable(true);
                row.addView(person, new LinearLayout.LayoutParams(-1, -2));
                row.addView(label(dates.format(new Date(request.requestedMillis())), 14, false),
                        new LinearLayout.LayoutParams(-1, -2));
                Button approve = button(row, t(CompanyManagerText.Key.APPROVE),
                        () -> confirm(loaded, request, true));
                approve.setTag("company-manager-approve");
                decisionButtons.add(approve);
                Button reject = button(row, t(CompanyManagerText.Key.REJECT),
                        () -> confirm(loaded, request, false));
                reject.setTag("company-manager-reject");
                decisionButtons.add(reject);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = dp(12);
                content.addView(row, params);
            }
        }
        enable();
    }

    /**
     * Delete appears only for a profile role of OWNER; the click rechecks ready, the same profile
     * and the role before handing control to the caller's deleteOnUi.
     */
    private void renderDelete(CompanyManagerModel.Profile loaded) {
        if (loaded.role().equals("OWNER")) {
            content.addView(label(t(CompanyManagerText.Key.DELETE_HELP), 14, false),
                    new LinearLayout.LayoutParams(-1, -2));
            Button delete = button(content,
                    CompanyDeletionText.text(language, CompanyDeletionText.Key.DELETE),
                    () -> {
                        if (ready() && profile == loaded && profile.role().equals("OWNER")) {
                            deleteOnUi.run();
                        }
                    });
            delete.setTag("company-manager-delete");
            decisionButtons.add(delete);
        }
    }

    private void confirm(CompanyManagerModel.Profile loaded, CompanyManagerModel.Request request, boolean approve) {
        if (!loaded.managed()) {
            return;
        }
        // Nothing opens unless the panel is ready, the profile is unchanged and the request is
        // still pending.
        if (!ready() || profile != loaded || !profile.pending(request.accountId())) {
            return;
        }
        long originalGeneration = generation;
        // The Scope records the generation when the dialog opens and is checked again through
        // currentOnUi on click.
        CompanyManagerModel.Scope scope = new CompanyManagerModel.Scope(owner, originalGeneration);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(18), dp(12), dp(18), dp(16));
        form.addView(label(request.displayName(), 19, true));
        form.addView(label(request.email(), 15, false));
        form.addView(label(t(CompanyManagerText.Key.CONFIRM_HELP), 14, false));
        // Roles and spinner labels are built in the same order, so the spinner position indexes
        // roles; ADMIN is offered only when the profile allows it.
        List<String> roles = new ArrayList<>();
        roles.add("TECHNICIAN");
        roles.add("VIEWER");
        if (loaded.canApproveAdmin()) {
            roles.add("ADMIN");
        }
        Spinner choice = new Spinner(activity);
        choice.setContentDescription(t(CompanyManagerText.Key.APPROVED_ROLE));
        if (approve) {
            form.addView(label(t(CompanyManagerText.Key.APPROVED_ROLE), 15, true));
            List<String> labels = new ArrayList<>();
            for (String role : roles) {
                labels.add(CompanyUiText.code(language, role));
            }
            choice.setAdapter(new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_dropdown_item, labels));
            form.addView(choice, new LinearLayout.LayoutParams(-1, -2));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        // The positive button gets a null listener here and its real one in onShow; a listener set
        // on the shown button replaces the dialog's default handling, so the dialog closes only
        // where the code calls dismiss.
        confirmation = new AlertDialog.Builder(activity)
                .setTitle(t(CompanyManagerText.Key.CONFIRM))
                .setView(scroll)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t(approve
                        ? CompanyManagerText.Key.APPROVE : CompanyManagerText.Key.REJECT), null)
                .create();
        AlertDialog dialog = confirmation;
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                view -> {
                    // State may have changed while the dialog was open, so every check is repeated
                    // and a stale dialog just closes.
                    if (!currentOnUi(scope) || !ready()
                            || profile != loaded || !profile.pending(request.accountId())) {
                        dialog.dismiss();
                        return;
                    }
                    int index = choice.getSelectedItemPosition();
                    // Reject sends an empty role; for approve, a missing or out-of-range selection
                    // also yields an empty role, which allowedRole then judges.
                    String selectedRole = approve && index >= 0 && index < roles.size()
                            ? roles.get(index) : "";
                    // If allowedRole refuses the choice for the owner's role, the dialog closes
                    // without sending anything.
                    if (approve && !CompanyManagerModel.allowedRole(owner.role(), selectedRole)) {
                        dialog.dismiss();
                        return;
                    }
                    dialog.dismiss();
                    // Cleared before work so dispose will not dismiss a dialog that is already
                    // closing; on success the list reloads with refresh(true).
                    confirmation = null;
                    work(true, token -> {
                        portal.reviewCompanyJoinRequest(token, owner.companyId(),
                                owner.role(), request.accountId(), selectedRole, approve);
                        return Boolean.TRUE;
                    }, result -> refresh(true));
                }));
        // Clears the field only if it still points to this dialog, so a late dismissal cannot drop
        // a newer dialog's reference.
        dialog.setOnDismissListener(stopped -> {
            if (confirmation == dialog) {
                confirmation = null;
            }
        });
        dialog.show();
    }

    private void confirmEnable(CompanyManagerModel.Profile loaded) {
        // Enabling requires an unmanaged company, a ready panel, the same profile and an owner
        // role of OWNER.
        if (!ready() || profile != loaded || loaded.managed()
                || !owner.role().equals("OWNER")) {
            return;
        }
        CompanyManagerModel.Scope scope = new CompanyManagerModel.Scope(owner, generation);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(18), dp(12), dp(18), dp(16));
        form.addView(label(t(CompanyManagerText.Key.ENABLE_HELP), 15, false),
                new LinearLayout.LayoutParams(-1, -2));
        // Starts unchecked; a click without it shows an error and keeps the dialog open, which the
        // replaced click handler allows.
        CheckBox acknowledge = new CheckBox(activity);
        acknowledge.setText(t(CompanyManagerText.Key.ACKNOWLEDGE));
        acknowledge.setChecked(false);
        acknowledge.setTag("company-manager-enable-acknowledge");
        form.addView(acknowledge, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        confirmation = new AlertDialog.Builder(activity)
                .setTitle(t(CompanyManagerText.Key.ENABLE))
                .setView(scroll)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t(CompanyManagerText.Key.ENABLE), null)
                .create();
        AlertDialog dialog = confirmation;
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (!currentOnUi(scope) || !ready() || profile != loaded
                            || loaded.managed() || !owner.role().equals("OWNER")) {
                        dialog.dismiss();
                        return;
                    }
                    if (!acknowledge.isChecked()) {
                        acknowledge.setError(t(CompanyManagerText.Key.ACK_REQUIRED));
                        return;
                    }
                    dialog.dismiss();
                    confirmation = null;
                    work(true, token -> {
                        portal.enableManagedCompany(token, owner.companyId(), owner.role(), true);
                        return Boolean.TRUE;
                    }, result -> refresh(true));
                }));
        dialog.setOnDismissListener(stopped -> { if (confirmation == dialog) confirmation = null; });
        dialog.show();
    }

    /**
     * Runs action on the worker and completed on the UI thread; writes pass true so their outcome
     * is treated as unknown until a reload succeeds.
     */
    private void work(boolean write, Work action, Consumer<Object> completed) {
        // Ignored silently while retired, busy or when the host no longer has this owner.
        if (retired || busy || !ownerCurrentOnUi.getAsBoolean()) {
            return;
        }
        // A stale account retires the panel and notifies the host instead of sending with an old
        // token.
        if (!accountCurrent()) {
            dispose();
            accountExpiredOnUi.run();
            return;
        }
        // Pre-increment gives this call the newest number; the scope carries it to the worker, and
        // the equality checks below compare it with the latest value.
        long originalGeneration = ++generation;
        CompanyManagerModel.Scope scope = new CompanyManagerModel.Scope(owner, originalGeneration);
        busy = true;
        // The view is cleared and uncertain set before sending, since the write may take effect
        // even if its response never arrives.
        if (write) {
            uncertain = true;
            clearPresentation();
        }
        enable();
        status.setText(t(CompanyManagerText.Key.LOADING));
        try {
            worker.execute(() -> {
            try {
                requireCurrent(scope);
                Object result = action.run(owner.token());
                // Results are applied on the UI thread, which owns the views and the non-volatile
                // fields.
                activity.runOnUiThread(() -> {
                    // If the call is stale and no newer call or dispose has moved the generation,
                    // the owner, account or activity changed under it, so the panel retires
                    // itself; otherwise the newer state wins and the result is dropped.
                    if (!currentOnUi(scope)) {
                        if (generation == originalGeneration) {
                            dispose();
                        }
                        return;
                    }
                    // Cleared before completed runs, because refresh(true) in write completions
                    // returns early while busy.
                    busy = false;
                    completed.accept(result);
                    // If completed started another call, busy is set again and enable keeps the
                    // buttons off.
                    enable();
                });
            } catch (Exception ex) {
                            activity.runOnUiThread(() -> {
                                if (!currentOnUi(scope)) {
                                    if (generation == originalGeneration) {
                                        dispose();
                                    }
                                    return;
                                }
                                busy = false;
                                clearPresentation();
                                // A 401 is handled as an expired account rather than as an error
                                // message.
                                if (ex instanceof PortalClient.PortalException
                                        && ((PortalClient.PortalException) ex).status == 401) {
                                    dispose();
                                    accountExpiredOnUi.run();
                                    return;
                                }
                                // Exceptions not from the portal are reported with status 0 and an
                                // empty code.
                                String message = CompanyWorkflowText.error(language,
                                        ex instanceof PortalClient.PortalException
                                                ? ((PortalClient.PortalException) ex).status : 0,
                                        ex instanceof PortalClient.PortalException
                                                ? ((PortalClient.PortalException) ex).code : "",
                                        write);
                                // For a failed write, or a failed reload after a write, the
                                // portal's state is unknown, so UNCONFIRMED comes first and the
                                // message follows on a new line; a failed plain refresh shows only
                                // the message.
                                boolean unconfirmed = write || uncertain;
                                status.setText(unconfirmed
                                        ? t(CompanyManagerText.Key.UNCONFIRMED) : message);
                                if (unconfirmed) {
                                    status.append("\n");
                                    status.append(message);
                                }
                                enable();
                            });
                        }
            });
        } catch (RejectedExecutionException rejected) {
            // The generation check keeps this branch from overwriting state set by a newer call or
            // by dispose.
            if (generation == originalGeneration) {
                // The worker has already been shut down, so the result of this request stays unknown.
                busy = false;
                uncertain = true;
                clearPresentation();
                status.setText(t(CompanyManagerText.Key.UNCONFIRMED));
                enable();
            }
        }
    }

    /**
     * Idempotent: later calls return at once.
     */
    void dispose() {
        if (retired) {
            return;
        }
        retired = true;
        // Moves the generation so any callback still in flight finds it changed and leaves the
        // panel alone.
        generation++;
        busy = false;
        // With uncertain set and no profile, ready stays false for good.
        uncertain = true;
        clearPresentation();
        if (confirmation != null) {
            confirmation.dismiss();
            confirmation = null;
        }
        // Cancels the network request in flight, then interrupts the worker and drops queued
        // tasks, so requireCurrent fails for anything not yet started.
        portal.cancelInFlightRequest();
        worker.shutdownNow();
        status.setText("");
        // enable would also keep refresh off once retired, but it is disabled here directly.
        refresh.setEnabled(false);
    }
}
