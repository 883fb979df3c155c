/*
 * Tracks one-shot SDK callback bodies through the states ISSUED, ENTERED and RETURNED, and tracks
 * transferred SDK objects through a claim-then-release cycle, all under the ledger's own monitor.
 * issue creates ISSUED bodies for the four operation kinds, and enterEvent creates already-ENTERED
 * bodies for the three event kinds; Body.enter and Body.returned then move a body forward, and
 * returned drops it from the live set. transfer maps each object by identity to one Reference,
 * which must be claimed and then either released or marked failed; released objects are remembered
 * weakly so that transferring one again throws. Every violation is recorded through failed before
 * it is thrown, and snapshot reports live and cumulative counts.
 */
package com.dratara.app;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Accounts for every original one-shot SDK callback object accepted by the
 * Android owner. Impossible object movement fails closed immediately.
 */
final class AndroidRtcCallbackLedger {
    /**
     * The first four kinds can only come from issue and the last three only from enterEvent; each
     * method rejects the other group.
     */
    enum Kind {
        REMOTE_SDP,
        ANSWER_SDP,
        LOCAL_SDP,
        STATS,
        PEER_EVENT,
        CHANNEL_EVENT,
        INCOMING_CHANNEL
    }

    /**
     * A RETURNED body is removed from bodies at once, so snapshot only ever sees ISSUED or ENTERED
     * bodies.
     */
    private enum BodyState {ISSUED, ENTERED, RETURNED}

    /**
     * Used as an identity set of live bodies; the Boolean value is only a marker.
     */
    private final Map<Body, Boolean> bodies = new IdentityHashMap<>();
    /**
     * Keyed by object identity, so two equal but distinct SDK objects get separate References; an
     * entry leaves only on a successful release.
     */
    private final Map<Object, Reference> references = new IdentityHashMap<>();
    /**
     * Weak keys let a released object still be recognised without keeping it alive; an entry is
     * dropped once its object is collected and its key reaches releasedQueue.
     */
    private final Map<WeakIdentity, Reference> releasedHistory = new HashMap<>();
    private final ReferenceQueue<Object> releasedQueue = new ReferenceQueue<>();
    private Throwable firstFailure;
    private boolean retired;
    /**
     * The three totals are cumulative and are never decremented.
     */
    private long issuedCount;
    private long enteredCount;
    private long returnedCount;

    synchronized Body issue(Kind kind) {
        Objects.requireNonNull(kind);
        if (kind != Kind.REMOTE_SDP && kind != Kind.ANSWER_SDP
                && kind != Kind.LOCAL_SDP && kind != Kind.STATS) {
            throw violation("Only an original one-shot SDK operation can issue a callback ticket");
        }
        if (retired) throw violation("Original callback operation issued after retirement");
        // The cap counts every live body, including event bodies from enterEvent: with 127 live
        // bodies one more issue succeeds, and at 128 it throws.
        if (bodies.size() >= 128) {
            throw violation("Original callback custody capacity exceeded");
        }
        Body body = new Body(kind, BodyState.ISSUED);
        bodies.put(body, Boolean.TRUE);
        issuedCount++;
        return body;
    }

    /**
     * Event bodies skip ISSUED, so they count towards enteredCount but not issuedCount and only
     * need returned().
     */
    synchronized Body enterEvent(Kind kind) {
        Objects.requireNonNull(kind);
        if (kind != Kind.PEER_EVENT && kind != Kind.CHANNEL_EVENT
                && kind != Kind.INCOMING_CHANNEL) {
            throw violation("A one-shot callback requires its exact issued ticket");
        }
        Body body = new Body(kind, BodyState.ENTERED);
        bodies.put(body, Boolean.TRUE);
        enteredCount++;
        return body;
    }

    synchronized Reference transfer(Object original) {
        Objects.requireNonNull(original);
        // Purging first stops entries for collected objects from building up in releasedHistory.
        removeCollectedTombstones();
        Reference existing = references.get(original);
        if ((existing != null && existing.released)
                || releasedHistory.containsKey(new WeakIdentity(original, null))) {
            throw violation("Original already-released wrapper was transferred again");
        }
        // Transferring an unreleased object again returns the same Reference, so every caller
        // shares one claim.
        if (existing != null) return existing;
        Reference reference = new Reference(original);
        references.put(original, reference);
        return reference;
    }

    synchronized void retire() {
        retired = true;
    }

    /**
     * The first failure wins, and each later distinct throwable is attached once as suppressed;
     * the self-check is needed because addSuppressed throws IllegalArgumentException when given
     * its own receiver.
     */
    synchronized void failed(Throwable failure) {
        Objects.requireNonNull(failure);
        if (firstFailure == null) {
            firstFailure = failure;
        } else if (firstFailure != failure) {
            for (Throwable suppressed : firstFailure.getSuppressed()) {
                if (suppressed == failure) return;
            }
            firstFailure.addSuppressed(failure);
        }
    }

    synchronized Throwable firstFailure() {
        return firstFailure;
    }

