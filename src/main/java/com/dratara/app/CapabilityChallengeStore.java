/*
 * Issues 32-byte random nonces, Base64Url-encoded, each bound to a device ID and a client address
 * key. Each nonce can later be consumed once if the device ID and address match and it has not
 * expired. Issuing is limited to 12 per address within a fixed 60-second window that starts at the
 * first issue. Both maps are bounded: challenges by evicting the oldest insertion, rate windows by
 * evicting the least recently used key. Every access is synchronized on the instance, and expired
 * entries are pruned at the start of each issue and consume.
 */
package com.dratara.app;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks only one-use random nonces, rate-limited per client address.
 */
final class CapabilityChallengeStore {
    static final int MAX_CHALLENGES = 64;
    static final int MAX_CLIENT_WINDOWS = 128;
    static final int MAX_ISSUES_PER_WINDOW = 12;
    static final long CHALLENGE_TTL_MS = 60_000L;
    static final long RATE_WINDOW_MS = 60_000L;
    static final int NONCE_BYTES = 32;

    private final SecureRandom random = new SecureRandom();
    /**
     * Insertion order, so the first key is always the oldest issued challenge.
     */
    private final LinkedHashMap<String, Challenge> challenges = new LinkedHashMap<>();
    /**
     * Access order (third argument true), so get and put move a key to the end and the first key
     * is the least recently used client.
     */
    private final LinkedHashMap<String, RateWindow> rateWindows = new LinkedHashMap<>(16, 0.75f, true);

    static final class IssuedChallenge {
        final String deviceId;
        final String hostNonce;
        final long expiresAtMillis;

        IssuedChallenge(String deviceId, String hostNonce, long expiresAtMillis) {
            this.deviceId = deviceId;
            this.hostNonce = hostNonce;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    static final class RateLimitException extends Exception {
        private RateLimitException() {
            super("Capability challenge rate limit exceeded");
        }
    }

    /**
     * A null address becomes an empty key, which the overload below rejects with
     * IllegalArgumentException.
     */
    synchronized IssuedChallenge issue(String deviceId, InetAddress remoteAddress,
                                       long nowMillis) throws RateLimitException {
        byte[] nonceBytes = new byte[NONCE_BYTES];
        random.nextBytes(nonceBytes);
        return issue(deviceId, addressKey(remoteAddress), nowMillis, nonceBytes);
    }

    /**
     * A challenge is removed only on a full match; a mismatched attempt leaves it usable until it
     * expires.
     */
    synchronized boolean consume(String hostNonce, String deviceId,
                                 InetAddress remoteAddress, long nowMillis) {
        prune(nowMillis);
        Challenge challenge = challenges.get(hostNonce);
        // Device ID and address are compared with MessageDigest.isEqual over their UTF-8 bytes.
        if (challenge != null && challenge.expiresAtMillis > nowMillis
                && constantEquals(challenge.deviceId, deviceId)
                && constantEquals(challenge.remoteAddress, addressKey(remoteAddress))) {
            challenges.remove(hostNonce);
            return true;
        }
        return false;
    }

    synchronized int challengeCountForTest() { return challenges.size(); }

    /**
     * Takes the nonce bytes directly, so a caller can supply fixed bytes; IssuedChallenge counts
     * are the same as in the random path.
     */
    synchronized IssuedChallenge issue(String deviceId, String clientAddressKey,
                                       long nowMillis, byte[] nonceBytes) throws RateLimitException {
        if (deviceId == null || !deviceId.matches("[0-9]{9}")
                || clientAddressKey == null || clientAddressKey.isEmpty()
                || nonceBytes == null || nonceBytes.length != NONCE_BYTES) {
            throw new IllegalArgumentException("Challenge inputs are invalid");
        }
        prune(nowMillis);
        RateWindow window = rateWindows.get(clientAddressKey);
        // A window started at 1000 ms is replaced at 61000 ms by a fresh one counting from zero.
        if (window == null || nowMillis - window.startedAtMillis >= RATE_WINDOW_MS) {
            window = new RateWindow(nowMillis, 0);
            rateWindows.put(clientAddressKey, window); // LRU insertion
        }
        // The thirteenth issue in one window throws; rejected attempts do not raise the count.
        if (window.count >= MAX_ISSUES_PER_WINDOW) throw new RateLimitException();
        window.count++;
        // Trimming happens after the put, so the client just served is the most recent entry and
        // is evicted last.
        trimRateWindows();
        String nonce = Base64Url.encode(nonceBytes);
        // The rate count has already been taken when a duplicate nonce is rejected here.
        if (challenges.containsKey(nonce)) throw new IllegalArgumentException("Challenge nonce collision");
        long expiresAt = nowMillis + CHALLENGE_TTL_MS;
        challenges.put(nonce, new Challenge(deviceId, clientAddressKey, expiresAt));
        // Removes the oldest challenges until at most 64 remain, even if they have not expired.
        while (challenges.size() > MAX_CHALLENGES) {
            Iterator<String> iterator = challenges.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
        return new IssuedChallenge(deviceId, nonce, expiresAt);
    }

    /**
     * Challenges expire when expiresAtMillis is at or before now; windows are dropped once 60000
     * ms have passed since they started.
     */
    private void prune(long nowMillis) {
        Iterator<Map.Entry<String, Challenge>> challengeIterator = challenges.entrySet().iterator();
        while (challengeIterator.hasNext()) {
            if (challengeIterator.next().getValue().expiresAtMillis <= nowMillis) challengeIterator.remove();
        }
        Iterator<Map.Entry<String, RateWindow>> rateIterator = rateWindows.entrySet().iterator();
        while (rateIterator.hasNext()) {
            if (nowMillis - rateIterator.next().getValue().startedAtMillis >= RATE_WINDOW_MS) {
                rateIterator.remove();
            }
        }
    }

    private void trimRateWindows() {
        while (rateWindows.size() > MAX_CLIENT_WINDOWS) {
            Iterator<String> iterator = rateWindows.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    private static String addressKey(InetAddress address) {
        return address == null ? "" : address.getHostAddress();
    }

    /**
     * MessageDigest.isEqual's time does not depend on where the bytes first differ; arrays of
     * different lengths compare false.
     */
    private static boolean constantEquals(String expected, String actual) {
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    private static final class Challenge {
        final String deviceId, remoteAddress; final long expiresAtMillis;
        Challenge(String deviceId, String remoteAddress, long expiresAtMillis) {
            this.deviceId = deviceId; this.remoteAddress = remoteAddress;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    private static final class RateWindow {
        final long startedAtMillis; int count;
        RateWindow(long startedAtMillis, int count) {
            this.startedAtMillis = startedAtMillis; this.count = count;
        }
    }
}
