/*
 * Collects throwables from nine numbered UI sites, keeping at most two distinct ones per site in
 * arrival order, and later rethrows one of them unwrapped. selected prefers the earliest Error and
 * otherwise the earliest throwable. before and throwIfAny rethrow that choice, and contains tests
 * identity membership.
 */
package com.dratara.app;

final class HostPasswordUiFailures63 {
    static final int SUBMIT = 0, ARM = 1, LAYOUT = 2,
            PASSWORD_EDIT = 3, COLD_METADATA = 4, OUTCOME = 5,
            RESERVATION = 6, CLEANUP = 7, NEGATIVE_CONTINUATION = 8;
    private final Throwable[] originals = new Throwable[9];
    private final Throwable[] lateOriginals = new Throwable[9];
    /**
     * Eighteen slots hold two per site, so captured cannot overflow while retain records only
     * first and second arrivals.
     */
    private final Throwable[] chronological = new Throwable[18];

    private int captured;

    void before() {
        throwIfAny();
    }

    void retain(int site, Throwable actual) {
        if (actual == null) {
            return;
        }
        if (originals[site] == null) {
            originals[site] = actual;
            chronological[captured++] = actual;
            return;
        }
        // A throwable already recorded at this site, compared by identity, is ignored.
        if (originals[site] == actual || lateOriginals[site] == actual) {
            return;
        }
        // A third distinct throwable at one site is thrown at once instead of being recorded.
        if (lateOriginals[site] != null) {
            throw actualUnchecked(actual);
        }
        lateOriginals[site] = actual;
        chronological[captured++] = actual;
    }

    Throwable selected() {
        for (int index = 0; index < captured; index++) {
            // Errors outrank exceptions regardless of order: an IOException captured first and an
            // OutOfMemoryError captured later selects the error.
            if (chronological[index] instanceof Error) {
                return chronological[index];
            }
        }
        return captured == 0 ? null : chronological[0];
    }

    boolean contains(Throwable actual) {
        if (actual == null) {
            return false;
        }
        for (int index = 0; index < originals.length; index++) {
            if (originals[index] == actual || lateOriginals[index] == actual) {
                return true;
            }
        }
        return false;
    }

    void throwIfAny() {
        Throwable actual = selected();
        if (actual != null) {
            throw actualUnchecked(actual);
        }
    }

    /** Rethrows the original throwable unwrapped; unchecked by generic inference. */
    static RuntimeException actualUnchecked(Throwable actual) {
        return HostPasswordUiFailures63.<RuntimeException>throwOriginal(actual);
    }

    /**
     * The cast is erased, so it never fails, and the method always exits by throwing.
     */
    @SuppressWarnings("unchecked")
    private static <Failure extends Throwable> RuntimeException throwOriginal(
            Throwable actual) throws Failure {
        throw (Failure) actual;
    }
}
