/*
 * Builds a scrollable settings screen entirely in code, then keeps it in sync with the portal
 * through requests that run one at a time on a background worker. Each request reads the stored
 * session token, calls the portal and hands back a UI update, which is posted to the main thread.
 * That update is applied only if the scope the request started in is still current. The shared
 * `busy`, `token`, `generation` and `foreground` fields decide whether a request may start and
 * whether its result still counts. Every successful request re-renders the join history and the
 * default-company spinner from a freshly fetched profile.
 */
package com.dratara.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Company account settings: join a company by code, the account's join requests, and the default
 * company for new Host devices. Opened from the company workspace's overview.
 */
public final class CompanyAccountSettingsActivity extends Activity {
    /** The work a background request does; its result is applied on the main thread. */
    private interface Request {
        /**
         * Runs on the worker thread and must not touch views; the returned Runnable does the UI
         * work on the main thread, and any thrown exception is routed to `failed` instead.
         */
        Runnable run(String token) throws Exception;
    }

    private final PortalClient portal = new PortalClient();
    /**
     * A single thread means requests never overlap; `busy` additionally refuses a new request
     * while one is still pending.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String language;
    private String token;
    /**
     * Bumped by each `run` and by `onPause`, so a result whose scope carries an older number is
     * discarded rather than applied.
     */
    private long generation;
    private boolean foreground;
    /**
     * Set before a request is submitted and cleared on the main thread when it finishes, whether
     * its result is applied or not.
     */
    private boolean busy;
    private ClientServiceNotice clientServiceNotice;
    private TextView status;
    private EditText code;
    private LinearLayout history;
    private Spinner defaultCompany;
    private TextView defaultStatus;
    private Button[] actions;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        language = LanguageManager.currentTag(this);
        clientServiceNotice = new ClientServiceNotice(this, CaptureService::hasRemoteSession);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.fronts_background));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(20), dp(20), dp(20), dp(20));
        scroll.addView(column);
        setContentView(scroll);

        column.addView(label(t(CompanyAccountSettingsText.Key.TITLE), 24, true));
        column.addView(label(t(CompanyAccountSettingsText.Key.INTRO), 14, false));
        status = label("", 14, false);
        column.addView(status);
        column.addView(label(t(CompanyAccountSettingsText.Key.JOIN_TITLE), 18, true));
        column.addView(label(t(CompanyAccountSettingsText.Key.JOIN_HELP), 14, false));
        code = new EditText(this);
        code.setHint(t(CompanyAccountSettingsText.Key.CODE));
        code.setSingleLine(true);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        code.setTextColor(getColor(R.color.fronts_text));
        column.addView(code);
        Button join = button(column, CompanyAccountSettingsText.Key.JOIN, this::join);
        Button refresh = button(column, CompanyAccountSettingsText.Key.REFRESH, this::load);
        column.addView(label(t(CompanyAccountSettingsText.Key.HISTORY), 18, true));
        history = new LinearLayout(this);
        history.setOrientation(LinearLayout.VERTICAL);
        column.addView(history);
        column.addView(label(t(CompanyAccountSettingsText.Key.DEFAULT_TITLE), 18, true));
        column.addView(label(t(CompanyAccountSettingsText.Key.DEFAULT_HELP), 14, false));
        defaultCompany = new Spinner(this);
        column.addView(defaultCompany);
        defaultStatus = label("", 14, false);
        column.addView(defaultStatus);
        Button save = button(column, CompanyAccountSettingsText.Key.SAVE, () -> choose(false));
        Button clear = button(column, CompanyAccountSettingsText.Key.CLEAR, () -> choose(true));
        button(column, CompanyAccountSettingsText.Key.CLOSE, this::finish);
        // The four buttons toggled by `setBusy` and `signedOut`; Close is left out, so it stays
        // usable while a request is pending or after sign-out.
        actions = new Button[] { join, refresh, save, clear };
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        clientServiceNotice.foreground(true);
        clientServiceNotice.check(false);
        // If a request is still in flight, `busy` makes this call return at once, and the
        // completion handler reloads instead.
        load();
    }

    @Override
    protected void onPause() {
        // Results of requests begun before the pause are no longer applied.
        foreground = false;
        // Together with `foreground = false`, this makes any request already on the worker stale.
        generation++;
        clientServiceNotice.foreground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clientServiceNotice.close();
        // The in-flight call is cancelled and the worker interrupted; a result posted afterwards
        // is dropped by the `isDestroyed` check.
        portal.cancelInFlightRequest();
        worker.shutdownNow();
        super.onDestroy();
    }

    private void load() {
        run(CompanyAccountSettingsText.Key.LOADING, current -> {
            CompanyAccountSettingsModel.Profile profile = portal.companyAccountProfile(current);
            return () -> {
                render(profile);
                status.setText("");
            };
        });
    }

    private void join() {
        // The code is checked locally on the main thread, so a rejected code shows the invalid
        // message without any portal call.
        String raw = code.getText().toString();
        try {
            CompanyAccountSettingsModel.normalizedCode(raw);
        } catch (IllegalArgumentException invalid) {
            status.setText(t(CompanyAccountSettingsText.Key.INVALID));
            return;
        }
        run(CompanyAccountSettingsText.Key.LOADING, current -> {
            CompanyAccountSettingsModel.JoinReceipt receipt =
                    portal.joinCompanyAccount(current, raw);
            // The profile is fetched again after joining so `confirmedStatus` can weigh the
            // receipt against the account's current state.
            CompanyAccountSettingsModel.Profile profile = portal.companyAccountProfile(current);
            return () -> {
                render(profile);
                code.setText("");
                status.setText(t(CompanyAccountSettingsText.status(
                        CompanyAccountSettingsModel.confirmedStatus(profile, receipt))));
            };
        });
    }

    private void choose(boolean clear) {
        Object selected = defaultCompany.getSelectedItem();
        // Clearing, or having the leading "none" entry selected (a String, not a Company), sends
        // an empty id; for example, spinner position 0 gives "".
        String companyId = clear || !(selected instanceof CompanyAccountSettingsModel.Company)
                ? "" : ((CompanyAccountSettingsModel.Company) selected).companyId();
        run(CompanyAccountSettingsText.Key.LOADING, current -> {
            portal.choosePrimaryCompany(current, companyId);
            CompanyAccountSettingsModel.Profile profile = portal.companyAccountProfile(current);
            return () -> {
                render(profile);
                status.setText(t(CompanyAccountSettingsText.Key.SAVED));
            };
        });
    }

    /**
     * Runs a request for the stored account on the worker. Its result, or its failure, is applied
     * only while the scope it began in is current.
     */
    private void run(CompanyAccountSettingsText.Key progress, Request request) {
        if (busy) return;
        // The session is read afresh on each request, and its token is stored in `token` so later
        // scope checks compare against it.
        ControllerAccountStore.Session session = ControllerAccountStore.load(this);
        if (session == null || CompanyManagedCreation.blank(session.token)) {
            signedOut();
            return;
        }
        String current = session.token;
        token = current;
        CompanyAccountSettingsModel.Scope scope =
                new CompanyAccountSettingsModel.Scope(current, ++generation);
        setBusy(true);
        status.setText(t(progress));
        worker.execute(() -> {
            Runnable apply;
            try {
                apply = request.run(current);
            } catch (Exception error) {
                apply = () -> failed(error);
            }
            // An effectively final copy is needed so the main-thread lambda can capture it.
            Runnable result = apply;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // Cleared before the scope check, so the controls come back even when the result
                // is thrown away.
                setBusy(false);
                if (!scope.current(token, generation, foreground)) {
                    // The reload skipped on resume while this request was in flight runs now.
                    if (foreground) load();
                    return;
                }
                result.run();
            });
        });
    }

    private void failed(Exception error) {
        // A 401 from the portal means the stored session is no longer accepted, so the screen
        // switches to the sign-in prompt.
        if (error instanceof PortalClient.PortalException
                && ((PortalClient.PortalException) error).status == 401) {
            signedOut();
            return;
        }
        // A well-formed code that no company has is as invalid as a malformed one.
        status.setText(t(error instanceof PortalClient.PortalException && "invalid_company_code"
                .equals(((PortalClient.PortalException) error).code)
                        ? CompanyAccountSettingsText.Key.INVALID
                        : CompanyAccountSettingsText.Key.UNCONFIRMED));
        clientServiceNotice.recheckAfter(error);
    }

    private void signedOut() {
        status.setText(t(CompanyAccountSettingsText.Key.SIGN_IN));
        setBusy(false);
        // Runs after `setBusy(false)` has re-enabled the actions, so they end disabled, while the
        // code field and spinner stay enabled.
        for (Button action : actions) action.setEnabled(false);
    }

    private void render(CompanyAccountSettingsModel.Profile profile) {
        // The history is rebuilt from scratch on each render, so repeated loads never duplicate
        // rows.
        history.removeAllViews();
        for (CompanyAccountSettingsModel.Request request : profile.joinRequests()) {
            history.addView(label(request.name() + " — " + t(CompanyAccountSettingsText.status(
                    CompanyAccountSettingsModel.historyStatus(profile, request))), 14, false));
        }
        if (profile.joinRequests().isEmpty()) {
            history.addView(label(t(CompanyAccountSettingsText.Key.EMPTY_HISTORY), 14, false));
        }
        ArrayList<Object> choices = new ArrayList<>();
        // Position 0 is the localized "none" entry, so the company at list index i sits at spinner
        // position i + 1.
        choices.add(t(CompanyAccountSettingsText.Key.NONE));
        choices.addAll(profile.companies());
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        defaultCompany.setAdapter(adapter);
        for (int index = 0; index < profile.companies().size(); index++) {
            // For example, if the primary id matches companies[2], the selection becomes 3; with
            // no match, the adapter's default position 0 ("none") stays.
            if (profile.companies().get(index).companyId().equals(profile.primaryCompanyId())) {
                defaultCompany.setSelection(index + 1);
            }
        }
        // The checks run in order: no companies first, then a required selection, then an empty
        // primary id; otherwise the status line is blank.
        defaultStatus.setText(profile.companies().isEmpty()
                ? t(CompanyAccountSettingsText.Key.NO_COMPANIES)
                : profile.selectionRequired() ? t(CompanyAccountSettingsText.Key.REQUIRED)
                : profile.primaryCompanyId().isEmpty() ? t(CompanyAccountSettingsText.Key.ONE)
                : "");
    }

    private void setBusy(boolean value) {
        busy = value;
        for (Button action : actions) action.setEnabled(!value);
        code.setEnabled(!value);
        defaultCompany.setEnabled(!value);
    }

    private Button button(LinearLayout parent, CompanyAccountSettingsText.Key key,
            Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(t(key));
        button.setOnClickListener(ignored -> action.run());
        // Width -1 is MATCH_PARENT, so each button spans the column at a fixed height of 52dp.
        parent.addView(button, new LinearLayout.LayoutParams(-1, dp(52)));
        return button;
    }

    private TextView label(String value, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        // Bold labels serve as headings in the main text colour; the rest use the muted colour.
        view.setTextColor(getColor(bold ? R.color.fronts_text : R.color.fronts_muted));
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    private String t(CompanyAccountSettingsText.Key key) {
        // Uses the language tag captured in `onCreate`, the same one `attachBaseContext` applied.
        return CompanyAccountSettingsText.text(language, key);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at a density of 2.75, 20dp becomes 55px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
