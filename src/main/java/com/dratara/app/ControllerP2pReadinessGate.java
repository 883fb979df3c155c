/*
 * Tracks whether protected actions may run. The gate moves from WAITING to AUTHORIZED through
 * ready(), and to TERMINAL through reject() or close(). Both latches let waiting threads block
 * until a decision or a close, and any unrecognized outcome leaves the gate not authorized.
 */
package com.dratara.app;

import com.dratara.p2p.ControllerInstallationClient;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Fail-closed readiness gate for protected actions. */
final class ControllerP2pReadinessGate {
    private final CountDownLatch ready = new CountDownLatch(1); private final CountDownLatch closed = new CountDownLatch(1);
    private State state = State.WAITING; private String closeReason; private AuthorizationFailure failure;

    /**
     * prepareAction runs under the lock before AUTHORIZED is published. If it throws, the state
     * stays WAITING and waiters are not released.
     */
    synchronized boolean ready(Runnable prepareAction) {
        if (state != State.WAITING) return false;
        prepareAction.run(); state = State.AUTHORIZED; ready.countDown();
        return true;
    }

    /**
     * This also revokes an AUTHORIZED gate. A null or unknown reason maps to REJECTED, while
     * "security_lease_required" maps to UPDATE_REQUIRED.
     */
    synchronized void reject(String reason) {
        if (state == State.TERMINAL) return;
        Failure failureReason = switch (reason == null ? "" : reason) {
            case "security_lease_required" -> Failure.UPDATE_REQUIRED;
            case "security_authorization_unavailable",
                 "license_authorization_unavailable",
                 "authorization_unavailable" -> Failure.UNAVAILABLE;
            default -> Failure.REJECTED;
        };
        failure = new AuthorizationFailure(failureReason);
        closeReason = "authorization_rejected"; state = State.TERMINAL;
        ready.countDown(); closed.countDown();
    }

    synchronized void close(String reason) {
        // A null or unlisted reason is recorded as "remote_closed". No failure is stored, so
        // throwIfRejected() stays silent.
        if (state == State.TERMINAL) return; closeReason = switch (reason == null ? "" : reason) { case "local_closed","peer_timeout","relay_required","peer_closed" -> reason; default -> "remote_closed"; }; state = State.TERMINAL;
        ready.countDown(); closed.countDown();
    }

    synchronized boolean isAuthorized() { return state == State.AUTHORIZED; }
    synchronized boolean isTerminal() { return state == State.TERMINAL; }
    synchronized String closeReason() { return closeReason; }

    /**
     * Running action under the lock keeps reject() and close() from interleaving with it.
     */
    synchronized boolean ifAuthorized(Runnable action) { if (state != State.AUTHORIZED) return false; action.run(); return true; }
    synchronized void throwIfRejected() throws AuthorizationFailure { if (failure != null) throw failure; }

    /**
     * Returns false on timeout, or when the gate closed without authorization. It throws the
     * stored failure if the gate was rejected.
     */
    boolean awaitAuthorized(long timeout, TimeUnit unit) throws InterruptedException, IOException { if (!ready.await(timeout, unit)) return false; synchronized (this) { throwIfRejected(); return state == State.AUTHORIZED; } }
    void awaitClosed() throws InterruptedException { closed.await(); }

    enum Failure { UPDATE_REQUIRED("HOST_UPGRADE_REQUIRED"), UNAVAILABLE("AUTHORIZATION_UNAVAILABLE"), REJECTED("AUTHORIZATION_REJECTED"); final String publicCode; Failure(String value) { publicCode = value; } }
    /**
     * find() walks at most 16 causes, which also ends cyclic chains. The two client exception
     * types become UPDATE_REQUIRED or REJECTED.
     */
    static final class AuthorizationFailure extends IOException { final Failure reason; AuthorizationFailure(Failure reason) { super(reason.publicCode); this.reason = reason; } static AuthorizationFailure find(Throwable error) { for (int depth = 0; error != null && depth < 16; depth++, error = error.getCause()) { if (error instanceof AuthorizationFailure cause) return cause; if (error instanceof ControllerInstallationClient.UpdateRequiredException) return new AuthorizationFailure(Failure.UPDATE_REQUIRED); if (error instanceof ControllerInstallationClient.AuthorizationDeniedException) return new AuthorizationFailure(Failure.REJECTED); } return null; } }
    private enum State { WAITING, AUTHORIZED, TERMINAL }
}
