/*
 * Runs a company workspace screen that builds its whole view tree in code, loads the signed-in
 * account's companies and shows one section at a time, either as a card dashboard or as a
 * filterable list. Every read or write goes through work(), which allows one request at a time on
 * a single background thread, marks the screen busy, bumps operationGeneration and applies a
 * result on the UI thread only while that generation is still current. Per-section helpers
 * (manager panel, team actions, device actions, folder panel) are built after each load and
 * disposed before the next one, and each is tied to an owner object compared by identity. A second
 * executor fetches the account profile for the identity line. A browse checkpoint (company,
 * section, search text, member filter) is kept across configuration changes and replayed only for
 * the same current actor.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dratara.p2p.CompanyAccessPlan;
import com.dratara.p2p.CompanyDeletionPolicy;
import com.dratara.p2p.CompanyDeletionText;
import com.dratara.p2p.CompanyExperienceText;
import com.dratara.p2p.CompanyUiText;
import com.dratara.p2p.CompanyWorkflowText;
import com.dratara.p2p.CompanyWorkspaceText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns all workspace UI state and switches on the UI thread; background lambdas only read the
 * volatile fields or go through the account store.
 */
public final class CompanyWorkspaceActivity extends Activity {
    private String accountEmail;
    private String language;
    /**
     * portal and worker serve the section reads and writes, while navigationPortal and
     * navigationWorker serve only the profile fetch, so the two kinds of request never queue
     * behind each other.
     */
    private final PortalClient portal = new PortalClient();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PortalClient navigationPortal = new PortalClient();
    private final ExecutorService navigationWorker = Executors.newSingleThreadExecutor();
    /**
     * Set while spinner contents are rebuilt in code; the company spinner listener ignores
     * selections made while it is true, so a rebuild does not start a nested reload.
     */
    private boolean loading;
    /**
     * True from the start of work() until idle(); user actions and the list click handler check
     * it, so a second request is refused rather than queued.
     */
    private boolean busy;
    private ClientServiceNotice clientServiceNotice;
    /**
     * Incremented by every work() call and by account clears, deletions and onPause cancellations;
     * a posted result whose captured generation no longer matches is dropped.
     */
    private volatile long operationGeneration;
    private CompanyManagerPanel managerPanel;
    private CompanyTeamMembersActions teamActions;
    /**
     * Team reads and device reads run through work() without disposing their own helpers; these
     * flags let onPause find and cancel such a read, and the owner fields hold the identity each
     * result must still match.
     */
    private boolean teamReadInFlight;
    private long teamViewGeneration;
    private volatile CompanyTeamMembersModel.Owner teamReadOwner;
    private boolean deviceReadInFlight;
    private long deviceViewGeneration;
    private volatile CompanyDevicesModel.Owner deviceReadOwner;
    private CompanyDevicesActions deviceActions;
    private CompanyFolderPanel companyFolders;
    private LinearLayout companyFolderSlot;
    /**
     * Search text to apply once the next list load finishes, set by a team member action and
     * cleared when the company changes.
     */
    private String pendingSearch;
    /**
     * Company id that the next refreshCompanies should select, set after creating a company or
     * accepting an invitation.
     */
    private String pendingCompany;
    /**
     * Stays true from sending a create request until its receipt or the next successful company
     * list, so a second create is refused while the first outcome is unknown.
     */
    private boolean creationUnconfirmed;
    /**
     * Asks the next device load to jump on to the grants section if the snapshot allows it.
     */
    private boolean pendingGrants;
    /**
     * Key of the list now shown, "companyId:section"; refreshRows compares it to decide whether to
     * clear the search box and member filter.
     */
    private String listScope = "";
    /**
     * Volatile because background checks read it to stop work once the activity is paused.
     */
    private volatile boolean foreground;
    /**
     * In-memory session token; it is compared with the stored session on every check, and setting
     * it to null is how helpers force a sign-out.
     */
    private volatile String token;
    /**
     * Navigation scopes capture this generation; retireCompanyNavigation bumps it so an older
     * profile fetch no longer matches.
     */
    private volatile long navigationGeneration;
    private volatile CompanyNavigationModel.Scope navigationOwner;
    private CompanyAccountSettingsModel.Profile navigationProfile;
    private TextView navigationSummary;
    private CompanyDevicesModel.Snapshot devicePolicy;
    private CompanyDevicesModel.Owner devicePolicyOwner;
    private ControllerAccountStore.ActorSession browseActor;
    /**
     * Checkpoint of the user's last browse state, captured in onPause and handed to the next
     * instance through onRetainNonConfigurationInstance.
     */
    private CompanyBrowseIntent browseCheckpoint;
    /**
     * True while restoration code sets the search text or member filter, so the change listeners
     * do not treat it as user input.
     */
    private boolean browseProgrammatic;
    private volatile CompanyBrowseRestoration browseRestoration;
    /**
     * Fresh object made by each refreshRows; loaders capture it and browseRowsDelivered accepts
     * only a delivery whose object is still this one.
     */
    private Object browseRowsOwner;
    /**
     * Becomes true once the current list or dashboard has finished loading;
     * captureBrowseCheckpoint will not save a state that was never shown.
     */
    private boolean browseRowsReady;
    private boolean browseStarted;
    private ScrollView dashboardScroll;
    private LinearLayout dashboard;
    private Spinner companies;
    private Spinner sectionPicker;
    private LinearLayout sectionTabs;
    private Spinner memberFilter;
    private EditText search;
    private ListView list;
    private LinearLayout sections;
    private LinearLayout actions;
    private LinearLayout searchRow;
    private FrameLayout listBody;
    private TextView sectionTitle;
    private TextView status;
    private TextView identity;
    private TextView resultCount;
    private TextView empty;
    private TextView sectionHelp;
    /**
     * Index into viewChoices; kind() maps it to a section id and falls back to "overview" when it
     * is out of range.
     */
    private int selectedSection;
    /**
     * Suppresses the section picker listener while renderSections resets its adapter and
     * selection.
     */
    private boolean pickingSection;
    /**
     * rows and rowLabels are parallel lists indexed together; visibleRows is the filtered subset
     * in the order the ListView shows it.
     */
    private List<JSONObject> rows = Collections.emptyList();
    private List<JSONObject> visibleRows = Collections.emptyList();
    private List<Map<String, String>> rowLabels = Collections.emptyList();
    private final List<Choice> companyChoices = new ArrayList<>();
    private final List<Choice> viewChoices = new ArrayList<>();

    /**
     * The base context is replaced by LanguageManager.wrap before super sees it, so every resource
     * lookup in this activity goes through the wrapped context.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once; every text helper passes this tag, so text does not change if the
        // language setting changes while the activity lives.
        language = LanguageManager.currentTag(this);
        clientServiceNotice = new ClientServiceNotice(this, CaptureService::hasRemoteSession);
        ControllerAccountStore.Session session =
                ControllerAccountStore.load(this);
        // Without a stored session, token and email stay null and accountCurrent() is false, so
        // the first load clears the screen to the sign-in state.
        token = session == null ? null : session.token;
        accountEmail = session == null ? null : session.email;
        ControllerAccountStore.ActorSession paired =
                ControllerAccountStore.loadActor(this);
        // The paired actor is adopted only when its session matches the stored session on both
        // token and email and its anchor is still current; otherwise browseActor stays null and no
        // checkpoint can be saved or restored.
        if (session != null && paired != null
                && session.token.equals(paired.session.token)
                && session.email.equals(paired.session.email)
                && ControllerAccountStore.actorCurrent(paired.anchor)) {
            browseActor = paired;
        }
        // A retained browse checkpoint is only restored for the same current actor.
        Object retained = getLastNonConfigurationInstance();
        // Anchors are compared by reference, so the carrier must come from this same actor object;
        // a different actor with equal fields does not qualify.
        if (retained instanceof CompanyBrowseRestoration.Carrier carrier
                && browseActor != null && carrier.anchor == browseActor.anchor
                && ControllerAccountStore.actorCurrent(carrier.anchor)) {
            // The restoration re-asks currentBrowseActor every time it checks itself, so a later
            // sign-out or pause makes it stale without any extra wiring.
            browseRestoration = new CompanyBrowseRestoration(carrier,
                    browseActor.anchor, () -> currentBrowseActor(carrier.anchor));
        }

        // Builds three tagged regions in the column: a scrolling header, a scrolling utility
        // column with pickers and filters, and a body that stacks the list and the dashboard.
        CompanyWorkspaceColumn screen = new CompanyWorkspaceColumn(this);
        screen.setPadding(dp(18), dp(12), dp(18), dp(12));
        screen.setBackgroundColor(getColor(R.color.fronts_background));

        CompanyWorkspaceFlowLayout header = new CompanyWorkspaceFlowLayout(this);
        TextView title = new TextView(this);
        title.setText(n(CompanyNavigationText.Key.COMPANY));
        title.setTextSize(26);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(getColor(R.color.fronts_text));
        header.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Close is the one button that still works while busy, because button() exempts the CLOSE
        // key.
        button(header, CompanyUiText.Key.CLOSE, this::finish);
        ScrollView headerColumn = new ScrollView(this);
        headerColumn.setTag("company-responsive-header");
        headerColumn.addView(header);
        screen.addView(headerColumn);

        LinearLayout utilityColumn = new LinearLayout(this);
        utilityColumn.setOrientation(LinearLayout.VERTICAL);
        ScrollView utilities = new ScrollView(this);
        utilities.setTag("company-responsive-chrome");
        utilities.addView(utilityColumn);
        screen.addView(utilities);

        TextView intro = new TextView(this);
        intro.setText(w(CompanyWorkspaceText.Key.INTRO));
        intro.setTextSize(14);
        intro.setTextColor(getColor(R.color.fronts_muted));
        intro.setPadding(0, dp(6), 0, dp(4));
        utilityColumn.addView(intro);
        companies = new Spinner(this);
        companies.setContentDescription(t(CompanyUiText.Key.WORKSPACE));
        companies.setMinimumHeight(dp(48));
        utilityColumn.addView(companies, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Filled by renderCompanyNavigation with the account email and company context.
        identity = label("", 13, false);
        identity.setPadding(dp(8), 0, dp(8), dp(8));
        utilityColumn.addView(identity);

        sections = new LinearLayout(this);
        // The section spinner is kept in step with selectedSection by renderSections, alongside
        // the tab buttons in sectionTabs.
        sectionPicker = new Spinner(this);
        sectionPicker.setContentDescription(t(CompanyUiText.Key.SECTION));
        sections.setOrientation(LinearLayout.VERTICAL);
        sectionTabs = new CompanyWorkspaceFlowLayout(this);
        sections.addView(sectionTabs, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        CompanyWorkspaceFlowLayout globalActions =
                new CompanyWorkspaceFlowLayout(this);
        // Refresh and More live inside sections, whose direct children work() disables while a
        // request runs.
        button(globalActions, CompanyUiText.Key.REFRESH, this::refreshCompanies);
        button(globalActions, CompanyUiText.Key.MORE, this::more);
        sections.addView(globalActions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        utilityColumn.addView(sections);

        LinearLayout headingColumn = new LinearLayout(this);
        headingColumn.setOrientation(LinearLayout.VERTICAL);
        sectionTitle = label("", 21, true);
        sectionTitle.setPadding(0, dp(12), dp(12), dp(8));
        headingColumn.addView(sectionTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        actions = new CompanyWorkspaceFlowLayout(this);
        headingColumn.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        utilityColumn.addView(headingColumn);

        sectionHelp = new TextView(this);
        sectionHelp.setTextColor(0xFF575F6C);
        sectionHelp.setTextSize(14);
        sectionHelp.setPadding(0, dp(8), 0, dp(8));
        utilityColumn.addView(sectionHelp);
        // Hidden until a devices load adds a folder panel, and emptied again by
        // disposeCompanyDevices.
        companyFolderSlot = new LinearLayout(this);
        companyFolderSlot.setOrientation(LinearLayout.VERTICAL);
        companyFolderSlot.setVisibility(View.GONE);
        utilityColumn.addView(companyFolderSlot, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        searchRow = new CompanyWorkspaceFlowLayout(this);
        search = new EditText(this);
        search.setSingleLine(true);
        search.setHint(t(CompanyUiText.Key.SEARCH));
        search.setContentDescription(t(CompanyUiText.Key.SEARCH));
        search.setTextSize(16);
        search.setMinHeight(dp(48));
        search.setTextColor(0xFF202734);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        searchRow.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Clearing the text fires the TextWatcher, which retires browse restoration and re-filters
        // the list.
        button(searchRow, CompanyUiText.Key.CLEAR, () -> search.setText(""));
        utilityColumn.addView(searchRow);

        // Positions 0, 1 and 2 mean all, active and pending; filterRows matches 1 to status ACTIVE
        // and 2 to INVITED.
        memberFilter = new Spinner(this);
        memberFilter.setContentDescription(t(CompanyUiText.Key.STATUS));
        memberFilter.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] {
                        x(CompanyExperienceText.Key.ALL_MEMBERS),
                        x(CompanyExperienceText.Key.ACTIVE_MEMBERS),
                        x(CompanyExperienceText.Key.PENDING_MEMBERS)
                }));
        memberFilter.setMinimumHeight(dp(48));
        utilityColumn.addView(memberFilter, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Shown only for the members section, by configureActions.
        memberFilter.setVisibility(View.GONE);

        resultCount = new TextView(this);
        resultCount.setTextColor(0xFF575F6C);
        resultCount.setPadding(0, dp(4), 0, dp(6));
        utilityColumn.addView(resultCount);

        // The list and the dashboard overlap in one frame; refreshRows makes exactly one of them
        // visible depending on the section.
        FrameLayout contentArea = new FrameLayout(this);
        listBody = new FrameLayout(this);
        list = new ListView(this);
        list.setDividerHeight(dp(1));
        list.setBackgroundColor(getColor(R.color.fronts_card));
        listBody.addView(list);
        empty = new TextView(this);
        empty.setText(t(CompanyUiText.Key.EMPTY));
        empty.setTextColor(0xFF575F6C);
        empty.setTextSize(16);
        empty.setPadding(dp(24), dp(16), dp(24), dp(16));
        empty.setGravity(Gravity.CENTER);
        listBody.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The ListView shows this view when its adapter has no items; filterRows sets its text to
        // explain why.
        list.setEmptyView(empty);
        contentArea.addView(listBody, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        dashboardScroll = new ScrollView(this);
        dashboardScroll.setFillViewport(true);
        dashboard = new LinearLayout(this);
        dashboard.setOrientation(LinearLayout.VERTICAL);
        dashboard.setPadding(0, dp(4), 0, dp(16));
        dashboardScroll.addView(dashboard);
        contentArea.addView(dashboardScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        contentArea.setTag("company-responsive-body");
        screen.addView(contentArea);

        status = new TextView(this);
        status.setTextColor(0xFF514459);
        status.setPadding(0, dp(10), 0, 0);
        utilityColumn.addView(status);
        setContentView(screen);

        companies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                // Ignored while loading, because setChoices and setSelection during a rebuild fire
                // this listener too, and while busy so no second request starts.
                if (!loading && !busy) {
                    manualBrowse();
                    configureViews();
                    refreshRows();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        sectionPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                // pickingSection guards against renderSections' own setSelection, and the index
                // comparison skips reloading when the same section is picked again.
                if (!pickingSection && !busy) {
                    manualBrowse();
                    if (selected != selectedSection) {
                        selectedSection = selected;
                        configureActions();
                        refreshRows();
                    }
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Only a real edit retires the pending restoration; text set through
                // programmaticBrowse still re-filters but keeps it alive.
                if (!browseProgrammatic) { manualBrowse(); }
                filterRows();
            }
            @Override public void afterTextChanged(Editable editable) { }
        });
        memberFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                if (!browseProgrammatic) { manualBrowse(); }
                filterRows();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The bound check guards against a click that arrives after the list was re-filtered
            // to fewer rows.
            if (!busy && position < visibleRows.size()) {
                rowActions(visibleRows.get(position));
            }
        });
        // With a restoration pending, onResume's startBrowseRestoration does the first load
        // instead, so the list is not fetched twice.
        if (browseRestoration == null) { refreshCompanies(); }
    }

    /**
     * Text helpers, one per text table, each looking up a key in the captured language.
     */
    private String t(CompanyUiText.Key key) { return CompanyUiText.text(language, key); }
    private String x(CompanyExperienceText.Key key) { return CompanyExperienceText.text(language, key); }
    private String w(CompanyWorkspaceText.Key key) { return CompanyWorkspaceText.text(language, key); }
    private String f(CompanyWorkflowText.Key key) { return CompanyWorkflowText.text(language, key); }
    private String n(CompanyNavigationText.Key key) { return CompanyNavigationText.text(language, key); }
    /**
     * Converts dp to pixels, rounded; at a density of 2.75, dp(48) is 48 times 2.75, which is 132
     * pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Returns "" when nothing is selected or the spinner position is beyond the choice list;
     * callers treat "" as no company.
     */
    private String company() {
        int position = companies.getSelectedItemPosition(); return position >= 0 && position < companyChoices.size() ? companyChoices.get(position).id() : "";
    }
    private String kind() {
        int section = selectedSection;
        return section >= 0 && section < viewChoices.size() ? viewChoices.get(section).id() : "overview";
    }
    /**
     * Role checks compare the selected choice's role string exactly, so "OWNER" and "ADMIN" must
     * match case; with no selection both are false and companyRole() is "".
     */
    private boolean owner() {
        int position = companies.getSelectedItemPosition(); return position >= 0 && position < companyChoices.size() && companyChoices.get(position).role().equals("OWNER");
    }

