/*
 * Switches between a chooser and this device's Host page, and from the Host page starts and stops
 * support, manages device sound, the access-key switch, the admin stop password, and assigning or
 * removing the device on the account. Status is polled: statusRefresh reposts itself on the main
 * Handler once a second while the activity is resumed, and each tick reads CaptureService, the
 * accessibility state and HostAssignmentProcessOwner into the views. A support start runs prepare,
 * then an optional RECORD_AUDIO request, then commit, then either the accessibility path or the
 * CaptureConsentActivity round trip, with request codes tying each result to its pending receipt
 * or ticket. Sign-in results come back through SignInUi on the main thread, while unassign's
 * network calls run on a single worker thread and post their outcomes to the main Handler.
 */
package com.dratara.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dratara.p2p.CompanyHostText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Launcher and Host home screen. The chooser leads either to this device's Host page (ID and
 * password, Start/Stop support, control access, device sound, account assignment) or to the
 * controller screen.
 */
public final class MainActivity extends Activity {
    /**
     * The assignment owner accepts sign-ins only from the UI object that made its first
     * reservation, so the token outlives a recreated activity (for example after a language
     * change).
     */
    private static final Object HOST_LOGIN_UI = new Object();
    /**
     * Static, so it outlives any one activity instance; each Attempt it begins is checked again in
     * SignInUi so that only the latest attempt's callbacks are acted on.
     */
    private static final OrdinaryLoginChallenge LOGIN_CHALLENGE = new OrdinaryLoginChallenge();
    /**
     * Interval between statusRefresh runs, in milliseconds.
     */
    private static final long STATUS_REFRESH_MILLIS = 1000;
    /** Each language in its own words, in LanguageManager's order. */
    private static final String[] LANGUAGE_NAMES = {"English", "简体中文", "Español", "한국어", "Tiếng Việt"};

    /**
     * All UI updates, the draft-expiry timer and the sign-in retry waits run on this Handler;
     * onDestroy drops every task still queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so the login, preview and removal calls of unassign run one after another in the
     * order they were submitted; onDestroy interrupts it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Reposts itself after each run, so the single post in onResume keeps it going every second
     * until onPause removes the pending copy.
     */
    private final Runnable statusRefresh = new Runnable() {
        @Override public void run() {
            refreshStatus();
            main.postDelayed(this, STATUS_REFRESH_MILLIS);
        }
    };

    /**
     * The process-wide broker from forProcess, shared with other screens; captureOwner is this
     * instance's own UI owner and is retired in onDestroy.
     */
    private SupportCaptureBroker broker;
    private SupportCaptureRequestOwner captureOwner;
    /**
     * Receipt waiting for CaptureConsentActivity's result; onActivityResult acts only when the
     * request code equals receipt.code(), and stopSupport clears it so a late result is ignored.
     */
    private SupportCaptureBroker.Receipt pendingConsent;
    /**
     * Ticket waiting for AudioConsentActivity's result, matched by ticket.code.
     */
    private AudioConsentOwner.Ticket audioConsent;
    /**
     * A prepared start held while RECORD_AUDIO is being asked for; pendingAudioCode is the request
     * code reserved for it, and -1 means no such request is open.
     */
    private SessionStore.StartPreparation59 pendingAudioStart;
    private int pendingAudioCode = -1;
    /**
     * Ticket of the sign-in in flight; while it is non-null the assign and sync buttons are
     * disabled.
     */
    private HostAssignmentProcessOwner.AuthTicket59 signIn;
    /** The last sign-in the server refused, until the owner has released it. */
    private HostAssignmentProcessOwner.AuthTicket59 denied;
    /** Set when that sign-in ended because the account owns no company yet. */
    private HostAssignmentProcessOwner.CompanySetupRequired63 companySetup;
    /**
     * The attempt that goes with signIn; SignInUi compares both fields, so callbacks from an
     * earlier attempt find them changed and are treated as stale.
     */
    private OrdinaryLoginChallenge.Attempt signInAttempt;
    /**
     * True from a dispatched start (or one waiting for consent) until the service reports running,
     * a consent is refused, a dispatch fails or Stop is pressed; it keeps Stop shown before the
     * service exists.
     */
    private boolean starting;
    /** The service ran without having entered at the last refresh. */
    private boolean entering;
    /** The status line while support is off: the last start outcome, until the next Start. */
    private int offStatus = R.string.ready_to_connect;
    /**
     * elapsedRealtimeNanos when the password field last went from empty to non-empty; 0 means no
     * draft timer is running.
     */
    private long passwordDraftBegan;
    /**
     * Held as one Runnable instance so removeCallbacks can find and remove exactly the posted
     * copy.
     */
    private final Runnable passwordDraftExpiry = this::expirePasswordDraft;
    /** The last outcome of an account action, shown under the assignment state. */
    private CharSequence accountMessage;
    /**
     * Set first in onDestroy; posted work and owner callbacks that may still arrive afterwards
     * check it before touching the views.
     */
    private boolean destroyed;
    /**
     * Null when HostDeviceIdentity is unavailable; Start, sign-in and unassign then do nothing or
     * ask for the fields again.
     */
    private String deviceId;

    private View homeChooser, hostPage, accessSettingsCard, hostAccountCard, enrollmentForm;
    private TextView codeText, hostPasswordText, sessionStatus, hostStatus, countdownText;
    private TextView accessibilityStatus, deviceSoundStatus, deviceSoundExplanation;
    private Button startButton, stopButton, activeAudioButton, enableAccessibilityButton;
    private Button assignButton, unassignButton, syncCompanyButton, advancedSettingsButton;
    private Button personalGuestButton;
    private CompoundButton requireAccessKeySwitch;
    private CheckBox sharePlaybackAudio;
    private EditText accountEmail, accountPassword, accountMfaCode, deviceAlias;

