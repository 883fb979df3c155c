package com.dratara.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeDirectMeetingsActivity63Test {
    @Test
    public void withoutAnOfferedEntryTheRoomScreenFinishesAtOnce() {
        // The release keeps the room switched off, so no launch ever offers an entry.
        assertFalse(NativeDirectMeetingMount63.selected());
        NativeDirectMeetingsActivity63 activity =
                Robolectric.buildActivity(NativeDirectMeetingsActivity63.class).create().get();
        assertTrue(activity.isFinishing());
    }
}
