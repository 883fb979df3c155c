/*
 * Decides what happens to a started, non-cleaning Host once its control becomes unavailable. It
 * keeps the projection if isolated control remains; otherwise it stops the Host. In every other
 * case it does nothing.
 */
package com.dratara.app;

final class HostControlAvailability {
    enum Action { NONE, STOP_HOST, KEEP_PROJECTION }

    static Action onAccessChanged(
            boolean hostStarted,
            boolean hostCleanupInProgress,
            boolean controlAvailable,
            boolean isolatedControlAvailable) {
        if (!hostStarted || hostCleanupInProgress || controlAvailable) {
            return Action.NONE;
        }
        return isolatedControlAvailable ? Action.KEEP_PROJECTION : Action.STOP_HOST;
    }
}
