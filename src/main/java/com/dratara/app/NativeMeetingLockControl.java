/*
 * Guards the meeting lock action: verify accepts a lock reply only when it echoes the expected
 * code, comes from the same attendance, confirms host rights and reports the requested lock state,
 * while current and the retire helpers tear down the control only if the generation and control it
 * was built for are still the visible ones.
 */
package com.dratara.app;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class NativeMeetingLockControl {
    static final class Receipt {
        private final boolean locked;
        private Receipt(boolean locked) { this.locked = locked; }
        boolean locked() { return locked; }
    }

    private NativeMeetingLockControl() {}

    static Receipt verify(
        String expectedCode,
        Object returnedCode,
        boolean sameAttendance,
        Object host,
        Object locked,
        boolean requested
    ) {
        if (expectedCode == null
            || !expectedCode.matches("[0-9]{9}")
            || !expectedCode.equals(returnedCode)
            || !sameAttendance
            || !Boolean.TRUE.equals(host)
            || !(locked instanceof Boolean)
            || ((Boolean) locked).booleanValue() != requested) {
            throw new IllegalArgumentException("Invalid original lock response");
        }
        // The receipt records the requested state, which the check above proved equal to the
        // returned one.
        return new Receipt(requested);
    }

    static boolean current(
        Object generation,
        Object control,
        Supplier<?> currentGeneration,
        Supplier<?> currentControl,
        BooleanSupplier visible
    ) {
        if (generation == null || control == null || !visible.getAsBoolean()) return false;
        // Identity and visibility are checked twice, so a change made partway through the supplier
        // calls makes the result false.
        return currentGeneration.get() == generation
            && currentControl.get() == control
            && visible.getAsBoolean()
            && currentGeneration.get() == generation
            && currentControl.get() == control
            && visible.getAsBoolean();
    }

    static void retireRejected(
        Object generation,
        Object control,
        Supplier<?> currentGeneration,
        Supplier<?> currentControl,
        BooleanSupplier visible,
        Runnable retire
    ) {
        if (current(generation, control, currentGeneration, currentControl, visible)) {
            retire.run();
        }
    }

    /**
     * The original failure is required and stays the one reported; an exception thrown while
     * retiring is attached to it as suppressed, unless it is that same exception, which
     * addSuppressed would reject.
     */
    static void retireFailure(
        Exception cause,
        Object generation,
        Object control,
        Supplier<?> currentGeneration,
        Supplier<?> currentControl,
        BooleanSupplier visible,
        Runnable retire
    ) {
        if (cause == null) {
            throw new IllegalArgumentException("Original action failure required");
        }
        try {
            retireRejected(
                generation,
                control,
                currentGeneration,
                currentControl,
                visible,
                retire
            );
        } catch (Exception presentationFailure) {
            if (presentationFailure != cause) {
                cause.addSuppressed(presentationFailure);
            }
        }
    }
}
