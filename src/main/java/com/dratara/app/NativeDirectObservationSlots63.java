/*
 * Holds up to 128 distinct observations, tracked by object identity. compact removes each
 * observation that the given Normal reports as having returned normally, which frees its slot.
 */
package com.dratara.app;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.concurrent.RejectedExecutionException;

final class NativeDirectObservationSlots63<T> {
    private final IdentityHashMap<T, Boolean> retained = new IdentityHashMap<>();

    /**
     * Identity-based, so two equal but separate objects take two slots. Admitting null or an
     * object already held throws IllegalArgumentException, and the 129th observation throws
     * RejectedExecutionException.
     */
    void admit(T observation) {
        if (observation == null || retained.containsKey(observation)) {
            throw new IllegalArgumentException("Distinct original observation required");
        }
        if (retained.size() >= 128) {
            throw new RejectedExecutionException("Original SDK observation unavailable");
        }
        retained.put(observation, Boolean.TRUE);
    }

    void compact(Normal<T> observer) {
        // Iterates over a copy of the keys so that removing entries inside the loop is allowed.
        for (T observation : new ArrayList<>(retained.keySet())) {
            if (observer.returnedNormally(observation)) {
                retained.remove(observation);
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
