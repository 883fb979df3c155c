package com.dratara.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import com.dratara.p2p.AndroidPowerActions;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Carries out remote input: taps and swipes as gestures, global and power actions, and text and
 * keys into the focused editable field. Commands queue on one worker, which checks the session's
 * authorization again before each one.
 */
public final class RemoteControlAccessibilityService extends AccessibilityService {
    private static final String TAG = "FrontsControl";
    /** Queued commands beyond this are refused, so a flood cannot build a backlog. */
    private static final int MAX_QUEUED = 64;
    private static final AtomicLong GENERATIONS = new AtomicLong();
    private static volatile RemoteControlAccessibilityService connected;

    interface CommandResultListener {
        void onResult(boolean accepted);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile long generation;
    private ThreadPoolExecutor worker;

    static boolean isConnected() {
        return connected != null;
    }

    /** The connected instance, for the owner-accessibility capture lease; null when none. */
    static RemoteControlAccessibilityService connectedService() {
        return connected;
    }

    /** Positive while connected; each connection gets a new value. */
    long serviceGeneration() {
        return generation;
    }

    /**
     * Queues one command. Returns false when no service is connected or the queue is full; the
     * listener is then never called. stillAuthorized is read again just before the command runs.
     */
    static boolean submit(ControlCommand command, CommandResultListener onResult,
            BooleanSupplier stillAuthorized) {
        RemoteControlAccessibilityService service = connected;
        if (service == null || command == null || stillAuthorized == null) return false;
        ThreadPoolExecutor queue = service.worker;
        if (queue == null) return false;
        try {
            queue.execute(() -> service.perform(command, onResult, stillAuthorized));
            return true;
        } catch (RejectedExecutionException full) {
            return false;
        }
    }

    /**
     * API 30+: one screenshot of the default display, delivered as a software bitmap or null.
     * Used by the host when capture comes from this service instead of a projection.
     */
    void takeScreenshot(Executor executor, Consumer<Bitmap> result) {
        if (Build.VERSION.SDK_INT < 30) {
            result.accept(null);
            return;
        }
        takeScreenshot(Display.DEFAULT_DISPLAY, executor, new TakeScreenshotCallback() {
            @Override public void onSuccess(ScreenshotResult shot) {
                Bitmap image = null;
                try {
                    Bitmap wrapped = Bitmap.wrapHardwareBuffer(
                            shot.getHardwareBuffer(), shot.getColorSpace());
                    image = wrapped == null ? null : wrapped.copy(Bitmap.Config.ARGB_8888, false);
                } catch (RuntimeException unavailable) {
                    Log.w(TAG, "Screenshot conversion unavailable");
                } finally {
                    shot.getHardwareBuffer().close();
                }
                result.accept(image);
            }

            @Override public void onFailure(int errorCode) {
                result.accept(null);
            }
        });
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(MAX_QUEUED), runnable -> {
                    Thread thread = new Thread(runnable, "front-support-remote-input");
                    thread.setDaemon(true);
                    return thread;
                });
        generation = GENERATIONS.incrementAndGet();
        connected = this;
        ControlAccessDiagnostics.lifecycle(this, "accessibility_connected");
        CaptureService.controlAccessChanged();
        UnattendedRestore.startIfAuthorized(this, "accessibility_connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Input is driven by the controller; window events carry nothing the host needs.
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        if (connected == this) {
            connected = null;
            ControlAccessDiagnostics.lifecycle(this, "accessibility_disconnected");
        }
        generation = 0;
        ThreadPoolExecutor queue = worker;
        worker = null;
        if (queue != null) queue.shutdownNow();
        CaptureService.controlAccessChanged();
    }

    private void perform(ControlCommand command, CommandResultListener onResult,
            BooleanSupplier stillAuthorized) {
        boolean authorized = connected == this && AccessibilityCallbackGuard.test(
                stillAuthorized, () -> Log.w(TAG, "Authorization check failed"));
        if (!authorized) {
            report(onResult, false);
            return;
        }
        switch (command.type) {
            case TAP:
            case SWIPE:
                report(onResult, gesture(command));
                break;
            case GLOBAL:
                global(command.action, onResult, stillAuthorized);
                break;
            case TEXT:
            case KEY:
                report(onResult, AccessibilityCallbackGuard.test(
                        () -> edit(command.text, command.type == ControlCommand.Type.KEY
                                ? command.action : null),
                        () -> Log.w(TAG, "Remote text input failed")));
                break;
            default:
                report(onResult, false);
        }
    }

