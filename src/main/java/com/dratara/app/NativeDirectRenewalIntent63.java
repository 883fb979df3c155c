package com.dratara.app;

/**
 * Holds one renewal that fell due until the room is idle enough to serve it. A due value is
 * handed out at most once; after withdraw nothing is held or handed out again.
 */
final class NativeDirectRenewalIntent63<T> {
    @FunctionalInterface
    interface Check<T> {
        void check(T captured) throws Exception;
    }

    private T due;
    private boolean withdrawn;

    /**
     * Marks value as due, replacing an earlier mark. Ignored once withdrawn.
     */
    synchronized void markDue(T value) {
        if (!withdrawn) {
            due = value;
        }
    }

    synchronized void withdraw() {
        withdrawn = true;
        due = null;
    }

    /**
     * Returns the due value once, after check has passed on it, or null when nothing is due. The
     * mark is consumed before check runs, so a failed check does not leave it due. A mark for
     * any value other than current is stale and refused.
     */
    T takeCurrent(T current, Check<T> check) throws Exception {
        T captured;
        synchronized (this) {
            captured = due;
            due = null;
            if (withdrawn || captured == null) {
                return null;
            }
        }
        if (captured != current) {
            throw new Exception("Original renewal intent is not current");
        }
        check.check(captured);
        return captured;
    }
}
