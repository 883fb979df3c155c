/*
 * Validates one page of a Host's company list, given as already decoded maps and lists, and
 * returns its companies and next cursor or throws an IOException. Every object must carry exactly
 * the expected key set, numbers must be boxed Integer or Long, and the page header must match
 * fixed protocol, profile, mode and meaning values with mediaEnabled false. Company ids must be
 * non-zero lowercase UUIDs in strictly ascending order after the requested cursor, so pages chain
 * by passing nextCursor back in as requestedCursor.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Strict v1 eligible Host company pages. */
final class DirectHostCompanyPage63 {
    static final String MEANING = "ELIGIBLE_NAMED_HOST_COMPANY_EXPECTATIONS_REQUIRE_FRESH_CREATE";
    private static final Set<String> PAGE = keys("protocol", "profile", "mode", "companies", "nextCursor", "meaning", "mediaEnabled");
    private static final Set<String> COMPANY = keys("companyId", "name", "policyRevision");
    final List<Company> companies; final String nextCursor;

    private DirectHostCompanyPage63(List<Company> companies, String nextCursor) {
        this.companies = Collections.unmodifiableList(new ArrayList<>(companies)); this.nextCursor = nextCursor;
    }

    static DirectHostCompanyPage63 parse(Object value, String requestedCursor) throws IOException {
        // An empty cursor asks for the first page and any other must be a UUID; because an empty
        // string sorts before every id, the first row then passes the ordering test.
        if (requestedCursor == null || !requestedCursor.isEmpty() && !uuid(requestedCursor)) throw invalid();
        Map<?, ?> page = object(value, PAGE);
        if (integer(page.get("protocol")) != 1 || !"DIRECT_FIRST_WEBRTC_DTLS_SRTP_MESH63".equals(page.get("profile"))
                || !"DIRECT63_PRODUCTION".equals(page.get("mode"))
                || !MEANING.equals(page.get("meaning")) || !Boolean.FALSE.equals(page.get("mediaEnabled"))
                || !(page.get("companies") instanceof List)) throw invalid();
        List<?> companies = (List<?>) page.get("companies");
        String next = text(page.get("nextCursor"));
        if (companies.size() > 100 || !next.isEmpty() && !uuid(next)) throw invalid();
        List<Company> result = new ArrayList<>(); String previous = requestedCursor;
        for (Object rowValue : companies) {
            Map<?, ?> row = object(rowValue, COMPANY);
            String id = text(row.get("companyId")); String name = text(row.get("name"));
            long revision = integer(row.get("policyRevision"));
            // Each id must sort after the one before it (or after the cursor), policyRevision must
            // lie between 1 and 2^53 - 1, and the name must be 1 to 500 chars long.
            if (!uuid(id) || id.compareTo(previous) <= 0 || revision < 1 || revision > 9_007_199_254_740_991L
                    || name.length() < 1 || name.length() > 500) throw invalid();
            // Scans the name one UTF-16 unit at a time: control characters and unpaired surrogates
            // reject the page, and a name made only of whitespace fails because visible stays
            // false. A well-formed surrogate pair counts as visible, and the index skips past its
            // low half.
            boolean visible = false;
            for (int i = 0; i < name.length(); i++) {
                char ch = name.charAt(i);
                if (Character.isISOControl(ch)) throw invalid();
                if (Character.isHighSurrogate(ch)) {
                    if (++i >= name.length() || !Character.isLowSurrogate(name.charAt(i))) throw invalid();
                    visible = true;
                } else if (Character.isLowSurrogate(ch)) throw invalid();
                else if (!Character.isWhitespace(ch)) visible = true;
            }
            if (!visible) throw invalid();
            result.add(new Company(id, name, revision)); previous = id;
        }
        // A non-empty next cursor must sort after the requested cursor and not before the last
        // returned id; on an empty page previous is still requestedCursor.
        if (!next.isEmpty() && (next.compareTo(requestedCursor) <= 0 || next.compareTo(previous) < 0)) throw invalid();
        return new DirectHostCompanyPage63(result, next);
    }
    /**
     * Key sets are compared whole, so a missing or an extra key both fail.
     */
    private static Map<?, ?> object(Object value, Set<String> keys) throws IOException {
        if (!(value instanceof Map<?, ?>) || !((Map<?, ?>) value).keySet().equals(keys)) throw invalid();
        return (Map<?, ?>) value;
    }
    private static long integer(Object value) throws IOException {
        if (!(value instanceof Integer) && !(value instanceof Long)) throw invalid();
        return ((Number) value).longValue();
    }
    private static String text(Object value) throws IOException {
        if (!(value instanceof String)) throw invalid();
        return (String) value;
    }
    private static boolean uuid(String value) {
        return value != null && value.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                && !"00000000-0000-0000-0000-000000000000".equals(value);
    }
    private static Set<String> keys(String... values) { return new HashSet<>(Arrays.asList(values)); }
    private static IOException invalid() { return new IOException("Original eligible Host company page was not confirmed"); }

    static final class Company {
        final String id, name; final long revision;
        private Company(String id, String name, long revision) { this.id = id; this.name = name; this.revision = revision; }
        /**
         * Returns a fixed label, so logging a company shows no id, name or revision.
         */
        @Override public String toString() { return "HostCompanyData[NOT_SELECTED_NOT_ENTITLED]"; }
    }
}
