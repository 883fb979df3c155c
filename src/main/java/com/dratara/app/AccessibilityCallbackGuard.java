package com.dratara.app;

import java.util.function.BooleanSupplier;

final class AccessibilityCallbackGuard {
    /**
     * Any RuntimeException from the action is caught. Then onFailure runs and the result is false.
     * Errors that are not RuntimeExceptions still propagate.
     */
    static boolean run(Runnable action, Runnable onFailure) {
        try {
            action.run();
            return true;
        } catch (RuntimeException error) {
            try {
                onFailure.run();
            } catch (RuntimeException ignored) {
                // Failure handling is best-effort; the action is reported as failed.
            }
            return false;
        }
    }

    /**
     * True only when the action completes without throwing and returns true. The one-element array
     * carries the result out of the lambda.
     */
    static boolean test(BooleanSupplier action, Runnable onFailure) {
        boolean[] result = {false};
        return run(() -> result[0] = action.getAsBoolean(), onFailure) && result[0];
    }

    /**
     * Returns 0 when the service is disabled (connection is ignored), 1 when enabled but not
     * connected, and 2 when connected.
     */
    static int state(boolean serviceEnabled, boolean connected) {
        return !serviceEnabled ? 0 : (connected ? 2 : 1);
    }
}
