/*
 * Hands out leases for control sessions from one pool of four slots that LOCAL and DIRECT callers
 * share. tryAcquire adds a lease, release removes it, and isHeldBy asks whether any held lease
 * uses a given transport. All three lock the arbiter, so a size check and the add that follows it
 * never interleave with another call.
 */
package com.dratara.app;

import java.util.HashSet;
import java.util.Set;

/**
 * Synchronized guard for control admissions. Local and Direct entries share
 * the same capacity limit.
 */
final class ControllerSessionArbiter {
    enum Transport { LOCAL, DIRECT }

    static final int MAX_PARTICIPANTS = 4;

    private final Set<Lease> active = new HashSet<>();

    synchronized Lease tryAcquire(Transport transport) {
        if (transport == null || active.size() >= MAX_PARTICIPANTS) return null;
        Lease lease = new Lease(transport);
        active.add(lease);
        return lease;
    }

    synchronized void release(Lease lease) { active.remove(lease); }

    synchronized boolean isHeldBy(Transport transport) {
        return active.stream().anyMatch(lease -> lease.transport == transport);
    }

    static final class Lease {
        private final Transport transport;
        private Lease(Transport transport) { this.transport = transport; }
        Transport transport() { return transport; }
    }
}
