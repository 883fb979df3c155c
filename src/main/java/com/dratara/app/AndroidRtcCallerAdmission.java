/*
 * Lets at most one caller Ticket be current at a time, each Ticket wrapping a validated Originals
 * set of identity objects. The admission is bound to the thread that called
 * forOriginalPublishingThread: prepare and publish check that thread, while retire and current can
 * run on any thread under the shared lock. A ticket moves from prepared to published to retired,
 * it can be published only once, and retiring the current ticket clears the slot so a new one can
 * be published. A failure passed to retire is stored on the ticket, and the first one wins.
 */
package com.dratara.app;

import java.util.Objects;

/**
 * Android caller-admission authority. Only the original
 * publishing Thread can create a ticket or publish it as current.
 */
final class AndroidRtcCallerAdmission {
    /**
     * The source decides whether Originals must carry a brokerLease or a restoreIncarnation.
     */
    enum Source {
        GENUINE_PROJECTION_LEASE,
        OWNER_ACCESSIBILITY_LEASE,
        SUPPORTED_ACCESSIBILITY_RESTORE
    }

    static final class Originals {
        Originals(Object service, Object brokerLease, Object restoreIncarnation,
                  Object sourceIncarnation, Source source, long captureGeneration,
                  long serverGeneration,
                  String deviceId, Object listener, Object host,
                  Object assignmentIncarnation, Object processScope) {
            // Missing references throw NullPointerException with the given message; the metadata
            // and lease checks below throw IllegalArgumentException.
            this.service = Objects.requireNonNull(service,
                    "Original service is required");
            this.sourceIncarnation = Objects.requireNonNull(sourceIncarnation,
                    "Original actual source incarnation is required");
            this.source = Objects.requireNonNull(source, "Original source kind is required");
            this.listener = Objects.requireNonNull(listener, "Original listener is required");
            this.host = Objects.requireNonNull(host, "Original Host is required");
            this.assignmentIncarnation = Objects.requireNonNull(assignmentIncarnation,
                    "Original durable assignment incarnation is required");
            this.processScope = Objects.requireNonNull(processScope,
                    "Original process scope is required");
            // Generations must be at least 1, and deviceId must be exactly nine ASCII digits
            // across the whole string: "012345678" passes, while "12345678" and "0123456789" fail.
            if (captureGeneration < 1L || serverGeneration < 1L || deviceId == null
                    || !deviceId.matches("[0-9]{9}")) {
                throw new IllegalArgumentException("Original generations and device metadata are "
                        + "required");
            }
            // Exactly one of the two is set: a restore carries only restoreIncarnation, and both
            // lease sources carry only brokerLease.
            if (source == Source.SUPPORTED_ACCESSIBILITY_RESTORE) {
                if (brokerLease != null || restoreIncarnation == null) {
                    throw new IllegalArgumentException("Restore requires its distinct original "
                            + "incarnation");
                }
            } else if (brokerLease == null || restoreIncarnation != null) {
                throw new IllegalArgumentException("Original admitted capture lease is required");
            }
            this.brokerLease = brokerLease;
            this.restoreIncarnation = restoreIncarnation;
            this.captureGeneration = captureGeneration;
            this.serverGeneration = serverGeneration;
            this.deviceId = deviceId;
        }

        /** Compares by exact reference identity; only the device id is compared by value. */
        boolean sameOriginals(Originals other) {
            // A null other gives false, and deviceId.equals cannot throw because the constructor
            // guarantees a non-null deviceId.
            return other != null && service == other.service
                    && brokerLease == other.brokerLease
                    && restoreIncarnation == other.restoreIncarnation
                    && sourceIncarnation == other.sourceIncarnation
                    && source == other.source
                    && captureGeneration == other.captureGeneration
                    && serverGeneration == other.serverGeneration
                    && deviceId.equals(other.deviceId)
                    && listener == other.listener
                    && host == other.host
                    && assignmentIncarnation == other.assignmentIncarnation
                    && processScope == other.processScope;
        }

