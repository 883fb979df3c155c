/*
 * Starts a LegacyLanListener with a CapabilityChallengeStore and reads everything one loopback
 * connection sends until the listener closes it. The first test parses that text as a
 * DirectHostChallenge bound to the host ID, then checks that the store accepts its nonce exactly
 * once. The second uses up the issue count for the loopback address and expects the next
 * connection to get no text at all. The third holds a session callback open to show that stop()
 * followed by start() leaves no earlier accept thread running. Each test stops the listener in
 * finally, so no port or thread is left for later tests.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class LegacyLanListenerTest {
    @Test
    public void servesAChallengeThatTheControllerAcceptsAndTheHostCanConsumeOnce() throws Exception {
        CapabilityChallengeStore store = new CapabilityChallengeStore();
        // Port 0 lets the system choose a free port, so the tests read the bound one back through
        // port() after start().
        LegacyLanListener listener = new LegacyLanListener("123456789", store, 0);
        listener.start();
        try {
            String line = challengeLine(listener.port());
            long now = System.currentTimeMillis();
            DirectHostChallenge challenge = DirectHostChallenge.parse(line, "123456789", now);
            // The same line, parsed against a different ID, must throw, which ties the challenge
            // to the ID the listener was built with.
            assertThrows(IOException.class, () -> DirectHostChallenge.parse(line, "987654321", now));
            InetAddress client = InetAddress.getLoopbackAddress();
            assertTrue(store.consume(challenge.hostNonce, "123456789", client, now));
            // The second consume of the same nonce with the same ID, address and time returns
            // false, so a challenge is good for one use.
            assertFalse(store.consume(challenge.hostNonce, "123456789", client, now));
        } finally {
            listener.stop();
        }
    }

    @Test
    public void refusesAddressesPastTheChallengeRateWithoutALine() throws Exception {
        LegacyLanListener listener = new LegacyLanListener("123456789",
                new CapabilityChallengeStore(), 0);
        listener.start();
        try {
            // Every connection comes from loopback and so counts against one address; exactly
            // MAX_ISSUES_PER_WINDOW of them get a challenge, and the next is closed without a
            // line, which trim() leaves as "".
            for (int i = 0; i < CapabilityChallengeStore.MAX_ISSUES_PER_WINDOW; i++) {
                assertTrue(challengeLine(listener.port()).contains("hostNonce"));
            }
            assertEquals("", challengeLine(listener.port()));
        } finally {
            listener.stop();
        }
    }

    @Test
    public void aRestartEndsTheOldAcceptThread() throws Exception {
        AtomicReference<Thread> old = new AtomicReference<>();
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        LegacyLanListener listener = new LegacyLanListener("123456789",
                new CapabilityChallengeStore(), 0, (client, issued) -> {
                    // compareAndSet keeps the first session thread only, so join() below waits on
                    // the thread the first start() used.
                    old.compareAndSet(null, Thread.currentThread());
                    entered.countDown();
                    // The loop goes back to await() after an interrupt, so the old thread outlives
                    // both stop() and the restart and ends only after release reaches zero.
                    while (release.getCount() > 0) {
                        try {
                            release.await();
                        } catch (InterruptedException stopped) {
                            // stop() interrupts; the session still ends only on release.
                        }
                    }
                });
        listener.start();
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.port())) {
            assertTrue(entered.await(3, TimeUnit.SECONDS));
            listener.stop();
            listener.start();
            release.countDown();
            // join() is bounded at two seconds, so a thread that never ends fails the isAlive()
            // check instead of hanging the test.
            old.get().join(2000);
            assertFalse(old.get().isAlive());
        } finally {
            listener.stop();
        }
    }

    private static String challengeLine(int port) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // readAllBytes() returns only when the listener closes the connection; the
            // three-second timeout turns a listener that never closes into an exception.
            socket.setSoTimeout(3000);
            InputStream input = socket.getInputStream();
            return new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
