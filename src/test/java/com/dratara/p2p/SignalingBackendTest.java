/*
 * Runs a host and a controller as two P2pSignalingHttpClient instances against StubBackend under
 * Robolectric, at the origin in the dratara.portal system property. The first test follows the
 * polling path. An account registers and a device enrols, and an idle heartbeat carries no offer.
 * After the controller creates a saved session, the next heartbeat carries its offer, the host
 * answers, and the controller's poll shows the answer. The second test follows the push path: a
 * HostEventChannel consumed on its own thread reports ready and then wakes with the new session's
 * ID.
 */
package com.dratara.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dratara.stub.StubBackend;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Host and controller meeting through the app's signalling client and the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SignalingBackendTest {
    @Test
    public void aHostHeartbeatReceivesTheControllersOfferAndTheAnswerReachesItsPoll() throws Exception {
        // Each test starts the backend itself, since either test may run first.
        StubBackend.ensureRunning();
        P2pSignalingHttpClient host = new P2pSignalingHttpClient(System.getProperty("dratara.portal"));
        P2pSignalingHttpClient controller = new P2pSignalingHttpClient(System.getProperty("dratara.portal"));
        // A random UUID in the email keeps this test's account apart from the other test's.
        String email = "owner-" + UUID.randomUUID() + "@example.test";
        String account = controller.register(email, "long-enough-1".toCharArray()).token();
        // Math.random() times 899999999 truncates to 0..899999998, so the ID lies in
        // 100000000..999999998 and always has nine digits.
        String deviceId = String.valueOf(100_000_000 + (int) (Math.random() * 899_999_999));
        // Every host-side call below is authenticated by this device token rather than by the
        // account token.
        String deviceToken = host.enroll(account, deviceId, "Front desk", "1.1.3").deviceToken();
        List<P2pCandidate> hostCandidates = List.of(
                new P2pCandidate("h1", P2pCandidate.Type.HOST, "192.0.2.10", 40001, 100));
        // No session exists yet, so the heartbeat carries no offer.
        assertNull(host.heartbeat(deviceToken, deviceId, "host-instance-1", "1.1.3", hostCandidates,
                true, "IDLE").offer());

        // The controller asks only for VIEW and sends its own candidate. That candidate's port,
        // 40002, is checked in the host's offer to show that it travelled from controller to host.
        P2pSignalingService.CreatedSession session = controller.createSavedSession(account, deviceId,
                "controller-instance-1", List.of(new P2pCandidate("c1", P2pCandidate.Type.HOST,
                        "192.0.2.20", 40002, 100)), key(), EnumSet.of(P2pSignalingService.Permission.VIEW));
        // The same heartbeat, repeated after the session was created, now returns the pending
        // offer.
        P2pSignalingService.Offer offer = host.heartbeat(deviceToken, deviceId, "host-instance-1",
                "1.1.3", hostCandidates, true, "IDLE").offer();
        assertEquals(session.sessionId(), offer.sessionId());
        assertEquals(40002, offer.controllerCandidates().get(0).port());

        // Encodes 32 zero bytes as unpadded URL-safe Base64; the nonce only has to come back
        // unchanged in the controller's poll.
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]);
        host.answer(deviceToken, deviceId, offer.sessionId(), hostCandidates, key(), nonce);
        // After the answer, the poll must show ANSWERED together with the host's nonce and
        // candidates exactly as sent.
        P2pSignalingService.SessionState answered = controller.pollSavedSession(account,
                session.sessionId(), 5);
        assertEquals("ANSWERED", answered.status());
        assertEquals(nonce, answered.hostNonce());
        assertEquals(hostCandidates, answered.hostCandidates());
    }

    @Test
    public void theEventStreamWakesTheHostWithTheNewSession() throws Exception {
        StubBackend.ensureRunning();
        String origin = System.getProperty("dratara.portal");
        P2pSignalingHttpClient client = new P2pSignalingHttpClient(origin);
        String account = client.register("owner-" + UUID.randomUUID() + "@example.test",
                "long-enough-1".toCharArray()).token();
        String deviceId = String.valueOf(100_000_000 + (int) (Math.random() * 899_999_999));
        String deviceToken = client.enroll(account, deviceId, "Front desk", "1.1.3").deviceToken();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        HostEventChannel channel = new HostEventChannel(origin, deviceToken, deviceId,
                "host-instance-1", List.of("udp-p2p-v1"));
        // consume blocks, so it runs on its own thread. The handler records events in a queue the
        // test thread waits on, and an IOException from the closed channel records "closed".
        Thread listener = new Thread(() -> {
            try {
                channel.consume(() -> true, new HostEventStreamReader.Handler() {
                    @Override public void ready(long generation) { events.add("ready " + generation); }
                    @Override public void wake(long generation, String sessionId) { events.add(sessionId); }
                });
            } catch (IOException closed) {
                events.add("closed");
            }
        });
        listener.start();
        // ready with generation 1 must arrive before any session exists, so the session created
        // next can reach the host only as a wake.
        assertEquals("ready 1", events.poll(10, TimeUnit.SECONDS));
        String sessionId = client.createSavedSession(account, deviceId, "controller-instance-1",
                List.of(new P2pCandidate("c1", P2pCandidate.Type.HOST, "192.0.2.20", 40002, 100)),
                key(), EnumSet.of(P2pSignalingService.Permission.VIEW)).sessionId();
        // The wake carries the session ID returned to the controller, with no heartbeat in
        // between.
        assertEquals(sessionId, events.poll(10, TimeUnit.SECONDS));
        // Closing the channel ends consume on the listener thread, and the join is bounded so a
        // stuck listener cannot hang the test.
        channel.close();
        listener.join(10_000);
    }

    /**
     * Generates a fresh 256-bit EC key pair and returns the public key's X.509 encoding as
     * unpadded URL-safe Base64, for the key argument of session creation and of the answer.
     */
    private static String key() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                generator.generateKeyPair().getPublic().getEncoded());
    }
}