    /**
     * True when Android lists RemoteControlAccessibilityService among the enabled accessibility
     * services. Whether the service is bound right now is RemoteControlAccessibilityService's
     * isConnected.
     */
    static boolean isAccessibilityServiceEnabled(Context context) {
        // The setting is a colon-separated list of flattened component names, or null when none
        // are enabled.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null || enabled.isEmpty()) return false;
        ComponentName expected = new ComponentName(context, RemoteControlAccessibilityService.class);
        // Each entry is trimmed and unflattened; a malformed entry unflattens to null, which never
        // equals the expected name, so it is skipped rather than failing.
        for (String entry : enabled.split(":")) {
            // For example "com.dratara.app/.RemoteControlAccessibilityService" unflattens to the
            // same package and class as expected and returns true.
            if (expected.equals(ComponentName.unflattenFromString(entry.trim()))) return true;
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping here, before any view is inflated, makes every getString and layout resolve in
        // the chosen language; recreate() after a selection runs this again.
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        // The broker and owner exist before the views so that any later callback finds them;
        // bindViews must run before showHostPage, whose refreshStatus reads the views.
        broker = SupportCaptureBroker.forProcess(getApplicationContext());
        captureOwner = broker.newUiOwner();
        bindViews();
        // Reopens the Host page after recreation when onSaveInstanceState recorded it as visible;
        // a fresh launch shows the chooser.
        showHostPage(state != null && state.getBoolean("hostPage"));
        // Runs after bindViews because a failure here calls accountMessage, which refreshes the
        // account card, including the guest button bindViews created.
        loadIdentity();
        bindLanguage();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only which page was visible is saved; the running state is read again from
        // CaptureService on the next refresh.
        out.putBoolean("hostPage", hostPage.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UnattendedRestore.startIfAuthorized(this, "launcher");
        // Posting rather than calling directly makes the first refresh run after onResume returns
        // and then start the one-second cycle.
        main.post(statusRefresh);
    }

    @Override
    protected void onPause() {
        // Stops polling while the activity is not in the foreground; onResume starts it again.
        main.removeCallbacks(statusRefresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Drops the status poll, the draft timer and any sign-in retry still waiting.
        main.removeCallbacksAndMessages(null);
        broker.retireUi(captureOwner);
        // The reservation is withdrawn only when the activity is really finishing; on a recreation
        // the owner keeps it, since it is bound to the static HOST_LOGIN_UI rather than to this
        // instance.
        if (signIn != null && isFinishing()) HostAssignmentProcessOwner.withdrawFreshAuthOnMain59(signIn);
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back on the Host page returns to the chooser instead of leaving the activity.
        if (hostPage.getVisibility() == View.VISIBLE) showHostPage(false);
        else super.onBackPressed();
    }

    private void bindViews() {
        homeChooser = findViewById(R.id.homeChooser);
        hostPage = findViewById(R.id.hostPage);
        codeText = findViewById(R.id.codeText);
        hostPasswordText = findViewById(R.id.hostPasswordText);
        sessionStatus = findViewById(R.id.sessionStatus);
        hostStatus = findViewById(R.id.hostStatus);
        countdownText = findViewById(R.id.countdownText);
        startButton = findViewById(R.id.startButton);
        stopButton = findViewById(R.id.stopButton);
        requireAccessKeySwitch = findViewById(R.id.requireAccessKeySwitch);
        sharePlaybackAudio = findViewById(R.id.sharePlaybackAudio);
        activeAudioButton = findViewById(R.id.activeAudioButton);
        deviceSoundStatus = findViewById(R.id.deviceSoundStatus);
        deviceSoundExplanation = findViewById(R.id.deviceSoundExplanation);
        accessSettingsCard = findViewById(R.id.accessSettingsCard);
        accessibilityStatus = findViewById(R.id.accessibilityStatus);
        enableAccessibilityButton = findViewById(R.id.enableAccessibilityButton);
        hostAccountCard = findViewById(R.id.hostAccountCard);
        enrollmentForm = findViewById(R.id.enrollmentForm);
        accountEmail = findViewById(R.id.accountEmail);
        accountPassword = findViewById(R.id.accountPassword);
        accountMfaCode = findViewById(R.id.accountMfaCode);
        deviceAlias = findViewById(R.id.deviceAlias);
        assignButton = findViewById(R.id.assignButton);
        unassignButton = findViewById(R.id.unassignButton);
        syncCompanyButton = findViewById(R.id.syncCompanyButton);
        advancedSettingsButton = findViewById(R.id.advancedSettingsButton);

        // Opening the Host page also refreshes its status at once through showHostPage.
        findViewById(R.id.allowControlButton).setOnClickListener(v -> showHostPage(true));
        findViewById(R.id.controlDeviceButton).setOnClickListener(v ->
                startActivity(new Intent(this, RemoteControllerActivity.class)));
        findViewById(R.id.hostBackButton).setOnClickListener(v -> showHostPage(false));
        // copy does nothing when deviceId is null, so with no identity this button gives no toast.
        findViewById(R.id.copyIdButton).setOnClickListener(v ->
                copy(getString(R.string.your_id), deviceId, R.string.id_copied));
        findViewById(R.id.copyPasswordButton).setOnClickListener(v -> copyPassword());
        findViewById(R.id.controlAccessHelpButton).setOnClickListener(v -> copyDiagnostics());
        enableAccessibilityButton.setOnClickListener(v -> showControlAccessDisclosure());
        startButton.setOnClickListener(v -> confirmStart());
        stopButton.setOnClickListener(v -> confirmStop());
        activeAudioButton.setOnClickListener(v -> toggleDeviceSound());
        // The stored state is applied before the listener is attached, so this setChecked does not
        // trigger accessKeyChanged.
        requireAccessKeySwitch.setChecked(HostAccessStore.isAccessKeyRequired(this));
        requireAccessKeySwitch.setOnCheckedChangeListener((button, checked) -> accessKeyChanged(checked));
        advancedSettingsButton.setOnClickListener(v -> showAdminPasswordDialog());
        // Only the password field is watched; its text being present or absent drives the
        // two-minute draft timer.
        accountPassword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) { passwordDraftChanged(text.length() > 0); }
        });
        // Assign and sync share one sign-in path; the tapped view is passed to the owner as the
        // action it checks.
        assignButton.setOnClickListener(this::signIn);
        syncCompanyButton.setText(CompanyHostText.text(language(), CompanyHostText.Key.SYNC_COMPANY));
        syncCompanyButton.setOnClickListener(this::signIn);
        unassignButton.setOnClickListener(v -> unassign());
        // The personal guest Host action has no view of its own in the layout; it joins the
        // account card, after the sign-in form.
        personalGuestButton = new Button(this);
        // Added last to the account card, so it follows the form's existing views.
        personalGuestButton.setOnClickListener(this::personalGuest);
        ((LinearLayout) hostAccountCard).addView(personalGuestButton);
        // The countdown view is hidden here and is not shown again anywhere in this activity.
        countdownText.setVisibility(View.GONE);
    }

