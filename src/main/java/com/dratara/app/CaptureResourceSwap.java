/*
 * Creates a replacement with the factory and activates it, returning it on success. After any
 * RuntimeException the previous resource is reset if activation was reached, the replacement is
 * cleaned up if it exists, and the failure is handed to replacementFailureCleanup before null is
 * returned.
 */
package com.dratara.app;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Creates and activates a replacement resource; if activation fails, the previous resource is
 * restored and the replacement discarded.
 */
final class CaptureResourceSwap {
    /** Returns the replacement once it is created and activated, otherwise null. */
    static <T> T prepare(Supplier<T> factory, Consumer<T> activator, Runnable previousReset,
            Consumer<T> replacementCleanup, Consumer<RuntimeException> replacementFailureCleanup,
            Runnable fatalRecovery) {
        T replacement = null;
        boolean activationAttempted = false;
        try {
            replacement = factory.get();
            activationAttempted = true;
            activator.accept(replacement);
            return replacement;
        } catch (RuntimeException failure) {
            // If the factory itself threw, the previous resource was never touched, so no reset is
            // attempted.
            if (activationAttempted) {
                try {
                    previousReset.run();
                } catch (RuntimeException rollbackFailure) {
                    // Only a failed reset triggers fatalRecovery; every secondary error is
                    // attached as suppressed to the original failure.
                    failure.addSuppressed(rollbackFailure);
                    try {
                        fatalRecovery.run();
                    } catch (RuntimeException destructionFailure) {
                        failure.addSuppressed(destructionFailure);
                    }
                }
            }
            // A factory that returned null skips replacement cleanup, even if activation then
            // failed.
            if (replacement != null) {
                try {
                    replacementCleanup.accept(replacement);
                } catch (RuntimeException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            replacementFailureCleanup.accept(failure);
            return null;
        }
    }
}
