package com.dratara.p2p;

import java.io.IOException;
import java.util.Locale;

/**
 * Checks that a browser's WebRTC description opens a data channel and nothing else: one
 * application section over UDP/DTLS/SCTP, ICE credentials, a SHA-256 certificate fingerprint and
 * the DTLS role an offer or an answer must take. No audio or video section is ever accepted.
 */
public final class WebRtcDataDescription {
    static final int MAX_SDP_CHARS = 16 * 1024;
    private static final String FINGERPRINT =
            "sha-256 [0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){31}";

    private WebRtcDataDescription() {}

    /**
     * Returns the description's certificate fingerprint as upper-case colon-separated hex (the
     * form WebRtcSelectedPair compares). An offer must leave the DTLS role open (actpass); an
     * answer must pick one (active or passive).
     */
    public static String require(String sdp, boolean offer) throws IOException {
        if (sdp == null || sdp.isEmpty() || sdp.length() > MAX_SDP_CHARS
                || !sdp.startsWith("v=0")) {
            throw invalid();
        }
        int media = 0;
        String fingerprint = null;
        boolean ufrag = false, pwd = false, sctpPort = false;
        String setup = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.isEmpty()) continue;
            if (line.length() < 2 || line.charAt(1) != '=') throw invalid();
            if (line.startsWith("m=")) {
                media++;
                if (!line.matches("m=application [0-9]{1,5} UDP/DTLS/SCTP webrtc-datachannel")) {
                    throw invalid();
                }
            } else if (line.startsWith("a=fingerprint:")) {
                String value = line.substring("a=fingerprint:".length()).trim();
                if (!value.matches(FINGERPRINT)) throw invalid();
                String hex = value.substring("sha-256 ".length()).toUpperCase(Locale.ROOT);
                // One certificate: a repeated fingerprint must be the same one.
                if (fingerprint != null && !fingerprint.equals(hex)) throw invalid();
                fingerprint = hex;
            } else if (line.startsWith("a=setup:")) {
                String value = line.substring("a=setup:".length()).trim();
                if (setup != null && !setup.equals(value)) throw invalid();
                setup = value;
            } else if (line.startsWith("a=ice-ufrag:")) {
                ufrag = line.length() > "a=ice-ufrag:".length();
            } else if (line.startsWith("a=ice-pwd:")) {
                pwd = line.length() > "a=ice-pwd:".length();
            } else if (line.startsWith("a=sctp-port:")) {
                sctpPort = line.substring("a=sctp-port:".length()).trim().matches("[0-9]{1,5}");
            }
        }
        boolean roleAllowed = offer ? "actpass".equals(setup)
                : "active".equals(setup) || "passive".equals(setup);
        if (media != 1 || fingerprint == null || !ufrag || !pwd || !sctpPort || !roleAllowed) {
            throw invalid();
        }
        return fingerprint;
    }

    /** A plain STUN server URL, stun:host:port, with a DNS name or IPv4 literal. */
    public static void requireStun(String stunUrl) throws IOException {
        if (stunUrl == null || !stunUrl.matches("stun:[A-Za-z0-9.-]{1,253}:[0-9]{1,5}")) {
            throw new IOException("Invalid WebRTC STUN server");
        }
        int port = Integer.parseInt(stunUrl.substring(stunUrl.lastIndexOf(':') + 1));
        if (port < 1 || port > 65535) throw new IOException("Invalid WebRTC STUN server");
    }

    private static IOException invalid() {
        return new IOException("Invalid WebRTC data-channel description");
    }
}
