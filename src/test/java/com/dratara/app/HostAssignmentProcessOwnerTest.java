/*
 * Checks the cold start of HostAssignmentProcessOwner on a fresh install. The test polls the owner
 * while idling the main looper until a local epoch is published. It then asserts that the epoch
 * holds an unassigned ready record with no credentials, and that the personal guest action is
 * set-up.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostAssignmentProcessOwnerTest {
    /**
     * The start of a fresh install: the owner's cold bootstrap reads the empty journal, finds no
     * saved guest host and publishes an unassigned local epoch, which offers personal setup.
     */
    @Test
    public void freshInstallPublishesAnUnassignedEpochWithoutGuest() throws Exception {
        Context application = RuntimeEnvironment.getApplication();
        HostAssignmentProcessOwner owner = HostAssignmentProcessOwner.ensureOnMain(application);
        HostAssignmentProcessOwner.Epoch epoch = null;
        // The bootstrap may finish on another thread, so the loop idles the main looper and sleeps
        // 10 ms per round, up to 500 rounds or about five seconds.
        for (int i = 0; i < 500 && epoch == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            epoch = owner.currentLocalMetadata();
            if (epoch == null) Thread.sleep(10);
        }
        assertNotNull(epoch);
        // The empty journal still yields a ready local record, just not a locally assigned one.
        assertEquals(HostAssignmentJournal59.Classification.READY_LOCAL, epoch.originalRaw().classification());
        assertFalse(epoch.originalRaw().locallyAssigned());
        // Neither a guest credential nor an assigned credential exists on a fresh install.
        assertNull(owner.originalGuestHostCredentialOnMain63());
        assertNull(owner.originalAssignedHostCredentialOnMain59());
        assertEquals("SET_UP", HostAssignmentProcessOwner.personalGuestActionOnMain63(application));
    }
}
