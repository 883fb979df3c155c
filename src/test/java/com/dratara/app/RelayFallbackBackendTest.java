/*
 * Sets up a saved P2P session between an enrolled device and its owner through the signaling API,
 * then opens relay transports for the host and controller roles and checks that a record sent by
 * the controller reaches the host. The device is enrolled and the session is created and answered
 * before any relay opens, and each PortalClient loads the signaling config before openRelay is
 * called. Both sides present fresh 256-bit EC public keys, encoded as base64url without padding.
 */
package com.dratara.app;

import static org.junit.Assert.assertArrayEquals;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.P2pCandidate;
import com.dratara.p2p.P2pSignalingHttpClient;
import com.dratara.p2p.P2pSignalingService;
import com.dratara.p2p.PeerPacketTransport;
import com.dratara.p2p.RelayWebSocketTransport;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the direct path fails, both sides reach each other through the backend's relay. */
@RunWith(RobolectricTestRunner.class)
public class RelayFallbackBackendTest {
    @Test
    public void anAnsweredSessionsTwoSidesExchangeRecordsThroughTheRelay() throws Exception {
        BackendFixture.Account owner = BackendFixture.account("Owner");
        P2pSignalingHttpClient signaling = new P2pSignalingHttpClient(BuildConfig.PORTAL_BASE_URL);
        // The device ID is a random nine-digit number from 100000000 to 999999998, so repeated
        // runs are unlikely to reuse one.
        String deviceId = String.valueOf(100_000_000 + (int) (Math.random() * 899_999_999));
        String deviceToken = signaling.enroll(owner.token(), deviceId, "Front desk", "1.1.3").deviceToken();
        List<P2pCandidate> candidates = List.of(
                new P2pCandidate("c1", P2pCandidate.Type.HOST, "192.0.2.20", 40002, 100));
        String sessionId = signaling.createSavedSession(owner.token(), deviceId, "controller-instance-1",
                candidates, key(), EnumSet.of(P2pSignalingService.Permission.VIEW)).sessionId();
        signaling.answer(deviceToken, deviceId, sessionId, candidates, key(),
                Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]));

        PortalClient hostPortal = new PortalClient();
        PortalClient controllerPortal = new PortalClient();
        hostPortal.signalingConfig();
        controllerPortal.signalingConfig();
        PeerPacketTransport host = hostPortal.openRelay(deviceToken, sessionId,
                DirectP2pSession.Role.HOST, deviceId, false);
        PeerPacketTransport controller = controllerPortal.openRelay(owner.token(), sessionId,
                DirectP2pSession.Role.CONTROLLER, null, false);
        // A short read timeout makes a receive that gets no record end with an IOException instead
        // of blocking, which lets the loop below send again.
        host.setReadTimeout(500);
        byte[] record = "hello host".getBytes(StandardCharsets.UTF_8);
        byte[] received = null;
        // The relay drops records while a side is still being paired, so the first may be resent.
        for (int attempt = 0; received == null && attempt < 10; attempt++) {
            // Up to ten sends, each followed by one receive; the loop stops at the first record
            // that arrives.
            controller.send(record, RelayWebSocketTransport.PEER);
            try {
                received = host.receive(1464).bytes();
            } catch (java.io.IOException notYet) {
                received = null;
            }
        }
        assertArrayEquals(record, received);
        controller.close();
        host.close();
    }

    private static String key() throws Exception {
        // A 256-bit EC key pair is generated, and only its public key in the X.509 form from
        // getEncoded is sent.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                generator.generateKeyPair().getPublic().getEncoded());
    }
}
