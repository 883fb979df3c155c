package com.dratara.app;

import android.app.Activity;
import android.content.Intent;

final class NativeMeetingsLauncher {
    private NativeMeetingsLauncher() {}

    /**
     * Hands off to the direct meeting entry when the direct mount is selected;
     * otherwise opens the meeting activity.
     */
    static void openFromOriginalCommunications63(
            CommunicationsActivity communications,
            PortalClient exactPortal
    ) {
        // Under the direct mount, control passes with the portal client, because open() would
        // throw in that mode.
        if (NativeDirectMeetingMount63.selected()) {
            NativeDirectMeetingEntry63.open(communications, exactPortal);
            return;
        }
        open(communications);
    }

    /**
     * Throws when the direct mount is selected; that path must go through
     * openFromOriginalCommunications63.
     */
    static void open(Activity from) {
        if (NativeDirectMeetingMount63.selected()) {
            throw new IllegalStateException(
                    "Original Communications transport required"
            );
        }
        from.startActivity(new Intent(
                from,
                NativeMeetingsActivity.class
        ));
    }
}
