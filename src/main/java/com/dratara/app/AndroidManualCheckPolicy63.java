/*
 * Fixed manual-check policy: enabled() returns false, and mayCreateDistinctCheck is true only when
 * all four completion flags hold and neither failure flag is set.
 */
package com.dratara.app;

final class AndroidManualCheckPolicy63 {
    private AndroidManualCheckPolicy63() {}
    static boolean enabled() { return false; }
    static boolean mayCreateDistinctCheck(boolean executeReturned, boolean actualRunReturned,
            boolean noPending, boolean noResources, boolean failed,
            boolean uncertain) {
        return executeReturned && actualRunReturned && noPending && noResources
                && !failed && !uncertain;
    }
}