    /** A typed account password (and MFA code) is kept for two minutes at most. */
    private void passwordDraftChanged(boolean present) {
        // Clearing the field cancels the timer and zeroes the start, so the next typed password
        // starts a fresh two minutes.
        if (!present) {
            passwordDraftBegan = 0;
            main.removeCallbacks(passwordDraftExpiry);
            return;
        }
        // Later keystrokes do not extend the lifetime; only the first non-empty edit starts the
        // timer.
        if (passwordDraftBegan != 0) return;
        passwordDraftBegan = SystemClock.elapsedRealtimeNanos();
        // The delay is computed from the start and the current time, so it covers whatever remains
        // of the lifetime.
        main.postDelayed(passwordDraftExpiry, HostPasswordDraftLifetime63.delayMillis(
                passwordDraftBegan, SystemClock.elapsedRealtimeNanos()));
    }

    private void expirePasswordDraft() {
        long now = SystemClock.elapsedRealtimeNanos();
        // A timer that fires after the field was cleared does nothing.
        if (passwordDraftBegan == 0) return;
        // The Handler may fire early; if time remains, the check is posted again for what is left
        // rather than clearing too soon.
        if (HostPasswordDraftLifetime63.remaining(passwordDraftBegan, now) > 0) {
            main.postDelayed(passwordDraftExpiry, HostPasswordDraftLifetime63.delayMillis(passwordDraftBegan, now));
            return;
        }
        // Clearing the password makes the watcher report empty, which resets passwordDraftBegan to
        // 0 and removes the timer.
        accountPassword.setText("");
        accountMfaCode.setText("");
    }

    private void showHostPage(boolean host) {
        homeChooser.setVisibility(host ? View.GONE : View.VISIBLE);
        hostPage.setVisibility(host ? View.VISIBLE : View.GONE);
        // Refreshed at once so the page does not show stale text until the next tick.
        if (host) refreshStatus();
    }

    private String language() {
        return LanguageManager.currentTag(this);
    }

    /** Shows the 9-digit ID and the connection password, or why the ID is unavailable. */
    private void loadIdentity() {
        try {
            // The ID is created on first use and stored by SessionStore; the same value is used
            // for Start, sign-in and unassign.
            deviceId = SessionStore.getOrCreateCode(this);
            codeText.setText(SessionStore.formatCode(deviceId));
        } catch (HostDeviceIdentity.Unavailable unavailable) {
            // With no identity the code view shows formatCode(null), and the reason is shown in
            // the account message instead.
            deviceId = null;
            codeText.setText(SessionStore.formatCode(null));
            accountMessage(HostDeviceIdentityText.title(language()) + "\n"
                    + HostDeviceIdentityText.help(language()));
        }
        try {
            // Any exception from creating or formatting the password shows the unavailable text
            // instead of crashing the screen.
            hostPasswordText.setText(HostAccessStore.formatPassword(HostAccessStore.getOrCreatePassword(this)));
        } catch (Exception unavailable) {
            hostPasswordText.setText(R.string.host_password_unavailable);
        }
    }

    private void copyPassword() {
        // The password is read again from HostAccessStore on each copy, not taken from the text
        // view.
        try {
            copy(getString(R.string.host_password),
                    HostAccessStore.formatPassword(HostAccessStore.getOrCreatePassword(this)),
                    R.string.password_copied);
        } catch (Exception unavailable) {
            toast(getString(R.string.host_password_unavailable));
        }
    }