    private boolean administrator() {
        int position = companies.getSelectedItemPosition();
        return position >= 0 && position < companyChoices.size()
                && companyChoices.get(position).role().equals("ADMIN");
    }
    private String companyRole() {
        int position = companies.getSelectedItemPosition();
        return position >= 0 && position < companyChoices.size()
                ? companyChoices.get(position).role() : "";
    }

    /**
     * True only while the activity is in the foreground and alive, the actor is the expected
     * anchor object, its token and email equal the in-memory ones, the stored session still
     * matches, and the anchor is still current.
     */
    private boolean currentBrowseActor(ControllerActorAnchor.Anchor expected) {
        return foreground && !isFinishing() && !isDestroyed()
                && browseActor != null && browseActor.anchor == expected
                && Objects.equals(token, browseActor.session.token)
                && Objects.equals(accountEmail, browseActor.session.email)
                && accountCurrent()
                && ControllerAccountStore.actorCurrent(expected);
    }

    /**
     * Compares by reference, so a restoration that was replaced or retired stops passing even if
     * an equal one exists.
     */
    private boolean currentBrowse(CompanyBrowseRestoration expected) {
        return browseRestoration == expected && expected != null && expected.current();
    }

    /**
     * Called on every user action: it drops the saved checkpoint and retires any restoration still
     * in progress, so restored state never overwrites what the user just chose.
     */
    private void manualBrowse() {
        browseCheckpoint = null;
        if (browseRestoration != null) { browseRestoration.retire(); }
        browseRestoration = null;
    }

    /**
     * Restores the previous flag in finally, so nested calls work and an exception from the action
     * cannot leave the flag stuck on.
     */
    private void programmaticBrowse(Runnable action) {
        boolean previous = browseProgrammatic;
        browseProgrammatic = true;
        try { action.run(); } finally { browseProgrammatic = previous; }
    }

    private void browseFailure(CompanyBrowseRestoration expected) {
        // A failure reported for a restoration that is no longer current is ignored, so it cannot
        // cancel a newer one.
        if (browseRestoration != expected) { return; }
        manualBrowse();
        if (foreground && !isFinishing() && !isDestroyed()) {
            status.setText(CompanyBrowseText.text(
                    language, CompanyBrowseText.Key.REFRESH));
        }
    }

    /**
     * Starts a pending restoration at most once: it disposes the section helpers, reads the
     * company list with the captured token and starts the profile fetch in parallel;
     * applyBrowseNavigation then waits until the restoration reports both as ready.
     */
    private void startBrowseRestoration() {
        CompanyBrowseRestoration restoration = browseRestoration;
        if (restoration == null || browseStarted || !currentBrowse(restoration)) {
            return;
        }
        browseStarted = true;
        String read = token;
        ControllerActorAnchor.Anchor anchor = browseActor.anchor;
        disposeCompanyManager();
        disposeCompanyTeam();
        disposeCompanyDevices();
        devicePolicy = null; devicePolicyOwner = null;
        work(() -> {
            // The check runs on the worker thread, since the restoration may have been retired
            // while the task waited in the queue; throwing sends the work down its error path,
            // which calls browseFailure.
            if (!foreground || browseRestoration != restoration
                    || !ControllerAccountStore.actorCurrent(anchor)
                    || Thread.currentThread().isInterrupted()) {
                throw new IOException("Original browsing read retired");
            }
            return portal.companyRows(read, "companies", null);
        }, value -> {
            if (!currentBrowse(restoration)) { return; }
            try {
                JSONArray data = (JSONArray) value;
                List<CompanyAccountSettingsModel.Company> received =
                        new ArrayList<>();
                for (int index = 0; index < data.length(); index += 1) {
                    JSONObject row = data.optJSONObject(index);
                    // Unlike refreshCompanies, which skips incomplete rows, any row missing a
                    // string companyId, name or role fails the whole restoration.
                    if (row == null || !(row.opt("companyId") instanceof String id)
                            || !(row.opt("name") instanceof String name)
                            || !(row.opt("role") instanceof String role)) {
                        throw new IOException(
                                "Company browsing list could not be verified");
                    }
                    received.add(new CompanyAccountSettingsModel.Company(
                            id, name, role));
                }
                restoration.list(received);
                applyBrowseNavigation(restoration);
            } catch (Exception error) { browseFailure(restoration); }
        });
        // Started after work() so the profile request is in flight while the company list loads;
        // refreshCompanyNavigation attaches it to the restoration only while the restoration is
        // still reading.
        if (currentBrowse(restoration)) { refreshCompanyNavigation(); }
    }

    /**
     * Called from both the company list and the profile callbacks and returns early until
     * restoration.ready() is true, so whichever arrives second drives navigation.
     */
    private void applyBrowseNavigation(CompanyBrowseRestoration restoration) {
        if (!currentBrowse(restoration) || !restoration.ready()) { return; }
        if (!restoration.approvedRequested()) {
            browseFailure(restoration); return;
        }
        // loading stays true while the spinner is refilled, so the selection listener does not
        // start its own reload in the middle of restoration.
        loading = true;
        try {
            companyChoices.clear();
            for (CompanyAccountSettingsModel.Company company
                    : restoration.companies()) {
                companyChoices.add(new Choice(
                        company.companyId(), company.name(), company.role()));
            }
            setChoices(companies, companyChoices);
            for (int index = 0; index < companyChoices.size(); index += 1) {
                if (companyChoices.get(index).id().equals(
                        restoration.requestedCompany())) {
                    companies.setSelection(index);
                }
            }
        } finally { loading = false; }
        // Rechecked after each step that rebuilds views, since listeners those rebuilds fire can
        // call manualBrowse and retire this restoration.
        if (!currentBrowse(restoration)) { return; }
        configureViews();
        if (!currentBrowse(restoration)) { return; }
        // The restoration is offered only the section ids this role can see; a null answer means
        // the saved section cannot be restored and the whole attempt is abandoned.
        CompanyBrowseRestoration.Navigation navigation =
                restoration.navigation(viewChoices.stream().map(Choice::id)
                        .collect(java.util.stream.Collectors.toList()));
        if (navigation == null) {
            browseFailure(restoration); return;
        }
        for (int index = 0; index < viewChoices.size(); index += 1) {
            if (viewChoices.get(index).id().equals(navigation.section())) {
                selectedSection = index;
            }
        }
        renderSections();
        configureActions();
        // Loads the restored section through the normal path; refreshRows registers the expected
        // rows with the restoration through awaitRows.
        if (currentBrowse(restoration)) { refreshRows(); }
    }

    /**
     * Every loader calls this at the end of a successful load; the owner must be the exact object
     * refreshRows made, and the company and section must still be the ones showing.
     */
    private void browseRowsDelivered(
            Object owner, String requestedCompany, String section) {
        if (browseRowsOwner != owner || !requestedCompany.equals(company())
                || !section.equals(kind()) || !foreground
                || !accountCurrent()) { return; }
        // Marked ready even when no restoration is pending, which is what lets
        // captureBrowseCheckpoint save the state later.
        browseRowsReady = true;
        CompanyBrowseRestoration restoration = browseRestoration;
        if (restoration == null || !currentBrowse(restoration)) { return; }
        CompanyBrowseRestoration.Delivery delivery = restoration.rows(
                owner, requestedCompany, section);
        if (delivery == null) { return; }
        try {
            // For list sections the saved member filter and query are replayed; each setter fires
            // listeners on the spot, so the delivery is rechecked after each one and dropped if a
            // listener retired it.
            if (delivery.list) {
                if (!restoration.delivering(delivery)) { return; }
                if (section.equals("members")) {
                    programmaticBrowse(() -> memberFilter.setSelection(
                            delivery.memberFilter));
                }
                if (!restoration.delivering(delivery)) { return; }
                programmaticBrowse(() -> search.setText(delivery.query));
                if (!restoration.delivering(delivery)) { return; }
                filterRows();
            }
            if (restoration.delivering(delivery)) {
                status.setText(CompanyBrowseText.text(language,
                        delivery.downgraded
                                ? CompanyBrowseText.Key.UNAVAILABLE
                                : CompanyBrowseText.Key.RESTORED));
            }
        } finally {
            restoration.consumed(delivery);
            if (browseRestoration == restoration) { browseRestoration = null; }
        }
    }

    /**
     * Run from onPause; saves nothing while busy, before the current view has loaded, while a
     * restoration is still in progress or when the actor is no longer current.
     */
    private void captureBrowseCheckpoint() {
        browseCheckpoint = null;
        if (busy || !browseRowsReady || browseActor == null
                || browseRestoration != null
                || !currentBrowseActor(browseActor.anchor)) { return; }
        try {
            // The member filter position is recorded only for the members section and is 0
            // otherwise; if CompanyBrowseIntent rejects the values with IllegalArgumentException,
            // no checkpoint is kept.
            CompanyBrowseIntent candidate = new CompanyBrowseIntent(company(),
                    kind(), search.getText().toString(),
                    kind().equals("members")
                            ? memberFilter.getSelectedItemPosition() : 0);
            if (currentBrowseActor(browseActor.anchor)) {
                browseCheckpoint = candidate;
            }
        } catch (IllegalArgumentException error) { browseCheckpoint = null; }
    }

