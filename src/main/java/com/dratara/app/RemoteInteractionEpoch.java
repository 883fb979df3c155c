/*
 * Hands out tickets tied to the current active generation. Any change in the active state, or
 * invalidate, bumps the generation and voids older tickets.
 */
package com.dratara.app;

final class RemoteInteractionEpoch {
    private boolean active; private long generation;
    synchronized void setActive(boolean value) { if (active != value) { active = value; generation++; } }
    /**
     * Zero means no ticket, and permits always refuses it.
     */
    synchronized long ticket() { return active ? generation : 0; }
    synchronized boolean permits(long ticket) { return active && ticket != 0 && ticket == generation; }
    synchronized void invalidate() { active = false; generation++; }
}
