/*
 * Remembers the latest stop attempt as a token, synchronizing every method on the instance.
 * Completing that same token with acknowledgment, or an acknowledged explicit start, clears it.
 */
package com.dratara.app;

/** Tracks whether the latest owner stop attempt is still unacknowledged. */
final class SupportStopAcknowledgment {
    static final class Attempt {
        private Attempt() {}

        @Override
        public String toString() {
            return "OwnerStopAttempt[redacted]";
        }
    }

    private Attempt pending;

    /**
     * Replaces any earlier attempt, so completing an older token afterwards leaves the new one
     * pending.
     */
    synchronized Attempt begin() {
        pending = new Attempt();
        return pending;
    }

    synchronized void complete(Attempt attempt, boolean acknowledged) {
        if (acknowledged && attempt != null && pending == attempt) {
            pending = null;
        }
    }

    synchronized void acknowledgedExplicitStart() {
        pending = null;
    }

    synchronized boolean hasUnacknowledgedStop() {
        return pending != null;
    }

    @Override
    public String toString() {
        return "OwnerStopAcknowledgment[redacted]";
    }
}
