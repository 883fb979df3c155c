package com.dratara.app;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * Identity-keyed set capped at 128 entries. admit rejects null, the same object twice, and a full
 * set. compact drops every entry the observer reports as returned normally.
 */
final class NativeDirectObservationSlots63<T> {
    private final IdentityHashMap<T, Boolean> retained = new IdentityHashMap<>();

    void admit(T exact) {
        if (exact == null || retained.containsKey(exact)) {
            throw new IllegalArgumentException("Distinct original observation required");
        }
        if (retained.size() >= 128) {
            throw new RejectedExecutionException("Original SDK observation unavailable");
        }
        retained.put(exact, Boolean.TRUE);
    }

    void compact(Normal<T> actualObserver) {
        // Iterates over a copy so removals do not break the iteration.
        for (T exact : new ArrayList<>(retained.keySet())) {
            if (actualObserver.returnedNormally(exact)) {
                retained.remove(exact);
            }
        }
    }

    int size() {
        return retained.size();
    }

    @FunctionalInterface
    interface Normal<T> {
        boolean returnedNormally(T value);
    }
}
