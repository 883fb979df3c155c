/*
 * Tracks a manual-approval step counter bound to one owner object and one worker thread. Only that
 * thread, passing that owner and the current step, may advance it, so the step moves from 0 up to
 * at most 4 in order. The queries check owner and step but not the thread. After retire, every
 * query returns false and every advance throws.
 */
package com.dratara.app;

final class ManualApprovalSequence63 {
    private final Object original;
    private final Thread worker;
    private int step;
    private boolean retired;

    ManualApprovalSequence63(Object original, Thread worker) {
        if (original == null || worker == null) {
            throw new IllegalArgumentException("Original owner required");
        }
        this.original = original;
        this.worker = worker;
    }

    synchronized void advance(Object caller, int expectedStep) {
        if (retired || caller != original || Thread.currentThread() != worker || step != expectedStep
                || expectedStep < 0 || expectedStep > 3) {
            throw new IllegalStateException("Original manual approval is held");
        }
        step++;
    }

    synchronized boolean at(Object caller, int expectedStep) {
        return !retired && caller == original && step == expectedStep;
    }

    synchronized boolean reached(Object caller, int minimumStep) {
        return !retired && caller == original && step >= minimumStep;
    }

    synchronized void retire() {
        retired = true;
    }
}