    synchronized Snapshot snapshot() {
        removeCollectedTombstones();
        int pending = 0;
        int entered = 0;
        for (Body body : bodies.keySet()) {
            if (body.state == BodyState.ISSUED) pending++;
            else if (body.state == BodyState.ENTERED) entered++;
        }
        return new Snapshot(
                retired,
                pending,
                entered,
                references.size(),
                issuedCount,
                enteredCount,
                returnedCount,
                firstFailure != null);
    }

    private void removeCollectedTombstones() {
        java.lang.ref.Reference<?> collected;
        while ((collected = releasedQueue.poll()) != null) {
            // The polled reference is the stored key itself, and equals accepts it through its
            // this-identity check even though its referent is cleared, so remove finds it by its
            // fixed hash.
            releasedHistory.remove(collected);
        }
    }

    /**
     * The failure is recorded before it is returned, so callers can write throw violation(...) and
     * it stays in firstFailure even if the exception is caught.
     */
    private IllegalStateException violation(String message) {
        IllegalStateException failure = new IllegalStateException(message);
        failed(failure);
        return failure;
    }

    /**
     * The hash is captured at construction because the referent may later be cleared by the
     * collector.
     */
    private static final class WeakIdentity extends WeakReference<Object> {
        private final int originalHash;

        WeakIdentity(Object original, ReferenceQueue<Object> queue) {
            super(original, queue);
            originalHash = System.identityHashCode(original);
        }

        @Override public int hashCode() {
            return originalHash;
        }

        @Override public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof WeakIdentity otherIdentity)) return false;
            Object original = get();
            // A cleared referent never equals anything except the same key instance.
            return original != null && original == otherIdentity.get();
        }
    }

    /**
     * An inner class, so each transition synchronizes on the ledger that created it.
     */
    final class Body {
        final Kind kind;
        private BodyState state;

        private Body(Kind kind, BodyState state) {
            this.kind = kind;
            this.state = state;
        }

        void enter() {
            synchronized (AndroidRtcCallbackLedger.this) {
                // The containsKey check rejects bodies that are already returned or that belong to
                // another ledger.
                if (!bodies.containsKey(this) || state != BodyState.ISSUED) {
                    throw violation("Original one-shot callback entered twice or without issuance");
                }
                state = BodyState.ENTERED;
                enteredCount++;
            }
        }

        void returned() {
            synchronized (AndroidRtcCallbackLedger.this) {
                if (!bodies.containsKey(this) || state != BodyState.ENTERED) {
                    throw violation("Original callback return lacks its exact entered body");
                }
                state = BodyState.RETURNED;
                // Removing the body makes a second returned() fail its containsKey check.
                bodies.remove(this);
                returnedCount++;
            }
        }
    }

    /**
     * Calls must run claimReleaseAttempt and then exactly one of releaseReturned or releaseFailed;
     * after a failure, every later call on this reference throws and it stays in references.
     */
    final class Reference {
        private Object original;
        private boolean released;
        private boolean releaseAttempted;
        private Throwable releaseFailure;

        private Reference(Object original) {
            this.original = original;
        }

        void claimReleaseAttempt() {
            synchronized (AndroidRtcCallbackLedger.this) {
                // After release, original is null and no null key is ever stored, so the lookup
                // returns null and any further call throws.
                if (released || releaseAttempted || references.get(original) != this) {
                    throw violation("Original transferred reference dispose attempt already "
                            + "claimed or unavailable");
                }
                releaseAttempted = true;
            }
        }

        void releaseFailed(Throwable failure) {
            Objects.requireNonNull(failure);
            synchronized (AndroidRtcCallbackLedger.this) {
                if (!releaseAttempted || released || releaseFailure != null
                        || references.get(original) != this) {
                    throw violation("Original transferred reference disposal failure lacks its "
                            + "exact claim");
                }
                releaseFailure = failure;
                failed(failure);
            }
        }

        void releaseReturned() {
            synchronized (AndroidRtcCallbackLedger.this) {
                if (!releaseAttempted || releaseFailure != null || released
                        || references.get(original) != this) {
                    throw violation("Original transferred reference release lacks its exact claim "
                            + "or returned twice");
                }
                released = true;
                // The key is registered with releasedQueue so removeCollectedTombstones can drop
                // it once the object is collected.
                releasedHistory.put(
                        new WeakIdentity(original, releasedQueue),
                        this);
                references.remove(original);
                // Clearing the strong field lets the released SDK object be collected.
                original = null;
            }
        }
    }

    record Snapshot(boolean retired, int issuedUnentered, int bodiesEntered,
                    int transferredReferences, long issuedTotal, long enteredTotal,
                    long returnedTotal, boolean failed) {
        /**
         * Because returned bodies are removed, zero ISSUED and zero ENTERED bodies means every
         * observed body returned; transferred references are not considered.
         */
        boolean allObservedJavaBodiesReturned() {
            return issuedUnentered == 0 && bodiesEntered == 0;
        }
    }
}