    private void copyDiagnostics() {
        // The diagnostics snapshot is on the clipboard before the help dialog opens.
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(
                getString(R.string.copy_control_diagnostics), ControlAccessDiagnostics.snapshot(this)));
        new AlertDialog.Builder(this).setTitle(R.string.control_access_help)
                .setMessage(R.string.control_access_help_body)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    private void copy(String label, String value, int done) {
        // A null value (for example, no device ID) copies nothing and shows no toast.
        if (value == null) return;
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        toast(getString(done));
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void bindLanguage() {
        Spinner spinner = findViewById(R.id.languageSpinner);
        // Position in this adapter is LanguageManager's index, so LANGUAGE_NAMES must stay in
        // LanguageManager's order.
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, LANGUAGE_NAMES));
        int current = LanguageManager.currentIndex(this);
        // Passing false selects without animation; the listener is attached afterwards.
        spinner.setSelection(current, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner can report its initial selection when laid out; comparing with the
                // current index keeps that from recreating the activity in a loop.
                if (position == LanguageManager.currentIndex(MainActivity.this)) return;
                LanguageManager.select(MainActivity.this, position);
                // Recreate so attachBaseContext wraps the new language; onSaveInstanceState keeps
                // the Host page open if it was showing.
                recreate();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /** Status of the Host service, control access, device sound and assignment. */
    private void refreshStatus() {
        // A refresh already queued when the activity is destroyed does nothing.
        if (destroyed) return;
        boolean running = CaptureService.isRunning();
        boolean entered = CaptureService.hasEntered();
        // Once the service runs, it alone tells whether support is on, however it stops.
        if (running) starting = false;
        // One that stops before it entered, with support still wanted, did not start.
        if (entering && !running && SessionStore.isSupportDesired(this)) offStatus = R.string.support_start_failed;
        entering = running && !entered;
        // Status precedence is connected, then waiting (entered), then starting, then the stored
        // off status.
        boolean connected = running && CaptureService.hasRemoteSession();
        if (connected) sessionStatus.setText(R.string.notification_connected);
        else if (entered) sessionStatus.setText(R.string.notification_waiting);
        else if (running || starting) sessionStatus.setText(R.string.session_starting);
        else sessionStatus.setText(offStatus);
        // Start and Stop swap as soon as a start is requested, before the service reports running.
        boolean desired = running || starting;
        startButton.setVisibility(desired ? View.GONE : View.VISIBLE);
        stopButton.setVisibility(desired ? View.VISIBLE : View.GONE);

        boolean enabled = isAccessibilityServiceEnabled(this);
        boolean bound = RemoteControlAccessibilityService.isConnected();
        // Three states: not enabled in settings, enabled and bound, or enabled but not bound.
        accessibilityStatus.setText(!enabled ? R.string.control_access_disabled
                : bound ? R.string.control_access_enabled : R.string.control_access_disconnected);
        enableAccessibilityButton.setText(enabled ? R.string.control_access_enabled_button
                : R.string.enable_control_access);

        boolean sharing = running && CaptureService.isAudioSharing();
        // Device sound shows off whenever the service is not running, and capturing only while it
        // shares audio.
        deviceSoundStatus.setText(!running ? R.string.device_sound_status_off
                : sharing ? R.string.device_sound_status_capturing : R.string.device_sound_status_off);
        activeAudioButton.setVisibility(running ? View.VISIBLE : View.GONE);
        activeAudioButton.setText(sharing ? R.string.stop_device_sound : R.string.start_device_sound);
        // The checkbox is locked while support is wanted, since the audio choice was already given
        // to the start.
        sharePlaybackAudio.setEnabled(!desired);

        refreshAccount();
    }

    /**
     * Resolves a string resource and stores it as the account message.
     */
    private void accountMessage(int message) {
        accountMessage(getString(message));
    }

    private void accountMessage(CharSequence message) {
        // The message stays under the assignment state on every refresh until another message
        // replaces it.
        accountMessage = message;
        refreshAccount();
    }

    private void refreshAccount() {
        HostAssignmentProcessOwner.AssignedUiMetadata59 assigned =
                HostAssignmentProcessOwner.originalAssignedUiMetadataOnMain59(getApplicationContext());
        HostAssignmentProcessOwner.GuestUiIdentity63 guest =
                HostAssignmentProcessOwner.originalGuestUiIdentityOnMain63(getApplicationContext());
        // An assigned and current account wins over a current guest identity; otherwise the device
        // shows as not assigned.
        String state = assigned != null && assigned.originalCurrent59()
                ? getString(R.string.assigned_status, assigned.email59(), assigned.alias59())
                : guest != null && guest.originalCurrent63() ? GuestText.text(language(), GuestText.READY)
                : getString(R.string.not_assigned_status);
        hostStatus.setText(accountMessage == null ? state : state + "\n" + accountMessage);
        // The assignment owner admits a sign-in only before the host service has taken this
        // process's assignment record (after that, only a restart of the app).
        boolean busy = signIn != null || CaptureService.isStartingOrRunning();
        assignButton.setEnabled(!busy);
        syncCompanyButton.setEnabled(!busy);
        // Unassign shows whenever assigned metadata exists, even when it is not current.
        unassignButton.setVisibility(assigned != null ? View.VISIBLE : View.GONE);
        String action = HostAssignmentProcessOwner.personalGuestActionOnMain63(getApplicationContext());
        // The owner checks that the tapped action is still shown while the setup works.
        boolean offered = "SET_UP".equals(action) || "CONTINUE".equals(action);
        // WORKING keeps the button visible but disabled; any other value, including null, hides
        // it.
        personalGuestButton.setVisibility(offered || "WORKING".equals(action) ? View.VISIBLE : View.GONE);
        personalGuestButton.setEnabled(offered);
        // Any action other than CONTINUE, including WORKING, shows the set-up wording.
        personalGuestButton.setText(GuestText.text(language(),
                "CONTINUE".equals(action) ? GuestText.CONTINUE : GuestText.SET_UP));
    }

    // ---- Start and stop support ----

    private void confirmStart() {
        // Without a device ID the Start button does nothing.
        if (deviceId == null) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.start_dialog_title)
                .setMessage(R.string.support_intro)
                .setPositiveButton(R.string.start_dialog_confirm, (dialog, which) -> startSupport())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The start is prepared, then (with device sound) RECORD_AUDIO is asked for under a code the
     * preparation reserves, and only then committed, so a state change in between drops it.
     */
    private void startSupport() {
        // A fresh Start clears an earlier failure from the off status.
        offStatus = R.string.ready_to_connect;
        // When the owner refuses this start, nothing is prepared.
        if (HostAssignmentProcessOwner.refusesOriginalAccountStartOnMain59(this)) {
            sessionStatus.setText(offStatus = R.string.support_start_failed);
            return;
        }
        SessionStore.StartPreparation59 preparation = SessionStore.prepareOriginalStart59();
        if (sharePlaybackAudio.isChecked()
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The preparation is held until onRequestPermissionsResult, under a code the
            // preparation reserves.
            pendingAudioStart = preparation;
            pendingAudioCode = SessionStore.reservePlaybackPermission59(preparation);
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, pendingAudioCode);
            return;
        }
        // Permission already granted, or no device sound wanted: commit straight away.
        commitStart(preparation, sharePlaybackAudio.isChecked());
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Results for other codes, or a repeat after the pending start was taken, are ignored.
        if (code != pendingAudioCode || pendingAudioStart == null) return;
        SessionStore.StartPreparation59 preparation = pendingAudioStart;
        // Cleared before acting so a second delivery of the same result finds nothing pending.
        pendingAudioStart = null;
        pendingAudioCode = -1;
        // An empty result array, as when the request is cancelled, counts as denied and withdraws
        // the prepared start.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            SessionStore.withdrawOriginalStart59(preparation);
            deviceSoundExplanation.setText(R.string.device_sound_permission_needed);
            return;
        }
        deviceSoundExplanation.setText(R.string.device_sound_explanation);
        commitStart(preparation, true);
    }

    private void commitStart(SessionStore.StartPreparation59 preparation, boolean audio) {
        // Read before the commit, which clears it: unattended mode is kept from an earlier start.
        boolean unattended = SessionStore.isUnattendedEnabled(this);
        // A null ticket means the commit was refused, so no capture is prepared.
        SessionStore.OwnerStart ticket = SessionStore.commitOriginalSupportStart59(this, preparation);
        if (ticket == null) {
            sessionStatus.setText(offStatus = R.string.support_start_failed);
            return;
        }
        // With unattended mode on and control access connected (API 30+), capture comes from the
        // accessibility service and no screen-capture prompt is needed.
        boolean enabled = isAccessibilityServiceEnabled(this);
        boolean bound = RemoteControlAccessibilityService.isConnected();
        // This path is taken only without device sound; with audio the consent path below is
        // always used.
        if (unattended && !audio && enabled && bound && Build.VERSION.SDK_INT >= 30) {
            SupportCaptureBroker.OwnerAccessibilityReceipt receipt = broker.prepareOwnerAccessibility(
                    captureOwner, ticket, deviceId, Build.VERSION.SDK_INT, audio, enabled, bound);
            if (receipt != null) {
                // The intent is sent only if the broker marks the receipt dispatched; a failed
                // mark or a refused service start ends as support_start_failed.
                if (broker.markOwnerAccessibilityDispatched(receipt)) {
                    try {
                        startForegroundService(CaptureService.createOwnerAccessibilityStartIntent(this, receipt));
                        starting = true;
                        sessionStatus.setText(R.string.support_restore_waiting);
                        return;
                    } catch (RuntimeException refused) {
                        // The receipt is discarded only when the service start throws, not when
                        // the mark fails.
                        broker.discardOwnerAccessibility(receipt);
                    }
                }
                sessionStatus.setText(offStatus = R.string.support_start_failed);
                return;
            }
        }
        // Reached when unattended capture does not apply or the broker declined the accessibility
        // receipt.
        SupportCaptureBroker.Receipt receipt = broker.prepare(captureOwner, ticket, deviceId, audio);
        if (receipt == null) {
            sessionStatus.setText(offStatus = R.string.support_start_failed);
            return;
        }
        pendingConsent = receipt;
        starting = true;
        sessionStatus.setText(R.string.support_capture_approval_waiting);
        // The receipt's code is the request code, which is how onActivityResult tells this result
        // from the audio one.
        startActivityForResult(CaptureConsentActivity.createIntent(this, receipt), receipt.code());
    }

    /** Device sound during a session: asked for through AudioConsentActivity, stopped at once. */
    private void toggleDeviceSound() {
        // Stopping takes effect at once, with no consent round trip.
        if (CaptureService.isAudioSharing()) {
            CaptureService.stopAudioSharing();
            refreshStatus();
            return;
        }
        if (CaptureService.audioRequestsExhausted()) {
            deviceSoundExplanation.setText(R.string.device_sound_requests_exhausted);
            return;
        }
        // A null ticket means no session is running that could take device sound.
        AudioConsentOwner.Ticket ticket = CaptureService.beginAudioConsent(this);
        if (ticket == null) {
            deviceSoundExplanation.setText(R.string.device_sound_session_needed);
            return;
        }
        audioConsent = ticket;
        deviceSoundStatus.setText(R.string.device_sound_status_consent);
        startActivityForResult(AudioConsentActivity.createIntent(this, ticket), ticket.code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AudioConsentOwner.Ticket ticket = audioConsent;
        // The audio ticket is checked first; a result for another code falls through to the
        // capture receipt.
        if (ticket != null && requestCode == ticket.code) {
            audioConsent = null;
            // startAudioSharing is called only when the consent activity returned RESULT_OK.
            boolean sharing = resultCode == RESULT_OK && CaptureService.startAudioSharing(ticket, data);
            deviceSoundExplanation.setText(sharing ? R.string.device_sound_explanation
                    : R.string.device_sound_permission_needed);
            refreshStatus();
            return;
        }
        SupportCaptureBroker.Receipt receipt = pendingConsent;
        // A result with no pending receipt or a different code, for example after Stop cleared it,
        // is ignored.
        if (receipt == null || requestCode != receipt.code()) return;
        pendingConsent = null;
        // The projection result is taken only when RESULT_OK and the data match this receipt, and
        // consumeResult is told whether one was obtained.
        boolean matched = resultCode == RESULT_OK && CaptureConsentActivity.matches(data, receipt);
        Intent projection = matched ? CaptureConsentActivity.takeResult(data) : null;
        SupportCaptureBroker.Receipt approved = broker.consumeResult(
                receipt.epoch(), receipt.nonce(), receipt.code(), projection != null);
        // A null approval covers both a refused consent and a receipt the broker no longer
        // accepts; either way support is marked not desired.
        if (approved == null) {
            starting = false;
            SessionStore.setSupportDesired(this, false);
            sessionStatus.setText(offStatus = R.string.capture_denied);
            return;
        }
        // With control access enabled the start also commits unattended mode, so the Host can
        // come back after a restart without a new prompt.
        broker.enableSupportedRestore(approved, Build.VERSION.SDK_INT, isAccessibilityServiceEnabled(this));
        // Restore is enabled before the dispatch mark, so it is set even when the mark then fails.
        if (!broker.markDispatched(approved)) {
            starting = false;
            sessionStatus.setText(offStatus = R.string.support_start_failed);
            return;
        }
        // The projection intent goes to the service together with the approved receipt.
        startForegroundService(CaptureService.createStartIntent(this, approved, RESULT_OK, projection));
        sessionStatus.setText(R.string.session_starting);
    }

    /** Stopping asks for the admin stop password when one is set. */
    private void confirmStop() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.confirm_stop_title)
                .setNegativeButton(R.string.cancel, null);
        if (!AdminPasswordStore.isConfigured(this)) {
            // With no admin password configured the stop goes ahead with an empty password.
            builder.setMessage(R.string.confirm_stop_without_admin)
                    .setPositiveButton(R.string.stop_now, (dialog, which) -> stopSupport(""))
                    .show();
            return;
        }
        EditText password = passwordField(R.string.admin_stop_password);
        AlertDialog dialog = builder.setMessage(R.string.confirm_stop_message).setView(password)
                .setPositiveButton(R.string.stop_now, null).show();
        // The listener is replaced after show() so that a wrong password leaves the dialog open;
        // the default listener would dismiss it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!AdminPasswordStore.verify(this, password.getText().toString())) {
                password.setError(getString(R.string.admin_password_incorrect));
                return;
            }
            dialog.dismiss();
            stopSupport(password.getText().toString());
        });
    }

    /** The service checks the admin password again before it stops. */
    private void stopSupport(String adminPassword) {
        // Clearing pendingConsent here makes a capture consent that arrives later do nothing.
        starting = false;
        pendingConsent = null;
        // Read before the revocation commit, so the stop intent goes out if the service was
        // starting or running when Stop was confirmed.
        boolean running = CaptureService.isStartingOrRunning();
        boolean saved = SessionStore.commitOwnerRevocation(this);
        if (running) startService(CaptureService.createStopIntent(this, adminPassword));
        // Runs whether or not a service was running or the revocation was saved.
        SessionStore.commitInactiveState(this);
        // When the revocation could not be saved, the status says the stop choice is unsaved
        // instead of ready.
        sessionStatus.setText(saved ? R.string.ready_to_connect : R.string.support_stop_choice_unsaved);
        refreshStatus();
    }

    private EditText passwordField(int hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        // Password variation masks the typed text.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return field;
    }

    /** Sets or changes the admin stop password (the current one is needed to change it). */
    private void showAdminPasswordDialog() {
        // When a password already exists the current one must be entered to change it.
        boolean change = AdminPasswordStore.isConfigured(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText current = passwordField(R.string.current_admin_password);
        EditText next = passwordField(R.string.new_admin_password);
        EditText confirm = passwordField(R.string.confirm_admin_password);
        if (change) form.addView(current);
        form.addView(next);
        form.addView(confirm);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(change ? R.string.change_admin_password : R.string.set_admin_password)
                .setMessage(R.string.admin_password_rules).setView(form)
                .setPositiveButton(R.string.set_admin_password, null)
                .setNegativeButton(R.string.cancel, null).show();
        // Checks run in order: current password, policy, then confirmation; the first failure
        // marks its field and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = next.getText().toString();
            if (change && !AdminPasswordStore.verify(this, current.getText().toString())) {
                current.setError(getString(R.string.admin_password_incorrect));
            } else if (!AdminPasswordPolicy.isValid(value)) {
                next.setError(getString(R.string.admin_password_invalid));
            } else if (!value.equals(confirm.getText().toString())) {
                confirm.setError(getString(R.string.admin_passwords_do_not_match));
            } else {
                try {
                    // A store failure is shown as an invalid password and leaves the dialog open.
                    AdminPasswordStore.set(this, value);
                    dialog.dismiss();
                    toast(getString(R.string.admin_password_saved));
                } catch (Exception failed) {
                    next.setError(getString(R.string.admin_password_invalid));
                }
            }
        });
    }

    // ---- Access key and control access ----

    private void accessKeyChanged(boolean required) {
        // Requiring the key is saved at once; only turning it off asks for confirmation.
        if (required) {
            saveAccessKeyPolicy(true);
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.no_access_key_title)
                .setMessage(R.string.no_access_key_warning)
                .setPositiveButton(R.string.allow_attended_without_key, (d, w) -> saveAccessKeyPolicy(false))
                .setNegativeButton(R.string.cancel, (d, w) -> requireAccessKeySwitch.setChecked(true))
                .setOnCancelListener(d -> requireAccessKeySwitch.setChecked(true))
                .show();
    }

    private void saveAccessKeyPolicy(boolean required) {
        try {
            HostAccessStore.setAccessKeyRequired(this, required);
        } catch (IllegalStateException unsaved) {
            toast(getString(R.string.access_key_policy_failed));
            // On a save failure the switch goes back to the stored value.
            requireAccessKeySwitch.setChecked(HostAccessStore.isAccessKeyRequired(this));
        }
    }

    /** The disclosure comes before Android's accessibility settings, as Play policy asks. */
    private void showControlAccessDisclosure() {
        new AlertDialog.Builder(this).setTitle(R.string.control_access_dialog_title)
                .setMessage(R.string.control_access_disclosure)
                .setPositiveButton(R.string.agree_open_settings, (d, w) ->
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)))
                .setNegativeButton(R.string.not_now, null)
                .show();
    }

    // ---- Host account: sign in and assign, company sync, unassign, personal guest ----

    private void signIn(View action) {
        // The first try starts with no waits counted.
        signIn(action, 0);
    }

    /**
     * The owner releases a refused sign-in on its own thread just after the message shows, so a
     * quick retry waits (up to five seconds) for that release.
     */
    private void signIn(View action, int waited) {
        // Each wait is 100 ms and at most 50 are made, so about five seconds; after that, or once
        // destroyed, the sign-in goes ahead anyway.
        if (denied != null && waited < 50 && !destroyed && !(companySetup == null
                ? HostAssignmentProcessOwner.originalOrdinaryRetryAvailableOnMain59(denied)
                : HostAssignmentProcessOwner.originalCompanySetupRetryAvailableOnMain63(denied, companySetup))) {
            // Example: if the release becomes visible after 230 ms, checks at about 0, 100 and 200
            // ms wait and the one at about 300 ms goes ahead with waited = 3.
            main.postDelayed(() -> signIn(action, waited + 1), 100);
            return;
        }
        // The refusal state is cleared before the new attempt, so it cannot delay a later try.
        denied = null;
        companySetup = null;
        String email = HostSignInPresentation60.email(accountEmail.getText().toString());
        String password = accountPassword.getText().toString();
        String alias = deviceAlias.getText().toString().trim();
        // A blank alias falls back to the default device alias string.
        if (alias.isEmpty()) alias = getString(R.string.default_device_alias);
        // Also refused when the normalized email is over the login length limit.
        if (deviceId == null || email.isEmpty() || password.isEmpty()
                || HostLoginInputPolicy63.normalizedEmailExceedsLoginLimit63(email)) {
            accountMessage(R.string.complete_account_fields);
            return;
        }
        OrdinaryLoginChallenge.Attempt attempt = LOGIN_CHALLENGE.begin(email);
        // The factor comes from the MFA field, which is empty unless an earlier challenge revealed
        // it.
        String factor = LOGIN_CHALLENGE.factor(attempt, accountMfaCode.getText().toString());
        try {
            // Set before the reservation, so SignInUi built for this attempt already matches when
            // it checks.
            signInAttempt = attempt;
            signIn = HostAssignmentProcessOwner.reserveFreshAuthOnMain59(this, HOST_LOGIN_UI, action,
                    attempt, deviceId, email, alias, password, factor, new SignInUi(this, attempt));
            accountMessage(R.string.assigning_device);
            refreshAccount();
        } catch (RuntimeException held) {
            // A refused reservation leaves no ticket, so the assign buttons enable again.
            signIn = null;
            accountMessage(HostSignInPresentation60.recovery(language()));
        }
    }

    /** Receives the sign-in outcome on the main thread for the activity that started it. */
    private static final class SignInUi implements HostAssignmentProcessOwner.FreshAuthUi59 {
        /**
         * Holds the activity that started the sign-in; outcomes for a destroyed or superseded
         * activity are screened out by originalCurrentOnMain.
         */
        private final MainActivity activity;
        private final OrdinaryLoginChallenge.Attempt attempt;

        SignInUi(MainActivity activity, OrdinaryLoginChallenge.Attempt attempt) {
            this.activity = activity;
            this.attempt = attempt;
        }

        @Override
        public boolean originalCurrentOnMain(HostAssignmentProcessOwner.AuthTicket59 original) {
            // True only while this activity lives and both its ticket and attempt are still the
            // ones this callback was made for.
            return !activity.destroyed && activity.signIn == original && activity.signInAttempt == attempt;
        }

        @Override
        public void originalOutcomeOnMain(HostAssignmentProcessOwner.AuthTicket59 original,
                PortalClient.PortalException denial) throws Exception {
            // A denial goes to signInDenied; success may need a confirmation dialog in signedIn.
            if (denial != null) activity.signInDenied(original, attempt, denial);
            else activity.signedIn(original);
        }

        @Override
        public void originalColdMetadataOnMain(HostAssignmentProcessOwner.AuthTicket59 original) {
            // The assignment finished: the ticket is released and the typed password and MFA code
            // are cleared.
            activity.signIn = null;
            activity.accountPassword.setText("");
            activity.accountMfaCode.setText("");
            activity.accountMessage(R.string.device_assigned);
            activity.refreshAccount();
        }

        @Override
        public void originalFailureOnMain60(HostAssignmentProcessOwner.AuthTicket59 original,
                HostSignInFailure60.Report report) {
            // Releases the ticket so the buttons enable again, and shows guidance built from the
            // failure report.
            activity.signIn = null;
            activity.accountMessage(HostSignInFailure60.guidance(activity.language(), report));
            activity.refreshAccount();
        }

        @Override
        public void originalCompanySetupRequiredOnMain63(HostAssignmentProcessOwner.AuthTicket59 original,
                HostAssignmentProcessOwner.CompanySetupRequired63 negative) {
            activity.signIn = null;
            // Records the refusal with its company-setup reason, so the next sign-in waits for the
            // company-setup retry rather than the ordinary one.
            activity.denied = original;
            activity.companySetup = negative;
            activity.accountMessage(HostFreshCompanySetupText63.status(activity.language()) + "\n"
                    + HostFreshCompanySetupText63.help(activity.language()));
        }
    }

    /**
     * A wrong password or a missing/invalid MFA code ends the attempt with the server's message;
     * an MFA challenge reveals the code field for the next attempt with the same email.
     */
    private void signInDenied(HostAssignmentProcessOwner.AuthTicket59 original,
            OrdinaryLoginChallenge.Attempt attempt, PortalClient.PortalException denial) {
        // The ticket is released, and the refusal is recorded so a quick retry waits for the owner
        // to release it.
        signIn = null;
        denied = original;
        // An MFA challenge reveals and focuses the code field for the next attempt.
        if (LOGIN_CHALLENGE.reveal(attempt, denial.status, denial.code)) {
            accountMfaCode.setVisibility(View.VISIBLE);
            accountMfaCode.requestFocus();
        }
        // The message is chosen from the server's status and code.
        accountMessage(HostSignInPresentation60.error(language(), denial.status, denial.code));
        refreshAccount();
    }

    /**
     * After a good login the owner may need the user's confirmation (identity upgrade, original
     * ID restore, first or existing company bind); otherwise the assignment goes ahead at once.
     */
    private void signedIn(HostAssignmentProcessOwner.AuthTicket59 original) throws Exception {
        // Checks run in order (migration, original ID location, first company bind, existing
        // company bind); the first one needed shows its dialog and the rest wait for it.
        if (HostAssignmentProcessOwner.requiresMigrationConfirmationOnMain60(original)) {
            confirm(HostSignInPresentation60.recovery(language()), AlertDialog.BUTTON_NEUTRAL,
                    (dialog, button) -> HostAssignmentProcessOwner.continueVerifiedMigrationOnMain60(
                            original, dialog, button));
            return;
        }
        OriginalRegistrationLocation61.Result location =
                HostAssignmentProcessOwner.originalLocationConfirmationOnMain61(original);
        if (location != null) {
            // After restoring the original ID the ticket is released here, since no further
            // assignment step follows in this flow.
            confirm(HostDeviceIdentityText.help(language()), AlertDialog.BUTTON_POSITIVE, (dialog, button) -> {
                HostAssignmentProcessOwner.restoreOriginalIdOnMain61(original, location, dialog, button);
                signIn = null;
                accountMessage(HostSignInPresentation60.restoredOriginalId61(language(), true));
            });
            return;
        }
        HostFirstCompanyBindingHttp61.Preview first =
                HostAssignmentProcessOwner.originalFirstBindConfirmationOnMain61(original);
        if (first != null) {
            confirm(CompanyHostText.text(language(), CompanyHostText.Key.SYNC_COMPANY), AlertDialog.BUTTON_POSITIVE,
                    (dialog, button) -> HostAssignmentProcessOwner.continueFirstCompanyBindOnMain61(
                            original, first, dialog, button));
            return;
        }
        HostCompanyMoveApprovalHttp61.Preview existing =
                HostAssignmentProcessOwner.originalExistingCompanyBindConfirmationOnMain61(original);
        if (existing != null) {
            confirm(CompanyHostText.text(language(), CompanyHostText.Key.SYNC_COMPANY), AlertDialog.BUTTON_POSITIVE,
                    (dialog, button) -> HostAssignmentProcessOwner.continueExistingCompanyBindOnMain61(
                            original, existing, dialog, button));
            return;
        }
        // No confirmation is needed, so the owner goes on with the assignment directly.
        HostAssignmentProcessOwner.ensureAuthenticatedColdOnMain59(original);
    }

    /** The owner's continuations want the exact dialog and the button the user pressed. */
    private interface Confirmation {
        void run(AlertDialog dialog, Button button) throws Exception;
    }

    /**
     * The continuation runs on the given button, neutral for migration and positive for the
     * others.
     */
    private void confirm(String message, int which, Confirmation confirmation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.host_account_title)
                .setMessage(message).setNegativeButton(R.string.cancel, (d, w) -> cancelSignIn());
        if (which == AlertDialog.BUTTON_NEUTRAL) builder.setNeutralButton(R.string.assign_device, null);
        else builder.setPositiveButton(R.string.assign_device, null);
        // Not cancelable, so back or an outside tap cannot leave the reservation held; only the
        // two buttons end it.
        AlertDialog dialog = builder.setCancelable(false).show();
        Button button = dialog.getButton(which);
        // Set after show() so the dialog stays until the continuation has run, then dismisses in
        // both the success and failure cases.
        button.setOnClickListener(v -> {
            try {
                accountMessage(R.string.assigning_device);
                confirmation.run(dialog, button);
            } catch (Exception failed) {
                // A failed continuation releases the ticket and shows the recovery message.
                signIn = null;
                accountMessage(HostSignInPresentation60.recovery(language()));
            }
            dialog.dismiss();
            refreshAccount();
        });
    }

    private void cancelSignIn() {
        // Withdraws the held ticket with the owner before clearing the local reference.
        HostAssignmentProcessOwner.withdrawFreshAuthOnMain59(signIn);
        signIn = null;
        accountMessage(HostSignInPresentation60.cancelled(language()));
        refreshAccount();
    }

    /**
     * Removing the registration needs an account session (email, password and, when asked, the
     * MFA code from the form) and the owner's password, confirmed against the server's preview.
     */
    private void unassign() {
        // Fields are read on the main thread before the worker runs, so later edits do not affect
        // this removal.
        String email = HostSignInPresentation60.email(accountEmail.getText().toString());
        String password = accountPassword.getText().toString();
        String mfa = accountMfaCode.getText().toString();
        String device = deviceId;
        if (email.isEmpty() || password.isEmpty() || device == null) {
            accountMessage(R.string.complete_account_fields);
            return;
        }
        accountMessage(HostRegistrationRemovalText62.text(language(), HostRegistrationRemovalText62.Key.PREVIEW));
        worker.execute(() -> {
            // A new PortalClient is built for each unassign and reused for the removal if the user
            // confirms.
            PortalClient portal = new PortalClient(getApplicationContext());
            try {
                PortalClient.AccountSession session = portal.login(email, password, mfa);
                PortalClient.RegistrationRemovalPreview62 preview =
                        portal.previewRegistrationRemoval62(session.token(), device, () -> !destroyed);
                // The portal, session and preview travel to the confirmation dialog and on to
                // remove.
                main.post(() -> confirmRemoval(portal, session, preview));
            } catch (PortalClient.PortalException denial) {
                // A portal refusal shows the server's message; any other failure shows the generic
                // failed text.
                main.post(() -> accountMessage(HostSignInPresentation60.error(language(), denial.status, denial.code)));
            } catch (Exception failed) {
                main.post(() -> accountMessage(HostRegistrationRemovalText62.text(language(),
                        HostRegistrationRemovalText62.Key.FAILED)));
            }
        });
    }

    private void confirmRemoval(PortalClient portal, PortalClient.AccountSession session,
            PortalClient.RegistrationRemovalPreview62 preview) {
        // The post can run after the activity is destroyed, so nothing is shown then.
        if (destroyed) return;
        // A preview that does not allow removal shows the reason from its disposition and stops.
        if (!preview.allowed()) {
            accountMessage(HostRegistrationRemovalText62.text(language(),
                    HostRegistrationRemovalText62.denied(preview.disposition())));
            return;
        }
        EditText owner = passwordField(R.string.host_remove_password);
        new AlertDialog.Builder(this).setTitle(R.string.unassign_title)
                .setMessage(HostRegistrationRemovalText62.text(language(), preview.logical()
                        ? HostRegistrationRemovalText62.Key.RETIRE_CONFIRM
                        : HostRegistrationRemovalText62.Key.DELETE_CONFIRM))
                .setView(owner)
                .setPositiveButton(R.string.unassign, (d, w) -> remove(portal, session, preview,
                        owner.getText().toString()))
                .setNegativeButton(R.string.cancel, (d, w) -> accountMessage(HostRegistrationRemovalText62
                        .text(language(), HostRegistrationRemovalText62.Key.CANCELLED)))
                .show();
    }

    private void remove(PortalClient portal, PortalClient.AccountSession session,
            PortalClient.RegistrationRemovalPreview62 preview, String ownerPassword) {
        // Read before the worker starts so the result wording matches the preview the user
        // confirmed.
        boolean logical = preview.logical();
        worker.execute(() -> {
            HostRegistrationRemovalText62.Key result;
            try {
                // The owner password from the dialog goes with the session token and the preview.
                portal.removeRegistration62(session.token(), preview, ownerPassword, () -> !destroyed);
                result = logical ? HostRegistrationRemovalText62.Key.RETIRED : HostRegistrationRemovalText62.Key.DELETED;
            } catch (Exception failed) {
                result = HostRegistrationRemovalText62.Key.FAILED;
            }
            // Copied to an effectively final local so the posted lambda can capture it.
            HostRegistrationRemovalText62.Key shown = result;
            main.post(() -> {
                accountMessage(HostRegistrationRemovalText62.text(language(), shown));
                refreshAccount();
            });
        });
    }

    /** Words of the personal guest Host action, rows en, zh, es, ko, vi. */
    static final class GuestText {
        /**
         * Column indices into each row of WORDS.
         */
        static final int SET_UP = 0, CONTINUE = 1, READY = 2;
        private static final String[][] WORDS = {
                {"Set up personal Host", "Continue personal Host setup", "Personal Host (no company)"},
                {"设置个人主机", "继续设置个人主机", "个人主机（无公司）"},
                {"Configurar Host personal", "Continuar configuración del Host personal", "Host personal (sin empresa)"},
                {"개인 호스트 설정", "개인 호스트 설정 계속", "개인 호스트(회사 없음)"},
                {"Thiết lập Host cá nhân", "Tiếp tục thiết lập Host cá nhân", "Host cá nhân (không có công ty)"}};

        private GuestText() { }

        static String text(String language, int key) {
            // A null language falls back to English.
            String tag = language == null ? "en" : language;
            // Matched by prefix, so "zh-CN" selects row 1; any tag not listed falls back to row 0,
            // English.
            int row = tag.startsWith("zh") ? 1 : tag.startsWith("es") ? 2
                    : tag.startsWith("ko") ? 3 : tag.startsWith("vi") ? 4 : 0;
            return WORDS[row][key];
        }
    }

    private void personalGuest(View action) {
        try {
            // The owner receives the tapped view, callbacks checked against this activity, the
            // device ID and the app version name.
            HostAssignmentProcessOwner.beginPersonalGuestOnMain63(getApplicationContext(), action,
                    new HostAssignmentProcessOwner.PersonalGuestUi63() {
                        // Only whether this activity is destroyed decides if a result still
                        // applies.
                        @Override public boolean originalCurrent63() { return !destroyed; }

                        @Override public void originalResultOnMain63(String message) {
                            accountMessage(message);
                            refreshAccount();
                        }
                    }, deviceId, BuildConfig.VERSION_NAME);
            // Shown once the owner accepted the request; its result message replaces it later.
            accountMessage(R.string.checking);
        } catch (Exception held) {
            // A refused start shows the recovery message; the button state is refreshed in both
            // cases.
            accountMessage(HostSignInPresentation60.recovery(language()));
        }
        refreshAccount();
    }
}
