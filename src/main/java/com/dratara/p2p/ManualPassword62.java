package com.dratara.p2p;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The host's connection password offered alongside a saved-account capability. */
public final class ManualPassword62 {
    private ManualPassword62() {}

    /**
     * Normalises the supplied password as the host stores its own (spaces and dashes dropped,
     * upper case) and compares in constant time. No stored password matches nothing.
     */
    public static boolean matches(String expectedNormalized, String supplied) {
        if (expectedNormalized == null || expectedNormalized.isEmpty() || supplied == null) {
            return false;
        }
        String normalized = supplied.replace(" ", "").replace("-", "").toUpperCase(Locale.US);
        return MessageDigest.isEqual(expectedNormalized.getBytes(StandardCharsets.UTF_8),
                normalized.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Allows MAX_ATTEMPTS attempts per device and subject in any WINDOW; attempts are counted
     * whether they succeed or not. At most MAX_KEYS pairs are tracked, the least recently used
     * dropped first.
     */
    public static final class Limiter {
        static final int MAX_ATTEMPTS = 5;
        static final long WINDOW_NANOS = TimeUnit.MINUTES.toNanos(1);
        static final int MAX_KEYS = 256;

        private final LinkedHashMap<String, ArrayDeque<Long>> attempts =
                new LinkedHashMap<>(16, 0.75f, true);

        public synchronized boolean allow(String deviceId, String subject, long nanoTime) {
            String key = deviceId + '\n' + subject;
            ArrayDeque<Long> recent = attempts.computeIfAbsent(key, ignored -> new ArrayDeque<>());
            while (!recent.isEmpty() && nanoTime - recent.peekFirst() >= WINDOW_NANOS) {
                recent.pollFirst();
            }
            boolean allowed = recent.size() < MAX_ATTEMPTS;
            if (allowed) recent.addLast(nanoTime);
            Iterator<Map.Entry<String, ArrayDeque<Long>>> oldest = attempts.entrySet().iterator();
            while (attempts.size() > MAX_KEYS && oldest.hasNext()) {
                oldest.next();
                oldest.remove();
            }
            return allowed;
        }
    }
}