        private final Object service;
        private final Object brokerLease;
        private final Object restoreIncarnation;
        private final Object sourceIncarnation;
        private final Source source;
        private final long captureGeneration;
        private final long serverGeneration;
        private final String deviceId;
        private final Object listener;
        private final Object host;
        private final Object assignmentIncarnation;
        private final Object processScope;

        /**
         * Returns a fixed string, so the held objects' own toString output never appears.
         */
        @Override public String toString() {
            return "RtcOriginalCallerIdentities[redacted]";
        }
    }

    /**
     * published, retired and firstFailure are read and written only under owner.lock.
     */
    static final class Ticket {
        private final AndroidRtcCallerAdmission owner;
        private final Originals originals;
        private boolean published;
        private boolean retired;
        private Throwable firstFailure;

        private Ticket(AndroidRtcCallerAdmission owner, Originals originals) {
            this.owner = owner;
            this.originals = originals;
        }

        Originals originals() {
            return originals;
        }

        /**
         * Delegates so the check runs under the owner's lock against its current slot.
         */
        boolean current() {
            return owner.isCurrent(this);
        }

        boolean retired() {
            synchronized (owner.lock) {
                return retired;
            }
        }

        Throwable firstFailure() {
            synchronized (owner.lock) {
                return firstFailure;
            }
        }

        @Override public String toString() {
            return "RtcOriginalCallerTicket[redacted]";
        }
    }

    /**
     * Captured once; identity comparison with Thread.currentThread gates prepare and publish.
     */
    private final Thread publishingThread;
    private final Object lock = new Object();
    private Ticket current;

    private AndroidRtcCallerAdmission(Thread publishingThread) {
        this.publishingThread = publishingThread;
    }

    static AndroidRtcCallerAdmission forOriginalPublishingThread() {
        return new AndroidRtcCallerAdmission(Thread.currentThread());
    }

    /**
     * Preparing does not touch current; the ticket has no effect until publish.
     */
    Ticket prepare(Originals originals) {
        requirePublishingThread();
        return new Ticket(this, Objects.requireNonNull(originals,
                "Original identities are required"));
    }

    void publish(Ticket candidate) {
        requirePublishingThread();
        synchronized (lock) {
            // Each ticket is published at most once, and a retired ticket is refused even if it
            // was never published.
            if (candidate == null || candidate.owner != this || candidate.retired
                    || candidate.published) {
                throw new IllegalStateException("Original caller publication is unavailable");
            }
            // The current ticket must be retired before another can be published.
            if (current != null) {
                throw new IllegalStateException("Another original caller is still published");
            }
            candidate.published = true;
            current = candidate;
        }
    }

    boolean retire(Ticket candidate) {
        return retire(candidate, null);
    }

    boolean retire(Ticket candidate, Throwable failure) {
        synchronized (lock) {
            if (candidate == null || candidate.owner != this) return false;
            // The failure is recorded before the retired check, so retire(t) followed by retire(t,
            // e) returns false but still stores e if t had no failure yet.
            if (failure != null && candidate.firstFailure == null) candidate.firstFailure = failure;
            if (candidate.retired) return false;
            candidate.retired = true;
            // Retiring a ticket that is not current leaves the current slot unchanged.
            if (current == candidate) current = null;
            return true;
        }
    }

    private boolean isCurrent(Ticket candidate) {
        synchronized (lock) {
            // A retired, unpublished or foreign ticket is never reported as current.
            return candidate != null && candidate.owner == this && current == candidate
                    && candidate.published && !candidate.retired;
        }
    }

    private void requirePublishingThread() {
        if (Thread.currentThread() != publishingThread) {
            throw new IllegalStateException(
                    "Only the original publishing Thread may prepare or publish");
        }
    }

    @Override public String toString() {
        return "RtcOriginalCallerAdmission[redacted]";
    }
}
