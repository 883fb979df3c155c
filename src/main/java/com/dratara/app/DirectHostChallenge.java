/*
 * Checks the JSON challenge a direct Host sends back and keeps its device id, nonce and expiry
 * only when every rule holds. A broken rule and a JSON parse error both surface as an IOException.
 */
package com.dratara.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Validated version 1 challenge returned by a direct Host. */
final class DirectHostChallenge {
    final String deviceId, hostNonce;
    final long expiresAtMillis;

    private DirectHostChallenge(String device, String nonce, long expires) {
        deviceId = device; hostNonce = nonce; expiresAtMillis = expires;
    }

    static DirectHostChallenge parse(String body, String originalDeviceId, long now) throws IOException {
        try {
            if (body == null || body.isEmpty() || body.length() > 4096)
                throw new IOException("The direct Host returned an invalid challenge");
            JSONObject root = new JSONObject(body);
            if (root.optInt("challengeVersion", -1) != 1)
                throw new IOException("The direct Host challenge version is unsupported");
            String device = root.optString("deviceId", "");
            String nonce = root.optString("hostNonce", "");
            long expires = root.optLong("expiresAt", -1L);
            // The reply must name the same device the request was for; constantEquals returns
            // false when either side is null.
            if (!constantEquals(originalDeviceId, device))
                throw new IOException("The direct Host challenge belongs to another device");
            try {
                // The nonce must decode to exactly 32 bytes, and a decoding error raised as
                // IllegalArgumentException becomes the same IOException.
                if (Base64Url.decode(nonce).length != 32)
                    throw new IOException("The direct Host challenge nonce is invalid");
            } catch (IllegalArgumentException e) {
                throw new IOException("The direct Host challenge nonce is invalid", e);
            }
            // Expiry must be in the future and at most five minutes (300,000 ms) ahead: with now =
            // 1,000,000 it must lie in (1,000,000, 1,300,000].
            if (expires <= now || expires > now + 5L * 60L * 1_000L)
                throw new IOException("The direct Host challenge is expired or unreasonable");
            return new DirectHostChallenge(device, nonce, expires);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("The direct Host returned an invalid challenge", e);
        }
    }

    private static boolean constantEquals(String first, String second) {
        if (first == null || second == null) return false;
        return MessageDigest.isEqual(
                first.getBytes(StandardCharsets.UTF_8),
                second.getBytes(StandardCharsets.UTF_8));
    }
}
