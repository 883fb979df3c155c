/*
 * Checks that the licence answer recorded for each device identifier survives initialising the
 * policy again over the same application storage, and that an identifier without an answer counts
 * as requiring a licence.
 */
package com.dratara.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence flag answers what the backend last said for the device, also after a restart. */
@RunWith(RobolectricTestRunner.class)
public class AndroidHostLicensePolicyTest {
    @Test
    public void theBackendsLastAnswerOutlivesARestart() {
        AndroidHostLicensePolicy.initialize(RuntimeEnvironment.getApplication());
        // Nothing has been recorded yet for this identifier, so it reads as requiring a licence.
        assertTrue(AndroidHostLicensePolicy.required("111111111"));
        AndroidHostLicensePolicy.update("111111111", false);
        AndroidHostLicensePolicy.update("222222222", true);
        // A null answer leaves the earlier true in place, which is why 222222222 still reads true
        // after the restart.
        AndroidHostLicensePolicy.update("222222222", (Boolean) null);

        restart();
        assertFalse(AndroidHostLicensePolicy.required("111111111"));
        assertTrue(AndroidHostLicensePolicy.required("222222222"));
        assertTrue(AndroidHostLicensePolicy.required("333333333"));

        // A later answer overwrites an earlier one for the same identifier, and the overwrite must
        // also be persisted.
        AndroidHostLicensePolicy.update("111111111", true);
        restart();
        assertTrue(AndroidHostLicensePolicy.required("111111111"));
    }

    /** A new process: another application object over the same private storage. */
    private static void restart() {
        Context storage = RuntimeEnvironment.getApplication();
        // Returning the wrapper itself from getApplicationContext gives initialize a new context
        // object, while its storage is still the application's.
        AndroidHostLicensePolicy.initialize(new ContextWrapper(storage) {
            @Override public Context getApplicationContext() {
                return this;
            }
        });
    }
}
