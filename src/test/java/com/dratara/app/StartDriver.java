package com.dratara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README "Start"): boots the app as a phone does, from its launcher activity
 * under Robolectric, runs a file of user steps and prints the screen after each. Not part of the
 * test run: surefire picks it only when named, {@code -Dtest=StartDriver -Dsteps=FILE}.
 *
 * <p>Steps, one a line ({@code #} starts a comment): {@code tap TEXT} (a shown view or list row,
 * one that takes taps first), {@code choose ITEM} (an item of a shown spinner),
 * {@code type FIELD = VALUE} (FIELD is the field's hint, its current text or its description), {@code touch IMAGE}
 * (taps the middle of the image so described), {@code back}, {@code wait [SECONDS]},
 * {@code wait TEXT} (until the screen shows it),
 * {@code notification ACTION} (an action button on one of the app's notifications),
 * {@code allow PROMPT} / {@code deny PROMPT} (the system prompts: screen capture, permission,
 * accessibility; {@code allow document PATH} picks that file in the document picker),
 * {@code restart} (the app's process killed and started again, its data kept), {@code show}.
 * What the phone itself would do (the capture consent screen, the accessibility settings that
 * turn the service on, starting the app's services) the driver does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** For each stacked activity, the request code it was started for (-1: none). */
    private final List<Integer> requests = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final PrintStream out = System.out;
    /** A system screen the app opened and the user has not answered yet, and who asked. */
    private Intent prompt;
    private Activity promptOwner;
    private int promptRequest = -1;
    /** The toast already printed; a toast is printed once, after the step that showed it. */
    private android.widget.Toast printedToast;
    /** The activity the phone opens the app with. */
    private Class<? extends Activity> launcher;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("steps");
        if (file == null) throw new IllegalArgumentException("Give the steps file with -Dsteps=FILE");
        // -Dlogcat prints the app's log lines as a phone's logcat would.
        if (System.getProperty("logcat") != null) ShadowLog.stream = System.out;
        // A 64-bit arm phone (the meetings' media needs that first ABI) with a phone-sized screen.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        AndroidKeyStoreStandIn.install();
        AndroidHttpStandIn.on();
        installCaptureStandIn();
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        connectNetwork();
        launcher = Class.forName(System.getProperty("activity",
                "com.dratara.app.MainActivity")).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(launcher).setup());
        requests.add(-1);
        settle(Duration.ofMillis(500));
        print("start");
        for (String raw : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
            String step = raw.strip();
            if (step.isEmpty() || step.startsWith("#")) continue;
            String failure = null;
            try {
                perform(step);
            } catch (RuntimeException | AssertionError failed) {
                failure = failed.getMessage();
            }
            settle(Duration.ofMillis(300));
            print(step);
            if (failure != null) out.println("  !! step failed: " + failure);
        }
    }

    /** The phone is on a Wi-Fi network with internet (Robolectric's networks report no capabilities). */
    static void connectNetwork() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * The phone's screen and sound under Robolectric come from the capture stand-in
     * (stubs/device), when the build has it.
     */
    private static void installCaptureStandIn() throws Exception {
        try {
            Class.forName("com.dratara.app.WindowCaptureStandIn").getDeclaredMethod("install", Application.class)
                    .invoke(null, RuntimeEnvironment.getApplication());
        } catch (ClassNotFoundException absent) {
            // Without it the host service finds no screen to share.
        }
    }

    private void perform(String step) throws Exception {
        String[] parts = step.split("\\s+", 2);
        String verb = parts[0].toLowerCase(Locale.ROOT);
        String rest = parts.length > 1 ? parts[1].strip() : "";
        switch (verb) {
            case "tap": tap(rest); break;
            case "type": type(rest); break;
            case "choose": choose(rest); break;
            case "back": back(); break;
            case "wait":
                if (rest.matches("[0-9.]*")) waitForWork(rest.isEmpty() ? 0 : Double.parseDouble(rest));
                else waitFor(rest);
                break;
            case "allow": answer(rest, true); break;
            case "deny": answer(rest, false); break;
            case "touch": touch(rest); break;
            case "notification": notificationAction(rest); break;
            case "restart": restart(); break;
            case "show": break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private void tap(String text) {
        View view = find(root(), text, false);
        if (view == null) throw new AssertionError("nothing to tap named \"" + text + "\"");
        if (!view.isEnabled()) throw new AssertionError("\"" + text + "\" is disabled");
        View row = view.isClickable() || view.hasOnClickListeners() ? null : row(view);
        if (row != null) {
            // A list row (or a text inside it): the list reports the tap on its item.
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            return;
        }
        view.performClick();
    }

    /** The list row that holds the view (the view itself or one of its parents), or null. */
    private static View row(View view) {
        for (View at = view; at.getParent() instanceof View; at = (View) at.getParent()) {
            if (at.getParent() instanceof AdapterView) return at;
        }
        return null;
    }

    /** Picks the item with that text in the shown spinner that holds it, as its drop-down does. */
    private void choose(String item) {
        List<View> shown = new ArrayList<>();
        collect(root(), shown);
        for (View view : shown) {
            if (!(view instanceof Spinner)) continue;
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                if (!item.equalsIgnoreCase(String.valueOf(spinner.getItemAtPosition(i)).strip())) continue;
                if (!spinner.isEnabled()) throw new AssertionError("the choice of \"" + item + "\" is disabled");
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no choice \"" + item + "\"");
    }

    /** A finger taps the middle of the shown image named TEXT (its content description). */
    private void touch(String text) {
        List<View> shown = new ArrayList<>();
        collect(root(), shown);
        for (View view : shown) {
            if (!(view instanceof ImageView) || !text.equals(String.valueOf(view.getContentDescription()))) continue;
            long now = android.os.SystemClock.uptimeMillis();
            float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        throw new AssertionError("no image \"" + text + "\" to touch");
    }

    private void type(String rest) {
        int eq = rest.indexOf('=');
        if (eq < 0) throw new IllegalArgumentException("type FIELD = VALUE");
        View field = find(root(), rest.substring(0, eq).strip(), true);
        if (!(field instanceof EditText)) throw new AssertionError("no field \"" + rest.substring(0, eq).strip() + "\"");
        ((EditText) field).setText(rest.substring(eq + 1).strip());
    }

    /**
     * Exact text or hint first, then a case-insensitive match, among the shown views. A tap
     * prefers a view that takes it (a button, a list row, a view with a click listener) to a
     * title or heading with the same text.
     */
    private static View find(View root, String name, boolean field) {
        List<View> shown = new ArrayList<>();
        collect(root, shown);
        View plain = null;
        for (int pass = 0; pass < 2; pass++) {
            for (View view : shown) {
                if (field != (view instanceof EditText) || !(view instanceof TextView)) continue;
                TextView text = (TextView) view;
                for (CharSequence candidate : new CharSequence[] {text.getText(), text.getHint(),
                        field ? text.getContentDescription() : null}) {
                    if (candidate == null) continue;
                    String value = candidate.toString().strip();
                    if (!(pass == 0 ? value.equals(name) : value.equalsIgnoreCase(name))) continue;
                    if (field || view.isClickable() || view.hasOnClickListeners() || row(view) != null) return view;
                    if (plain == null) plain = view;
                }
            }
        }
        return plain;
    }

    private static void collect(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
        }
    }

    private void back() throws Exception {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.cancel();
        } else if (prompt != null) {
            answer("", false);
        } else {
            top().onBackPressed();
        }
    }

    /** Taps the action of that title on one of the app's notifications (e.g. Approve). */
    private void notificationAction(String title) throws Exception {
        for (Notification shown : notifications()) {
            if (shown.actions == null) continue;
            for (Notification.Action action : shown.actions) {
                if (title.equalsIgnoreCase(String.valueOf(action.title))) {
                    action.actionIntent.send();
                    return;
                }
            }
        }
        throw new AssertionError("no notification action \"" + title + "\"");
    }

    private static List<Notification> notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications();
    }

    /** Waits real time for background work, running the main looper, until the screen settles. */
    private void waitForWork(double seconds) throws Exception {
        if (seconds > 0) {
            settle(Duration.ofMillis((long) (seconds * 1000)));
            return;
        }
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        String last = screen();
        long stableSince = System.nanoTime();
        while (System.nanoTime() < deadline) {
            settle(Duration.ofMillis(250));
            String now = screen();
            if (!now.equals(last)) {
                last = now;
                stableSince = System.nanoTime();
            } else if (System.nanoTime() - stableSince > Duration.ofMillis(1500).toNanos()) {
                return;
            }
        }
    }

    /** Waits real time (at most 10 minutes) until the screen shows the given text. */
    private void waitFor(String text) throws Exception {
        long deadline = System.nanoTime() + Duration.ofMinutes(10).toNanos();
        while (!screen().contains(text)) {
            if (System.nanoTime() > deadline) throw new AssertionError("\"" + text + "\" never showed");
            settle(Duration.ofMillis(250));
        }
    }

    /** Runs the main looper (and its clock) for about the given real time, then follows intents. */
    private void settle(Duration span) throws Exception {
        long end = System.nanoTime() + span.toNanos();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            while (followIntents()) {
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(20);
        } while (System.nanoTime() < end);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Does the phone's part for what the app started: its activities, services and results.
     * Returns whether anything was done, so the caller repeats until all is followed.
     */
    private boolean followIntents() throws Exception {
        boolean progress = false;
        Application app = RuntimeEnvironment.getApplication();
        Activity top = top();
        ShadowActivity shadow = shadowOf(top);
        Intent started = shadow.getNextStartedActivity();
        if (started != null) {
            progress = true;
            // Robolectric keeps the for-result starts in a second list; the same start is taken
            // off both.
            ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
            int request = -1;
            if (forResult != null && forResult.intent.filterEquals(started)) {
                request = shadow.getNextStartedActivityForResult().requestCode;
            }
            Class<? extends Activity> own = appActivity(started);
            if (own != null) {
                stack.add(Robolectric.buildActivity(own, started).setup());
                requests.add(request);
            } else {
                prompt = started;
                promptOwner = top;
                promptRequest = request;
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> own = appClass(service, Service.class);
            if (own == null) continue;
            progress = true;
            ServiceController<? extends Service> running = find(own);
            if (running == null) {
                running = Robolectric.buildService(own, service).create();
                services.add(running);
            }
            running.withIntent(service).startCommand(0, services.size());
        }
        for (ServiceController<? extends Service> running : new ArrayList<>(services)) {
            // Android destroys a service that stopped itself.
            if (shadowOf(running.get()).isStoppedBySelf()) {
                progress = true;
                services.remove(running);
                running.destroy();
            }
        }
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            Class<? extends Service> own = appClass(service, Service.class);
            ServiceController<? extends Service> running = own == null ? null : find(own);
            if (running != null) {
                progress = true;
                services.remove(running);
                running.destroy();
            }
        }
        if (stack.size() > 1 && top.isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            int request = requests.remove(requests.size() - 1);
            ShadowActivity child = shadowOf(finished.get());
            finished.pause().stop().destroy();
            if (request >= 0) deliver(top(), request, child.getResultCode(), child.getResultIntent());
            progress = true;
        }
        return progress;
    }

    private ServiceController<? extends Service> find(Class<? extends Service> type) {
        for (ServiceController<? extends Service> running : services) {
            if (running.get().getClass() == type) return running;
        }
        return null;
    }

    private static Class<? extends Activity> appActivity(Intent intent) {
        return appClass(intent, Activity.class);
    }

    private static <T> Class<? extends T> appClass(Intent intent, Class<T> kind) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        try {
            return Class.forName(component.getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException | ClassCastException notOurs) {
            return null;
        }
    }

    /**
     * Answers the system screen the app opened: screen-capture consent, a runtime permission, the
     * document picker ({@code allow document PATH} picks that file) or the accessibility settings
     * (allowing there turns the app's accessibility service on).
     */
    private void answer(String what, boolean allow) throws Exception {
        if (prompt == null) throw new AssertionError("no system prompt is open");
        Intent asking = prompt;
        File document = new File(what.replaceFirst("(?i)^document\\s*", ""));
        boolean picker = Intent.ACTION_OPEN_DOCUMENT.equals(asking.getAction());
        if (allow && picker && !document.isFile()) throw new AssertionError("allow document PATH: no file " + document);
        Activity owner = promptOwner;
        int request = promptRequest;
        prompt = null;
        if (Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(asking.getAction())) {
            if (allow) enableAccessibilityService();
            return;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asking.getAction())) {
            // Android's permission screen answers each permission asked; its result ends the
            // activity's one request at a time, so the next request is asked anew.
            String[] permissions = asking.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[permissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            shadowOf(owner).receiveResult(asking, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return;
        }
        if (request >= 0) {
            // The picker hands back the file's content Uri; Android's consent screen an opaque
            // grant, for which a plain Intent stands.
            Intent data = !allow ? null : picker ? new Intent().setData(Documents.uri(document))
                    : new Intent("android.media.projection.GRANT");
            deliver(owner, request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }
    }

    private static void deliver(Activity to, int request, int result, Intent data) throws Exception {
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(to, request, result, data);
    }

    /** What Android does when the user switches the app's accessibility service on. */
    private void enableAccessibilityService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                accessibilityService().flattenToString());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        connectAccessibilityService();
    }

    private static ComponentName accessibilityService() {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        return new ComponentName(app, app + ".RemoteControlAccessibilityService");
    }

    /** Android binds the enabled accessibility service and tells it that it is connected. */
    private void connectAccessibilityService() throws Exception {
        Class<? extends Service> type = appClass(new Intent().setComponent(accessibilityService()), Service.class);
        if (type == null) return;
        ServiceController<? extends Service> bound = Robolectric.buildService(type).create();
        services.add(bound);
        Method connected = android.accessibilityservice.AccessibilityService.class
                .getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(bound.get());
    }

    /**
     * Android kills the app's process and starts it again: its activities and services go, and
     * the process-wide owners with them; its data and keys stay. The system connects the
     * accessibility service again if it is on, and the launcher opens.
     */
    private void restart() throws Exception {
        Dialog dialog = dialog();
        if (dialog != null) dialog.dismiss();
        prompt = null;
        for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
        stack.clear();
        requests.clear();
        for (int i = services.size() - 1; i >= 0; i--) services.get(i).destroy();
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        FreshProcess.restart();
        String enabled = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled != null && enabled.contains(accessibilityService().flattenToString())) connectAccessibilityService();
        stack.add(Robolectric.buildActivity(launcher).setup());
        requests.add(-1);
    }

    private void print(String step) {
        out.println("==== after: " + step);
        out.print(screen());
        printedToast = ShadowToast.getLatestToast();
    }

    /** The screen as text: the top activity's views, an open dialog, a toast and a system prompt. */
    private String screen() {
        StringBuilder text = new StringBuilder();
        text.append("[").append(top().getClass().getSimpleName()).append("]\n");
        describe(top().getWindow().getDecorView(), text, "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("  [dialog]\n");
            describe(dialog.getWindow().getDecorView(), text, "    ");
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != printedToast) {
            text.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Notification shown : notifications()) {
            text.append("  notification: ").append(shown.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" - ").append(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (shown.actions != null) {
                for (Notification.Action action : shown.actions) text.append(" <").append(action.title).append('>');
            }
            text.append('\n');
        }
        if (prompt != null) {
            text.append("  system prompt: ").append(prompt.getAction() != null ? prompt.getAction()
                    : String.valueOf(prompt.getComponent())).append('\n');
        }
        return text.toString();
    }

    private static void describe(View view, StringBuilder into, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            into.append(indent).append("field ").append(field.getHint() == null ? "" : "(" + field.getHint() + ") ")
                    .append("= ").append(field.getText()).append(field.getError() != null ? "  ! " + field.getError() : "")
                    .append('\n');
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            into.append(indent).append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append('\n');
        } else if (view instanceof Button) {
            into.append(indent).append("<").append(((Button) view).getText()).append(">")
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) into.append(indent).append(text.toString().replace("\n", "\n" + indent)).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            android.graphics.drawable.Drawable image = ((ImageView) view).getDrawable();
            into.append(indent).append("image (").append(view.getContentDescription()).append(") ")
                    .append(image == null ? "empty" : image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight())
                    .append('\n');
        } else if (view instanceof Spinner) {
            Object item = ((Spinner) view).getSelectedItem();
            into.append(indent).append("choice: ").append(item).append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), into, indent);
        }
    }

    /** The phone's document storage as the picker reaches it: files on disk, by their path. */
    public static final class Documents extends ContentProvider {
        static final String AUTHORITY = "com.dratara.start.documents";

        static Uri uri(File file) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
        }

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(uri.getPath());
            MatrixCursor row = new MatrixCursor(projection != null ? projection
                    : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            row.newRow().add(OpenableColumns.DISPLAY_NAME, file.getName()).add(OpenableColumns.SIZE, file.length());
            return row;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) {
            return "application/octet-stream";
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