    /** Coordinates arrive in 0..1 of the screen and become pixels of the current display. */
    private boolean gesture(ControlCommand command) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float width = Math.max(1, metrics.widthPixels - 1);
        float height = Math.max(1, metrics.heightPixels - 1);
        Path path = new Path();
        path.moveTo((float) command.x * width, (float) command.y * height);
        if (command.type == ControlCommand.Type.SWIPE) {
            path.lineTo((float) command.x2 * width, (float) command.y2 * height);
        }
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(
                        path, 0, Math.max(1, command.durationMs)))
                .build();
        return AccessibilityCallbackGuard.test(
                () -> dispatchGesture(gesture, null, main),
                () -> Log.w(TAG, "Gesture dispatch failed"));
    }

    private void global(String action, CommandResultListener onResult,
            BooleanSupplier stillAuthorized) {
        if ("wake".equals(action)) {
            // Waking goes through an activity that turns the screen on; its result arrives later.
            boolean requested = AccessibilityCallbackGuard.test(
                    () -> WakeScreenActivity.request(this, stillAuthorized,
                            awake -> report(onResult, awake)),
                    () -> Log.w(TAG, "Wake request failed"));
            if (!requested) report(onResult, false);
            return;
        }
        int id = globalAction(action);
        report(onResult, id != 0 && AccessibilityCallbackGuard.test(
                () -> performGlobalAction(id), () -> Log.w(TAG, "Global action failed")));
    }

    private static int globalAction(String action) {
        if ("back".equals(action)) return GLOBAL_ACTION_BACK;
        if ("home".equals(action)) return GLOBAL_ACTION_HOME;
        if ("recents".equals(action)) return GLOBAL_ACTION_RECENTS;
        if (!AndroidPowerActions.supported(Build.VERSION.SDK_INT).contains(action)) return 0;
        if ("power_menu".equals(action)) return GLOBAL_ACTION_POWER_DIALOG;
        if ("sleep".equals(action)) return GLOBAL_ACTION_LOCK_SCREEN;
        return 0;
    }

    /** Applies text or a key to the focused editable node; false when none has input focus. */
    private boolean edit(String text, String key) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo node = root == null
                ? null : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (node == null || !node.isEditable()) return false;
        // The node exposes no IME options; a single-line field treats Enter as its action.
        int imeOptions = node.isMultiLine() ? EditorInfo.IME_ACTION_NONE
                : EditorInfo.IME_ACTION_DONE;
        return RemoteEditorCommands.dispatch(new NodeEditor(node), text, key, imeOptions);
    }

    private static void report(CommandResultListener listener, boolean accepted) {
        if (listener == null) return;
        AccessibilityCallbackGuard.run(() -> listener.onResult(accepted),
                () -> Log.w(TAG, "Command result listener failed"));
    }

    /** Edits one node's text through set-text and set-selection actions. */
    private static final class NodeEditor implements RemoteEditorCommands.Editor {
        private final AccessibilityNodeInfo node;

        NodeEditor(AccessibilityNodeInfo node) {
            this.node = node;
        }

        @Override public void commit(String text) {
            apply(EditableTextBuffer.insert(current(), node.getTextSelectionStart(),
                    node.getTextSelectionEnd(), text));
        }

        @Override public void key(RemoteEditorCommands.Key key) {
            apply(EditableTextBuffer.key(current(), node.getTextSelectionStart(),
                    node.getTextSelectionEnd(), key.name().toLowerCase(java.util.Locale.ROOT)));
        }

        @Override public void action(int action) {
            if (Build.VERSION.SDK_INT < 30 || !node.performAction(
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId())) {
                throw new IllegalStateException("Editor action unavailable");
            }
        }

        private String current() {
            return EditableTextBuffer.editableValue(node.getText(), node.isShowingHintText());
        }

        private void apply(EditableTextBuffer.Result result) {
            if (result == null) throw new IllegalStateException("Edit refused");
            Bundle text = new Bundle();
            text.putCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, result.text);
            if (!node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, text)) {
                throw new IllegalStateException("Text change refused");
            }
            Bundle selection = new Bundle();
            selection.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT,
                    result.selection);
            selection.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT,
                    result.selection);
            node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selection);
        }
    }
}
