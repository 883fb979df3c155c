/*
 * Checks a map of WebRTC statistics, keyed by stat id, to prove a single DTLS-connected transport
 * whose remote certificate matches an expected SHA-256 fingerprint and whose selected candidate
 * pair is nominated and uses no relay. requireDirect finds the one qualifying transport and
 * follows its certificate and candidate-pair references through the same map. It passes each
 * candidate to candidate for the type check. Any failed check throws IOException, and success
 * returns the selected pair id.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/** Bounded statistics check that the selected ICE pair is direct and authenticated. */
public final class WebRtcSelectedPair {
    private WebRtcSelectedPair() {}

    public record Stat(String type, Map<String, Object> members) {}

    public static String requireDirect(
            Map<String, Stat> stats,
            String expectedRemoteCertificateFingerprint) throws IOException {
        String selected = null;
        // The expected fingerprint must be the uppercase form, 32 hex pairs joined by colons,
        // because the reported one is upper-cased and then compared exactly.
        if (expectedRemoteCertificateFingerprint == null
                || !expectedRemoteCertificateFingerprint.matches(
                        "([0-9A-F]{2}:){31}[0-9A-F]{2}")) {
            throw new IOException("Invalid expected WebRTC certificate fingerprint");
        }
        if (stats == null || stats.isEmpty() || stats.size() > 256) {
            throw new IOException("Invalid WebRTC statistics bound");
        }
        for (Stat stat : stats.values()) {
            // Non-transport stats, and transports that are not connected or lack a selected pair
            // id, are skipped rather than rejected; only a second qualifying transport is an
            // error.
            if (stat == null || !"transport".equals(stat.type())) continue;
            Map<String, Object> values = stat.members();
            if (values == null || values.size() > 64
                    || !"connected".equals(values.get("dtlsState"))
                    || !(values.get("selectedCandidatePairId") instanceof String id)
                    || id.isEmpty() || id.length() > 256) continue;
            if (selected != null) throw new IOException("Ambiguous WebRTC transport");
            if (!(values.get("remoteCertificateId") instanceof String certificateId)
                    || certificateId.isEmpty() || certificateId.length() > 256) {
                throw new IOException("WebRTC remote certificate is not proved");
            }
            Stat certificate = stats.get(certificateId);
            if (certificate == null || !"certificate".equals(certificate.type())
                    || certificate.members() == null || certificate.members().size() > 64
                    || !"sha-256".equals(certificate.members().get("fingerprintAlgorithm"))
                    || !(certificate.members().get("fingerprint") instanceof String fp)
                    || !fp.matches("([0-9A-Fa-f]{2}:){31}[0-9A-Fa-f]{2}")
                    || !expectedRemoteCertificateFingerprint.equals(
                            fp.toUpperCase(Locale.ROOT))) {
                throw new IOException("WebRTC certificate differs from authenticated description");
            }
            selected = id;
        }
        // Reached when no transport qualified.
        if (selected == null) throw new IOException("WebRTC selected pair is not proved");
        Stat pair = stats.get(selected);
        // The pair must be in the succeeded state and have nominated set to Boolean TRUE; a string
        // "true" does not pass.
        if (pair == null || !"candidate-pair".equals(pair.type())
                || pair.members() == null || pair.members().size() > 64
                || !"succeeded".equals(pair.members().get("state"))
                || !Boolean.TRUE.equals(pair.members().get("nominated"))) {
            throw new IOException("WebRTC selected pair is not nominated");
        }
        candidate(stats, pair.members().get("localCandidateId"), "local-candidate");
        candidate(stats, pair.members().get("remoteCandidateId"), "remote-candidate");
        return selected;
    }

    private static void candidate(
            Map<String, Stat> stats,
            Object id,
            String expectedType) throws IOException {
        if (!(id instanceof String key) || key.isEmpty() || key.length() > 256) {
            throw new IOException("Invalid WebRTC candidate reference");
        }
        Stat stat = stats.get(key);
        if (stat == null || !expectedType.equals(stat.type()) || stat.members() == null
                || stat.members().size() > 64) {
            throw new IOException("Invalid WebRTC candidate statistics");
        }
        Object type = stat.members().get("candidateType");
        Object protocol = stat.members().get("protocol");
        // Only host, server-reflexive and peer-reflexive candidates over udp or tcp pass; any
        // other type, including relay, or a missing field throws.
        if (("host".equals(type) || "srflx".equals(type) || "prflx".equals(type))
                && ("udp".equals(protocol) || "tcp".equals(protocol))) {
            return;
        }
        throw new IOException("A non-relay WebRTC candidate pair is required");
    }
}
