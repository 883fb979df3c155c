/*
 * Four independent JUnit cases run under Robolectric, and each drives one helper with fixed inputs
 * and asserts exact outputs. The first two cases build a fresh CapabilityReplayCache or
 * ScreenSendPacing and step it through a timed sequence. The last two call the static
 * DirectEndpointPolicy and FileTransferStore helpers directly, so no state passes between cases.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Host-side rules under the direct session: capability reuse, frame pacing, LAN endpoints, file names. */
@RunWith(RobolectricTestRunner.class)
public class DirectHostRulesTest {
    @Test
    public void capabilityAuthorizesOnceWhileValid() {
        CapabilityReplayCache cache = new CapabilityReplayCache();
        // The arguments read as identifier, expiry and current time: "jti-1", valid until 2000, is
        // accepted at 1000 and then refused at 1500 as a replay.
        assertTrue(cache.consume("jti-1", 2_000, 1_000));
        assertFalse(cache.consume("jti-1", 2_000, 1_500));
        // An expiry equal to the current time (1000 at 1000) already counts as expired and is
        // refused.
        assertFalse(cache.consume("jti-2", 1_000, 1_000));
        assertFalse(cache.consume("", 2_000, 1_000));
        // "jti-1" already holds one slot, so MAX_ENTRIES - 1 more inserts fill the cache with
        // unexpired entries; the refused "jti-2" and blank identifier take no room.
        for (int i = 0; i < CapabilityReplayCache.MAX_ENTRIES - 1; i++) {
            assertTrue(cache.consume("bulk-" + i, 5_000, 1_000));
        }
        // Full of unexpired capabilities: refuse rather than forget one.
        assertFalse(cache.consume("late", 5_000, 1_000));
        // Once they have expired, room returns.
        assertTrue(cache.consume("late", 9_000, 5_000));
    }

    @Test
    public void framesWaitForAcknowledgementsAndQualityFollowsWriteSpeed() {
        ScreenSendPacing pacing = new ScreenSendPacing();
        // The pacing clock is in nanoseconds, so every time below is written as a multiple of one
        // millisecond.
        long ms = 1_000_000L;
        assertTrue(pacing.canSend(0));
        pacing.sent(0);
        assertFalse(pacing.canSend(10 * ms));
        pacing.sent(60 * ms);
        // With frames sent at 0 and 60 ms and none acknowledged, sending is held; one
        // acknowledgement at 100 ms frees it at 200 ms.
        assertFalse(pacing.canSend(200 * ms));
        pacing.received(100 * ms);
        assertTrue(pacing.canSend(200 * ms));
        // No acknowledgement for a second: sending resumes instead of stalling.
        pacing.sent(220 * ms);
        assertFalse(pacing.canSend(600 * ms));
        // The last send was at 220 ms, so 600 ms is still inside the wait, while 1300 ms is more
        // than a second later.
        assertTrue(pacing.canSend(1_300 * ms));
        // Before any write is timed the limit starts at 82.
        assertEquals(82, pacing.qualityLimit());
        pacing.writeCompleted(400 * ms);
        // One 400 ms write lowers the limit from 82 to 74.
        assertEquals(74, pacing.qualityLimit());
        for (int i = 0; i < 10; i++) pacing.writeCompleted(400 * ms);
        // Ten more slow writes bring the limit down to 50, and it stays there.
        assertEquals(50, pacing.qualityLimit());
        pacing.writeCompleted(10 * ms);
        // A 10 ms write raises the limit by 2, from 50 to 52.
        assertEquals(52, pacing.qualityLimit());
    }

    @Test
    public void onlyPrivateLiteralEndpointsOnTheSessionPortAreDialled() throws Exception {
        // Only the first two entries qualify; public, loopback, port 22, host-name, UDP and
        // repeated entries are all dropped.
        JSONArray published = new JSONArray(List.of("tcp://192.168.1.20:8989", "tcp://[fd00::5]:8989",
                "tcp://8.8.8.8:8989", "tcp://127.0.0.1:8989", "tcp://192.168.1.21:22",
                "tcp://printer.local:8989", "udp://10.0.0.2:8989", "tcp://192.168.1.20:8989"));
        // Ten more private endpoints on the right port push the count past the cap.
        for (int i = 0; i < 10; i++) published.put("tcp://10.0.1." + (i + 1) + ":8989");
        List<DirectEndpointPolicy.Endpoint> endpoints = DirectEndpointPolicy.fromJsonArray(published);
        // The result is cut to MAX_ENDPOINTS and keeps published order, so the first surviving
        // 10.0.1.x entry lands third.
        assertEquals(DirectEndpointPolicy.MAX_ENDPOINTS, endpoints.size());
        assertEquals(InetAddress.getByName("192.168.1.20"), endpoints.get(0).address());
        assertEquals(InetAddress.getByName("fd00::5"), endpoints.get(1).address());
        assertEquals(InetAddress.getByName("10.0.1.1"), endpoints.get(2).address());
        assertTrue(endpoints.stream().allMatch(endpoint -> endpoint.port() == 8989));
        assertTrue(DirectEndpointPolicy.fromJsonArray(null).isEmpty());
    }

    @Test
    public void receivedFileNamesCannotLeaveDownloads() {
        assertEquals("report.pdf", FileTransferStore.sanitizeFileName("report.pdf"));
        // Each slash becomes an underscore, so an absolute path flattens into a single name.
        assertEquals("_etc_passwd", FileTransferStore.sanitizeFileName("/etc/passwd"));
        // Backslashes become underscores while the dots between them stay, giving "_.._x".
        assertEquals("_.._x", FileTransferStore.sanitizeFileName("\\..\\x"));
        // Leading dots are stripped, so the result cannot be a hidden or parent-relative name.
        assertEquals("bashrc", FileTransferStore.sanitizeFileName("..bashrc"));
        // Both the drive colon and the backslash become underscores.
        assertEquals("C__x", FileTransferStore.sanitizeFileName("C:\\x"));
        // A name of only spaces and dots reduces to nothing and falls back to FALLBACK_NAME.
        assertEquals(FileTransferStore.FALLBACK_NAME, FileTransferStore.sanitizeFileName(" .. "));
        // A 300-character name is cut to exactly MAX_NAME_CHARS.
        assertEquals(FileTransferStore.MAX_NAME_CHARS,
                FileTransferStore.sanitizeFileName("a".repeat(300)).length());
    }
}
