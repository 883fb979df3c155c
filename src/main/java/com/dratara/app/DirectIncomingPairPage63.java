/*
 * Validates one page of incoming pair offers for a registration, given as decoded maps and lists,
 * and returns locators with their expiry plus a next cursor. It throws IllegalArgumentException
 * and also binds the page to the caller's nine-digit code and registration id. Pair ids must be
 * strictly ascending after the requested cursor, each offer must come from another registration,
 * and each must expire within the next five minutes.
 */
package com.dratara.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Untrusted v1 incoming pair locator lists. */
final class DirectIncomingPairPage63 {
    static final String PROFILE = "DIRECT_FIRST_WEBRTC_DTLS_SRTP_MESH63";
    static final String MEANING = "OFFERED_PAIR_ID_DATA_REQUIRES_FRESH_SIGNED_READ";
    static final int MAXIMUM_ROWS = 100;
    private static final long MAXIMUM_LIFETIME_MILLIS = 5L * 60L * 1_000L;
    private static final Set<String> PAGE = keys("protocol", "profile", "code", "registrationId", "incoming", "nextCursor", "meaning", "mediaEnabled");
    private static final Set<String> ROW = keys("pairId", "sourceRegistrationId", "expiresAt");
    final List<Locator> pairs; final String nextCursor;
    private DirectIncomingPairPage63(List<Locator> pairs, String nextCursor) {
        this.pairs = Collections.unmodifiableList(new ArrayList<>(pairs)); this.nextCursor = nextCursor;
    }
    static DirectIncomingPairPage63 parse(Object value, String originalCode, String originalRegistrationId,
            String requestedCursor, long nowMillis) {
        // Caller inputs are checked before the payload: the code must be exactly nine digits, the
        // registration id a non-zero UUID, and nowMillis positive and no higher than a fixed
        // limit.
        if (originalCode == null || !originalCode.matches("[0-9]{9}") || !uuid(originalRegistrationId)
                || requestedCursor == null || !requestedCursor.isEmpty() && !uuid(requestedCursor)
                || nowMillis <= 0 || nowMillis > 9_223_372_036_854_475_807L) throw invalid();
        Map<?, ?> page = object(value, PAGE);
        // The page must echo the exact code and registration id it was asked for, so a reply meant
        // for another registration is rejected.
        if (number(page.get("protocol")) != 1 || !PROFILE.equals(page.get("profile")) || !originalCode.equals(page.get("code"))
                || !originalRegistrationId.equals(page.get("registrationId")) || !MEANING.equals(page.get("meaning"))
                || !Boolean.FALSE.equals(page.get("mediaEnabled"))) throw invalid();
        Object rowsValue = page.get("incoming"); Object cursorValue = page.get("nextCursor");
        if (!(rowsValue instanceof List<?>) || !(cursorValue instanceof String)) throw invalid();
        List<?> rows = (List<?>)rowsValue; String nextCursor = (String)cursorValue;
        if (rows.size() > MAXIMUM_ROWS || !nextCursor.isEmpty() && !uuid(nextCursor)) throw invalid();
        List<Locator> result = new ArrayList<>(); String previous = requestedCursor;
        for (Object rowValue : rows) {
            Map<?, ?> row = object(rowValue, ROW);
            String pairId = text(row.get("pairId")); String source = text(row.get("sourceRegistrationId"));
            long expiresAt = number(row.get("expiresAt"));
            // Rejects offers from the caller's own registration and ids out of order; with
            // nowMillis = 1,000,000, expiresAt must lie in (1,000,000, 1,300,000].
            if (!uuid(pairId) || !uuid(source) || source.equals(originalRegistrationId)
                    || pairId.compareTo(previous) <= 0 || expiresAt <= nowMillis
                    || expiresAt - nowMillis > MAXIMUM_LIFETIME_MILLIS) throw invalid();
            result.add(new Locator(pairId, source, expiresAt)); previous = pairId;
        }
        // Same chaining rule as the rows: the next cursor sorts after the requested cursor and not
        // before the last pair id.
        if (!nextCursor.isEmpty() && (nextCursor.compareTo(requestedCursor) <= 0 || nextCursor.compareTo(previous) < 0)) throw invalid();
        return new DirectIncomingPairPage63(result, nextCursor);
    }
    private static Map<?, ?> object(Object value, Set<String> expected) {
        if (!(value instanceof Map<?, ?>)) throw invalid();
        Map<?, ?> map = (Map<?, ?>)value; if (!map.keySet().equals(expected)) throw invalid(); return map;
    }
    private static long number(Object value) {
        // Only boxed Long or Integer count, so a Double such as 1.0 is refused.
        if (!(value instanceof Long) && !(value instanceof Integer)) throw invalid();
        return ((Number)value).longValue();
    }
    private static String text(Object value) { if (!(value instanceof String)) throw invalid(); return (String)value; }
    private static boolean uuid(String value) { return value != null && !value.equals("00000000-0000-0000-0000-000000000000") && value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"); }
    private static Set<String> keys(String... names) { return new HashSet<>(Arrays.asList(names)); }
    private static IllegalArgumentException invalid() { return new IllegalArgumentException("Invalid incoming pair locator data"); }
    /**
     * Fixed labels here and in Locator keep pair and registration ids out of logs.
     */
    @Override public String toString() { return "IncomingPairPage[NOT_AUTHORITY_NOT_MEDIA]"; }
    static final class Locator {
        final String pairId, sourceRegistrationId; final long expiresAt;
        private Locator(String pairId, String sourceRegistrationId, long expiresAt) {
            this.pairId = pairId; this.sourceRegistrationId = sourceRegistrationId; this.expiresAt = expiresAt;
        }
        @Override public String toString() { return "IncomingPairLocator[NOT_AUTHORITY_NOT_MEDIA]"; }
    }
}
