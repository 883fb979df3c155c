package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dratara.p2p.AudioStreamStatus;
import com.dratara.p2p.BulkMoveText;
import com.dratara.p2p.DeviceMetricsSnapshot;
import com.dratara.p2p.MfaText;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The controller screen: the account (sign in with MFA, sign out, refresh), the saved devices
 * (search, pages, folders, delete), connect to a saved device or by ID and password, and the
 * remote screen with its input, files, device sound and metrics.
 */
public final class RemoteControllerActivity extends Activity implements RemoteControllerClient.Listener {
    static final int REQUEST_REGISTER = 1;
    static final int REQUEST_COMPANY = 2;
    static final int REQUEST_FILE = 3;
    /** Zoom steps of the remote screen; 1 fits the screen into the view. */
    private static final float[] ZOOMS = {1f, 1.5f, 2f, 3f};

    /** What the status line shows: its attempt, when, the device, the status and a detail. */
    record NotificationContext(long generation, long shownAtMillis, String device,
            RemoteControllerClient.Status status, String detail) {
        @Override public int hashCode() {
            return RemoteControllerActivity$NotificationContext$$ExternalSyntheticRecord0.m(
                    generation, shownAtMillis, device, status, detail);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "front-support-controller-account");
        thread.setDaemon(true);
        return thread;
    });
    private PortalClient portal;
    private final List<PortalClient.ControllerDevice> page = new ArrayList<>();
    private final Deque<String> previousCursors = new ArrayDeque<>();
    private RemoteControllerClient client;
    private ControllerFolderDialogs folders;
    private ControllerAccountStore.Session session;
    /** The signed-in account's display name from a sign-in or Create account; null when not known. */
    private String displayName;
    private PortalClient.ControllerDevice selected;
    private String cursor = "";
    private String nextCursor = "";
    private int devicesGeneration;
    private long connectGeneration;
    private NotificationContext notice;
    private String connectedDevice = "";
    private Bitmap frame;
    private int zoom;
    private boolean fullScreen;
    private float downX, downY;
    private long downAt, downTicket;

    private View signedOutPanel, signedInPanel, remoteScreenContainer, browsePanel, remoteControls;
    private EditText accountEmail, accountPassword, accountMfaCode, deviceSearch;
    private EditText partnerId, partnerPassword;
    private TextView status, accountStatus, pageStatus, selectedName, selectedAccess;
    private ListView savedDevices;
    private ArrayAdapter<String> rows;
    private ImageView remoteScreen;
    private Button previousButton, nextButton, connectSavedButton, moveButton, deleteButton;
    private Button lanButton, sendFileButton, fullScreenButton, zoomButton, soundButton;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_remote_controller);
        // Each side has its own client: one request in flight each, and the session's client
        // keeps the relay support its signalling configuration announced.
        portal = new PortalClient(this);
        client = new RemoteControllerClient(getContentResolver(), new PortalClient(this), this,
                main::post);
        signedOutPanel = findViewById(R.id.controllerSignedOutPanel);
        signedInPanel = findViewById(R.id.controllerSignedInPanel);
        remoteScreenContainer = findViewById(R.id.remoteScreenContainer);
        remoteControls = findViewById(R.id.remoteControls);
        browsePanel = findViewById(R.id.controllerHeader);
        accountEmail = findViewById(R.id.controllerAccountEmail);
        accountPassword = findViewById(R.id.controllerAccountPassword);
        accountMfaCode = findViewById(R.id.controllerAccountMfaCode);
        accountStatus = findViewById(R.id.controllerAccountStatus);
        deviceSearch = findViewById(R.id.controllerDeviceSearch);
        partnerId = findViewById(R.id.partnerIdInput);
        partnerPassword = findViewById(R.id.partnerPasswordInput);
        status = findViewById(R.id.controllerStatus);
        pageStatus = findViewById(R.id.controllerDevicePageStatus);
        selectedName = findViewById(R.id.controllerSelectedDeviceName);
        selectedAccess = findViewById(R.id.controllerSelectedDeviceAccess);
        savedDevices = findViewById(R.id.controllerSavedDevices);
        remoteScreen = findViewById(R.id.remoteScreenImage);
        previousButton = findViewById(R.id.controllerPreviousDevicesButton);
        nextButton = findViewById(R.id.controllerNextDevicesButton);
        connectSavedButton = findViewById(R.id.controllerConnectSavedButton);
        moveButton = findViewById(R.id.controllerMoveDeviceButton);
        deleteButton = findViewById(R.id.controllerDeleteDeviceButton);
        sendFileButton = findViewById(R.id.controllerSendFileButton);
        fullScreenButton = findViewById(R.id.controllerFullScreenButton);

        rows = new ArrayAdapter<>(this, R.layout.controller_device_row, new ArrayList<>());
        savedDevices.setAdapter(rows);
        savedDevices.setOnItemClickListener((parent, view, position, id) -> {
            if (position < page.size()) select(page.get(position));
        });
        findViewById(R.id.controllerSignInButton).setOnClickListener(view -> signIn());
        View create = findViewById(R.id.controllerCreateAccountButton);
        create.setOnClickListener(view -> startActivityForResult(
                new Intent(this, AccountRegistrationActivity.class)
                        .putExtra("email", accountEmail.getText().toString().trim()),
                REQUEST_REGISTER));
        AccountHelpDialog.attach(this, create);
        findViewById(R.id.controllerLogoutButton).setOnClickListener(view -> signOut());
        View companies = findViewById(R.id.controllerCompaniesButton);
        companies.setOnClickListener(view -> startActivityForResult(
                new Intent(this, CompanyWorkspaceActivity.class), REQUEST_COMPANY));
        addCommunicationsButton(companies);
        findViewById(R.id.controllerRefreshDevicesButton).setOnClickListener(view -> {
            previousCursors.clear();
            loadDevices("", true);
        });
        deviceSearch.setOnEditorActionListener((view, action, event) -> {
            previousCursors.clear();
            loadDevices("", false);
            return true;
        });
        previousButton.setOnClickListener(view -> {
            if (!previousCursors.isEmpty()) loadDevices(previousCursors.pop(), false);
        });
        nextButton.setOnClickListener(view -> {
            if (nextCursor.isEmpty()) return;
            previousCursors.push(cursor);
            loadDevices(nextCursor, false);
        });
        findViewById(R.id.controllerManageFoldersButton).setOnClickListener(view -> foldersMenu());
        moveButton.setOnClickListener(view -> {
            if (session != null && selected != null) folders().move(selected.deviceId);
        });
        deleteButton.setOnClickListener(view -> confirmDelete());
        connectSavedButton.setOnClickListener(view -> connectSaved(selected));
        addLanButton();
        findViewById(R.id.controllerConnectButton).setOnClickListener(view -> {
            connectedDevice = partnerId.getText().toString().trim();
            client.connectGuest(connectedDevice, partnerPassword.getText().toString());
        });
        findViewById(R.id.remoteBackButton).setOnClickListener(view -> global("back"));
        findViewById(R.id.remoteHomeButton).setOnClickListener(view -> global("home"));
        findViewById(R.id.remoteRecentsButton).setOnClickListener(view -> global("recents"));
        findViewById(R.id.remoteKeyboardButton).setOnClickListener(view -> keyboard());
        sendFileButton.setOnClickListener(view -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"), REQUEST_FILE));
        fullScreenButton.setOnClickListener(view -> setFullScreen(!fullScreen));
        findViewById(R.id.controllerDisconnectButton).setOnClickListener(view -> client.disconnect());
        addSessionButtons((ViewGroup) sendFileButton.getParent());
        remoteScreen.setOnTouchListener((view, event) -> touch(event));
        session = ControllerAccountStore.load(this);
        // The refresh retires the stored token, so it runs first on the worker: the devices
        // listed, and a connection made from them, carry the renewed token.
        if (session != null) refreshAccount();
        showAccount();
        showSession(false);
    }

    private String language() { return LanguageManager.currentTag(this); }

    /** CommunicationsActivity opens from the signed-in panel, beside Companies. */
    private void addCommunicationsButton(View companies) {
        ViewGroup parent = (ViewGroup) companies.getParent();
        Button messages = new Button(this);
        messages.setText(CommunicationsText.text(language(), CommunicationsText.Key.TEAM));
        messages.setOnClickListener(view -> startActivity(new Intent(this,
                CommunicationsActivity.class).putExtra("displayName", displayName)));
        parent.addView(messages, parent.indexOfChild(companies) + 1,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** The same-network route sits under Connect: discovery, then the host's LAN challenge. */
    private void addLanButton() {
        ViewGroup pane = (ViewGroup) connectSavedButton.getParent();
        lanButton = new Button(this);
        lanButton.setText(R.string.manual_lan_connection);
        lanButton.setOnClickListener(view -> {
            ControllerAccountStore.Session owner = session;
            if (selected == null || owner == null) return;
            connectedDevice = selected.alias;
            client.connectLegacy(owner.token, selected);
        });
        pane.addView(lanButton, pane.indexOfChild(connectSavedButton) + 1);
    }

    /** Zoom and device sound sit beside the session's other buttons. */
    private void addSessionButtons(ViewGroup bar) {
        zoomButton = new Button(this);
        zoomButton.setText(R.string.remote_zoom_in);
        zoomButton.setOnClickListener(view -> setZoom((zoom + 1) % ZOOMS.length));
        bar.addView(zoomButton);
        soundButton = new Button(this);
        soundButton.setText(R.string.start_device_sound);
        soundButton.setOnClickListener(view -> client.requestAudio());
        bar.addView(soundButton);
    }

    // Account

    private void showAccount() {
        boolean signedIn = session != null;
        signedOutPanel.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        signedInPanel.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (folders != null) folders.close();
        folders = null;
        if (signedIn) {
            accountStatus.setText(getString(R.string.signed_in_as, session.email));
            loadDevices("", false);
        } else {
            page.clear();
            rows.clear();
            select(null);
        }
    }

    private void signIn() {
        String email = accountEmail.getText().toString().trim();
        String password = accountPassword.getText().toString();
        String code = accountMfaCode.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            status.setText(R.string.controller_account_fields_invalid);
            return;
        }
        status.setText(R.string.signing_in);
        worker.execute(() -> {
            try {
                PortalClient.AccountSession signed = portal.login(email, password, code);
                ControllerAccountStore.save(this, signed.email(), signed.token());
                main.post(() -> {
                    accountPassword.setText("");
                    accountMfaCode.setText("");
                    session = ControllerAccountStore.load(this);
                    displayName = signed.displayName();
                    status.setText(R.string.account_ready);
                    showAccount();
                });
            } catch (PortalClient.PortalException refused) {
                main.post(() -> {
                    if (refused.code.startsWith("mfa_")) accountMfaCode.setVisibility(View.VISIBLE);
                    status.setText(refused.code.startsWith("mfa_") || refused.status == 429
                            ? MfaText.error(language(), refused.status == 429 ? "rate_limited"
                                    : refused.code)
                            : getString(R.string.account_request_failed));
                });
            } catch (Exception failure) {
                main.post(() -> status.setText(MfaText.error(language(), "")));
            }
        });
    }

    private void signOut() {
        ControllerAccountStore.Session ending = session;
        if (ending == null) return;
        client.disconnect();
        status.setText(R.string.signing_out);
        worker.execute(() -> {
            try {
                portal.logout(ending.token);
            } catch (Exception ignored) {
                // The local session is forgotten even when the service cannot be reached.
            }
            ControllerAccountStore.clear(this);
            main.post(() -> {
                session = null;
                displayName = null;
                status.setText(R.string.signed_out);
                showAccount();
            });
        });
    }

    /** Exchanges the stored token for a fresh one; a refused token signs out. */
    private void refreshAccount() {
        ControllerAccountStore.Session stored = session;
        status.setText(R.string.refreshing_account);
        worker.execute(() -> {
            try {
                PortalClient.AccountSession renewed = portal.refresh(stored.token);
                ControllerAccountStore.save(this, renewed.email(), renewed.token());
                main.post(() -> {
                    if (session != stored) return;
                    session = ControllerAccountStore.load(this);
                    status.setText(R.string.account_ready);
                    showAccount();
                });
            } catch (PortalClient.PortalException refused) {
                if (refused.status != 401) {
                    main.post(() -> status.setText(R.string.account_service_unavailable));
                    return;
                }
                ControllerAccountStore.clear(this);
                main.post(() -> {
                    if (session != stored) return;
                    session = null;
                    status.setText(R.string.account_session_expired);
                    showAccount();
                });
            } catch (Exception unavailable) {
                main.post(() -> status.setText(R.string.account_service_unavailable));
            }
        });
    }

    // Saved devices

    private void loadDevices(String from, boolean announce) {
        ControllerAccountStore.Session owner = session;
        if (owner == null || worker.isShutdown()) return;
        int requested = ++devicesGeneration;
        String query = deviceSearch.getText().toString();
        pageStatus.setText(R.string.loading_saved_devices);
        worker.execute(() -> {
            try {
                PortalClient.DevicePage loaded = portal.devicesPage(owner.token, from, query);
                main.post(() -> {
                    if (requested != devicesGeneration || session != owner) return;
                    cursor = from;
                    nextCursor = loaded.nextCursor();
                    showDevices(loaded.devices(), query);
                    if (announce) status.setText(R.string.devices_refreshed);
                });
            } catch (Exception failure) {
                main.post(() -> {
                    if (requested == devicesGeneration) pageStatus.setText(R.string.account_request_failed);
                });
            }
        });
    }

    private void showDevices(List<PortalClient.ControllerDevice> devices, String query) {
        page.clear();
        page.addAll(devices);
        rows.clear();
        for (PortalClient.ControllerDevice device : devices) {
            rows.add(getString(R.string.saved_device_row, device.alias, device.deviceId,
                    device.groupName.isEmpty() ? getString(R.string.ungrouped_devices)
                            : device.groupName));
        }
        if (devices.isEmpty()) {
            pageStatus.setText(query.trim().isEmpty() ? R.string.no_saved_devices
                    : R.string.no_matching_devices);
        } else {
            pageStatus.setText(getString(R.string.device_page_status, previousCursors.size() + 1,
                    devices.size()));
        }
        previousButton.setEnabled(!previousCursors.isEmpty());
        nextButton.setEnabled(!nextCursor.isEmpty());
        PortalClient.ControllerDevice kept = null;
        for (PortalClient.ControllerDevice device : devices) {
            if (selected != null && device.deviceId.equals(selected.deviceId)) kept = device;
        }
        select(kept);
    }

    private void select(PortalClient.ControllerDevice device) {
        selected = device;
        selectedName.setText(device == null ? getString(R.string.select_saved_device)
                : getString(R.string.controller_selected_device, device.alias));
        selectedAccess.setText(device == null ? "" : device.can("REMOTE_CONTROL")
                ? String.join(", ", access(device)) : getString(R.string.saved_device_control_denied));
        connectSavedButton.setEnabled(device != null && device.can("REMOTE_CONTROL"));
        lanButton.setEnabled(device != null && device.can("REMOTE_CONTROL"));
        moveButton.setEnabled(device != null);
        deleteButton.setEnabled(device != null && device.canDelete());
    }

    private static Set<String> access(PortalClient.ControllerDevice device) {
        Set<String> granted = new LinkedHashSet<>();
        for (String permission : List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER")) {
            if (device.can(permission)) granted.add(permission);
        }
        return granted;
    }

    private void foldersMenu() {
        ControllerAccountStore.Session owner = session;
        if (owner == null) return;
        String[] choices = {getString(R.string.new_folder), getString(R.string.manage_folders),
                BulkMoveText.text(language(), BulkMoveText.Key.MOVE)};
        new AlertDialog.Builder(this).setTitle(R.string.manage_folders)
                .setItems(choices, (dialog, which) -> {
                    if (which == 0) folders().create();
                    else if (which == 1) folders().manage();
                    else BulkFolderMoveDialog.show(this, new ArrayList<>(page), owner.token,
                            () -> session == null ? null : session.token,
                            () -> loadDevices(cursor, false));
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** A folder helper closes for good when its dialog ends: each folder action takes a new one. */
    private ControllerFolderDialogs folders() {
        if (folders != null) folders.close();
        String token = session.token;
        folders = new ControllerFolderDialogs(this, token, () -> session != null
                && token.equals(session.token), () -> loadDevices(cursor, false));
        return folders;
    }

    /** Deleting an owned device asks for the owner's password. */
    private void confirmDelete() {
        PortalClient.ControllerDevice device = selected;
        ControllerAccountStore.Session owner = session;
        if (device == null || owner == null || !device.canDelete()) return;
        EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint(R.string.password);
        new AlertDialog.Builder(this).setTitle(R.string.delete_device)
                .setMessage(getString(R.string.delete_device_confirm, device.alias))
                .setView(password)
                .setPositiveButton(R.string.delete_device, (dialog, which) -> {
                    String secret = password.getText().toString();
                    status.setText(R.string.deleting_device);
                    worker.execute(() -> {
                        try {
                            portal.deleteDevice(owner.token, device.deviceId, secret);
                            main.post(() -> {
                                if (session != owner) return;
                                status.setText(R.string.controller_ready);
                                select(null);
                                loadDevices(cursor, false);
                            });
                        } catch (Exception failure) {
                            main.post(() -> status.setText(R.string.delete_device_failed));
                        }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    // Connecting

    private void connectSaved(PortalClient.ControllerDevice device) {
        ControllerAccountStore.Session owner = session;
        if (device == null || owner == null) return;
        if (!device.can("REMOTE_CONTROL")) {
            status.setText(R.string.saved_device_control_denied);
            return;
        }
        connectedDevice = device.alias;
        client.connectSaved(owner.token, device);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQUEST_REGISTER && result == RESULT_OK) {
            // The registration screen stored the new account; its result signs in here.
            session = ControllerAccountStore.load(this);
            displayName = data == null ? null : data.getStringExtra("displayName");
            status.setText(R.string.account_ready);
            showAccount();
            // A new account's email is confirmed with the code mailed to it.
            if (data != null && data.getBooleanExtra("confirmationQueued", false)) {
                AccountHelpDialog.showVerification(this, data.getStringExtra("email"));
            }
        } else if (request == REQUEST_COMPANY && result == RESULT_OK && data != null) {
            String deviceId = data.getStringExtra("deviceId");
            if (deviceId == null || !deviceId.matches("[0-9]{9}")) return;
            PortalClient.ControllerDevice device = null;
            for (PortalClient.ControllerDevice row : page) {
                if (row.deviceId.equals(deviceId)) device = row;
            }
            if (device == null) {
                device = new PortalClient.ControllerDevice(deviceId, deviceId, false,
                        Set.of("VIEW", "REMOTE_CONTROL"), List.of(), "", "");
            }
            connectSaved(device);
        } else if (request == REQUEST_FILE && result == RESULT_OK && data != null
                && data.getData() != null) {
            status.setText(R.string.sending_file);
            client.sendFile(data.getData(), text -> status.setText(text));
        }
    }

    @Override public void onStatus(RemoteControllerClient.Status value) {
        notice = new NotificationContext(++connectGeneration, System.currentTimeMillis(),
                connectedDevice, value, "");
        status.setText(getString(value.text));
    }

    @Override public void onReady(boolean fileTransfer) {
        sendFileButton.setEnabled(fileTransfer);
        showSession(true);
        client.requestMetrics();
    }

    @Override public void onFrame(Bitmap next) {
        Bitmap old = frame;
        frame = next;
        remoteScreen.setImageBitmap(next);
        if (old != null && old != next && !old.isRecycled()) old.recycle();
        if (zoom > 0) setZoom(zoom);
    }

    @Override public void onFileResult(boolean ok, String message) {
        status.setText(ok ? R.string.file_sent : R.string.file_send_failed);
    }

    @Override public void onAudioStatus(AudioStreamStatus audio) {
        status.setText(switch (audio) {
            case DISABLED -> R.string.device_sound_status_off;
            case CONSENT_REQUIRED -> R.string.device_sound_status_consent;
            case STARTING -> R.string.device_sound_status_starting;
            case CAPTURING -> R.string.device_sound_status_capturing;
            case SILENT -> R.string.device_sound_status_silent;
            case UNAVAILABLE -> R.string.device_sound_status_unavailable;
            default -> R.string.device_sound_status_unknown;
        });
    }

    /** The host's metrics follow the status words: processors, memory and storage in use. */
    @Override public void onMetrics(DeviceMetricsSnapshot metrics) {
        // A later status (sound, files, closing) keeps its own words.
        if (notice == null || notice.status() != RemoteControllerClient.Status.CONNECTED) return;
        StringBuilder line = new StringBuilder(getString(R.string.controller_connected));
        if (!metrics.device().model().isEmpty()) line.append(" · ").append(metrics.device().model());
        if (metrics.cpu().logicalProcessors() != null) {
            line.append(" · CPU ").append(metrics.cpu().logicalProcessors());
        }
        appendCapacity(line, "RAM", metrics.memory());
        appendCapacity(line, "Storage", metrics.storage());
        status.setText(line);
    }

    private static void appendCapacity(StringBuilder line, String label,
            DeviceMetricsSnapshot.Capacity capacity) {
        if (capacity.totalBytes() == null || capacity.availableBytes() == null) return;
        double gib = 1024.0 * 1024.0 * 1024.0;
        line.append(String.format(java.util.Locale.ROOT, " · %s %.1f/%.1f GB", label,
                (capacity.totalBytes() - capacity.availableBytes()) / gib,
                capacity.totalBytes() / gib));
    }

    @Override public void onInputError(String reason) {
        status.setText(R.string.remote_keyboard_help);
    }

    @Override public void onClosed(RemoteControllerClient.Status value) {
        notice = new NotificationContext(++connectGeneration, System.currentTimeMillis(),
                connectedDevice, value, "");
        status.setText(value.text);
        showSession(false);
        remoteScreen.setImageBitmap(null);
        if (frame != null && !frame.isRecycled()) frame.recycle();
        frame = null;
    }

    // Remote screen

    private void showSession(boolean active) {
        remoteScreenContainer.setVisibility(active ? View.VISIBLE : View.GONE);
        findViewById(R.id.controllerConnectPanel).setVisibility(active ? View.GONE : View.VISIBLE);
        if (!active) {
            setFullScreen(false);
            setZoom(0);
        }
    }

    private void setFullScreen(boolean value) {
        fullScreen = value;
        browsePanel.setVisibility(value ? View.GONE : View.VISIBLE);
        remoteControls.setVisibility(value ? View.GONE : View.VISIBLE);
        status.setVisibility(value ? View.GONE : View.VISIBLE);
        fullScreenButton.setText(value ? R.string.exit_full_screen : R.string.full_screen);
        if (getWindow().getInsetsController() != null) {
            if (value) getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
            else getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        }
    }

    /** Step 0 fits the screen; larger steps grow the image, which then scrolls in its frame. */
    private void setZoom(int step) {
        zoom = step;
        zoomButton.setText(step == ZOOMS.length - 1 ? R.string.remote_zoom_fit : R.string.remote_zoom_in);
        ViewGroup.LayoutParams params = remoteScreen.getLayoutParams();
        View frameView = (View) remoteScreen.getParent();
        if (step == 0 || frame == null || frameView.getWidth() == 0) {
            remoteScreen.setScaleType(ImageView.ScaleType.FIT_CENTER);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            remoteScreen.setScaleType(ImageView.ScaleType.FIT_XY);
            params.width = Math.round(frameView.getWidth() * ZOOMS[step]);
            params.height = Math.round(params.width * (float) frame.getHeight() / frame.getWidth());
        }
        remoteScreen.setLayoutParams(params);
    }

    /**
     * A touch is a tap when it barely moves and a swipe otherwise; both are sent in the remote
     * screen's 0..1 coordinates, mapped through the image's own matrix.
     */
    private boolean touch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                downX = event.getX();
                downY = event.getY();
                downAt = event.getEventTime();
                downTicket = client.inputTicket();
            }
            case MotionEvent.ACTION_UP -> {
                float[] start = remotePoint(downX, downY);
                float[] end = remotePoint(event.getX(), event.getY());
                if (start == null || end == null) return true;
                float slop = 12 * getResources().getDisplayMetrics().density;
                boolean tap = Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop;
                client.input(downTicket, tap ? ControlCommand.tap(start[0], start[1])
                        : ControlCommand.swipe(start[0], start[1], end[0], end[1],
                                Math.max(100, Math.min(2_000, event.getEventTime() - downAt))));
            }
            default -> {}
        }
        return true;
    }

    private float[] remotePoint(float x, float y) {
        if (frame == null) return null;
        float[] point = {x - remoteScreen.getPaddingLeft(), y - remoteScreen.getPaddingTop()};
        if (remoteScreen.getScaleType() == ImageView.ScaleType.FIT_XY) {
            // Zoomed, the image fills the view exactly and has no draw matrix.
            point[0] /= remoteScreen.getWidth() - remoteScreen.getPaddingLeft()
                    - remoteScreen.getPaddingRight();
            point[1] /= remoteScreen.getHeight() - remoteScreen.getPaddingTop()
                    - remoteScreen.getPaddingBottom();
        } else {
            Matrix inverse = new Matrix();
            if (!remoteScreen.getImageMatrix().invert(inverse)) return null;
            inverse.mapPoints(point);
            point[0] = point[0] / frame.getWidth();
            point[1] = point[1] / frame.getHeight();
        }
        if (point[0] < 0 || point[0] > 1 || point[1] < 0 || point[1] > 1) return null;
        return point;
    }

    private void global(String action) {
        client.input(client.inputTicket(), ControlCommand.global(action));
    }

    /** Typed text goes to the focused field on the remote device; Enter and Backspace as keys. */
    private void keyboard() {
        long ticket = client.inputTicket();
        EditText text = new EditText(this);
        text.setHint(R.string.remote_keyboard_help);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(text);
        Button backspace = new Button(this);
        backspace.setText("⌫");
        backspace.setOnClickListener(view -> client.input(ticket, ControlCommand.key("backspace")));
        box.addView(backspace);
        new AlertDialog.Builder(this).setTitle(R.string.remote_keyboard).setView(box)
                .setPositiveButton(R.string.send_remote_text, (dialog, which) -> {
                    String value = text.getText().toString();
                    if (!value.isEmpty() && value.length() <= 256) {
                        client.input(ticket, ControlCommand.text(value));
                    }
                })
                .setNeutralButton("Enter", (dialog, which) ->
                        client.input(ticket, ControlCommand.key("enter")))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override protected void onDestroy() {
        client.close();
        if (folders != null) folders.close();
        worker.shutdownNow();
        super.onDestroy();
    }
}
