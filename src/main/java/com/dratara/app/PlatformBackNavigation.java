/*
 * Registers a back-navigation callback on Android 13 (API 33) and later and returns a Runnable
 * that unregisters it; on older versions it returns a no-op.
 */
package com.dratara.app;

import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class PlatformBackNavigation {
    private PlatformBackNavigation() {
    }

    static Runnable register(Activity activity, Runnable navigation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Api33.register(activity, navigation);
        }
        return () -> {
        };
    }

    /**
     * The API 33 types are used only inside this class, which is reached only after the SDK check
     * passes.
     */
    private static final class Api33 {
        static Runnable register(Activity activity, Runnable navigation) {
            OnBackInvokedCallback callback = navigation::run;
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            dispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback
            );
            // Unregisters the same callback instance that was registered.
            return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
        }
    }
}
