/*
 * Validates and builds the data for a guest-host enrollment exchange. originalRequest63 checks
 * each field and builds a newline-joined canonical string. requireSameOriginalResponse63 checks
 * that the server's reply repeats the device id, token and key hash. canonicalBytes63 accepts only
 * canonical unpadded base64url within a decoded byte-length range. RequestData63 holds the checked
 * values and builds the request body once a proof is supplied.
 */
package com.dratara.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class PersonalGuestEnrollmentWire63 {
    private PersonalGuestEnrollmentWire63() {
    }

    static RequestData63 originalRequest63(
            String deviceId,
            String instanceId,
            String appVersion,
            String token,
            String publicKey,
            String keyHash,
            long timestamp,
            String nonce,
            long now
    ) throws Exception {
        // Device id must be exactly 9 digits, instance id 8 to 96 characters, app version 1 to 40
        // characters with no control characters, and the timestamp within 120,000 ms of now in
        // either direction.
        if (deviceId == null || !deviceId.matches("[0-9]{9}")
                || instanceId == null || !instanceId.matches("[A-Za-z0-9._-]{8,96}")
                || appVersion == null || appVersion.isEmpty() || appVersion.length() > 40
                || appVersion.codePoints().anyMatch(Character::isISOControl)
                || timestamp < 1 || now < 1
                || timestamp < now - 120_000L || timestamp > now + 120_000L) {
            throw held();
        }
        // The token must decode to exactly 32 bytes and the public key to 80 to 192 bytes; the
        // nonce and key hash are only checked for form here.
        byte[] tokenBytes = canonicalBytes63(token, 32, 32);
        byte[] keyBytes = canonicalBytes63(publicKey, 80, 192);
        canonicalBytes63(nonce, 16, 32);
        canonicalBytes63(keyHash, 32, 32);
        // The key hash must equal the base64url SHA-256 of the decoded public key, compared with
        // MessageDigest.isEqual.
        byte[] expected = Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(keyBytes))
                .getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, keyHash.getBytes(StandardCharsets.US_ASCII))) throw held();
        // The canonical string carries this hash of the token, not the token itself.
        String proofHash =
                Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(tokenBytes));
        String canonical = "FRONT-SUPPORT-GUEST-HOST/2\nENROLL\n" + deviceId + "\n" +
                instanceId + "\n" + appVersion + "\n" + timestamp + "\n" + nonce + "\n" +
                keyHash + "\n" + proofHash;
        // Zeroes the decoded token bytes; the token string is still kept in RequestData63.
        Arrays.fill(tokenBytes, (byte) 0);
        return new RequestData63(deviceId, instanceId, appVersion, token, publicKey,
                keyHash, timestamp, nonce, canonical);
    }

    static void requireSameOriginalResponse63(
            Map<String, Object> reply,
            RequestData63 original
    ) throws Exception {
        if (original == null) throw held();
        AndroidManualPreauthWire63.exact(reply, "deviceId", "deviceToken",
                "tokenType", "identityKeyHash");
        String deviceId = AndroidManualPreauthWire63.text(reply, "deviceId");
        String token = AndroidManualPreauthWire63.text(reply, "deviceToken");
        String keyHash = AndroidManualPreauthWire63.text(reply, "identityKeyHash");
        // Both values must be canonical 32-byte encodings before they are compared.
        canonicalBytes63(token, 32, 32);
        canonicalBytes63(keyHash, 32, 32);
        // Device id must match, token type must be GUEST_HOST, and token and key hash must equal
        // the request's values byte for byte.
        if (!original.device.equals(deviceId)
                || !"GUEST_HOST".equals(AndroidManualPreauthWire63.text(reply, "tokenType"))
                || !MessageDigest.isEqual(original.token.getBytes(StandardCharsets.US_ASCII),
                token.getBytes(StandardCharsets.US_ASCII))
                || !MessageDigest.isEqual(original.keyHash.getBytes(StandardCharsets.US_ASCII),
                keyHash.getBytes(StandardCharsets.US_ASCII))) {
            throw held();
        }
    }

    static byte[] canonicalBytes63(String value, int minimum, int maximum) throws IOException {
        // The cap is the unpadded base64 length of maximum bytes: for 32, (128 + 2) / 3 = 43
        // characters; for 192, (768 + 2) / 3 = 256.
        if (value == null || value.length() > (maximum * 4 + 2) / 3
                || !value.matches("[A-Za-z0-9_-]+"))
            throw held();
        byte[] bytes;
        try {
            bytes = Base64Url.decode(value);
        } catch (IllegalArgumentException cause) {
            throw held();
        }
        // Re-encoding must reproduce the input exactly, so two strings that differ only in unused
        // trailing bits cannot decode to the same bytes.
        if (bytes.length < minimum || bytes.length > maximum
                || !Base64Url.encode(bytes).equals(value))
            throw held();
        return bytes;
    }

    private static IOException held() {
        return new IOException(
                "Original personal Host enrollment data is invalid; no enrollment or reset occurred");
    }

    /**
     * Built only by originalRequest63 through the private constructor, so every instance holds
     * values that passed its checks.
     */
    static final class RequestData63 {
        private final String device, instance, version, token, publicKey, keyHash, nonce, canonical;
        private final long timestamp;

        private RequestData63(String device, String instance, String version, String token,
                              String publicKey, String keyHash, long timestamp, String nonce,
                              String canonical) {
            this.device = device;
            this.instance = instance;
            this.version = version;
            this.token = token;
            this.publicKey = publicKey;
            this.keyHash = keyHash;
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.canonical = canonical;
        }

        String canonical63() {
            return canonical;
        }

        String device63() {
            return device;
        }

        String token63() {
            return token;
        }

        String keyHash63() {
            return keyHash;
        }

        long timestamp63() {
            return timestamp;
        }

        /**
         * The proof must be canonical base64url decoding to 60 to 80 bytes.
         */
        Map<String, Object> originalBody63(String proof) throws IOException {
            byte[] bytes = canonicalBytes63(proof, 60, 80);
            if (bytes.length < 60) throw held();
            // LinkedHashMap keeps the keys in insertion order, and the map is returned
            // unmodifiable.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("deviceId", device);
            body.put("instanceId", instance);
            body.put("appVersion", version);
            body.put("bootstrapToken", token);
            body.put("hostIdentityPublicKey", publicKey);
            body.put("timestamp", timestamp);
            body.put("nonce", nonce);
            body.put("proof", proof);
            return Collections.unmodifiableMap(body);
        }

        @Override
        public String toString() {
            // Fixed text, so logging the object exposes no field.
            return "OriginalPersonalGuestEnrollmentData63[REDACTED_NOT_AUTHORITY]";
        }
    }
}
