package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host assignment journal as the sign-in and assign flows rely on it: what a new journal over
 * the same storage reads back after an entry is begun and after its commit, and the checks that
 * refuse a holder of another record.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAssignmentJournal59Test {
    /**
     * The test's Application, which every journal and client in a test is built over.
     */
    private Context application;

    /** Each test is a new phone: no keys in its keystore. */
    @Before
    public void newPhone() throws Exception {
        AndroidKeyStoreStandIn.install();
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Every alias is deleted, because keystore contents would otherwise persist between tests
        // in the same JVM.
        for (String alias : Collections.list(keys.aliases())) keys.deleteEntry(alias);
        application = RuntimeEnvironment.getApplication();
    }

    /** A NEW enrolment against the stand-in backend, as the fresh sign-in bootstrap drives it. */
    @Test
    public void aNewEnrolmentIsJournaledThenCommittedAsTheAssignedRecord() throws Exception {
        BackendFixture.Account owner = BackendFixture.account("Owner");
        BackendFixture.company(owner.token(), "Front office");
        // Math.random() times 899_999_999 truncates to 0..899_999_998, so the id falls in
        // 100_000_000..999_999_998 and always has nine digits.
        String device = String.valueOf(100_000_000 + (int) (Math.random() * 899_999_999));
        HostAssignmentJournal59 journal = new HostAssignmentJournal59(application);
        AtomicReference<String> candidate = new AtomicReference<>();
        AtomicReference<String> revision = new AtomicReference<>();
        AtomicReference<HostAssignmentJournal59.RawRecord> begun = new AtomicReference<>();
        // A failure inside the block is rethrown here by onWorker, so the test fails on the test
        // thread.
        onWorker(() -> {
            PortalClient portal = new PortalClient(application);
            PortalClient.AccountSession session = portal.login(owner.email(), "long-enough-1");
            String company = portal.originalSelectedCompanyForFresh59(session);
            HostAssignmentJournal59.FreshPending59 pending = journal.beginFreshOriginal59(
                    journal.readOriginal(), device, session.email(), "Front desk");
            candidate.set(pending.token59());
            // A separate journal reads storage right after the entry is begun, capturing the
            // mid-flow record checked after the worker ends.
            begun.set(new HostAssignmentJournal59(application).readOriginal());
            GuestHostCredentialStore.OriginalSigningIdentity59 key =
                    GuestHostCredentialStore.createFreshOriginalIdentity59(pending);
            String version = HostPresenceClient.versionName(application);
            HostOwnedFreshHttp59.Request enrol = HostOwnedFreshHttp59.openOnOriginalWorker(
                    portal, session, pending, key, company, version);
            HostOwnedFreshHttp59.Preparation preparation = enrol.prepare();
            // The preparation is journaled before the enrolment request is executed, and the
            // enrolment result is retained afterwards.
            journal.journalFreshPreparation59(pending, preparation);
            journal.retainFreshEnrollment59(pending, enrol.execute(preparation));
            HostAssignmentOriginalHttp59.Request initialize =
                    HostAssignmentOriginalHttp59.openOnOriginalWorker(portal, session, key,
                            UUID.randomUUID().toString(), "INITIALIZE", device, pending.token59(),
                            "Front desk", version);
            HostAssignmentOriginalHttp59.Preparation prepared = initialize.prepare();
            journal.journalFreshInitialize59(pending, prepared);
            // The pending entry must accept this prepared initialize before it is executed, with
            // the prepared digest passed alongside.
            pending.requireInitializeExecute59(prepared);
            HostAssignmentOriginalHttp59.OperationReceipt receipt =
                    initialize.execute(prepared, prepared.digest());
            journal.retainFreshPolicy59(pending,
                    AndroidHostLicensePolicy.requireFreshAssignedPaid59(pending));
            // The commit comes last and takes the initialize receipt together with the device's
            // capability authorization state.
            journal.commitFreshInitialized59(pending, receipt,
                    new CapabilityAuthorizationState(application, device));
            revision.set(receipt.revision());
        });

        // Mid-flow the record is pending, has an empty revision and is not yet locally assigned.
        assertEquals(HostAssignmentJournal59.Classification.PENDING_LOCAL,
                begun.get().classification());
        assertEquals("", begun.get().revision());
        assertFalse(begun.get().locallyAssigned());

        // A new journal over the same storage stands in for a restart, so the committed record
        // must come from storage.
        HostAssignmentJournal59 restarted = new HostAssignmentJournal59(application);
        HostAssignmentJournal59.RawRecord committed = restarted.readOriginal();
        assertEquals(HostAssignmentJournal59.Classification.READY_LOCAL, committed.classification());
        assertTrue(committed.locallyAssigned());
        assertEquals(device, committed.deviceId());
        assertEquals(owner.email(), committed.email());
        assertEquals(revision.get(), committed.revision());
        // The cold check accepts the committed record for the same device and email.
        restarted.requireColdOriginal(committed, device, owner.email());
        // The stored candidate decrypts back to the token taken from the pending entry.
        assertEquals(candidate.get(), restarted.decryptColdOriginal(committed));
        assertTrue(AndroidHostLicensePolicy.required(device));
    }

    /**
     * An entry that fails before any key was made is dropped, and the record reads empty again;
     * once a key may exist, a failed entry stays, held, for same-candidate recovery.
     */
    @Test
    public void aFailedEntryIsDroppedUntilAKeyMayExistThenHeld() throws Exception {
        HostAssignmentJournal59 journal = new HostAssignmentJournal59(application);
        HostAssignmentJournal59.FreshPending59 first = journal.beginFreshOriginal59(
                journal.readOriginal(), "123456789", "owner@example.test", "Front desk");
        // This entry fails before any key attempt is marked.
        journal.failFreshOriginal59(first, new IOException("network"));
        HostAssignmentJournal59 restarted = new HostAssignmentJournal59(application);
        // With no key attempt, the failed entry is dropped and a new journal reads the empty
        // legacy classification.
        assertEquals(HostAssignmentJournal59.Classification.EMPTY_LEGACY,
                restarted.readOriginal().classification());

        HostAssignmentJournal59.FreshPending59 second = restarted.beginFreshOriginal59(
                restarted.readOriginal(), "123456789", "owner@example.test", "Front desk");
        // From this point a key may exist, so a later failure must keep the entry.
        second.beginKeyAttempt59();
        restarted.failFreshOriginal59(second, new IOException("network"));
        HostAssignmentJournal59 again = new HostAssignmentJournal59(application);
        HostAssignmentJournal59.RawRecord held = again.readOriginal();
        // The held entry reads back as pending rather than empty.
        assertEquals(HostAssignmentJournal59.Classification.PENDING_LOCAL, held.classification());
        assertFalse(again.freshEmptyShape59(held));
        // The failed pending entry no longer passes its own original check.
        assertThrows(IOException.class, second::requireOriginal59);
    }

    /** Every check refuses a record, entry or receipt that is not the one it was made from. */
    @Test
    public void theRequireChecksRefuseAHolderFromAnotherRecord() throws Exception {
        HostAssignmentJournal59 journal = new HostAssignmentJournal59(application);
        HostAssignmentJournal59.RawRecord empty = journal.readOriginal();
        HostAssignmentJournal59 other = new HostAssignmentJournal59(application);
        // A record read by one journal is refused by another journal instance, even over the same
        // storage.
        assertThrows(IOException.class, () -> other.requireFreshEmptyOriginal59(empty));

        // Initializing returns a new record, and the empty record it came from cannot be
        // initialized a second time.
        HostAssignmentJournal59.RawRecord ready = journal.initializeEmptyOriginal(empty);
        assertNotSame(empty, ready);
        assertThrows(IOException.class, () -> journal.initializeEmptyOriginal(empty));
        // The cold check refuses this record for the given device and email.
        assertThrows(IOException.class,
                () -> journal.requireColdOriginal(ready, "123456789", "owner@example.test"));

        HostAssignmentJournal59.FreshPending59 abandoned = journal.beginFreshOriginal59(ready,
                "123456789", "owner@example.test", "Front desk");
        AndroidHostLicensePolicy.FreshRequired59 policy =
                AndroidHostLicensePolicy.requireFreshAssignedPaid59(abandoned);
        // The entry is failed after its policy was obtained, which makes both the entry and that
        // policy stale.
        journal.failFreshOriginal59(abandoned, new IOException("withdrawn"));
        HostAssignmentJournal59.FreshPending59 current = journal.beginFreshOriginal59(
                journal.readOriginal(), "123456789", "owner@example.test", "Front desk");
        // A policy from the abandoned entry cannot be retained under the new one.
        assertThrows(IOException.class, () -> journal.retainFreshPolicy59(current, policy));
        assertThrows(IOException.class,
                () -> AndroidHostLicensePolicy.requireFreshAssignedPaid59(abandoned));
        // The ready record read before the begin and fail is refused as a fresh empty original.
        assertThrows(IOException.class, () -> journal.requireFreshEmptyOriginal59(ready));
    }

    /**
     * Runs the work on a new thread and joins it, so the calls happen off the test thread but
     * finish before the assertions.
     */
    private static void onWorker(Work work) throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable thrown) {
                failure.set(thrown);
            }
        });
        worker.start();
        worker.join();
        // Exceptions are rethrown unchanged, while Errors such as a failed assertion are wrapped
        // in AssertionError.
        if (failure.get() instanceof Exception) throw (Exception) failure.get();
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, which lets the block call methods
     * declaring IOException.
     */
    private interface Work {
        void run() throws Exception;
    }
}
