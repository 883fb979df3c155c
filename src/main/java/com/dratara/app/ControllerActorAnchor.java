package com.dratara.app;

/** Tracks the anchor of the currently stored account and scoped mutations of it. */
final class ControllerActorAnchor {
    /**
     * Not thread-safe. Every method except presentationCurrent must run under the caller's lock,
     * which is ControllerAccountStore's class lock.
     */
    private static final Presentation DENIED = new Presentation(null);

    static final class Anchor { private Anchor() {} }
    static final class Read { private final Object boundary; private Read(Object b) { boundary = b; } }
    static final class Mutation {
        private final ControllerActorAnchor owner;
        private final Mutation parent;
        private Mutation(ControllerActorAnchor owner, Mutation parent) {
            this.owner = owner;
            this.parent = parent;
        }
    }

    private Anchor anchor;
    private String email;
    private String iv;
    private String ciphertext;
    private Mutation mutation;
    private boolean poisoned;
    /** Anchor snapshot checked without synchronization by presentationCurrent. */
    private volatile Presentation presentation = DENIED;
    /** Separates independent re-reads; a read returning across a wipe cannot adopt the epoch. */
    private Object boundary = new Object();

    /**
     * A Read captures the boundary when it starts, and any retire before completeRead invalidates
     * it.
     */
    Read beginRead() { return poisoned || mutation != null ? null : new Read(boundary); }

    Anchor completeRead(Read read, String email, String iv, String ciphertext) {
        if (poisoned || mutation != null || read == null || read.boundary != boundary) return null;
        if (email == null || iv == null || ciphertext == null) { retire(); return null; }
        // Identical stored values keep the same anchor identity. Any change retires the old anchor
        // and issues a new one.
        if (anchor == null || !email.equals(this.email) || !iv.equals(this.iv)
                || !ciphertext.equals(this.ciphertext)) {
            retire();
            this.email = email;
            this.iv = iv;
            this.ciphertext = ciphertext;
            anchor = new Anchor();
        }
        if (presentation.anchor != anchor) presentation = new Presentation(anchor);
        return anchor;
    }

    boolean current(Anchor value) {
        return !poisoned && mutation == null && value != null && anchor == value;
    }

    boolean presentationCurrent(Anchor value) {
        Presentation observed = presentation;
        return value != null && observed.anchor == value;
    }

    void retire() {
        presentation = DENIED;
        boundary = new Object();
        anchor = null; email = null; iv = null; ciphertext = null;
    }

    /**
     * Scopes nest through parent and must be ended in reverse order.
     */
    Mutation beginMutation() {
        presentation = DENIED;
        retire();
        Mutation scope = new Mutation(this, mutation);
        mutation = scope;
        return scope;
    }

    void endMutation(Mutation scope) {
        // Ending the wrong scope poisons the tracker permanently. Reads then return null and no
        // anchor is ever current again.
        if (scope == null || scope.owner != this || scope != mutation) {
            presentation = DENIED; poisoned = true; retire();
            throw new IllegalStateException("Account observer mutation scope is invalid");
        }
        mutation = scope.parent;
    }

    private static final class Presentation {
        final Anchor anchor;
        Presentation(Anchor anchor) { this.anchor = anchor; }
    }
}
