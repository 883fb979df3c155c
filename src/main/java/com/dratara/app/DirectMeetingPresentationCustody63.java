/*
 * Holds at most one attached presentation, compared by identity, and a flag set by the first
 * successful withdraw. The flag never clears, so after any withdraw, positivePresentation is false
 * even for an object attached later.
 */
package com.dratara.app;

final class DirectMeetingPresentationCustody63 {
    private Object attached;
    private boolean withdrawn;

    synchronized boolean attach(Object presentation) {
        // Re-attaching the same object returns true. A different object is refused while one is
        // attached.
        if (presentation == null || attached != null && attached != presentation) return false;
        attached = presentation;
        return true;
    }

    synchronized boolean withdraw(Object presentation) {
        if (presentation == null || attached != presentation) return false;
        withdrawn = true;
        attached = null;
        return true;
    }

    synchronized boolean owns(Object presentation) {
        return presentation != null && attached == presentation;
    }

    synchronized boolean positivePresentation(Object presentation) {
        return !withdrawn && owns(presentation);
    }

    synchronized boolean withdrawn() { return withdrawn; }

    @Override public String toString() {
        return "Direct63PresentationCustody[DATA_NOT_AUTHORITY]";
    }
}
