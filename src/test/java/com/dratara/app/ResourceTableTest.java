/*
 * Checks under Robolectric that the built resource table resolves the app name string and a color.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {
    @Test
    public void firstCommitIdsResolveInTheBuiltResourceTable() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("DrataRa", context.getString(R.string.app_name));
        // getColor returns the color as an ARGB int, here fully opaque.
        assertEquals(0xFF1A1F26, context.getColor(R.color.fronts_text));
    }
}
