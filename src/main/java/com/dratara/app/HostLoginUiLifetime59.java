/*
 * A synchronized state machine for a login attempt. It starts pending, can commit once from
 * pending, and can separately lose its UI, while withdrawing the account overrides any state; the
 * query methods report whether the pending, UI-visible or committed phase still holds.
 */
package com.dratara.app;

/** Cannot produce, store, or compare an assignment authority. */
final class HostLoginUiLifetime59 {
    private enum State {
        PENDING,
        UI_WITHDRAWN,
        COMMITTED,
        COMMITTED_UI_WITHDRAWN,
        ACCOUNT_WITHDRAWN
    }

    private State state = State.PENDING;

    synchronized boolean pendingCurrent59() { return state == State.PENDING; }
    synchronized boolean uiCurrent59() {
        return state == State.PENDING || state == State.COMMITTED;
    }
    synchronized boolean committedCurrent59() {
        return state == State.COMMITTED || state == State.COMMITTED_UI_WITHDRAWN;
    }
    synchronized boolean commit59() {
        if (state != State.PENDING) return false;
        state = State.COMMITTED;
        return true;
    }
    synchronized void withdrawUi59() {
        if (state == State.PENDING) state = State.UI_WITHDRAWN;
        else if (state == State.COMMITTED) state = State.COMMITTED_UI_WITHDRAWN;
    }
    /**
     * Unconditional, so it also ends a committed state; no method leaves ACCOUNT_WITHDRAWN once it
     * is set.
     */
    synchronized void withdrawAccount59() { state = State.ACCOUNT_WITHDRAWN; }
    @Override public String toString() { return "OriginalLoginUiLifetime[no-authority]"; }
}
