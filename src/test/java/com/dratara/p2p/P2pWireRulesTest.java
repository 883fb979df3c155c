/*
 * Checks what three wire-facing pieces accept and refuse. P2pCandidate turns a candidate into a
 * map and back, and rejects malformed fields. WebRtcDataDescription checks browser session
 * descriptions and STUN URLs. ManualPassword62 compares passwords after normalising them and
 * counts attempts in a limiter. The with helper copies a valid candidate map and overrides one
 * key, so each rejected case differs from the accepted one in a single field. The limiter is given
 * explicit nanosecond timestamps instead of reading a clock.
 */
package com.dratara.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** What peers and the service may put on the wire: candidates, browser descriptions, manual passwords. */
public class P2pWireRulesTest {
    @Test
    public void candidatesTravelAsUdpIpLiteralsOnly() {
        // toMap writes SERVER_REFLEXIVE as "srflx" and adds a "udp" transport, and fromMap must
        // rebuild a candidate equal to this one.
        P2pCandidate candidate = new P2pCandidate("srflx", P2pCandidate.Type.SERVER_REFLEXIVE,
                "198.51.100.7", 40_000, 100L);
        Map<String, Object> wire = candidate.toMap();
        assertEquals("srflx", wire.get("type"));
        assertEquals("udp", wire.get("transport"));
        assertEquals(candidate, P2pCandidate.fromMap(wire));
        // An IPv6 literal is accepted, and a port that arrives as the double 9.0 is read as 9
        // because it has no fraction. The 1.5 case below shows that a fractional port is refused.
        assertEquals(P2pCandidate.Type.HOST, P2pCandidate.fromMap(
                with(new P2pCandidate("h", P2pCandidate.Type.HOST, "fd00::1", 9, 1L).toMap(),
                        "port", 9.0)).type());
        // Each map changes one key of the valid wire map: a TCP transport, an unknown type name, a
        // host name instead of an IP literal, a scoped link-local IPv6 address, ports 0 and 70000
        // outside 1..65535, a fractional port, a negative priority, and a foundation containing a
        // space.
        for (Map<String, Object> bad : java.util.List.of(
                with(wire, "transport", "tcp"), with(wire, "type", "relay"),
                with(wire, "address", "stun.example"), with(wire, "address", "fe80::1%wlan0"),
                with(wire, "port", 0), with(wire, "port", 70_000), with(wire, "port", 1.5),
                with(wire, "priority", -1), with(wire, "foundation", "a b"))) {
            // The map is the assertion message, so a failure names the variant that was wrongly
            // accepted.
            assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> P2pCandidate.fromMap(bad));
        }
    }

    /**
     * 32 colon-separated hex pairs, the length of a SHA-256 digest, in mixed case so the test can
     * see that require returns it upper-cased.
     */
    private static final String FINGERPRINT = "ab:CD:ef:01:23:45:67:89:ab:cd:ef:01:23:45:67:89"
            + ":ab:cd:ef:01:23:45:67:89:ab:cd:ef:01:23:45:67:89";

    /**
     * Builds a minimal description from the caller's media line plus ICE credentials, fingerprint,
     * setup role, mid and SCTP port, with CRLF line ends. Passing two lines as media yields a
     * description with two media sections.
     */
    private static String sdp(String media, String setup) {
        return "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + media + "\r\n"
                + "c=IN IP4 0.0.0.0\r\na=ice-ufrag:abcd\r\na=ice-pwd:efghijklmnopqrstuvwxyz12\r\n"
                + "a=fingerprint:sha-256 " + FINGERPRINT + "\r\na=setup:" + setup + "\r\n"
                + "a=mid:0\r\na=sctp-port:5000\r\n";
    }

    @Test
    public void browserDescriptionsOpenOneDataChannelWithTheirRole() throws IOException {
        String data = "m=application 9 UDP/DTLS/SCTP webrtc-datachannel";
        assertEquals(FINGERPRINT.toUpperCase(java.util.Locale.ROOT),
                WebRtcDataDescription.require(sdp(data, "actpass"), true));
        WebRtcDataDescription.require(sdp(data, "active"), false);
        assertThrows(IOException.class, () -> WebRtcDataDescription.require(sdp(data, "active"), true));
        assertThrows(IOException.class, () -> WebRtcDataDescription.require(sdp(data, "actpass"), false));
        // A valid data section is still refused once an audio section is added.
        assertThrows(IOException.class, () -> WebRtcDataDescription.require(
                sdp(data + "\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111", "actpass"), true));
        // The same description with sha-1 in place of sha-256 is refused.
        assertThrows(IOException.class, () -> WebRtcDataDescription.require(
                sdp(data, "actpass").replace("sha-256", "sha-1"), true));
        // A stun: URL with port 3478 passes, while a turn: scheme or port 0 throws IOException.
        WebRtcDataDescription.requireStun("stun:stun.example:3478");
        assertThrows(IOException.class, () -> WebRtcDataDescription.requireStun("turn:stun.example:3478"));
        assertThrows(IOException.class, () -> WebRtcDataDescription.requireStun("stun:stun.example:0"));
    }

    @Test
    public void manualPasswordMatchesNormalisedAndIsRateLimitedPerDeviceAndSubject() {
        // Matching ignores case, hyphens and spaces in the typed value, and an empty password
        // never matches, even an empty entry.
        assertTrue(ManualPassword62.matches("ABCD2345EFGH", "abcd-2345 efgh"));
        assertFalse(ManualPassword62.matches("ABCD2345EFGH", "ABCD2345EFGX"));
        assertFalse(ManualPassword62.matches("", ""));
        // Attempts are counted per pair of device ID and subject. The first MAX_ATTEMPTS calls
        // pass, and the next one at start+10 ns is refused. At that same instant another subject
        // or another device still passes, and one minute later in nanoseconds the original pair
        // passes again.
        ManualPassword62.Limiter limiter = new ManualPassword62.Limiter();
        long start = 1_000L;
        for (int i = 0; i < ManualPassword62.Limiter.MAX_ATTEMPTS; i++) {
            assertTrue(limiter.allow("123456789", "subject", start + i));
        }
        assertFalse(limiter.allow("123456789", "subject", start + 10));
        assertTrue(limiter.allow("123456789", "other", start + 10));
        assertTrue(limiter.allow("987654321", "subject", start + 10));
        assertTrue(limiter.allow("123456789", "subject", start + TimeUnit.MINUTES.toNanos(1)));
    }

    /**
     * Copies into a LinkedHashMap so the shared wire map stays unchanged and its key order is
     * kept.
     */
    private static Map<String, Object> with(Map<String, Object> map, String key, Object value) {
        Map<String, Object> copy = new LinkedHashMap<>(map);
        copy.put(key, value);
        return copy;
    }
}
