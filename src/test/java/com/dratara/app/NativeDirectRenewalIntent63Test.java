/*
 * Checks a one-shot hand-off of a due value. markDue records a value, and takeCurrent returns it
 * at most once, running the supplied check first and only when the mark matches the current value
 * passed in. A failed check, a mismatched current value or withdraw each clear the mark, so later
 * takes return null. Every test builds its own instance and uses the one grant object as the
 * current value.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class NativeDirectRenewalIntent63Test {
    private final Object grant = new Object();

    @Test
    public void handsADueValueOutOnceAfterItsCheck() throws Exception {
        NativeDirectRenewalIntent63<Object> intent = new NativeDirectRenewalIntent63<>();
        AtomicInteger checks = new AtomicInteger();
        // With no markDue yet there is nothing to take, so null comes back and the check is
        // skipped; the final count of 1 proves it ran only for the take that succeeded.
        assertNull(intent.takeCurrent(grant, captured -> checks.incrementAndGet()));
        intent.markDue(grant);
        assertSame(grant, intent.takeCurrent(grant, captured -> checks.incrementAndGet()));
        // The successful take consumed the mark, so taking the same grant again returns null
        // without running its check.
        assertNull(intent.takeCurrent(grant, captured -> checks.incrementAndGet()));
        assertEquals(1, checks.get());
    }

    @Test
    public void aFailedCheckOrAStaleMarkConsumesTheMark() throws Exception {
        NativeDirectRenewalIntent63<Object> intent = new NativeDirectRenewalIntent63<>();
        intent.markDue(grant);
        // The check throws here, and the null from the next take shows the mark was cleared even
        // though nothing was handed out.
        assertThrows(Exception.class, () -> intent.takeCurrent(grant, captured -> {
            throw new Exception("replaced");
        }));
        assertNull(intent.takeCurrent(grant, captured -> { }));
        // A mark for a grant that is no longer current is refused without running the check.
        intent.markDue(grant);
        AtomicInteger checks = new AtomicInteger();
        // A fresh Object is not the marked grant, so the take throws before the check runs (the
        // count stays 0), and the take after it shows the mark was dropped as well.
        assertThrows(Exception.class,
                () -> intent.takeCurrent(new Object(), captured -> checks.incrementAndGet()));
        assertEquals(0, checks.get());
        assertNull(intent.takeCurrent(grant, captured -> { }));
    }

    @Test
    public void aWithdrawnIntentHandsOutNothingAgain() throws Exception {
        NativeDirectRenewalIntent63<Object> intent = new NativeDirectRenewalIntent63<>();
        intent.markDue(grant);
        // After withdraw even a new markDue is ignored, as the null from the take after re-marking
        // shows.
        intent.withdraw();
        assertNull(intent.takeCurrent(grant, captured -> { }));
        intent.markDue(grant);
        assertNull(intent.takeCurrent(grant, captured -> { }));
    }
}
