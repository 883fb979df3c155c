/*
 * Issues and checks audio consent tickets, with at most one pending ticket per owner. begin hands
 * out codes 500 to 999 in sequence, each with a new random nonce under an epoch fixed for the
 * owner's lifetime. permission must record an OS grant before consume accepts the ticket. A ticket
 * stays valid only while it is the pending one and its scope matches. Every public method is
 * synchronized on the owner.
 */
package com.dratara.app;

import java.security.SecureRandom;

final class AudioConsentOwner {
    static final int FIRST_CODE = 500;
    static final int LAST_CODE = 999;

    static final class Scope {
        final Object service; final Object ui;
        final long capture; final long server; final long aggregate;
        Scope(Object service, Object ui, long capture,
              long server, long aggregate) {
            this.service = service; this.ui = ui;
            this.capture = capture; this.server = server;
            this.aggregate = aggregate;
        }
        /**
         * Compares service and ui by identity and the three ids by value.
         */
        boolean same(Scope other) {
            return other != null && service == other.service
                    && ui == other.ui && capture == other.capture
                    && server == other.server && aggregate == other.aggregate;
        }
    }

    static final class Ticket {
        final Scope scope; final int code;
        final String epoch; final String nonce;
        private boolean permissionObserved;
        private Ticket(Scope scope, int code, String epoch, String nonce) {
            this.scope = scope; this.code = code;
            this.epoch = epoch; this.nonce = nonce;
        }
        boolean envelope(int value, String localEpoch, String localNonce) {
            return code == value && epoch.equals(localEpoch)
                    && nonce.equals(localNonce);
        }
    }

    /**
     * Produces 32 random bytes as 64 lowercase hex characters; for example, the byte 0xA3 becomes
     * "a3".
     */
    private static String randomLabel() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder result = new StringBuilder(64);
        for (byte value : bytes) {
            result.append(Character.forDigit((value >>> 4) & 0x0f, 16));
            result.append(Character.forDigit(value & 0x0f, 16));
        }
        return result.toString();
    }

    private final String epoch = randomLabel();
    private int nextCode = FIRST_CODE;
    private Ticket pending;

    /**
     * Replaces any pending ticket. Once the codes pass 999, this returns null from then on.
     */
    synchronized Ticket begin(Scope scope, boolean owner,
                              boolean tombstonesClean) {
        if (scope == null || scope.service == null || scope.ui == null
                || !owner || !tombstonesClean || nextCode > LAST_CODE) {
            return null;
        }
        pending = new Ticket(
                scope, nextCode++, epoch, randomLabel());
        return pending;
    }

    /**
     * A denial clears the pending ticket, so that ticket cannot later be consumed.
     */
    synchronized boolean permission(Ticket ticket, Scope scope,
                                    boolean owner,
                                    boolean tombstonesClean,
                                    boolean grantedByOs) {
        if (!matches(ticket, scope, owner, tombstonesClean)) return false;
        if (!grantedByOs) {
            pending = null;
            return false;
        }
        ticket.permissionObserved = true;
        return true;
    }

    /**
     * Clears the pending ticket once the checks pass, even when matchingCallback is false, and
     * then returns that flag.
     */
    synchronized boolean consume(Ticket ticket, int returnedCode, Scope scope,
                                 boolean owner, boolean tombstonesClean,
                                 boolean matchingCallback) {
        if (!matches(ticket, scope, owner, tombstonesClean)
                || returnedCode != ticket.code
                || !ticket.permissionObserved) return false;
        pending = null;
        return matchingCallback;
    }

    synchronized void retire(Ticket ticket) {
        if (pending == ticket) pending = null;
    }

    synchronized boolean exhausted() { return nextCode > LAST_CODE; }

    /**
     * Drops the pending ticket if its scope matches the dead one.
     */
    synchronized void retireScope(Scope dead) {
        if (pending != null && pending.scope.same(dead)) pending = null;
    }

    synchronized boolean current(Ticket ticket, Scope scope,
                                 boolean owner, boolean tombstonesClean) {
        return matches(ticket, scope, owner, tombstonesClean);
    }

    /**
     * Requires this exact ticket to be the pending one, both flags to be true, and its scope to
     * match.
     */
    private boolean matches(Ticket ticket, Scope scope,
                            boolean owner, boolean tombstonesClean) {
        return ticket != null && ticket == pending
                && owner && tombstonesClean && ticket.scope.same(scope);
    }
}
