package com.dratara.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

/** The licence lease keeps a session open only while the licence service keeps renewing it. */
public class LicenseLeaseGuardTest {
    private final LicenseLease lease = new LicenseLease(UUID.randomUUID().toString(),
            UUID.randomUUID().toString(), "123456789", "A".repeat(43), "nonce", 0L);

    /** A service that renews for lifetime ms at first and then refuses, or fails to answer. */
    private final class Service implements LicenseLeaseGuard.Remote {
        final int granted;
        final Exception afterwards;
        final long lifetime;
        final AtomicInteger renewals = new AtomicInteger();
        final CountDownLatch released = new CountDownLatch(1);

        Service(int granted, Exception afterwards, long lifetime) {
            this.granted = granted;
            this.afterwards = afterwards;
            this.lifetime = lifetime;
        }

        @Override public LicenseLease renew(LicenseLease current) throws Exception {
            if (renewals.incrementAndGet() > granted) throw afterwards;
            return expiring(System.currentTimeMillis() + lifetime);
        }

        @Override public void release(LicenseLease current) { released.countDown(); }
    }

    private LicenseLease expiring(long expiresAt) {
        return new LicenseLease(lease.id(), lease.companyId(), lease.deviceId(),
                lease.controllerKeyHash(), lease.hostNonce(), expiresAt);
    }

    @Test
    public void refusedRenewalClosesThePeer() throws Exception {
        Service service = new Service(1, new LicenseLeaseGuard.Denied(), 5_000);
        CountDownLatch peerClosed = new CountDownLatch(1);
        LicenseLeaseGuard guard = LicenseLeaseGuard.start(lease, service, peerClosed::countDown);
        assertTrue(guard.isAuthorized());
        assertTrue(peerClosed.await(8, TimeUnit.SECONDS));
        assertFalse(guard.isAuthorized());
        assertEquals(2, service.renewals.get());
        assertTrue(service.released.await(2, TimeUnit.SECONDS));
    }

    /** An unreachable service is not a refusal, but the lease still lapses and the peer closes. */
    @Test
    public void leaseThatLapsesWhileRenewalFailsClosesThePeer() throws Exception {
        Service service = new Service(1, new IOException("unreachable"), 2_500);
        CountDownLatch peerClosed = new CountDownLatch(1);
        LicenseLeaseGuard guard = LicenseLeaseGuard.start(lease, service, peerClosed::countDown);
        assertTrue(peerClosed.await(6, TimeUnit.SECONDS));
        assertFalse(guard.isAuthorized());
    }

    /** Refused at start means no session; a closed guard releases but never calls the peer's close. */
    @Test
    public void startRefusalAndLocalClose() throws Exception {
        CountDownLatch peerClosed = new CountDownLatch(1);
        assertThrows(LicenseLeaseGuard.Denied.class, () -> LicenseLeaseGuard.start(lease,
                new Service(0, new LicenseLeaseGuard.Denied(), 0), peerClosed::countDown));
        Service service = new Service(100, null, 60_000);
        LicenseLeaseGuard guard = LicenseLeaseGuard.start(lease, service, peerClosed::countDown);
        guard.close();
        assertFalse(guard.isAuthorized());
        assertTrue(service.released.await(2, TimeUnit.SECONDS));
        assertFalse(peerClosed.await(1500, TimeUnit.MILLISECONDS));
    }

    /** Renewals must keep the binding and stay within the two-minute lease bound. */
    @Test
    public void acceptsOnlyBoundLeasesWithinTheMaximumLifetime() throws Exception {
        LicenseLeaseGuard guard = LicenseLeaseGuard.start(lease,
                new Service(100, null, 60_000), () -> { });
        try {
            long now = System.currentTimeMillis();
            assertThrows(LicenseLeaseGuard.Denied.class, () -> guard.accept(new LicenseLease(
                    UUID.randomUUID().toString(), lease.companyId(), lease.deviceId(),
                    lease.controllerKeyHash(), lease.hostNonce(), now + 60_000), now));
            assertThrows(LicenseLeaseGuard.Denied.class,
                    () -> guard.accept(expiring(now + LicenseLease.MAX_MILLIS + 5_000), now));
            assertThrows(LicenseLeaseGuard.Denied.class, () -> guard.accept(expiring(now - 1), now));
            // A wall clock set back does not revive a lapsed lease: time is judged from the start.
            assertThrows(LicenseLeaseGuard.Denied.class,
                    () -> guard.accept(expiring(now - 1), now - 10_000));
            guard.accept(expiring(now + 60_000), now);
            assertTrue(guard.isAuthorized());
        } finally {
            guard.close();
        }
    }
}
