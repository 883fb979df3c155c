/*
 * Keeps at most one live wake request. issue fails and replaces the previous request, and claim
 * lets the launched Activity adopt the current request once by id. A Request delivers its result
 * at most once through finish. It counts as authorized only within REQUEST_TIMEOUT_MS of creation
 * and while its supplier returns true.
 */
package com.dratara.app;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Associates a returning wake Activity with one control session. A new request
 * closes the previous one; a delayed callback from that Activity
 * cannot adopt or end the current request.
 */
final class WakeRequestGate {
    /**
     * Window check uses >=, so a request created at 1000 ms is authorized up to 4999 ms and
     * expired at 5000 ms.
     */
    static final long REQUEST_TIMEOUT_MS = 4_000L;
    private Request current;

    synchronized Request issue(BooleanSupplier authorized, Consumer<Boolean> result, long now) {
        // The replaced request's result consumer receives false before the new one becomes
        // current.
        if (current != null) current.finish(false);
        current = new Request(authorized, result, now);
        return current;
    }

    synchronized Request claim(String id, long now) {
        // Returns null for no request, a different or null id, or a second claim, so a duplicate
        // Activity launch cannot adopt it.
        if (current == null || !current.id.equals(id) || current.claimed) return null;
        // An expired or unauthorized request is failed at once instead of waiting for the timeout.
        if (!current.isAuthorized(now)) {
            current.finish(false);
            return null;
        }
        current.claimed = true;
        return current;
    }


    static final class Request {
        final String id = UUID.randomUUID().toString();
        private BooleanSupplier authorized;
        private Consumer<Boolean> result;
        private final long createdAt;
        private boolean claimed;
        private boolean finished;
        private Runnable cleanup;

        private Request(BooleanSupplier authorized, Consumer<Boolean> result, long createdAt) {
            this.authorized = authorized;
            this.result = result;
            this.createdAt = createdAt;
        }

        synchronized boolean isAuthorized(long now) {
            // A finished request never authorizes again, and now earlier than createdAt is
            // rejected rather than treated as inside the window.
            if (finished || now < createdAt || now - createdAt >= REQUEST_TIMEOUT_MS) return false;
            try {
                return authorized != null && authorized.getAsBoolean();
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        /**
         * After finish the callback runs immediately, outside the lock; before finish it is
         * stored, replacing any earlier callback.
         */
        void onFinish(Runnable callback) {
            synchronized (this) {
                if (!finished) {
                    cleanup = callback;
                    return;
                }
            }
            callback.run();
        }

        void finish(boolean awake) {
            Runnable callback;
            Consumer<Boolean> continuation;
            // State is swapped under the lock and the callbacks run after it is released. Later
            // finish calls return early, so cleanup and result fire at most once.
            synchronized (this) {
                if (finished) return;
                finished = true;
                callback = cleanup;
                cleanup = null;
                continuation = result;
                result = null;
                authorized = null;
            }
            if (callback != null) callback.run();
            if (continuation != null) {
                try {
                    continuation.accept(awake);
                } catch (RuntimeException ignored) {
                    // Errors from the result callback are ignored.
                }
            }
        }
    }
}
