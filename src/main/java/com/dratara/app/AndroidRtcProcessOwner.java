/*
 * Keeps a process-wide, bounded set of RTC resource entries under one lock, each keyed by a Ticket
 * and moving from RESERVED to ATTACHED to RETIRING, and then either removed as RELEASED or held as
 * FAILED_HELD. A Scope reserves tickets. The caller attaches a resource and its retirement
 * observer to a ticket. Closing the scope or reporting a construction failure asks the resource to
 * retire. reapOriginalReturns polls the observers of RETIRING entries and removes those that
 * report a clean normal return. Calls into the resource and its observer are made with the lock
 * released, and the entry is rechecked under the lock afterwards because it may have changed in
 * between.
 */
package com.dratara.app;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class AndroidRtcProcessOwner {
    /**
     * Shared instance that allows four retained entries at once.
     */
    static final AndroidRtcProcessOwner PROCESS =
            new AndroidRtcProcessOwner(4);

    /**
     * No method here removes a FAILED_HELD entry, so such an entry keeps counting against
     * capacity. RELEASED is only ever recorded on a ticket after its entry has left the map.
     */
    enum State { RESERVED, ATTACHED, RETIRING, FAILED_HELD, RELEASED }

    /**
     * Of these, only ORIGINAL_NORMAL_RETURN releases an entry, and only when the entry has no
     * recorded failure.
     */
    enum Settlement { PENDING, UNQUALIFIED, FAILED, ORIGINAL_NORMAL_RETURN }

    interface OriginalResource { void retireOriginal(); }

    interface OriginalRetirement {
        Settlement observe();
        Throwable firstFailure();
    }

    /**
     * Mutable record for one ticket; every field is read and written under the owner's lock.
     */
    private static final class Entry {
        final Ticket ticket;
        State state = State.RESERVED;
        /**
         * Once set, no further retireOriginal request is issued for this entry.
         */
        boolean retirementRequested;
        /**
         * True while retireOriginal is running outside the lock; reaping skips entries with this
         * flag set.
         */
        boolean retirementRequestOutstanding;
        OriginalResource original;
        OriginalRetirement retirement;
        Throwable firstFailure;
        Entry(Ticket ticket) { this.ticket = ticket; }
    }

    final class Scope implements AutoCloseable {
        private final Object originalOwner;
        private boolean closed;

        private Scope(Object originalOwner) { this.originalOwner = originalOwner; }

        /**
         * Reaps finished retirements first so that freed slots count. The capacity check covers
         * retained entries of every scope, including RETIRING and FAILED_HELD ones.
         */
        Ticket reserve() {
            reapOriginalReturns();
            synchronized (lock) {
                if (closed) throw new IllegalStateException(
                        "Original RTC Host scope is retired");
                if (retained.size() >= capacity) throw new IllegalStateException(
                        "RTC resources are active or still retiring");
                Ticket ticket = new Ticket(this);
                retained.put(ticket, new Entry(ticket));
                return ticket;
            }
        }

        /**
         * Runs once per scope. Under the lock it releases this scope's RESERVED entries and moves
         * ATTACHED ones to RETIRING. Entries that are already RETIRING or FAILED_HELD are left
         * alone.
         */
        @Override public void close() {
            List<RetirementRequest> toRetire = new ArrayList<>();
            synchronized (lock) {
                if (closed) return;
                closed = true;
                // Iterates over a copy because releaseNeverAttached removes entries from the map
                // during the loop.
                for (Entry entry : new ArrayList<>(retained.values())) {
                    if (entry.ticket.scope != this) continue;
                    if (entry.state == State.RESERVED) {
                        releaseNeverAttached(entry);
                    } else if (entry.state == State.ATTACHED) {
                        entry.state = State.RETIRING;
                        RetirementRequest request = requestRetirement(entry);
                        if (request != null) toRetire.add(request);
                    }
                }
            }
            // retireOriginal runs after the lock is released, so the resource's code never runs
            // while this owner's lock is held.
            for (RetirementRequest request : toRetire) retireOutsideLock(request);
        }
    }

    final class Ticket {
        private final Scope scope;
        private State terminalState;
        private Throwable terminalFailure;
        private Ticket(Scope scope) { this.scope = scope; }

        /**
         * Arguments are checked before the lock is taken. requireRetained throws once the ticket
         * has ended, and only a RESERVED entry in an open scope can take a resource.
         */
        void attach(OriginalResource original, OriginalRetirement retirement) {
            if (original == null || retirement == null) throw new NullPointerException();
            synchronized (lock) {
                Entry entry = requireRetained(this);
                if (scope.closed || entry.state != State.RESERVED) {
                    throw new IllegalStateException(
                            "Original RTC reservation is no longer constructible");
                }
                entry.original = original;
                entry.retirement = retirement;
                entry.state = State.ATTACHED;
            }
        }

        /**
         * Moves an ATTACHED entry to RETIRING without calling retireOriginal, and sets
         * retirementRequested so that close and constructionFailed will not issue a retirement
         * call. The next reap then polls the entry's observer.
         */
        void markRetiring() {
            synchronized (lock) {
                Entry entry = retained.get(this);
                if (entry != null && entry.state == State.ATTACHED) {
                    entry.state = State.RETIRING;
                    entry.retirementRequested = true;
                }
            }
        }

        /**
         * If the entry is already gone, the failure is stored on the ticket only when none is
         * stored yet. A RESERVED entry is released and carries the failure to the ticket. Any
         * other state becomes FAILED_HELD, and retirement is requested unless it was requested
         * before.
         */
        void constructionFailed(Throwable failure) {
            if (failure == null) throw new NullPointerException();
            RetirementRequest request = null;
            synchronized (lock) {
                Entry entry = retained.get(this);
                if (entry == null) {
                    if (terminalFailure == null) terminalFailure = failure;
                    return;
                }
                rememberFailure(entry, failure);
                if (entry.state == State.RESERVED) {
                    releaseNeverAttached(entry);
                } else {
                    entry.state = State.FAILED_HELD;
                    request = requestRetirement(entry);
                }
            }
            if (request != null) retireOutsideLock(request);
        }

        /**
         * Once the entry has been removed, this returns the ticket's recorded terminal state,
         * which both removal paths set to RELEASED.
         */
        State state() {
            synchronized (lock) {
                Entry entry = retained.get(this);
                return entry == null ? terminalState : entry.state;
            }
        }

        Throwable firstFailure() {
            synchronized (lock) {
                Entry entry = retained.get(this);
                return entry == null ? terminalFailure : entry.firstFailure;
            }
        }
    }

    /**
     * Captures the resource under the lock at request time, so the call outside the lock uses that
     * object even if the entry's field is later cleared.
     */
    private static final class RetirementRequest {
        final Entry entry;
        final OriginalResource original;
        RetirementRequest(Entry entry) {
            this.entry = entry;
            this.original = entry.original;
        }
    }

    /**
     * Captures the retirement observer under the lock, for the same reason as RetirementRequest.
     */
    private static final class RetirementObservation {
        final Entry entry;
        final OriginalRetirement original;
        RetirementObservation(Entry entry) {
            this.entry = entry;
            this.original = entry.retirement;
        }
    }

    private final Object lock = new Object();
    private final int capacity;
    /**
     * Identity keys mean a lookup matches only the exact Ticket object that was issued. The map's
     * size is what reserve compares against capacity.
     */
    private final Map<Ticket, Entry> retained = new IdentityHashMap<>();

    AndroidRtcProcessOwner(int capacity) {
        // Capacity must be between 1 and 16 inclusive.
        if (capacity < 1 || capacity > 16) {
            throw new IllegalArgumentException("Invalid RTC process capacity");
        }
        this.capacity = capacity;
    }

    Scope openScope(Object originalOwner) {
        return new Scope(Objects.requireNonNull(originalOwner));
    }

    /**
     * Returns null when retirement was already requested, so at most one request is ever issued
     * per entry.
     */
    private static RetirementRequest requestRetirement(Entry entry) {
        if (entry.retirementRequested) return null;
        entry.retirementRequested = true;
        entry.retirementRequestOutstanding = true;
        return new RetirementRequest(entry);
    }

    private Entry requireRetained(Ticket ticket) {
        Entry entry = retained.get(ticket);
        if (entry == null) throw new IllegalStateException(
                "Original RTC reservation has ended");
        return entry;
    }

    /**
     * Only a RESERVED entry with neither resource nor observer set may leave through this path.
     * Its first failure is copied onto the ticket so it stays readable after removal.
     */
    private void releaseNeverAttached(Entry entry) {
        if (entry.original != null
                || entry.retirement != null
                || entry.state != State.RESERVED) {
            throw new IllegalStateException(
                    "An attached RTC resource cannot use reservation cancellation");
        }
        retained.remove(entry.ticket);
        entry.ticket.terminalState = State.RELEASED;
        entry.ticket.terminalFailure = entry.firstFailure;
    }

    /**
     * Keeps the first failure and adds each later, distinct failure to it as a suppressed
     * exception, once only. For example, A then B then B again leaves A with suppressed [B]. The
     * identity check skips the same object, which addSuppressed would reject.
     */
    private static void rememberFailure(Entry entry, Throwable failure) {
        if (entry.firstFailure == null) {
            entry.firstFailure = failure;
        } else if (entry.firstFailure != failure) {
            boolean alreadyPresent = false;
            for (Throwable suppressed : entry.firstFailure.getSuppressed()) {
                if (suppressed == failure) alreadyPresent = true;
            }
            if (!alreadyPresent) entry.firstFailure.addSuppressed(failure);
        }
    }

    /**
     * Catches any RuntimeException or Error thrown by retireOriginal. The finally block clears the
     * outstanding flag and records the failure only if this exact entry is still retained.
     */
    private void retireOutsideLock(RetirementRequest request) {
        Entry entry = request.entry;
        Throwable failure = null;
        try {
            try { request.original.retireOriginal(); }
            catch (RuntimeException | Error retirementFailure) {
                failure = retirementFailure;
            }
        } finally {
            synchronized (lock) {
                entry.retirementRequestOutstanding = false;
                if (failure != null && retained.get(entry.ticket) == entry) {
                    rememberFailure(entry, failure);
                    entry.state = State.FAILED_HELD;
                }
            }
        }
        // VirtualMachineError and ThreadDeath are rethrown after being recorded. Other failures
        // stay only on the entry.
        if (failure instanceof VirtualMachineError || failure instanceof ThreadDeath) {
            throw rethrowUnchecked(failure);
        }
    }

    /**
     * The cast to T is erased, so a checked or unchecked Throwable is rethrown as-is without being
     * wrapped. The RuntimeException return type lets callers write "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(
            Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Snapshots candidates under the lock and queries each observer outside it. A null settlement
     * fails requireNonNull and is treated as FAILED.
     */
    void reapOriginalReturns() {
        List<RetirementObservation> candidates = new ArrayList<>();
        synchronized (lock) {
            for (Entry entry : retained.values()) {
                if (entry.state == State.RETIRING
                        && !entry.retirementRequestOutstanding) {
                    candidates.add(new RetirementObservation(entry));
                }
            }
        }
        for (RetirementObservation candidate : candidates) {
            Entry entry = candidate.entry;
            Settlement settlement;
            Throwable failure;
            try {
                settlement = Objects.requireNonNull(candidate.original.observe());
                failure = candidate.original.firstFailure();
            } catch (RuntimeException | Error observationFailure) {
                settlement = Settlement.FAILED;
                failure = observationFailure;
            }
            synchronized (lock) {
                // Re-checks that the entry is still retained, still RETIRING and has no
                // outstanding request, since another thread may have changed it while the observer
                // ran.
                if (retained.get(entry.ticket) == entry
                        && entry.state == State.RETIRING
                        && !entry.retirementRequestOutstanding) {
                    // A reported failure wins even when the settlement says normal return. A
                    // FAILED settlement with no throwable gets a generic IllegalStateException
                    // instead.
                    if (failure != null || settlement == Settlement.FAILED) {
                        Throwable safeFailure = failure != null
                                ? failure
                                : new IllegalStateException("Original RTC retirement failed");
                        rememberFailure(entry, safeFailure);
                        entry.state = State.FAILED_HELD;
                    } else if (settlement == Settlement.ORIGINAL_NORMAL_RETURN
                            && entry.firstFailure == null) {
                        retained.remove(entry.ticket);
                        entry.ticket.terminalState = State.RELEASED;
                        entry.original = null;
                        entry.retirement = null;
                    }
                    // PENDING and UNQUALIFIED settlements stay retained.
                }
            }
            // Fatal errors are rethrown after being recorded, which ends the loop over the
            // remaining candidates.
            if (failure instanceof VirtualMachineError || failure instanceof ThreadDeath) {
                throw (Error) failure;
            }
        }
    }

    int retainedCount() {
        synchronized (lock) { return retained.size(); }
    }
}
