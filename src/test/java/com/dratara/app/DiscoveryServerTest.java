/*
 * Starts a real DiscoveryServer on loopback and sends it UDP datagrams from an ephemeral client
 * socket. A matching request gets one reply, and any mismatched request gets silence, which shows
 * up as a receive timeout.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryServerTest {
    @Test
    public void answersOnlyItsOwnDiscoveryIdWithTheTokenAndSessionPort() throws Exception {
        // The server's code is given with spaces, while requests use dashes or no separators.
        DiscoveryServer server = new DiscoveryServer(RuntimeEnvironment.getApplication(),
                "123 456 789");
        server.start();
        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(3000);
            // The dashed form matches the spaced code, and the reply echoes the client's token and
            // gives session port 8989.
            assertEquals("FRONTS_SUPPORT_HERE/1 token_1234 8989",
                    ask(client, "FRONTS_SUPPORT_DISCOVER/1 123-456-789 token_1234"));
            // Silence is now the expected outcome, so a short timeout keeps the test fast.
            client.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class,
                    () -> ask(client, "FRONTS_SUPPORT_DISCOVER/1 999999999 token_1234"));
            assertThrows(SocketTimeoutException.class,
                    () -> ask(client, "FRONTS_SUPPORT_DISCOVER/1 123456789 short"));
        } finally {
            // The server is stopped in finally, which frees the fixed port even when an assertion
            // fails.
            server.stop();
        }
    }

    /**
     * Sends one request to DiscoveryServer.PORT on loopback and blocks for one reply until the
     * socket timeout; a reply longer than 256 bytes would be truncated.
     */
    private static String ask(DatagramSocket client, String request) throws Exception {
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        client.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(),
                DiscoveryServer.PORT));
        DatagramPacket reply = new DatagramPacket(new byte[256], 256);
        client.receive(reply);
        // Only the received length is decoded, not the whole 256-byte buffer.
        return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
    }
}
