/*
 * Validates one decoded page of peer locators and turns it into an immutable list plus a
 * continuation cursor. Any deviation throws the same IllegalArgumentException. parse checks its
 * own arguments first, then the exact page key set and fixed header values, then each row's key
 * set, ids and name, and finally ties nextCursor to the last row. Pages chain together: the caller
 * passes the previous page's cursor as expectedAfter, and every row id must sort strictly above
 * it, so a row cannot reappear on a later page.
 */
package com.dratara.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Immutable, strictly validated peer locator page. It is not authority. */
final class DirectPeerPage63 {
    private static final String PROFILE = "DIRECT_FIRST_WEBRTC_DTLS_SRTP_MESH63";
    /**
     * Key sets are compared with equals, so a page or row with any missing or extra key is
     * refused.
     */
    private static final Set<String> PAGE = keys("protocol","profile","code","registrationId",
            "peers","nextCursor","meaning","mediaEnabled");
    private static final Set<String> ROW = keys("registrationId","accountId","attendanceId",
            "admissionEpoch","name");

    /**
     * Wrapped as unmodifiable in the constructor; nextCursor is empty on the final page.
     */
    final List<Locator> peers;
    final String nextCursor;

    private DirectPeerPage63(List<Locator> peers, String nextCursor) {
        this.peers = Collections.unmodifiableList(peers);
        this.nextCursor = nextCursor;
    }

    /**
     * expectedAfter is empty for the first page, and because "" sorts before every id, the first
     * row then only has to be a valid id.
     */
    static DirectPeerPage63 parse(Object value, String expectedCode, String ownRegistrationId,
                                  String expectedAfter) {
        if (expectedCode == null || !expectedCode.matches("[0-9]{9}")
                || !uuid(ownRegistrationId)
                || expectedAfter == null || (!expectedAfter.isEmpty() && !uuid(expectedAfter)))
            throw invalid();
        Map<?, ?> object = object(value, PAGE);
        Object protocol = object.get("protocol");
        // Only Integer or Long pass, so a decoded 1.0 Double is refused even though its value is
        // 1.
        if (!(protocol instanceof Integer) && !(protocol instanceof Long)) throw invalid();
        if (((Number) protocol).longValue() != 1 || !PROFILE.equals(object.get("profile"))
                || !expectedCode.equals(object.get("code"))
                || !ownRegistrationId.equals(object.get("registrationId"))
                || !"TARGET_ID_DATA_REQUIRES_FRESH_PAIR_AUTHORIZATION".equals(object.get("meaning"))
                || !Boolean.FALSE.equals(object.get("mediaEnabled"))
                || !(object.get("peers") instanceof List<?>)
                || !(object.get("nextCursor") instanceof String)) throw invalid();
        List<?> array = (List<?>) object.get("peers");
        String next = (String) object.get("nextCursor");
        if (array.size() > 100 || (!next.isEmpty() && !uuid(next))) throw invalid();
        List<Locator> parsed = new ArrayList<>();
        String previous = expectedAfter;
        for (Object item : array) {
            Map<?, ?> row = object(item, ROW);
            for (String key : Arrays.asList("registrationId","accountId","attendanceId","admissionEpoch"))
                if (!uuid(row.get(key))) throw invalid();
            String id = (String) row.get("registrationId");
            Object name = row.get("name");
            // Rows must be in strictly ascending registrationId order and may never carry the
            // caller's own id; a duplicate fails because compareTo returns 0. Names must be
            // non-blank, at most 500 chars and free of ISO control characters.
            if (id.equals(ownRegistrationId) || id.compareTo(previous) <= 0 ||
                    !(name instanceof String) || ((String) name).trim().isEmpty() ||
                    ((String) name).length() > 500 || ((String) name).codePoints().anyMatch(Character::isISOControl))
                throw invalid();
            parsed.add(new Locator(row));
            previous = id;
        }
        // A cursor is only legal after a full page and must equal the last row's id. For example,
        // 100 rows ending in id X require nextCursor X, while 99 rows require an empty cursor.
        if (!next.isEmpty() && (parsed.size() != 100 || !next.equals(previous))) throw invalid();
        return new DirectPeerPage63(parsed, next);
    }

    private static boolean uuid(Object value) {
        // Accepts only the lowercase hex 8-4-4-4-12 form, so an uppercase id is refused.
        return value instanceof String && ((String) value).matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                && !value.equals("00000000-0000-0000-0000-000000000000");
    }
    private static Map<?, ?> object(Object value, Set<String> fields) {
        if (!(value instanceof Map<?, ?>) || !((Map<?, ?>) value).keySet().equals(fields)) throw invalid();
        return (Map<?, ?>) value;
    }
    private static Set<String> keys(String... fields) { return new HashSet<>(Arrays.asList(fields)); }
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid direct peer locator page");
    }

    /**
     * Fields are cast without checks because parse validated every key before construction.
     * toString prints a fixed label, so logging a Locator never exposes its ids or name.
     */
    static final class Locator {
        final String registrationId, accountId, attendanceId, admissionEpoch, name;
        private Locator(Map<?, ?> row) {
            registrationId = (String) row.get("registrationId");
            accountId = (String) row.get("accountId");
            attendanceId = (String) row.get("attendanceId");
            admissionEpoch = (String) row.get("admissionEpoch");
            name = (String) row.get("name");
        }
        @Override public String toString() { return "DirectPeerLocator[NOT_AUTHORITY]"; }
    }
}
