/*
 * Builds a canonical byte encoding of an ICE request and turns a server receipt into an immutable
 * holder for one ICE server entry with three URLs, a username and a credential. Any input that
 * deviates is rejected with the same generic exception. Both canonical and checkedReceipt first
 * pass the caller's pair context through NativeDirectSdp63.exactContext. checkedReceipt then
 * matches the receipt's fields against that context, the request ids and the digest, and accepts
 * only a bare https origin. It ends with Data.requireCurrent, so a receipt that is already stale
 * never yields a Data. requireExactDisabledReceipt accepts only the exact "backup unavailable"
 * reply.
 */
package com.dratara.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class NativeDirectIceData63 {
    /**
     * Written as the first canonical field, so changing it changes every encoding.
     */
    private static final String DOMAIN = "FRONT-SUPPORT-DIRECT63-ICE-REQUEST/1";
    /**
     * The receipt's purpose must equal this string exactly.
     */
    private static final String PURPOSE = "CURRENT_ORIGINAL_PAIR_ICE_CONFIGURATION_NOT_MEDIA_PERMISSION";
    /**
     * This list's order is the order the context fields are written in; reordering or renaming a
     * key changes every canonical encoding.
     */
    private static final List<String> CONTEXT = Arrays.asList("code", "meetingId", "roomId", "generationId",
        "generationRevision", "serverIncarnation", "pairId", "expiresAt");
    /**
     * Written once for the source side and then again for the target side, in this order.
     */
    private static final List<String> CLIENT = Arrays.asList("registrationId", "accountId", "attendanceId",
        "admissionEpoch", "clientIncarnation", "keyIncarnation", "keyHash", "publicKey");

    private NativeDirectIceData63() {}

    // Length-prefixed UTF-8 fields in a fixed order: domain, ids, pair context, then both client sides.
    static byte[] canonical(String requestId, String registrationId, Map<String, Object> context) throws Exception {
        id(requestId);
        id(registrationId);
        Map<String, Object> exact = NativeDirectSdp63.exactContext(context);
        Map<String, Object> source = object(exact.get("source"));
        Map<String, Object> target = object(exact.get("target"));
        // The requester must be one of the two sides of the pair, matched by registrationId.
        if (!registrationId.equals(source.get("registrationId")) && !registrationId.equals(target.get("registrationId"))) {
            throw unavailable();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(out)) {
            field(data, DOMAIN);
            field(data, requestId);
            field(data, registrationId);
            for (String key : CONTEXT) {
                // String.valueOf turns a missing key into the four characters "null" instead of
                // failing.
                field(data, String.valueOf(exact.get(key)));
            }
            for (Map<String, Object> side : Arrays.asList(source, target)) {
                for (String key : CLIENT) {
                    field(data, String.valueOf(side.get(key)));
                }
            }
        }
        return out.toByteArray();
    }

    private static void field(DataOutputStream output, String value) throws Exception {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The prefix is the four-byte big-endian UTF-8 byte count, not the character count: "é" is
        // written as 0,0,0,2 followed by two bytes.
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    static void requireExactDisabledReceipt(Map<String, Object> value) throws Exception {
        // The key set must be exactly these two keys, with no extras.
        exact(value, "error", "message");
        if (!"direct_ice_backup_unavailable".equals(value.get("error"))
            || !"Authenticated ICE backup is not configured".equals(value.get("message"))) {
            throw unavailable();
        }
    }

    static Data checkedReceipt(Map<String, Object> value, String requestId, String registrationId,
                               Map<String, Object> context, String requestDigest,
                               String fixedOriginalOrigin, long originalWall,
                               long originalNanos, long wall, long nanos) throws Exception {
        id(requestId);
        id(registrationId);
        Map<String, Object> exact = NativeDirectSdp63.exactContext(context);
        exact(value, "protocol", "purpose", "requestId", "pairId", "registrationId", "requestDigest",
            "issuedAt", "expiresAt", "iceServers", "mediaPermission", "allocationStopConfirmed");
        long issuedAt = number(value, "issuedAt");
        long expiresAt = number(value, "expiresAt");
        // For example, issuedAt 10500 with expiresAt 250000 passes: the lifetime of 239500 ms is
        // at most 300000, expiresAt is a whole second and it must not pass the context's
        // expiresAt. The digest must be 64 uppercase hex characters.
        if (number(value, "protocol") != 1L
            || !PURPOSE.equals(value.get("purpose"))
            || !requestId.equals(value.get("requestId"))
            || !exact.get("pairId").equals(value.get("pairId"))
            || !registrationId.equals(value.get("registrationId"))
            || requestDigest == null || !requestDigest.matches("[A-F0-9]{64}")
            || !requestDigest.equals(value.get("requestDigest"))
            || !Boolean.FALSE.equals(value.get("mediaPermission"))
            || !Boolean.FALSE.equals(value.get("allocationStopConfirmed"))
            || issuedAt < 1L || expiresAt <= issuedAt
            || expiresAt - issuedAt > 300000L
            || expiresAt > number(exact, "expiresAt")
            || expiresAt % 1000L != 0L) {
            throw unavailable();
        }
        // The origin must be a bare https origin on one of the known hosts.
        URI origin = new URI(fixedOriginalOrigin);
        String expectedHost = origin.getHost();
        if (!"https".equals(origin.getScheme())
            || !Arrays.asList("app.example", "cloud.app.example").contains(expectedHost)
            || origin.getPort() != -1 || origin.getRawUserInfo() != null || origin.getRawQuery() != null
            || origin.getRawFragment() != null
            || origin.getRawPath() != null && !origin.getRawPath().isEmpty()) {
            throw unavailable();
        }
        // Exactly one server entry is accepted.
        List<?> servers = value.get("iceServers") instanceof List<?> ? (List<?>) value.get("iceServers") : null;
        if (servers == null || servers.size() != 1) throw unavailable();
        Map<String, Object> server = object(servers.get(0));
        exact(server, "urls", "username", "credential");
        String username = text(server, "username", 160);
        String credential = text(server, "credential", 28);
        // With expiresAt 250000 the username must be "250:<pairId>:<registrationId>". The
        // credential is 27 base64 characters plus one '='. Re-encoding the decoded bytes rejects
        // forms whose unused low bits in the last character are non-zero.
        if (!username.equals(expiresAt / 1000L + ":" + exact.get("pairId") + ":" + registrationId)
            || !credential.matches("[A-Za-z0-9+/]{27}=")
            || Base64.getDecoder().decode(credential).length != 20
            || !Base64.getEncoder().encodeToString(Base64.getDecoder().decode(credential)).equals(credential)) {
            throw unavailable();
        }
        List<?> rawUrls = server.get("urls") instanceof List<?>
            ? (List<?>) server.get("urls") : null;
        // The order is fixed: stun, turn over UDP, then turns over TCP.
        if (rawUrls == null || rawUrls.size() != 3) throw unavailable();
        List<String> safeUrls = new ArrayList<String>();
        String[] schemes = {"stun", "turn", "turns"};
        String[] suffixes = {"", "?transport=udp", "?transport=tcp"};
        for (int index = 0; index < schemes.length; index++) {
            Object url = rawUrls.get(index);
            if (!(url instanceof String) || ((String) url).length() > 160) throw unavailable();
            // Every URL must use the same host as the origin.
            String prefix = schemes[index] + ":" + expectedHost + ":";
            String suffix = suffixes[index];
            String raw = (String) url;
            if (!raw.startsWith(prefix) || !raw.endsWith(suffix)) throw unavailable();
            // "turn:host:3478?transport=udp" yields "3478". The regex forbids leading zeros and
            // more than five digits, and parseInt then caps the port at 65535.
            String port = raw.substring(prefix.length(), raw.length() - suffix.length());
            if (!port.matches("[1-9][0-9]{0,4}") || Integer.parseInt(port) > 65535) throw unavailable();
            safeUrls.add(raw);
        }
        Data data = new Data(safeUrls, username, credential,
            originalWall, originalNanos, issuedAt, expiresAt);
        data.requireCurrent(wall, nanos);
        return data;
    }

    private static void id(String value) throws Exception {
        // UUID.fromString throws IllegalArgumentException for non-UUID text, which escapes as is.
        // The round-trip comparison rejects uppercase or shortened forms, and the nil UUID is
        // refused.
        if (value == null || !UUID.fromString(value).toString().equals(value)
            || value.equals("00000000-0000-0000-0000-000000000000")) throw unavailable();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) throws Exception {
        if (!(value instanceof Map<?, ?>)) throw unavailable();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            if (!(entry.getKey() instanceof String)) throw unavailable();
            result.put((String) entry.getKey(), entry.getValue());
        }
        return result;
    }

    private static void exact(Map<String, Object> value, String... keys) throws Exception {
        // A null map, a missing key or an extra key all fail.
        if (value == null || !value.keySet().equals(new HashSet<String>(Arrays.asList(keys)))) throw unavailable();
    }

    private static long number(Map<String, Object> source, String key) throws Exception {
        Object value = source.get(key);
        if (!(value instanceof Number)) throw unavailable();
        // Accepts only whole, non-negative numbers up to 2^53−1: 1.5 gives longValue 1 and 1.0 ≠
        // 1.5, so it is rejected, and NaN or infinity fails the finiteness check.
        double decimal = ((Number) value).doubleValue();
        long integer = ((Number) value).longValue();
        if (!Double.isFinite(decimal) || decimal != (double) integer
            || integer < 0L || integer > 9007199254740991L) throw unavailable();
        return integer;
    }

    private static String text(Map<String, Object> source, String key, int maximum) throws Exception {
        Object value = source.get(key);
        // The limit counts UTF-16 chars, not bytes.
        if (!(value instanceof String) || ((String) value).length() > maximum) throw unavailable();
        return (String) value;
    }

    private static Exception unavailable() {
        // Every rejection carries this one message, so callers cannot tell which check failed.
        return new Exception("Original authenticated ICE configuration unavailable");
    }

    /**
     * Holds the accepted URLs and credentials together with the clock readings needed to re-check
     * freshness later. toString is redacted so the credential stays out of logs.
     */
    static final class Data {
        final List<String> urls;
        final String username;
        final String credential;
        /**
         * originalWall and originalNanos are the caller's wall and monotonic readings taken at the
         * original request.
         */
        private final long originalWall, originalNanos, issuedAt, expiresAt;

        private Data(List<String> urls, String username, String credential,
                     long originalWall, long originalNanos, long issuedAt, long expiresAt) {
            this.urls = Collections.unmodifiableList(new ArrayList<String>(urls));
            this.username = username;
            this.credential = credential;
            this.originalWall = originalWall;
            this.originalNanos = originalNanos;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
        }

        // Checks both the wall clock and the monotonic clock against the receipt's lifetime.
        void requireCurrent(long wall, long nanos) throws Exception {
            // With a lifetime of 239500 ms, allocatedNanos is 239500000000, and the monotonic time
            // since originalNanos must stay below it. The wall clock must lie in [originalWall,
            // expiresAt), and issuedAt may be at most 1000 ms ahead of wall.
            long elapsed = nanos - originalNanos;
            long allocatedNanos = (expiresAt - issuedAt) * 1000000L;
            if (wall < originalWall || issuedAt > wall + 1000L || wall >= expiresAt
                || elapsed < 0L || expiresAt - issuedAt < 1L
                || expiresAt - issuedAt > 300000L
                || elapsed >= allocatedNanos) throw unavailable();
        }

        /**
         * Leaves out the URLs, username and credential.
         */
        @Override public String toString() {
            return "OriginalIceData63[REDACTED_NOT_MEDIA_AUTHORITY]";
        }
    }
}
