/*
 * Reports whether the direct meeting profile is selected, taking the answer from
 * NativeDirectReleaseConfiguration63.
 */
package com.dratara.app;

final class NativeDirectMeetingMount63 {
    private NativeDirectMeetingMount63() {
    }

    static boolean selected() {
        return NativeDirectReleaseConfiguration63.selected();
    }
}
