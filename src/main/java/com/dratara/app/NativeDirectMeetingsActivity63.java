package com.dratara.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * The one-pair direct meeting screen, started only by NativeDirectMeetingEntry63, which compares
 * its class exactly (so it stays final). It claims the offered entry once in onCreate; without a
 * valid claim it finishes at once and starts nothing in its place.
 */
final class NativeDirectMeetingsActivity63 extends Activity {
    private NativeDirectMeetingEntry63.OriginalEntry entry;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        try {
            entry = NativeDirectMeetingEntry63.claimOriginalOnCreate(this, savedState);
        } catch (Exception unavailable) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        withdraw();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        withdraw();
        super.onDestroy();
    }

    private void withdraw() {
        if (entry != null) {
            entry.withdrawOriginalOnMain(this);
        }
    }
}