    /**
     * Hands the checkpoint to the next instance across a configuration change, but only while its
     * actor anchor is still current; onCreate repeats the anchor check before using it.
     */
    @Override public Object onRetainNonConfigurationInstance() {
        CompanyBrowseIntent checkpoint = browseCheckpoint;
        ControllerAccountStore.ActorSession owner = browseActor;
        return checkpoint != null && owner != null
                && ControllerAccountStore.actorCurrent(owner.anchor)
                ? new CompanyBrowseRestoration.Carrier(owner.anchor, checkpoint)
                : null;
    }
    /**
     * Every such button retires browse restoration on click; while busy only the CLOSE button runs
     * its action and the others do nothing.
     */
    private void button(LinearLayout parent, CompanyUiText.Key key, Runnable action) {
        Button button = new Button(this);
        button.setText(t(key));
        button.setAllCaps(false);
        button.setTextColor(0xFF493666);
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> {
            if (key == CompanyUiText.Key.CLOSE || !busy) {
                manualBrowse();
                action.run();
            }
        });
        parent.addView(button);
    }
    /**
     * Spinner rows may wrap onto several lines and are at least 48dp tall; the adapter shows each
     * Choice through its toString, which is its label.
     */
    private void setChoices(Spinner spinner, List<Choice> choices) {
        ArrayAdapter<Choice> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, choices) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                return wrapping(super.getView(position, convert, parent));
            }
            @Override public View getDropDownView(int position, View convert, ViewGroup parent) {
                return wrapping(super.getDropDownView(position, convert, parent));
            }
            private View wrapping(View row) {
                if (row instanceof TextView) {
                    TextView text = (TextView) row;
                    text.setSingleLine(false);
                    text.setMinHeight(dp(48));
                }
                return row;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter);
    }

    private void refreshCompanies() {
        // Disposes every section helper and the profile fetch first, so nothing left from the old
        // list can act on the new one.
        manualBrowse(); disposeCompanyManager(); disposeCompanyTeam();
        disposeCompanyDevices(); retireCompanyNavigation();
        devicePolicy = null; devicePolicyOwner = null;
        // Captured before the request so the same company can stay selected once the list reloads.
        String previous = company();
        work(() -> portal.companyRows(token, "companies", null), value -> {
            loading = true;
            companyChoices.clear();
            JSONArray data = (JSONArray) value;
            for (int i = 0; i < data.length(); i++) {
                JSONObject row = data.optJSONObject(i);
                // Rows with no companyId are skipped, so the spinner only offers companies that
                // can be addressed.
                if (row != null && !row.optString("companyId").isEmpty()) {
                    companyChoices.add(new Choice(row.optString("companyId"), row.optString("name"), row.optString("role")));
                }
            }
            // CompanyWorkspaceModel.selectedCompany picks among the loaded ids using the pending
            // id and the previous selection.
            String selected = CompanyWorkspaceModel.selectedCompany(
                    companyChoices.stream().map(Choice::id)
                            .collect(java.util.stream.Collectors.toList()),
                    pendingCompany, previous);
            // True only when the pending id is the one chosen; in that case the view opens on the
            // first section, the dashboard.
            boolean enterNewCompany = pendingCompany != null
                    && pendingCompany.equals(selected);
            pendingCompany = null;
            setChoices(companies, companyChoices);
            for (int i = 0; i < companyChoices.size(); i++) {
                if (companyChoices.get(i).id().equals(selected)) {
                    companies.setSelection(i);
                }
            }
            // Cleared before configureViews, which sets and clears loading itself.
            loading = false;
            creationUnconfirmed = false;
            if (enterNewCompany) { selectedSection = 0; }
            configureViews();
            refreshRows();
            refreshCompanyNavigation();
        });
    }
    /**
     * Rebuilds the section list for the selected role and keeps the current section if it is still
     * offered, else falls back to index 0. An ADMIN without legacy access gets overview, devices,
     * members, requests, settings and invitations; an OWNER with legacy access also gets grants,
     * audit and licenses.
     */
    private void configureViews() {
        String current = kind();
        loading = true;
        viewChoices.clear();
        viewChoices.add(new Choice("overview",
                n(CompanyNavigationText.Key.DASHBOARD), ""));
        viewChoices.add(new Choice("devices", t(CompanyUiText.Key.DEVICES), ""));
        if (owner() || administrator()) {
            viewChoices.add(new Choice("members",
                    n(CompanyNavigationText.Key.TEAM_MEMBERS), ""));
            viewChoices.add(new Choice("requests",
                    CompanyManagerText.text(language,
                            CompanyManagerText.Key.REQUESTS), ""));
            viewChoices.add(new Choice("settings",
                    CompanyManagerText.text(language,
                            CompanyManagerText.Key.SETTINGS), ""));
            // The grants section is offered only while legacyDeviceAccess() holds, which needs a
            // device snapshot taken for this same token, company and role.
            if (legacyDeviceAccess()) {
                viewChoices.add(new Choice("grants",
                        w(CompanyWorkspaceText.Key.ACCESS), ""));
            }
        }
        if (owner()) {
            viewChoices.add(new Choice("audit", t(CompanyUiText.Key.ACTIVITY), ""));
            viewChoices.add(new Choice("licenses", w(CompanyWorkspaceText.Key.LICENSES), ""));
        }
        viewChoices.add(new Choice("invitations", t(CompanyUiText.Key.INVITATIONS), ""));
        selectedSection = 0;
        for (int index = 0; index < viewChoices.size(); index += 1) {
            if (viewChoices.get(index).id().equals(current)) { selectedSection = index; }
        }
        loading = false;
        renderCompanyNavigation();
        renderSections();
        configureActions();
    }
    /**
     * Resets the spinner and rebuilds every tab; the selected tab is bold, tinted and underlined
     * by tabBackground.
     */
    private void renderSections() {
        pickingSection = true;
        setChoices(sectionPicker, viewChoices);
        sectionPicker.setSelection(selectedSection); pickingSection = false;
        sectionTabs.removeAllViews();
        for (int index = 0; index < viewChoices.size(); index += 1) {
            int target = index; boolean selected = index == selectedSection;
            Button tab = new Button(this);
            tab.setText(viewChoices.get(index).label()); tab.setAllCaps(false); tab.setMinHeight(dp(48)); tab.setTextSize(14);
            tab.setTextColor(getColor(selected ? R.color.fronts_blue : R.color.fronts_muted));
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setBackgroundTintList(null); tab.setBackground(tabBackground(selected)); tab.setSelected(selected);
            tab.setOnClickListener(view -> {
                // A tap always retires browse restoration when not busy, but reloads only when it
                // picks a different section.
                if (!busy) { manualBrowse(); }
                if (!busy && target != selectedSection) { selectedSection = target; renderSections(); configureActions(); refreshRows(); }
            });
            sectionTabs.addView(tab, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A background that draws only a 3dp underline, inset 8dp at each side, along the bottom edge
     * of a selected tab; unselected tabs draw nothing.
     */
    private Drawable tabBackground(boolean selected) {
        return new Drawable() {
            private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                if (!selected) { return; }
                line.setColor(getColor(R.color.fronts_blue));
                Rect bounds = getBounds();
                canvas.drawRect(bounds.left + dp(8), bounds.bottom - dp(3),
                        bounds.right - dp(8), bounds.bottom, line);
            }
            @Override public void setAlpha(int alpha) { line.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter colorFilter) { line.setColorFilter(colorFilter); }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
    /**
     * labels and actions are parallel lists, and the dialog's index picks the action; busy and the
     * account are checked again at tap time because the dialog can outlive the state it was built
     * from.
     */
    private void more() {
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        labels.add(t(CompanyUiText.Key.CREATE)); actions.add(this::createCompany);
        labels.add(t(CompanyUiText.Key.OVERVIEW)); actions.add(() -> navigate("overview"));
        if (deviceActions != null && deviceActions.canAssign()) {
            labels.add(t(CompanyUiText.Key.ASSIGN));
            actions.add(this::addOwnedDevice);
        }
        if (owner()) {
            labels.add(CompanyDeletionText.text(
                    language, CompanyDeletionText.Key.DELETE));
            actions.add(this::deleteCompany);
        }
        labels.add(w(CompanyWorkspaceText.Key.ROLE_GUIDE)); actions.add(() -> information(w(CompanyWorkspaceText.Key.ROLE_GUIDE), t(CompanyUiText.Key.ROLE_HELP)));
        labels.add(w(CompanyWorkspaceText.Key.SECURITY)); actions.add(() -> information(w(CompanyWorkspaceText.Key.SECURITY), w(CompanyWorkspaceText.Key.SECURITY_HELP)));
        new AlertDialog.Builder(this).setTitle(t(CompanyUiText.Key.WORKSPACE))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (!busy && accountCurrent()) { actions.get(which).run(); }
                }).show();
    }
    private void information(String title, String detail) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(detail)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Creation is refused while an earlier create is still unconfirmed; otherwise the token,
     * company and generation are captured so a later tap can tell whether the screen moved on
     * while the dialog was open.
     */
    private void createCompany() {
        if (busy || !accountCurrent()) { return; }
        if (creationUnconfirmed) {
            information(t(CompanyUiText.Key.CREATE),
                    CompanyManagedCreationText.text(language,
                            CompanyManagedCreationText.Key.UNCONFIRMED));
            return;
        }
        String capturedToken = token;
        String capturedCompany = company();
        long capturedGeneration = operationGeneration;
        CompanyManagedCreation.Scope capturedScope =
                new CompanyManagedCreation.Scope(capturedToken,
                        capturedCompany, capturedGeneration);
        LinearLayout layout = form();
        layout.addView(label(CompanyManagedCreationText.text(language,
                CompanyManagedCreationText.Key.HELP), 14, false));
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setHint(t(CompanyUiText.Key.NAME));
        name.setContentDescription(t(CompanyUiText.Key.NAME));
        name.setTag("company-managed-create-name");
        layout.addView(name);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(t(CompanyUiText.Key.CREATE))
                .setView(scrollForm(layout))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t(CompanyUiText.Key.CREATE), null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // If anything changed since the dialog opened, the dialog just closes without sending.
            if (busy || !accountCurrent() || !capturedScope.current(
                    token, company(), operationGeneration)) {
                dialog.dismiss();
                return;
            }
            String requestedName;
            try {
                // An invalid name keeps the dialog open with an error on the field.
                requestedName = CompanyManagedCreation.name(
                        name.getText().toString());
            } catch (IllegalArgumentException error) {
                name.setError(f(CompanyWorkflowText.Key.INVALID_NAME));
                return;
            }
            dialog.dismiss();
            // The command scope expects generation plus one because work() increments
            // operationGeneration before running; with a captured 7, work sets 8 and the scope
            // matches 8, while any other request or clear moves it past 8 and the result is
            // dropped.
            CompanyManagedCreation.Scope commandScope =
                    new CompanyManagedCreation.Scope(capturedToken,
                            capturedCompany, capturedGeneration + 1L);
            // Set before sending, and the error path leaves it set, so after an unknown outcome
            // another create is refused until a company list reload succeeds.
            creationUnconfirmed = true;
            work(true, () -> {
                if (!accountCurrent() || !commandScope.current(
                        token, capturedCompany, operationGeneration)) {
                    throw new IllegalStateException(
                            "Company creation scope changed");
                }
                return portal.createManagedCompany(
                        capturedToken, requestedName);
            }, value -> {
                if (!commandScope.current(token, company(), operationGeneration)) {
                    return;
                }
                CompanyManagedCreation.Receipt receipt =
                        (CompanyManagedCreation.Receipt) value;
                creationUnconfirmed = false;
                // The new company id is chosen on the next list refresh, and because it is the
                // pending id the view opens on the dashboard.
                pendingCompany = receipt.companyId();
                information(t(CompanyUiText.Key.CREATE), CompanyManagedCreationText
                        .text(language, CompanyManagedCreationText.Key.CREATED));
                refreshCompanies();
            });
        }));
        dialog.show();
    }

    /**
     * Only an owner can delete; the name, token and generation are captured now and checked again
     * when the button is tapped.
     */
    private void deleteCompany() {
        if (busy || !owner() || !accountCurrent()) { return; }
        String company = company();
        String capturedToken = token;
        String companyName = companyChoices.get(companies.getSelectedItemPosition()).label();
        long generation = operationGeneration;
        CompanyDeletionText.Key deleteKey = CompanyDeletionText.Key.DELETE;
        LinearLayout layout = form();
        layout.addView(label(CompanyDeletionText.text(
                language, CompanyDeletionText.Key.CONSEQUENCES), 14, false));
        layout.addView(label(companyName, 18, true));
        EditText confirmation = new EditText(this);
        confirmation.setSingleLine(true);
        confirmation.setHint(CompanyDeletionText.text(
                language, CompanyDeletionText.Key.TYPE_NAME));
        confirmation.setContentDescription(confirmation.getHint());
        layout.addView(confirmation);
        CheckBox acknowledgement = new CheckBox(this);
        acknowledgement.setText(CompanyDeletionText.text(
                language, CompanyDeletionText.Key.ACKNOWLEDGE));
        layout.addView(acknowledgement);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(CompanyDeletionText.text(language, deleteKey))
                .setView(scrollForm(layout))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(CompanyDeletionText.text(language, deleteKey), null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
            // The tap is dropped if the account, company, role or generation changed while the
            // dialog was open.
            if (busy || !accountCurrent() || !capturedToken.equals(token)
                    || !company.equals(company()) || !owner() || generation != operationGeneration) {
                dialog.dismiss(); return;
            }
            String typedName = confirmation.getText().toString();
            try {
                // CompanyDeletionPolicy.request throws when the typed name or the acknowledgement
                // does not satisfy it, which keeps the dialog open with an error.
                CompanyDeletionPolicy.request(company, "OWNER", companyName,
                        typedName, acknowledgement.isChecked());
            } catch (IllegalArgumentException error) {
                confirmation.setError(CompanyDeletionText.text(
                        language, CompanyDeletionText.Key.CONFIRM_REQUIRED));
                return;
            }
            dialog.dismiss();
            // The deletingCompany flag lets the error path turn specific server codes into
            // deletion-specific messages.
            work(true, true, () -> {
                if (!accountCurrent()) { throw new IllegalStateException("Account changed"); }
                portal.deleteCompany(capturedToken, company, "OWNER",
                        companyName, typedName, true);
                return company;
            }, value -> {
                // If the user switched company meanwhile, local state is left alone.
                if (!company.equals(company())) { return; }
                loading = true;
                // Bumping the generation makes every scope captured before the deletion, such as
                // the manager panel owner, stop matching.
                operationGeneration += 1L;
                pendingCompany = null;
                pendingSearch = null;
                selectedSection = 0;
                companyChoices.clear();
                setChoices(companies, companyChoices);
                rows = Collections.emptyList();
                visibleRows = Collections.emptyList();
                rowLabels = Collections.emptyList();
                listScope = "";
                search.setText("");
                loading = false;
                configureViews();
                refreshRows();
                information(CompanyDeletionText.text(
                        language, deleteKey), CompanyDeletionText.text(
                                language, CompanyDeletionText.Key.DELETED));
                refreshCompanies();
            });
        }));
        dialog.show();
    }
    /**
     * Counts the dashboard falls back to when the commercial summary is not available.
     */
    private record OverviewCounts(long devices, long active, long pending) { }

    /**
     * Reads every page of the account's devices on the worker and keeps the owned ones; it stops
     * at an empty cursor and fails on a repeated device id, a repeated cursor, or a non-empty
     * cursor after 100 pages.
     */
    private void addOwnedDevice() {
        if (busy || !owner()) { return; }
        String selectedCompany = company();
        work(() -> {
            List<PortalClient.ControllerDevice> devices = new ArrayList<>();
            Set<String> visited = new HashSet<>();
            Set<String> identifiers = new HashSet<>();
            String cursor = "";
            int pages = 0;
            // If the account changes or the thread is interrupted between pages, the loop ends and
            // the thrown InterruptedException takes the work's error path.
            while (accountCurrent() && !Thread.currentThread().isInterrupted()) {
                PortalClient.DevicePage response =
                        portal.devicesPage(token, cursor);
                pages += 1;
                for (PortalClient.ControllerDevice device : response.devices()) {
                    if (!identifiers.add(device.deviceId)) {
                        throw new IOException(
                                "Repeated device in account pages");
                    }
                    if (device.owned) { devices.add(device); }
                }
                cursor = response.nextCursor();
                if (!cursor.isEmpty() && (!visited.add(cursor)
                        || pages >= 100)) {
                    throw new IOException(
                            "Invalid account device pagination");
                }
                if (cursor.isEmpty()) { return List.copyOf(devices); }
            }
            throw new InterruptedException("Account changed");
        }, value -> {
            // The picker opens only if the same company is still selected by an owner.
            if (!selectedCompany.equals(company()) || !owner()) { return; }
            var devices = (List<PortalClient.ControllerDevice>) value;
            if (devices.isEmpty()) {
                status.setText(t(CompanyUiText.Key.EMPTY_DEVICES));
                return;
            }
            showOwnedDevicePicker(selectedCompany, devices);
        });
    }

    /**
     * Opens a searchable multi-select of owned devices; CompanyOwnedDeviceSelection keeps picks
     * across searches, and OK needs between 1 and 100 picks before a confirmation dialog runs the
     * assignment.
     */
    private AlertDialog showOwnedDevicePicker(
            String selectedCompany,
            List<PortalClient.ControllerDevice> devices) {
        LinearLayout layout = form();
        EditText searchText = new EditText(this);
        searchText.setSingleLine(true);
        searchText.setHint(t(CompanyUiText.Key.SEARCH));
        searchText.setContentDescription(t(CompanyUiText.Key.SEARCH));
        layout.addView(searchText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        CompanyOwnedDeviceSelection selection = new CompanyOwnedDeviceSelection(
                devices.stream().filter(device -> device.owned)
                        .map(device -> device.deviceId)
                        .collect(java.util.stream.Collectors.toList()));
        TextView help = label(x(CompanyExperienceText.Key.PICKER_HELP), 14, false);
        layout.addView(help);
        CompanyWorkspaceFlowLayout commands =
                new CompanyWorkspaceFlowLayout(this);
        layout.addView(commands, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Button selectAll = new Button(this);
        selectAll.setText(x(CompanyExperienceText.Key.PICKER_SELECT_ALL));
        selectAll.setAllCaps(false);
        selectAll.setMinHeight(dp(48));
        commands.addView(selectAll);
        Button clearVisible = new Button(this);
        clearVisible.setText(x(CompanyExperienceText.Key.PICKER_CLEAR_VISIBLE));
        clearVisible.setAllCaps(false);
        clearVisible.setMinHeight(dp(48));
        commands.addView(clearVisible);
        ListView choices = new ListView(this);
        choices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        choices.setContentDescription(
                x(CompanyExperienceText.Key.SELECT_DEVICES));
        layout.addView(choices, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(280)));
        TextView count = label("", 14, false);
        layout.addView(count);
        List<PortalClient.ControllerDevice> visible = new ArrayList<>();
        Runnable updateCount = () -> count.setText(
                CompanyExperienceText.pickerCount(language,
                        selection.size(), selection.visibleCount(),
                        selection.selectedVisibleCount()));
        // Rebuilds the visible list for the current search; a new adapter clears the ListView's
        // checks, so each row's check is set again from selection.
        Runnable refresh = () -> {
            visible.clear();
            for (PortalClient.ControllerDevice device : devices) {
                if (device.owned && CompanyUiText.matches(
                        searchText.getText().toString(), List.of(
                                device.alias, device.deviceId, device.groupName))) {
                    visible.add(device);
                }
            }
            selection.visible(visible.stream().map(device -> device.deviceId)
                    .collect(java.util.stream.Collectors.toList()));
            choices.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_multiple_choice,
                    visible.stream().map(device -> device.alias + " · "
                            + device.deviceId)
                            .collect(java.util.stream.Collectors.toList())));
            for (int row = 0; row < visible.size(); row += 1) {
                choices.setItemChecked(row,
                        selection.selected(visible.get(row).deviceId));
            }
            updateCount.run();
        };
        selectAll.setOnClickListener(view -> {
            // selectVisible returns false when selecting every visible device would go past the
            // limit; the toast reports it and the list is redrawn from whatever selection now
            // holds.
            if (!selection.selectVisible()) {
                Toast.makeText(this, x(CompanyExperienceText.Key.LIMIT),
                        Toast.LENGTH_LONG).show();
            }
            refresh.run();
        });
        clearVisible.setOnClickListener(view -> {
            selection.clearVisible();
            refresh.run();
        });
        choices.setOnItemClickListener((parent, itemView, position, id) -> {
            if (position < 0 || position >= visible.size()) { return; }
            String deviceId = visible.get(position).deviceId;
            // When selection refuses a new check, the row is unchecked again so the list never
            // shows more than selection holds.
            if (!selection.checked(deviceId,
                    choices.isItemChecked(position))) {
                choices.setItemChecked(position, false);
                Toast.makeText(this, x(CompanyExperienceText.Key.LIMIT),
                        Toast.LENGTH_LONG).show();
            }
            updateCount.run();
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(
                    CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(
                    CharSequence text, int start, int before, int count) {
                refresh.run();
            }
            @Override public void afterTextChanged(Editable editable) { }
        });
        refresh.run();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(t(CompanyUiText.Key.ASSIGN))
                .setView(scrollForm(layout))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (!accountCurrent() || !selectedCompany.equals(company())
                            || !owner()) {
                        dialog.dismiss();
                        return;
                    }
                    if (selection.size() == 0
                            || selection.size() > 100) {
                        Toast.makeText(this, x(CompanyExperienceText.Key.LIMIT),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    List<String> ids = selection.selectedIds();
                    dialog.dismiss();
                    confirm(CompanyUiText.Key.ASSIGN_WARNING,
                            () -> assignOwnedDevices(selectedCompany, ids));
                }));
        dialog.show();
        return dialog;
    }

    /**
     * Assigns devices one write at a time and stops at the first failure, since that write's
     * outcome is unknown. With ids A, B, C, D and B failing: confirmed is A, uncertain is B,
     * attempted is 2, and not attempted is C and D.
     */
    private void assignOwnedDevices(
            String selectedCompany, List<String> ids) {
        if (!owner() || !selectedCompany.equals(company())
                || ids.isEmpty()
                || ids.size() > 100) { return; }
        work(true, () -> {
            List<String> confirmed = new ArrayList<>();
            String uncertain = "";
            int attempted = 0;
            for (String deviceId : ids) {
                // A signed-out or interrupted run stops before the next device, leaving uncertain
                // empty and the rest in the not-attempted list.
                if (!accountCurrent() || Thread.currentThread().isInterrupted()) {
                    break;
                }
                attempted += 1;
                try {
                    portal.companyWrite(token, "devices", json(
                            "companyId", selectedCompany, "deviceId", deviceId,
                            "action", "assign"));
                    confirmed.add(deviceId);
                } catch (Exception error) {
                    uncertain = deviceId;
                    break;
                }
            }
            return new CompanyAccessPlan.Result(confirmed, uncertain,
                    ids.subList(attempted, ids.size()));
        }, value -> {
            CompanyAccessPlan.Result result = (CompanyAccessPlan.Result) value;
            String message = (result.complete()
                    ? t(CompanyUiText.Key.DONE)
                    : f(CompanyWorkflowText.Key.WRITE_UNKNOWN))
                    + "\n" + x(CompanyExperienceText.Key.CONFIRMED)
                    + ": " + result.confirmed().size()
                    + "\n" + x(CompanyExperienceText.Key.NOT_ATTEMPTED)
                    + ": " + result.notAttempted().size();
            if (!result.uncertainDevice().isEmpty()) {
                message += "\n" + x(CompanyExperienceText.Key.UNCERTAIN)
                        + ": " + result.uncertainDevice();
            }
            information(t(CompanyUiText.Key.ASSIGN), message);
            refreshRows();
        });
    }
    /**
     * Sets the section title, shows the member filter only for members, and rebuilds the action
     * buttons; with no company selected the only action is Create, and the bar is hidden when it
     * has no buttons.
     */
    private void configureActions() {
        actions.removeAllViews();
        if (sectionTitle != null) {
            sectionTitle.setText(kind().equals("devices")
                    ? n(CompanyNavigationText.Key.COMPANY_DEVICES)
                            + " — " + companyName()
                    : selectedSection < viewChoices.size()
                            ? viewChoices.get(selectedSection).label()
                            : t(CompanyUiText.Key.OVERVIEW));
        }
        memberFilter.setVisibility(
                kind().equals("members") ? View.VISIBLE : View.GONE);
        if (company().isEmpty()) { button(actions, CompanyUiText.Key.CREATE, this::createCompany); }
        else {
            if (kind().equals("devices") && deviceActions != null) {
                if (deviceActions.canAssign()) {
                    button(actions, CompanyUiText.Key.ASSIGN,
                            this::addOwnedDevice);
                }
                if (deviceActions.canSelect()) {
                    Button selectDevices = new Button(this);
                    selectDevices.setText(
                            x(CompanyExperienceText.Key.SELECT_DEVICES));
                    selectDevices.setAllCaps(false);
                    selectDevices.setMinHeight(dp(48));
                    selectDevices.setOnClickListener(view -> {
                        // Passes the ids of the rows the current filter shows, in list order.
                        if (!busy && deviceActions != null) {
                            deviceActions.select(visibleRows.stream()
                                    .map(row -> row.optString("deviceId"))
                                    .collect(java.util.stream.Collectors
                                            .toList()));
                        }
                    });
                    actions.addView(selectDevices);
                }
            }
        }
        if (kind().equals("members") && teamActions != null
                && teamActions.canInvite()) {
            button(actions, CompanyUiText.Key.INVITE, this::invite);
        }
        actions.setVisibility(
                actions.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing if the section is not offered to this role, for example grants without legacy
     * access.
     */
    private void navigate(String section) {
        manualBrowse();
        if (busy) { return; }
        for (int index = 0; index < viewChoices.size(); index += 1) {
            if (viewChoices.get(index).id().equals(section)) {
                selectedSection = index;
                renderSections();
                configureActions();
                refreshRows();
                return;
            }
        }
    }
    private TextView label(String text, int size, boolean strong) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextSize(size);
        value.setTextColor(getColor(strong ? R.color.fronts_text : R.color.fronts_muted));
        if (strong) { value.setTypeface(null, Typeface.BOLD); }
        return value;
    }

    /**
     * The heading is child 0 and the body text is child 1; addCompanyNavigationCard depends on
     * that order.
     */
    private LinearLayout card(String title, String detail, String section) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setTag("company-rounded-section");
        card.setBackgroundResource(R.drawable.company_workspace_card_background);
        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(LinearLayout.VERTICAL);
        TextView heading_text = label(title, 19, true);
        heading.addView(heading_text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (section != null) {
            Button open = new Button(this);
            open.setText(w(CompanyWorkspaceText.Key.OPEN));
            open.setAllCaps(false); open.setMinHeight(dp(48));
            open.setOnClickListener(view -> navigate(section));
            heading.addView(open, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        card.addView(heading);
        TextView body = label(detail, 14, false);
        body.setPadding(0, dp(4), dp(12), dp(8));
        card.addView(body);
        return card;
    }

    private void addCard(LinearLayout card) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.setMargins(0, 0, 0, dp(12));
        dashboard.addView(card, parameters);
    }

    private void addPair(LinearLayout first, LinearLayout second) {
        CompanyWorkspaceFlowLayout row = new CompanyWorkspaceFlowLayout(this);
        row.readableColumns(240);
        row.addView(first);
        row.addView(second);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.setMargins(0, 0, 0, dp(12));
        dashboard.addView(row, parameters);
    }

    /**
     * The whole tile acts as a button: a tap opens the section, accessibility reports it as a
     * Button, and a ripple is added when the theme defines one.
     */
    private LinearLayout metric(long value, String name, String section) {
        LinearLayout tile = card(String.valueOf(value), name, null);
        tile.setMinimumHeight(dp(104));
        tile.setFocusable(true);
        tile.setContentDescription(name + ": " + value + ". "
                + w(CompanyWorkspaceText.Key.OPEN));
        tile.setOnClickListener(view -> navigate(section));
        TypedValue ripple = new TypedValue();
        if (getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, ripple, true)) {
            tile.setForeground(getDrawable(ripple.resourceId));
        }
        tile.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        return tile;
    }

    private void addMetrics(LinearLayout... tiles) {
        CompanyWorkspaceFlowLayout row = new CompanyWorkspaceFlowLayout(this);
        row.readableColumns(180);
        for (LinearLayout tile : tiles) { row.addView(tile); }
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.bottomMargin = dp(12);
        dashboard.addView(row, parameters);
    }

    /**
     * A 404 or 501 from the commercial endpoint returns null, which makes the dashboard fall back
     * to counted rows; other errors go to the work's error path.
     */
    private CompanyCommercialView.Snapshot fetchCommercial(String companyId)
            throws Exception {
        try {
            return CompanyCommercialView.parse(
                    portal.companyCommercial(token, companyId), companyId);
        } catch (PortalClient.PortalException error) {
            if (error.status == 404 || error.status == 501) { return null; }
            throw error;
        }
    }

    private void loadingDashboard() {
        dashboard.removeAllViews();
        addCard(card(t(CompanyUiText.Key.BUSY),
                w(CompanyWorkspaceText.Key.INTRO), null));
    }

    /**
     * expectedRows is captured before the request because browseRowsDelivered must see the owner
     * made by the refreshRows that started this load.
     */
    private void loadOverview(String selectedCompany) {
        Object expectedRows = browseRowsOwner;
        loadingDashboard();
        if (selectedCompany.isEmpty()) {
            renderOverview(null, null);
            status.setText(t(CompanyUiText.Key.EMPTY_SETUP));
            return;
        }
        boolean ownerView = owner();
        // Non-owners get only their visible device list; owners get the commercial summary or,
        // when that returns null, device and member counts read separately.
        work(() -> {
            if (!ownerView) {
                return portal.companyRows(token, "devices", selectedCompany);
            }
            CompanyCommercialView.Snapshot commercial =
                    fetchCommercial(selectedCompany);
            if (commercial != null) { return commercial; }
            JSONArray devices = portal.companyRows(token, "devices", selectedCompany);
            JSONArray members = portal.companyRows(token, "members", selectedCompany);
            long active = 0;
            long pending = 0;
            for (int index = 0; index < members.length(); index += 1) {
                JSONObject member = members.optJSONObject(index);
                if (member == null) { continue; }
                // Only ACTIVE and INVITED members are counted; other statuses are ignored.
                if (member.optString("status").equals("ACTIVE")) { active += 1; }
                else if (member.optString("status").equals("INVITED")) { pending += 1; }
            }
            return new OverviewCounts(devices.length(), active, pending);
        }, value -> {
            // The result is dropped if the user switched company or left the dashboard.
            if (!selectedCompany.equals(company()) || !kind().equals("overview")) { return; }
            // The result's type picks the rendering: a commercial summary, a device array or the
            // fallback counts.
            renderOverview(
                    value instanceof CompanyCommercialView.Snapshot
                            ? (CompanyCommercialView.Snapshot) value : null,
                    value instanceof JSONArray ? ((JSONArray) value).length() : null,
                    value instanceof OverviewCounts
                            ? (OverviewCounts) value : null);
            if (value instanceof OverviewCounts) {
                status.setText(f(CompanyWorkflowText.Key.OVERVIEW_FALLBACK));
            } else {
                status.setText(w(CompanyWorkspaceText.Key.INTRO));
            }
            browseRowsDelivered(expectedRows, selectedCompany, "overview");
        });
    }

    private void renderOverview(
            CompanyCommercialView.Snapshot snapshot, Integer visibleDevices) {
        renderOverview(snapshot, visibleDevices, null);
    }

    /**
     * Shows metrics in this order of preference: commercial summary, fallback counts, visible
     * device count, and otherwise an unavailable card; then come role-specific shortcut cards and
     * the communications card.
     */
    private void renderOverview(
            CompanyCommercialView.Snapshot snapshot, Integer visibleDevices,
            OverviewCounts counts) {
        dashboard.removeAllViews();
        addCompanyNavigationCard();
        if (company().isEmpty()) {
            addCard(card(w(CompanyWorkspaceText.Key.GET_STARTED),
                    t(CompanyUiText.Key.EMPTY_SETUP), null));
            addCard(card(w(CompanyWorkspaceText.Key.ROLE_GUIDE),
                    t(CompanyUiText.Key.ROLE_HELP), null)); return;
        }
        if (snapshot != null) {
            addMetrics(metric(snapshot.registeredHostDevices(),
                            w(CompanyWorkspaceText.Key.DEVICES_COUNT), "devices"),
                    metric(snapshot.activeMembers(),
                            w(CompanyWorkspaceText.Key.ACTIVE_COUNT), "members"),
                    metric(snapshot.pendingInvitations(),
                            w(CompanyWorkspaceText.Key.PENDING_COUNT), "members"));
        } else if (counts != null) {
            addMetrics(metric(counts.devices(),
                            f(CompanyWorkflowText.Key.LOADED_DEVICES), "devices"),
                    metric(counts.active(),
                            w(CompanyWorkspaceText.Key.ACTIVE_COUNT), "members"),
                    metric(counts.pending(),
                            w(CompanyWorkspaceText.Key.PENDING_COUNT), "members"));
        } else if (visibleDevices != null) {
            addCard(metric(visibleDevices,
                    f(CompanyWorkflowText.Key.LOADED_DEVICES), "devices"));
        } else {
            addCard(card(w(CompanyWorkspaceText.Key.UNAVAILABLE),
                    w(CompanyWorkspaceText.Key.REFRESH_HINT), null));
        }
        if (owner()) {
            addPair(card(n(CompanyNavigationText.Key.COMPANY_DEVICES),
                            w(CompanyWorkspaceText.Key.STEP_DEVICES), "devices"),
                    card(n(CompanyNavigationText.Key.TEAM_MEMBERS),
                            w(CompanyWorkspaceText.Key.STEP_PEOPLE), "members"));
            if (legacyDeviceAccess()) {
                addPair(card(w(CompanyWorkspaceText.Key.ACCESS),
                                w(CompanyWorkspaceText.Key.STEP_ACCESS), "grants"),
                        card(t(CompanyUiText.Key.ACTIVITY),
                                t(CompanyUiText.Key.ACTIVITY_HELP), "audit"));
            } else { addCard(card(t(CompanyUiText.Key.ACTIVITY),
                    t(CompanyUiText.Key.ACTIVITY_HELP), "audit")); }
        } else {
            addCard(card(n(CompanyNavigationText.Key.COMPANY_DEVICES),
                    t(CompanyUiText.Key.DEVICE_HELP), "devices"));
            if (administrator()) {
                addCard(card(n(CompanyNavigationText.Key.TEAM_MEMBERS),
                        f(CompanyWorkflowText.Key.ADMIN_SCOPE), "members"));
            }
        }
        LinearLayout sessions = card(f(CompanyWorkflowText.Key.MESSAGES_CALLS),
                f(CompanyWorkflowText.Key.WEBSITE_COMMUNICATIONS_HELP), null);
        Button openSessions = new Button(this);
        openSessions.setText(f(CompanyWorkflowText.Key.OPEN_COMMUNICATIONS));
        openSessions.setAllCaps(false); openSessions.setMinHeight(dp(48));
        openSessions.setOnClickListener(view -> openWorkspaceWebsite("communications"));
        sessions.addView(openSessions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addCard(sessions);
    }
    /**
     * Loads nothing from the network: non-owners get a notice card, owners get a card that opens
     * billing on the website.
     */
    private void loadCommercial(String selectedCompany) {
        Object expectedRows = browseRowsOwner;
        if (selectedCompany.isEmpty() || !owner()) {
            dashboard.removeAllViews();
            addCard(card(t(CompanyUiText.Key.SIGN_IN),
                    w(CompanyWorkspaceText.Key.LICENSE_SCOPE), null));
            return;
        }
        renderCommercial(null);
        status.setText(w(CompanyWorkspaceText.Key.LICENSE_SCOPE));
        browseRowsDelivered(expectedRows, selectedCompany, "licenses");
    }

    private void renderCommercial(CompanyCommercialView.Snapshot snapshot) {
        dashboard.removeAllViews();
        LinearLayout billing = card(f(CompanyWorkflowText.Key.WEBSITE_BILLING_TITLE),
                f(CompanyWorkflowText.Key.WEBSITE_BILLING_HELP), null);
        Button open = new Button(this);
        open.setText(f(CompanyWorkflowText.Key.OPEN_BILLING));
        open.setAllCaps(false); open.setMinHeight(dp(48));
        open.setOnClickListener(view -> openWorkspaceWebsite("billing"));
        billing.addView(open, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addCard(billing);
        addCard(card(w(CompanyWorkspaceText.Key.SECURITY),
                w(CompanyWorkspaceText.Key.LICENSE_SCOPE), null));
    }

    /**
     * Any destination other than "communications" opens billing; if no app can open the link, its
     * address is shown in the status line.
     */
    private void openWorkspaceWebsite(String destination) {
        manualBrowse();
        String section = "communications".equals(destination)
                ? "communications" : "billing";
        String uri = "https://console.example/#" + section;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException error) {
            status.setText(uri);
        }
    }
    /**
     * Single entry point for loading a section: disposes the helpers, sets a fresh rows owner,
     * clears the list, then sends the section to its own loader.
     */
    private void refreshRows() {
        disposeCompanyManager(); disposeCompanyTeam();
        disposeCompanyDevices();
        String section = kind();
        String selectedCompany = company();
        // A fresh object per call, so a late delivery from an earlier load cannot match.
        Object expectedRows = new Object();
        browseRowsOwner = expectedRows;
        browseRowsReady = false;
        if (browseRestoration != null) {
            browseRestoration.awaitRows(
                    expectedRows, selectedCompany, section);
        }
        rows = Collections.emptyList(); rowLabels = Collections.emptyList();
        String nextScope = selectedCompany + ":" + section;
        // The search box and member filter are cleared whenever the list key changes. From
        // "c1:members" to "c1:devices" the pending search and grants jump survive; from there to
        // "c2:devices" they are dropped.
        if (!nextScope.equals(listScope)) {
            programmaticBrowse(() -> {
                search.setText("");
                memberFilter.setSelection(0);
            });
            if (!listScope.startsWith(selectedCompany + ":")) {
                pendingSearch = null;
                pendingGrants = false;
            }
        }
        listScope = nextScope; filterRows(); configureActions();
        // Overview, licenses, requests and settings use the dashboard; every other section uses
        // the list, search row, count and help text.
        boolean summaryView = section.equals("overview")
                || section.equals("licenses")
                || section.equals("requests")
                || section.equals("settings");
        dashboardScroll.setVisibility(summaryView ? View.VISIBLE : View.GONE);
        listBody.setVisibility(summaryView ? View.GONE : View.VISIBLE);
        searchRow.setVisibility(summaryView ? View.GONE : View.VISIBLE);
        resultCount.setVisibility(summaryView ? View.GONE : View.VISIBLE); sectionHelp.setVisibility(summaryView ? View.GONE : View.VISIBLE);
        if (section.equals("requests") || section.equals("settings")) {
            loadCompanyManager(selectedCompany, section); return;
        }
        if (section.equals("overview")) { loadOverview(selectedCompany); return; }
        if (section.equals("licenses")) { loadCommercial(selectedCompany); return; }
        if (section.equals("devices") || section.equals("grants")) {
            loadDeviceRows(section, selectedCompany); return;
        }
        sectionHelp.setText(section.equals("invitations") ? f(CompanyWorkflowText.Key.INVITATIONS_HELP)
                : administrator() && (section.equals("members") || section.equals("grants"))
                ? f(CompanyWorkflowText.Key.ADMIN_SCOPE)
                : t(switch (section) {
                    case "devices" -> CompanyUiText.Key.DEVICE_HELP;
                    case "members" -> CompanyUiText.Key.MEMBER_HELP;
                    case "grants" -> CompanyUiText.Key.ACCESS_HELP;
                    default -> CompanyUiText.Key.ACTIVITY_HELP;
                }));
        // Invitations belong to the account, so they load with no company selected; other list
        // sections need one.
        if (selectedCompany.isEmpty() && !section.equals("invitations")) {
            status.setText(t(CompanyUiText.Key.EMPTY_SETUP)); return;
        }
        if (section.equals("members") || section.equals("invitations")) {
            loadTeamRows(section, selectedCompany); return;
        }
        // Generic read for list sections without their own loader, such as audit; invitations pass
        // a null company id.
        work(() -> portal.companyRows(token, section,
                section.equals("invitations") ? null : selectedCompany), value -> {
                    if (!selectedCompany.equals(company()) || !section.equals(kind())) { return; }
                    JSONArray array = (JSONArray) value;
                    List<JSONObject> loaded = new ArrayList<>();
                    List<Map<String, String>> labels = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject row = array.optJSONObject(i);
                        if (row == null) { continue; }
                        loaded.add(row);
                        String title; String detail;
                        switch (section) {
                            case "devices" -> {
                                title = row.optString("alias");
                                detail = row.optString("deviceId") + " · "
                                        + permissionText(row);
                            }
                            case "members" -> {
                                title = row.optString("email");
                                detail = code(row, "role") + " · " + code(row, "status");
                            }
                            case "invitations" -> {
                                title = row.optString("name"); detail = code(row, "role");
                            }
                            case "grants" -> {
                                title = row.optString("email");
                                detail = row.optString("deviceId") + " · " + permissionText(row);
                            }
                            default -> {
                                title = code(row, "action") + " · " + row.optString("actor");
                                // createdAt is read as epoch milliseconds and shown with the
                                // default Date text.
                                detail = new java.util.Date(row.optLong("createdAt")) + " · "
                                        + row.optString("target") + " · " + row.optString("deviceId");
                            }
                        }
                        labels.add(Map.of("title", title, "detail", detail));
                    }
                    rows = List.copyOf(loaded); rowLabels = List.copyOf(labels);
                    // A pending search is applied once, after the rows arrive, so it filters the
                    // new list.
                    if (pendingSearch != null) {
                        String query = pendingSearch; pendingSearch = null; search.setText(query);
                    }
                    filterRows(); status.setText(t(CompanyUiText.Key.SELECT_ACTION));
                    browseRowsDelivered(expectedRows, selectedCompany, section);
                });
    }

    /**
     * Keeps a row only if it passes the folder filter (devices), the status filter (members) and
     * the text match on its labels. The empty text checks in order: no token, busy, no company, no
     * rows, and otherwise no results.
     */
    private void filterRows() {
        if (search == null || list == null) { return; }
        List<JSONObject> matched = new ArrayList<>(); List<Map<String, String>> labels = new ArrayList<>();
        for (int i = 0; i < rowLabels.size(); i++) {
            if (kind().equals("devices") && companyFolders != null
                    && !companyFolders.includes(
                            rows.get(i).optString("deviceId"))) {
                continue;
            }
            if (kind().equals("members") && memberFilter.getSelectedItemPosition() > 0
                    && !rows.get(i).optString("status").equals(memberFilter.getSelectedItemPosition() == 1
                    ? "ACTIVE" : "INVITED")) { continue; }
            if (CompanyUiText.matches(search.getText().toString(), rowLabels.get(i).values())) {
                matched.add(rows.get(i)); labels.add(rowLabels.get(i));
            }
        }
        visibleRows = List.copyOf(matched);
        SimpleAdapter adapter = new SimpleAdapter(this, labels,
                android.R.layout.simple_list_item_2, new String[]{"title", "detail"},
                new int[]{android.R.id.text1, android.R.id.text2}) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                View view = super.getView(position, convert, parent);
                TextView title = view.findViewById(android.R.id.text1);
                TextView detail = view.findViewById(android.R.id.text2);
                title.setTextColor(0xFF202734); title.setTextSize(17); title.setTypeface(null, Typeface.BOLD);
                detail.setTextColor(0xFF575F6C); detail.setTextSize(14); detail.setSingleLine(false); detail.setMaxLines(4);
                view.setMinimumHeight(dp(80)); return view;
            }
        };
        list.setAdapter(adapter);
        empty.setText(t(token == null ? CompanyUiText.Key.SIGN_IN : busy ? CompanyUiText.Key.BUSY
                : company().isEmpty() && !kind().equals("invitations") ? CompanyUiText.Key.EMPTY_SETUP
                : rows.isEmpty() ? CompanyUiText.emptyKey(kind()) : CompanyUiText.Key.NO_RESULTS));
        // Shown as matched over total, for example "3 / 12" plus the items label.
        resultCount.setText(matched.size() + " / " + rows.size() + " "
                + t(CompanyUiText.Key.ITEMS));
    }
    /**
     * Sends the tapped row to the helper for the section; other sections, and a section whose
     * helper is not built yet, do nothing.
     */
    private void rowActions(JSONObject row) {
        manualBrowse();
        if (kind().equals("devices")) {
            if (deviceActions != null) {
                deviceActions.device(row.optString("deviceId")); return;
            }
        } else if (kind().equals("grants")) {
            if (deviceActions != null) {
                deviceActions.grant(row.optString("deviceId"),
                        row.optString("email")); return;
            }
        }
        else if (kind().equals("members")) {
            if (teamActions != null) { teamActions.member(row.optString("accountId")); }
            return;
        }
        else if (kind().equals("invitations")) {
            if (teamActions != null) { teamActions.invitation(row.optString("companyId")); }
            return;
        }
    }

    /**
     * Clearing the read owner and bumping the device generation makes every callback tied to the
     * old owner stop passing its checks.
     */
    private void disposeCompanyDevices() {
        deviceReadOwner = null; deviceViewGeneration += 1L;
        if (companyFolders != null) {
            companyFolders.close(); companyFolders = null;
        }
        if (companyFolderSlot != null) {
            companyFolderSlot.removeAllViews();
            companyFolderSlot.setVisibility(View.GONE);
        }
        if (deviceActions != null) { deviceActions.dispose(); deviceActions = null; }
    }

    /**
     * Reloads the stored session on each call and requires the last device snapshot to belong to
     * this token, the stored token and normalized email, the selected company and the current
     * role.
     */
    private boolean legacyDeviceAccess() {
        ControllerAccountStore.Session stored =
                ControllerAccountStore.load(this);
        return foreground && devicePolicy != null
                && devicePolicy.legacyAccess() && devicePolicyOwner != null
                && stored != null && devicePolicyOwner.token().equals(token)
                && devicePolicyOwner.token().equals(stored.token)
                && devicePolicyOwner.email().equals(
                        CompanyTeamMembersModel.normalizeEmail(stored.email))
                && devicePolicyOwner.companyId().equals(company())
                && devicePolicyOwner.role().equals(companyRole());
    }

    /**
     * Used from the device worker thread: it checks only the foreground flag, the read owner and
     * the stored session, not UI state.
     */
    private boolean currentDeviceWorker(CompanyDevicesModel.Owner owner) {
        ControllerAccountStore.Session stored =
                ControllerAccountStore.load(this);
        return foreground && deviceReadOwner == owner && stored != null
                && owner.token().equals(stored.token)
                && owner.email().equals(
                        CompanyTeamMembersModel.normalizeEmail(stored.email));
    }

    /**
     * UI-thread check: also requires not busy and asks owner.current about the current company,
     * section, role, device generation and foreground.
     */
    private boolean currentDeviceOwner(CompanyDevicesModel.Owner owner) {
        ControllerAccountStore.Session stored =
                ControllerAccountStore.load(this);
        return !busy && accountCurrent() && deviceReadOwner == owner
                && owner.current(token, stored == null ? "" : stored.email,
                        company(), kind(), companyRole(), deviceViewGeneration,
                        foreground);
    }

    private void loadDeviceRows(String section, String selectedCompany) {
        Object expectedRows = browseRowsOwner;
        ControllerAccountStore.Session stored =
                ControllerAccountStore.load(this);
        if (!foreground || !accountCurrent() || stored == null
                || selectedCompany.isEmpty()) { return; }
        CompanyDevicesModel.Owner owner;
        // If the owner cannot be built from these values, the section is shown read-only and
        // nothing is fetched.
        try {
            owner = new CompanyDevicesModel.Owner(
                    token, stored.email, selectedCompany, section,
                    companyRole(), deviceViewGeneration);
        } catch (IllegalArgumentException error) {
            status.setText(CompanyDevicesText.text(
                    language, CompanyDevicesText.Key.READ_ONLY)); return;
        }
        deviceReadOwner = owner;
        // Sent as a device read, so work() keeps the device fields and onPause can cancel the
        // request.
        work(false, false, false, true, () -> portal.companyDeviceSnapshot(
                owner, () -> currentDeviceWorker(owner)), value -> {
            if (!currentDeviceOwner(owner)) { return; }
            CompanyDevicesModel.Snapshot snapshot = (CompanyDevicesModel.Snapshot) value;
            // The snapshot is kept as devicePolicy, which decides whether the grants section is
            // offered.
            devicePolicyOwner = owner; devicePolicy = snapshot;
            // If grants are no longer allowed, the sections are rebuilt without grants and the
            // view moves to devices.
            if (section.equals("grants") && !snapshot.legacyAccess()) {
                configureViews(); navigate("devices"); return;
            }
            List<JSONObject> loaded = new ArrayList<>();
            List<Map<String, String>> labels = new ArrayList<>();
            if (section.equals("devices")) {
                // Rows are turned into JSON with the same keys the list code uses, so filterRows
                // and rowActions work on them as on other sections.
                for (CompanyDevicesModel.Device device : snapshot.devices()) {
                    JSONObject row = json("deviceId", device.deviceId(),
                            "alias", device.alias(), "permissions",
                            new JSONArray(device.permissions()));
                    loaded.add(row);
                    labels.add(Map.of("title", device.alias(), "detail",
                            device.deviceId() + " · " + permissionText(row)));
                }
            } else {
                for (CompanyDevicesModel.Grant grant : snapshot.grants()) {
                    JSONObject row = json("deviceId", grant.deviceId(),
                            "email", grant.email(), "permissions",
                            new JSONArray(grant.permissions()));
                    loaded.add(row);
                    labels.add(Map.of("title", grant.email(), "detail",
                            grant.deviceId() + " · " + permissionText(row)));
                }
            }
            // The device actions get callbacks that all recheck this owner: refresh reloads the
            // section, sign-out clears the token and content, and picking a device returns its id
            // as the result and closes the screen.
            deviceActions = new CompanyDevicesActions(this, language, owner,
                    snapshot, () -> currentDeviceOwner(owner),
                    status::setText, this::configureActions,
                    () -> { if (currentDeviceOwner(owner)) { refreshRows(); } },
                    () -> { if (currentDeviceOwner(owner)) {
                        token = null; clearAccountContent(); } },
                    deviceId -> {
                        if (currentDeviceOwner(owner)) {
                            setResult(RESULT_OK, new Intent().putExtra(
                                    "deviceId", deviceId)); finish(); }
                    });
            rows = List.copyOf(loaded); rowLabels = List.copyOf(labels);
            // Called again after the snapshot so the section list can add or drop grants; the
            // current section stays selected because its id is still present.
            configureViews();
            if (section.equals("devices")) {
                List<Map<String, Object>> folderDevices = new ArrayList<>();
                for (CompanyDevicesModel.Device device : snapshot.devices()) {
                    folderDevices.add(Map.of(
                            "deviceId", device.deviceId(),
                            "alias", device.alias(),
                            "permissions", List.copyOf(device.permissions())));
                }
                // The folder panel gets its devices and callbacks to read the visible ids,
                // re-filter and reload; filterRows then uses it to hide devices outside the chosen
                // folder.
                companyFolders = new CompanyFolderPanel(this, language,
                        owner.token(), selectedCompany, owner.role(),
                        folderDevices,
                        () -> currentDeviceWorker(owner),
                        () -> currentDeviceOwner(owner),
                        () -> visibleRows.stream().map(row -> row.optString("deviceId"))
                                .collect(java.util.stream.Collectors.toList()),
                        this::filterRows,
                        () -> { if (currentDeviceOwner(owner)) { refreshRows(); } });
                companyFolderSlot.addView(companyFolders,
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                companyFolderSlot.setVisibility(View.VISIBLE);
                companyFolders.load();
            }
            // Part of the team member to grants hop: arrival on devices consumes the flag and, if
            // the snapshot allows grants, moves on to grants, whose load applies the pending
            // search.
            if (pendingGrants) {
                pendingGrants = false;
                if (snapshot.legacyAccess()) { navigate("grants"); return; }
            }
            if (pendingSearch != null && section.equals("grants")) {
                String query = pendingSearch;
                pendingSearch = null;
                search.setText(query);
            }
            filterRows(); configureActions();
            sectionHelp.setText(snapshot.managed()
                    ? CompanyDevicesText.text(language, CompanyDevicesText.Key.ROLE_ACCESS)
                    : t(section.equals("devices")
                            ? CompanyUiText.Key.DEVICE_HELP
                            : CompanyUiText.Key.ACCESS_HELP));
            // A manager role whose manager status the snapshot did not verify sees a read-only
            // notice.
            status.setText(!snapshot.managerVerified() &&
                            CompanyManagerModel.manager(owner.role())
                    ? CompanyDevicesText.text(
                            language, CompanyDevicesText.Key.READ_ONLY)
                    : t(CompanyUiText.Key.SELECT_ACTION));
            browseRowsDelivered(expectedRows, selectedCompany, section);
        });
    }

    private void invite() {
        if (teamActions != null) { teamActions.invite(); }
    }

    /**
     * Clearing the owner and bumping the generation makes the old team helper's checks fail even
     * if it is still reachable.
     */
    private void disposeCompanyTeam() {
        teamReadOwner = null;
        teamViewGeneration += 1L;
        if (teamActions != null) {
            teamActions.dispose();
            teamActions = null;
        }
    }

    /**
     * Worker-side check: matches the read owner and the stored token and normalized email without
     * touching UI state.
     */
    private boolean currentTeamWorker(CompanyTeamMembersModel.Owner owner) {
        ControllerAccountStore.Session stored =
                ControllerAccountStore.load(this);
        return foreground && teamReadOwner == owner && stored != null
                && owner.token().equals(stored.token)
                && owner.email().equals(CompanyTeamMembersModel.normalizeEmail(
                        stored.email));
    }

    private boolean currentTeamOwner(CompanyTeamMembersModel.Owner owner) {
        ControllerAccountStore.Session stored =
                ControllerAccountStore.load(this);
        return !busy && !isFinishing() && !isDestroyed()
                && currentTeamWorker(owner) && owner.current(
                        token, stored == null ? "" : stored.email, company(),
                        kind(), companyRole(), teamViewGeneration, foreground);
    }

    /**
     * Loads members or invitations for the captured owner; the background task first confirms the
     * owner is still current, and the portal calls receive the same check to stop partway.
     */
    private void loadTeamRows(String section, String selectedCompany) {
        Object expectedRows = browseRowsOwner;
        ControllerAccountStore.Session stored =
                ControllerAccountStore.load(this);
        if (!foreground || !accountCurrent() || stored == null
                || !(section.equals("members")
                        || section.equals("invitations"))) { return; }
        CompanyTeamMembersModel.Owner owner;
        try {
            owner = new CompanyTeamMembersModel.Owner(
                    token, stored.email, selectedCompany, section,
                    companyRole(), teamViewGeneration);
        } catch (IllegalArgumentException error) {
            status.setText(CompanyTeamMembersText.text(
                    language, CompanyTeamMembersText.Key.READ_ONLY));
            return;
        }
        teamReadOwner = owner;
        Work action = () -> {
            if (!currentTeamWorker(owner)) {
                throw new IllegalStateException("Original team view retired");
            }
            return section.equals("members")
                    ? portal.companyTeamMembers(
                            owner.token(), owner.companyId(), owner.role(),
                            owner.email(), () -> currentTeamWorker(owner))
                    : portal.companyTeamInvitations(
                            owner.token(), () -> currentTeamWorker(owner));
        };
        // Sent as a team read, so work() keeps the team fields and onPause can cancel the request.
        work(false, false, true, action, value -> {
            if (!currentTeamOwner(owner)) { return; }
            CompanyTeamMembersModel.Snapshot snapshot = null;
            List<CompanyTeamMembersModel.Invitation> invitations =
                    Collections.emptyList();
            if (section.equals("members")) {
                snapshot = (CompanyTeamMembersModel.Snapshot) value;
            } else {
                invitations = (List<CompanyTeamMembersModel.Invitation>) value;
            }
            List<JSONObject> loaded = new ArrayList<>();
            List<Map<String, String>> labels = new ArrayList<>();
            if (snapshot != null) {
                for (CompanyTeamMembersModel.Member member : snapshot.members()) {
                    JSONObject row = json(
                            "accountId", member.accountId(),
                            "email", member.email(),
                            "role", member.role(),
                            "status", member.status());
                    loaded.add(row);
                    labels.add(Map.of("title", member.email(), "detail",
                            CompanyUiText.code(language, member.role())
                                    + " · " + CompanyUiText.code(
                                            language, member.status())));
                }
            } else {
                for (CompanyTeamMembersModel.Invitation invitation : invitations) {
                    JSONObject row = json(
                            "companyId", invitation.companyId(),
                            "name", invitation.name(),
                            "role", invitation.role());
                    loaded.add(row);
                    labels.add(Map.of("title", invitation.name(), "detail",
                            CompanyUiText.code(language, invitation.role())));
                }
            }
            CompanyTeamMembersModel.Snapshot currentSnapshot = snapshot;
            // The team actions get callbacks that all recheck this owner: sign-out, accepting an
            // invitation, which makes it the pending company and reloads, and showing a member's
            // device access.
            teamActions = new CompanyTeamMembersActions(
                    this, language, owner, currentSnapshot,
                    invitations, () -> currentTeamOwner(owner),
                    status::setText, this::configureActions,
                    () -> {
                        if (currentTeamOwner(owner)) {
                            token = null; clearAccountContent();
                        }
                    },
                    accepted -> {
                        if (!currentTeamOwner(owner)) { return; }
                        if (!accepted.isEmpty()) { pendingCompany = accepted; }
                        refreshCompanies();
                    },
                    email -> {
                        if (currentTeamOwner(owner)) {
                            pendingSearch = email;
                            pendingGrants = true;
                            navigate("devices");
                        }
                    });
            rows = List.copyOf(loaded); rowLabels = List.copyOf(labels);
            filterRows(); configureActions();
            // Shows a read-only notice when the members snapshot says this role cannot invite.
            status.setText(currentSnapshot != null && !currentSnapshot.canInvite()
                    ? CompanyTeamMembersText.text(
                            language, CompanyTeamMembersText.Key.READ_ONLY)
                    : t(CompanyUiText.Key.SELECT_ACTION));
            browseRowsDelivered(expectedRows, selectedCompany, section);
        });
    }

    private String code(JSONObject row, String field) {
        return CompanyUiText.code(language, row.optString(field));
    }
    /**
     * Joins the translated permission codes with a dot; a missing array gives an empty string.
     */
    private String permissionText(JSONObject row) {
        JSONArray values = row.optJSONArray("permissions");
        List<String> labels = new ArrayList<>();
        if (values != null) {
            for (int i = 0; i < values.length(); i += 1) {
                labels.add(CompanyUiText.code(language, values.optString(i)));
            }
        }
        return String.join(" · ", labels);
    }
    private LinearLayout form() {
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), dp(12), dp(24), dp(12)); return form;
    }
    private ScrollView scrollForm(LinearLayout form) {
        ScrollView scroll = new ScrollView(this); scroll.addView(form); return scroll;
    }
    private void hint(LinearLayout form, CompanyUiText.Key key) {
        TextView hint = new TextView(this); hint.setText(t(key));
        hint.setTextColor(0xFF575F6C); hint.setTextSize(14); hint.setPadding(0, dp(8), 0, dp(8));
        form.addView(hint);
    }
    private EditText emailField(LinearLayout form) {
        EditText email = new EditText(this); email.setSingleLine(true); email.setHint(t(CompanyUiText.Key.EMAIL));
        email.setContentDescription(t(CompanyUiText.Key.EMAIL));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(email); return email;
    }
    private CheckBox check(LinearLayout form, CompanyUiText.Key key) {
        CheckBox box = new CheckBox(this); box.setText(t(key)); form.addView(box); return box;
    }
    /**
     * Prompt dialog whose OK keeps the dialog open on bad input: an ID is normalized and must then
     * be exactly nine digits, a NAME must pass validCompanyName, and any other key must be
     * non-empty.
     */
    private void prompt(CompanyUiText.Key key, Consumer<String> consumer) {
        EditText value = new EditText(this); value.setSingleLine(true); value.setHint(t(key));
        value.setContentDescription(t(key));
        if (key == CompanyUiText.Key.EMAIL) {
            value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        if (key == CompanyUiText.Key.ID) { value.setInputType(InputType.TYPE_CLASS_NUMBER); }
        LinearLayout form = form(); form.addView(value);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(t(key)).setView(scrollForm(form))
                .setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String text = value.getText().toString().trim();
            if (key == CompanyUiText.Key.ID) {
                text = CompanyWorkspaceModel.normalizeDeviceId(text);
                if (!text.matches("[0-9]{9}")) {
                    value.setError(f(CompanyWorkflowText.Key.INVALID_DEVICE_ID));
                    return;
                }
            } else if (key == CompanyUiText.Key.NAME
                    && !CompanyWorkspaceModel.validCompanyName(text)) {
                value.setError(f(CompanyWorkflowText.Key.INVALID_NAME));
                return;
            } else if (text.isEmpty()) {
                value.setError(t(key)); return;
            }
            dialog.dismiss(); consumer.accept(text);
        })); dialog.show();
    }
    private void confirm(CompanyUiText.Key key, Runnable action) {
        new AlertDialog.Builder(this).setTitle(t(CompanyUiText.Key.CONFIRM)).setMessage(t(key))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> action.run()).show();
    }
    /**
     * An empty operation name throws, because company creation goes only through createCompany;
     * after a write that accepts a membership, the next selection comes from the response.
     */
    private void write(String operation, JSONObject body) {
        if (operation.isEmpty()) {
            throw new IllegalArgumentException(
                    "Managed company creation is a separate confirmed action");
        }
        String before = company();
        work(true, () -> portal.companyWrite(token, operation, body), value -> {
            if (operation.equals("members")
                    && body.optString("action").equals("accept")) {
                pendingCompany = CompanyWorkspaceModel.selectionAfterWrite(
                        operation, body, (JSONObject) value, before);
            } else {
                pendingCompany = null;
            }
            refreshCompanies();
        });
    }

    /**
     * Compares the in-memory token with the stored session's token; a null token or a missing
     * session counts as not current.
     */
    private boolean accountCurrent() {
        ControllerAccountStore.Session current =
                ControllerAccountStore.load(this);
        return token != null && current != null && token.equals(current.token);
    }

    private String companyName() {
        int position = companies.getSelectedItemPosition();
        return position >= 0 && position < companyChoices.size()
                ? companyChoices.get(position).label() : "";
    }

    /**
     * True only while this scope is still the navigation owner and scope.current accepts the
     * in-memory and stored token and email, the navigation generation and the foreground flag.
     */
    private boolean currentNavigationWorker(
            CompanyNavigationModel.Scope scope) {
        ControllerAccountStore.Session session =
                ControllerAccountStore.load(this);
        return navigationOwner == scope && scope.current(
                token, accountEmail, navigationGeneration,
                session == null ? null : session.token,
                session == null ? null : session.email, foreground);
    }

    /**
     * Bumps the generation, drops the profile and cancels the request in flight, then redraws the
     * identity line without a profile.
     */
    private void retireCompanyNavigation() {
        navigationOwner = null; navigationGeneration += 1L;
        navigationProfile = null; navigationPortal.cancelInFlightRequest();
        renderCompanyNavigation();
    }

    /**
     * Retires any earlier fetch first, so at most one profile request is live; a restoration that
     * is still reading also receives the profile and moves on with it.
     */
    private void refreshCompanyNavigation() {
        retireCompanyNavigation();
        if (!foreground || !accountCurrent()
                || CompanyManagedCreation.blank(accountEmail)
                || isFinishing() || isDestroyed()) { return; }
        CompanyBrowseRestoration restoration =
                browseRestoration != null && browseRestoration.reading()
                        ? browseRestoration : null;
        ControllerActorAnchor.Anchor anchor =
                restoration == null ? null : browseActor.anchor;
        CompanyNavigationModel.Scope scope =
                new CompanyNavigationModel.Scope(
                        token, accountEmail, navigationGeneration);
        navigationOwner = scope;
        if (!currentNavigationWorker(scope)) {
            retireCompanyNavigation(); return;
        }
        try {
        navigationWorker.execute(() -> {
            try {
                if (!currentNavigationWorker(scope)
                        || Thread.currentThread().isInterrupted()) { return; }
                // On the worker thread the restoration must still be the active one and its actor
                // anchor current, otherwise the profile is not fetched.
                if (restoration != null && (browseRestoration != restoration
                        || !ControllerAccountStore.actorCurrent(anchor))) {
                    return;
                }
                CompanyAccountSettingsModel.Profile profile =
                        navigationPortal.companyAccountProfile(scope.token());
                runOnUiThread(() -> {
                    if (!currentNavigationWorker(scope)
                            || isFinishing() || isDestroyed()) { return; }
                    navigationProfile = profile;
                    renderCompanyNavigation();
                    if (restoration != null
                            && currentBrowse(restoration)) {
                        restoration.profile(profile);
                        applyBrowseNavigation(restoration);
                    }
                });
            } catch (Exception error) {
                // A failed fetch clears the profile and fails the restoration that depended on it.
                runOnUiThread(() -> {
                    if (!currentNavigationWorker(scope)
                            || isFinishing() || isDestroyed()) { return; }
                    navigationProfile = null;
                    renderCompanyNavigation();
                    if (restoration != null) { browseFailure(restoration); }
                });
            }
        });
        } catch (RejectedExecutionException error) {
            retireCompanyNavigation();
            if (restoration != null) { browseFailure(restoration); }
        }
    }

    private void renderCompanyNavigation() {
        if (identity == null || companies == null) { return; }
        // A profile is shown only while the scope that fetched it is still current; otherwise the
        // identity line uses no profile.
        CompanyAccountSettingsModel.Profile current =
                navigationOwner != null
                        && currentNavigationWorker(navigationOwner)
                        ? navigationProfile : null;
        CompanyNavigationModel.Context context = CompanyNavigationModel.context(
                current, company(), companyName());
        identity.setText(CompanyNavigationText.identity(language, accountCurrent()
                ? accountEmail : t(CompanyUiText.Key.SIGN_IN), context));
        if (navigationSummary != null) {
            navigationSummary.setText(CompanyNavigationText.summary(
                    language, context));
        }
    }

    private void addCompanyNavigationCard() {
        LinearLayout card = card(n(CompanyNavigationText.Key.CONTEXT), "", null);
        card.setTag("company-navigation-context-card");
        // Child 1 of a card is its body text, which becomes the summary line that
        // renderCompanyNavigation updates.
        navigationSummary = (TextView) card.getChildAt(1);
        navigationSummary.setTag("company-host-default-summary");
        Button settings = new Button(this);
        settings.setAllCaps(false);
        settings.setMinHeight(dp(48));
        settings.setText(n(CompanyNavigationText.Key.SETTINGS));
        settings.setTag("company-navigation-account-settings");
        settings.setOnClickListener(view -> openCompanyNavigationSettings());
        card.addView(settings, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addCard(card);
        renderCompanyNavigation();
    }

    private void openCompanyNavigationSettings() {
        manualBrowse();
        // Opens settings only when the account service is configured and the account, email and
        // foreground state all still hold.
        if (busy || !foreground || !PortalClient.isAccountServiceConfigured()
                || !accountCurrent()
                || CompanyManagedCreation.blank(accountEmail)
                || isFinishing() || isDestroyed()) { return; }
        ControllerAccountStore.Session session =
                ControllerAccountStore.load(this);
        CompanyNavigationModel.Scope scope =
                new CompanyNavigationModel.Scope(
                        token, accountEmail, navigationGeneration);
        if (!scope.current(token, accountEmail, navigationGeneration,
                session == null ? null : session.token,
                session == null ? null : session.email, foreground)) {
            retireCompanyNavigation(); return;
        }
        startActivity(new Intent(this, CompanyAccountSettingsActivity.class));
    }

    private void disposeCompanyManager() {
        if (managerPanel != null) { managerPanel.dispose(); managerPanel = null; }
    }

    /**
     * The manager panel may act only when not busy and its owner still matches the token, company,
     * role, operation generation and foreground state.
     */
    private boolean currentManagerOwner(CompanyManagerModel.Owner owner) {
        return !busy && owner.current(
                token, company(), companyRole(), operationGeneration, foreground)
                && accountCurrent();
    }

    /**
     * Builds the manager panel for requests or settings; the panel loads its own data, and its
     * delete callback runs deleteCompany only for an owner.
     */
    private void loadCompanyManager(String selectedCompany, String section) {
        dashboard.removeAllViews();
        if (!foreground || selectedCompany.isEmpty()
                || !(owner() || administrator()) || !accountCurrent()) { return; }
        CompanyManagerModel.Owner owner = new CompanyManagerModel.Owner(
                token, selectedCompany, companyRole(), operationGeneration);
        managerPanel = new CompanyManagerPanel(this, language, section, owner,
                () -> currentManagerOwner(owner),
                () -> { if (owner.current(token, company(), companyRole(),
                        operationGeneration, foreground)) {
                    // Sign-out from the panel checks owner.current directly, so it works even
                    // while busy.
                    token = null; clearAccountContent(); } },
                () -> {
                    if (currentManagerOwner(owner) && owner.role().equals("OWNER")) {
                        deleteCompany();
                    }
                });
        dashboard.addView(managerPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        managerPanel.refresh(false);
    }
    /**
     * Resets the screen to the signed-out state: every helper and request is retired, the
     * generation bumped, lists and choices emptied, and the company spinner, search and list
     * disabled.
     */
    private void clearAccountContent() {
        manualBrowse();
        browseActor = null; browseRowsOwner = null; browseRowsReady = false;
        disposeCompanyManager(); disposeCompanyTeam();
        teamReadInFlight = false; retireCompanyNavigation();
        navigationSummary = null; disposeCompanyDevices(); deviceReadInFlight = false;
        devicePolicy = null; devicePolicyOwner = null;
        pendingGrants = false; operationGeneration += 1; portal.cancelInFlightRequest();
        busy = false; creationUnconfirmed = false;
        loading = true; companyChoices.clear(); viewChoices.clear();
        setChoices(companies, companyChoices); sectionTabs.removeAllViews();
        actions.removeAllViews();
        actions.setVisibility(View.GONE);
        memberFilter.setVisibility(View.GONE);
        pendingSearch = null; pendingCompany = null; listScope = "";
        loading = false;
        rows = Collections.emptyList(); rowLabels = Collections.emptyList();
        search.setText(""); filterRows();
        empty.setText(t(CompanyUiText.Key.SIGN_IN)); status.setText(t(CompanyUiText.Key.SIGN_IN));
        identity.setText(t(CompanyUiText.Key.SIGN_IN));
        companies.setEnabled(false); search.setEnabled(false); list.setEnabled(false);
        dashboard.removeAllViews(); addCard(card(t(CompanyUiText.Key.SIGN_IN),
                t(CompanyUiText.Key.WORKSPACE), null));
    }

    /**
     * Background body that returns a value or throws; any exception takes the error path in
     * work().
     */
    private interface Work { Object run() throws Exception; }
    /**
     * Overloads default each missing flag to false, so plain reads dispose every section helper.
     */
    private void work(Work action, Consumer<Object> done) { work(false, action, done); }
    private void work(boolean write, Work action, Consumer<Object> done) {
        work(write, false, action, done);
    }
    private void work(boolean write, boolean deletingCompany, Work action,
            Consumer<Object> done) {
        work(write, deletingCompany, false, action, done);
    }

    private void work(boolean write, boolean deletingCompany,
            boolean teamRead, Work action, Consumer<Object> done) {
        work(write, deletingCompany, teamRead, false, action, done);
    }

    /**
     * Runs one request: a write retires browse restoration, a stale account clears the screen, and
     * a call while busy or finishing is dropped rather than queued. The UI is locked and the
     * generation bumped before the task starts.
     */
    private void work(boolean write, boolean deletingCompany,
            boolean teamRead, boolean deviceRead, Work action,
            Consumer<Object> done) {
        if (write) { manualBrowse(); }
        if (!accountCurrent()) { clearAccountContent(); return; }
        if (busy || isFinishing() || isDestroyed()) { return; }
        disposeCompanyManager();
        // The helper whose own data is loading is kept, since the team and device loaders build
        // their owner before calling work().
        if (!teamRead) { disposeCompanyTeam(); }
        if (!deviceRead) { disposeCompanyDevices(); }
        teamReadInFlight = teamRead; deviceReadInFlight = deviceRead;
        long generation = ++operationGeneration; busy = true;
        search.setEnabled(false); companies.setEnabled(false); list.setEnabled(false);
        for (int i = 0; i < sections.getChildCount(); i++) { sections.getChildAt(i).setEnabled(false); }
        for (int i = 0; i < actions.getChildCount(); i++) { actions.getChildAt(i).setEnabled(false); }
        status.setText(t(CompanyUiText.Key.BUSY)); filterRows();
        try {
            worker.execute(() -> {
            try {
                if (!accountCurrent()) {
                    throw new IllegalStateException("Account changed");
                }
                Object value = action.run();
                runOnUiThread(() -> {
                    // A generation mismatch means onPause, an account clear or a deletion
                    // superseded this request, so the result is dropped without touching the UI.
                    if (isFinishing() || isDestroyed()
                            || generation != operationGeneration) { return; }
                    teamReadInFlight = false;
                    deviceReadInFlight = false;
                    idle();
                    if (!accountCurrent()) {
                        clearAccountContent();
                        return;
                    }
                    status.setText(t(CompanyUiText.Key.DONE));
                    done.accept(value);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                            || generation != operationGeneration) { return; }
                    teamReadInFlight = false;
                    deviceReadInFlight = false;
                    idle();
                    if (!accountCurrent()) {
                        clearAccountContent();
                        return;
                    }
                    if (browseRestoration != null) {
                        browseFailure(browseRestoration);
                    }
                    if (teamRead) {
                        disposeCompanyTeam();
                        configureActions();
                    }
                    if (deviceRead) {
                        disposeCompanyDevices();
                        devicePolicy = null; devicePolicyOwner = null;
                        configureActions();
                    }
                    if (clientServiceNotice != null) {
                        clientServiceNotice.recheckAfter(error);
                    }
                    // The message depends on the server status and code and on whether this was a
                    // write; non-portal errors map with status 0 and an empty code.
                    String message = CompanyWorkflowText.error(language,
                            error instanceof PortalClient.PortalException
                                    ? ((PortalClient.PortalException) error).status : 0,
                            error instanceof PortalClient.PortalException
                                    ? ((PortalClient.PortalException) error).code : "", write);
                    if (deletingCompany
                            && error instanceof PortalClient.PortalException) {
                        String code = ((PortalClient.PortalException) error).code;
                        // These three codes from a deletion get their own wording from
                        // CompanyDeletionText.
                        if (Set.of("company_devices_must_be_unassigned",
                                "company_meetings_must_be_ended",
                                "company_billing_review_required").contains(code)) {
                            message = CompanyDeletionText.failure(language, code);
                        }
                    }
                    // A 401 signs the user out, then shows the message on the cleared screen.
                    if (error instanceof PortalClient.PortalException
                            && ((PortalClient.PortalException) error).status == 401) {
                        token = null; clearAccountContent();
                        status.setText(message);
                        return;
                    }
                    filterRows(); status.setText(message);
                    // Write failures also get an error dialog, except a 503 with code
                    // SERVICE_UPDATING, which shows only in the status line.
                    if (write && (!(error instanceof PortalClient.PortalException)
                            || ((PortalClient.PortalException) error).status != 503
                            || !"SERVICE_UPDATING".equals(
                                    ((PortalClient.PortalException) error).code))) {
                        new AlertDialog.Builder(this).setTitle(t(CompanyUiText.Key.ERROR))
                                .setMessage(message).setPositiveButton(android.R.string.ok, null).show();
                    }
                    // On dashboard sections the loading card is replaced by an unavailable card
                    // holding the message.
                    if (kind().equals("overview") || kind().equals("licenses")) {
                        dashboard.removeAllViews();
                        addCard(card(w(CompanyWorkspaceText.Key.UNAVAILABLE),
                                message, null));
                    }
                });
            }
        });
        } catch (RejectedExecutionException error) {
            if (browseRestoration != null) {
                browseFailure(browseRestoration);
            }
            teamReadInFlight = false; deviceReadInFlight = false;
            if (teamRead) { disposeCompanyTeam(); }
            if (deviceRead) { disposeCompanyDevices(); }
            if (isFinishing() || isDestroyed()) { return; }
            idle(); configureActions();
            status.setText(t(CompanyUiText.Key.ERROR));
        }
    }

    /**
     * Unlocks what work() locked; onPause and error paths also call it.
     */
    private void idle() {
        busy = false; search.setEnabled(true); companies.setEnabled(true); list.setEnabled(true);
        for (int i = 0; i < sections.getChildCount(); i++) { sections.getChildAt(i).setEnabled(true); }
        for (int i = 0; i < actions.getChildCount(); i++) { actions.getChildAt(i).setEnabled(true); }
    }
    /**
     * Builds an object from alternating key and value arguments: json("a", 1, "b", "x") gives
     * {"a":1,"b":"x"}. A key must be a String, and a JSONException becomes
     * IllegalArgumentException.
     */
    private static JSONObject json(Object... values) {
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) { value.put((String) values[i], values[i + 1]); }
            return value;
        } catch (org.json.JSONException error) { throw new IllegalArgumentException(error); }
    }

    /**
     * A stale account clears the screen; a pending restoration takes over the whole resume;
     * otherwise the profile is fetched again and sections whose helpers onPause disposed are
     * reloaded.
     */
    @Override protected void onResume() {
        super.onResume(); foreground = true;
        if (clientServiceNotice != null) {
            clientServiceNotice.foreground(true);
            clientServiceNotice.check(false);
        }
        if (status != null && !accountCurrent()) { clearAccountContent(); }
        else if (status != null) {
            if (browseRestoration != null) {
                startBrowseRestoration(); return;
            }
            if (!companyChoices.isEmpty() || !busy) {
                refreshCompanyNavigation();
            }
            // Overview, licenses and audit are not reloaded on resume; the sections listed here
            // rebuild the helpers that onPause removed.
            if (!busy && (kind().equals("requests")
                    || kind().equals("settings")
                    || kind().equals("members")
                    || kind().equals("invitations")
                    || kind().equals("devices")
                    || kind().equals("grants"))) {
                refreshRows();
            }
        }
    }

    /**
     * The checkpoint is captured before anything is torn down, since capturing needs the live
     * selection and the rows-ready flag.
     */
    @Override protected void onPause() {
        captureBrowseCheckpoint();
        if (browseRestoration != null) { browseRestoration.retire(); }
        browseRestoration = null;
        foreground = false;
        disposeCompanyManager(); disposeCompanyTeam();
        disposeCompanyDevices(); retireCompanyNavigation();
        devicePolicy = null; devicePolicyOwner = null;
        // An in-flight team or device read is abandoned: the generation bump drops its result, the
        // request is cancelled and the UI unlocked.
        if (teamReadInFlight) {
            teamReadInFlight = false; operationGeneration += 1;
            portal.cancelInFlightRequest(); idle(); configureActions();
        }
        if (deviceReadInFlight) {
            deviceReadInFlight = false; operationGeneration += 1;
            portal.cancelInFlightRequest(); idle(); configureActions();
        }
        if (clientServiceNotice != null) { clientServiceNotice.foreground(false); }
        super.onPause();
    }

    /**
     * Retires everything, bumps the generation so queued callbacks are dropped, cancels the
     * request and stops both executors.
     */
    @Override protected void onDestroy() {
        manualBrowse(); browseActor = null; browseRowsOwner = null;
        foreground = false; disposeCompanyManager();
        disposeCompanyTeam(); disposeCompanyDevices();
        retireCompanyNavigation();
        navigationWorker.shutdownNow();
        if (clientServiceNotice != null) { clientServiceNotice.close(); }
        operationGeneration += 1; portal.cancelInFlightRequest(); worker.shutdownNow(); super.onDestroy();
    }
    /**
     * Spinner entry; toString returns the label because ArrayAdapter shows an item's toString.
     */
    private record Choice(String id, String label, String role) {
        @Override public String toString() { return label; }
    }
}
