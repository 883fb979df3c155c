package com.dratara.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.function.Consumer;

/**
 * Stand-in for the phone's part of capture under Robolectric, where no screen-capture frames and
 * no playback sound exist: the "screen" is the app's own resumed window drawn into a bitmap (a
 * white screen when none is resumed), and the "device sound" is a quiet 440 Hz tone. Installed by
 * the tests and the start command before the host starts; a phone build never contains it.
 */
final class WindowCaptureStandIn implements CaptureService.DeviceStandIn {
    private static volatile Activity resumed;

    private WindowCaptureStandIn() {}

    static void install(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { resumed = activity; }
            @Override public void onActivityPaused(Activity activity) {
                if (resumed == activity) resumed = null;
            }
            @Override public void onActivityCreated(Activity activity, Bundle saved) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        CaptureService.deviceStandIn = new WindowCaptureStandIn();
    }

    @Override
    public CaptureService.ScreenSource screen(Context context) {
        Handler main = new Handler(Looper.getMainLooper());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new CaptureService.ScreenSource() {
            @Override public void capture(Consumer<Bitmap> frame) {
                // Views are drawn on the main thread; the frame is delivered from there.
                main.post(() -> {
                    Bitmap image = draw(metrics);
                    frame.accept(image);
                    image.recycle();
                });
            }

            @Override public void close() {
            }
        };
    }

    private static Bitmap draw(DisplayMetrics metrics) {
        Activity activity = resumed;
        View window = activity == null ? null : activity.getWindow().getDecorView();
        int width = window != null && window.getWidth() > 1 ? window.getWidth()
                : Math.max(2, metrics.widthPixels);
        int height = window != null && window.getHeight() > 1 ? window.getHeight()
                : Math.max(2, metrics.heightPixels);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        if (window != null) window.draw(canvas);
        return image;
    }

    @Override
    public PlaybackAudioCapture.InputFactory playback() {
        return sampleRate -> new PlaybackAudioCapture.Input() {
            private long sample;

            @Override public int read(short[] destination, int offset, int length) {
                // Paced like a real recorder: one read returns as much as has been "played".
                try {
                    Thread.sleep(Math.max(1, length * 1000L / sampleRate));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
                for (int index = 0; index < length; index++, sample++) {
                    destination[offset + index] = (short) (3_000
                            * Math.sin(2 * Math.PI * 440 * sample / sampleRate));
                }
                return length;
            }

            @Override public void stop() {
            }

            @Override public void release() {
            }
        };
    }
}
