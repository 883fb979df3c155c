/*
 * Builds the request maps for creating, joining, polling and leaving a direct meeting, and
 * strictly checks the server's response maps before turning them into View or Created records.
 * create and join validate their arguments and return unmodifiable maps. created and view demand
 * an exact key set, the PROFILE string, a nine-digit code, non-nil lowercase UUIDs, a bounded
 * title and a millisecond UTC end time. status and leave copy fields from a View that was already
 * checked, and left confirms that a leave response echoes that exact request. Every failed check
 * throws the same IOException, so a caller cannot tell which rule failed.
 */
package com.dratara.app;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

final class DirectMeetingLifecycleReceipt63 {
    /**
     * Compared against both the "profile" field and, for ADMITTED responses, the
     * "clientRegistrationProfile63" field.
     */
    static final String PROFILE = "DIRECT_FIRST_WEBRTC_DTLS_SRTP_MESH63";

    static final class View {
        final String code; final String meetingId; final String selfAccountId; final String attendanceId;
        final String admissionEpoch; final String state; final String title; final String endsAt;
        final boolean host; final boolean duplicate; final long endsAtMillis;
        /**
         * Only view calls this, after it has checked every field, so the String and Boolean casts
         * cannot fail and host and duplicate cannot unbox null.
         */
        private View(Map<String, Object> raw, long endsAtMillis) {
            code = (String) raw.get("code"); meetingId = (String) raw.get("meetingId");
            selfAccountId = (String) raw.get("selfAccountId"); attendanceId = (String) raw.get("attendanceId");
            admissionEpoch = (String) raw.get("admissionEpoch"); state = (String) raw.get("state");
            title = (String) raw.get("title"); endsAt = (String) raw.get("endsAt");
            host = (Boolean) raw.get("host"); duplicate = (Boolean) raw.get("duplicate");
            this.endsAtMillis = endsAtMillis;
        }
        /**
         * Returns a fixed label, so none of the identifiers appear in string output.
         */
        @Override public String toString() { return "Direct63View[DATA_NOT_MEDIA_AUTHORITY]"; }
    }

    /**
     * firstPasscode is null when the server marked the creation as a duplicate.
     */
    static final class Created {
        final View view; final String firstPasscode;
        private Created(View view, String firstPasscode) { this.view = view; this.firstPasscode = firstPasscode; }
        @Override public String toString() { return "CreatedMeetingReceiptData[REDACTED_NOT_AN_OPENING]"; }
    }

    private DirectMeetingLifecycleReceipt63() { }

    /**
     * The title is length-checked before trimming, so 120 characters of padding pass the length
     * check but then fail as empty. The revision cap 9_007_199_254_740_991 is the largest integer
     * a double holds exactly.
     */
    static Map<String, Object> create(String requestId, String companyId, long revision, String title,
            String endsAt) throws IOException {
        requireUuid(requestId); requireUuid(companyId); String actualTitle = text(title, 120).trim();
        if (actualTitle.isEmpty() || revision < 1L || revision > 9_007_199_254_740_991L) throw invalid();
        // The parsed millis are discarded; the call only rejects a malformed endsAt, and the
        // original string is what gets sent.
        utcMillis(text(endsAt, 24));
        return object("protocol", 1, "requestId", requestId, "companyId", companyId,
                "expectedHostPolicyRevision", revision, "title", actualTitle, "waitingRoom", true,
                "endsAt", endsAt);
    }

    /**
     * Because of operator precedence, the passcode test reads duplicate ? hasPasscode :
     * (!hasPasscode || not a String || not six digits).
     */
    static Created created(Map<String, Object> raw, String expectedRequestId, String expectedTitle,
            String expectedEndsAt, long now) throws IOException {
        if (raw == null || !(raw.get("duplicate") instanceof Boolean)) throw invalid();
        // The copy leaves the caller's map untouched, and removing "passcode" lets view apply its
        // normal key set, which has no passcode key.
        Map<String, Object> view = new LinkedHashMap<>(raw); boolean hasPasscode = view.containsKey("passcode");
        Object passcode = view.remove("passcode"); boolean duplicate = (Boolean) raw.get("duplicate");
        // A first creation must carry a six-digit passcode; a duplicate must not carry one at all.
        if (duplicate ? hasPasscode : !hasPasscode || !(passcode instanceof String)
                || !((String) passcode).matches("[0-9]{6}")) throw invalid();
        // The claimed code is read from the response itself, so this only checks its nine-digit
        // format. The request id must match, and no previous View is compared.
        View created = view(view, text(raw.get("code"), 9), expectedRequestId, null, now);
        // Title and end time must equal the expected values exactly, with no trimming, so pass the
        // same trimmed title that create sent.
        if (!created.host || !"ADMITTED".equals(created.state) || !expectedTitle.equals(created.title)
                || !expectedEndsAt.equals(created.endsAt)) throw invalid();
        return new Created(created, hasPasscode ? (String) passcode : null);
    }

    static Map<String, Object> join(String requestId, String code, String passcode) throws IOException {
        // The passcode may hold up to 12 UTF-16 units of any well-formed text. Only its length and
        // encoding are checked, not its digits.
        requireUuid(requestId); requireCode(code); text(passcode, 12);
        return object("protocol", 1, "requestId", requestId, "code", code, "passcode", passcode);
    }

    static Map<String, Object> status(View originalJoin) throws IOException {
        if (originalJoin == null) throw invalid();
        return object("protocol", 1, "code", originalJoin.code, "attendanceId", originalJoin.attendanceId);
    }

    static Map<String, Object> leave(String requestId, View originalJoin) throws IOException {
        requireUuid(requestId); if (originalJoin == null) throw invalid();
        // The admission epoch comes from the given View, and left later requires the server to
        // echo it unchanged.
        return object("protocol", 1, "requestId", requestId, "code", originalJoin.code,
                "attendanceId", originalJoin.attendanceId, "expectedAdmissionEpoch",
                originalJoin.admissionEpoch);
    }

    static View view(Map<String, Object> raw, String claimedCode, String expectedRequestId,
            View previous, long now) throws IOException {
        // state is read before the key check because it decides whether
        // clientRegistrationProfile63 belongs to the required key set.
        if (raw == null || now < 0L) throw invalid(); requireCode(claimedCode);
        Object neutralState = raw.get("state");
        if (!"WAITING".equals(neutralState) && !"ADMITTED".equals(neutralState)) throw invalid();
        Set<String> keys = keys("protocol", "profile", "code", "meetingId", "title", "host",
                "selfAccountId", "state", "attendanceId", "admissionEpoch", "endsAt", "duplicate",
                "frameCapability", "backupCapability");
        if (expectedRequestId != null) { requireUuid(expectedRequestId); keys.add("requestId");
            if (!expectedRequestId.equals(raw.get("requestId"))) throw invalid(); }
        if ("ADMITTED".equals(neutralState)) { keys.add("clientRegistrationProfile63");
            if (!PROFILE.equals(raw.get("clientRegistrationProfile63"))) throw invalid(); }
        // The key set must match exactly: 14 fixed keys, plus requestId when one is expected, plus
        // clientRegistrationProfile63 when ADMITTED. Any extra or missing key rejects the
        // response.
        if (!raw.keySet().equals(keys) || !one(raw.get("protocol")) || !PROFILE.equals(raw.get("profile"))
                || !claimedCode.equals(raw.get("code")) || !(raw.get("host") instanceof Boolean)
                || !(raw.get("duplicate") instanceof Boolean)
                || !"UNAVAILABLE".equals(raw.get("frameCapability"))
                || !"UNAVAILABLE".equals(raw.get("backupCapability"))) throw invalid();
        for (String name : new String[]{"meetingId", "selfAccountId", "attendanceId", "admissionEpoch"}) requireUuid(raw.get(name));
        // Surrounding whitespace is kept in the View's title, but a title that is only whitespace
        // is rejected.
        String actualTitle = text(raw.get("title"), 120); if (actualTitle.trim().isEmpty()) throw invalid();
        long endsAtMillis = utcMillis(text(raw.get("endsAt"), 24));
        View view = new View(raw, endsAtMillis);
        // The admission epoch may only change on the WAITING -> ADMITTED transition.
        if (previous != null && (!previous.code.equals(view.code) || !previous.meetingId.equals(view.meetingId)
                || !previous.selfAccountId.equals(view.selfAccountId) || !previous.attendanceId.equals(view.attendanceId)
                || previous.host != view.host || !previous.endsAt.equals(view.endsAt)
                || ("ADMITTED".equals(previous.state) && !"ADMITTED".equals(view.state))
                || ((!"WAITING".equals(previous.state) || !"ADMITTED".equals(view.state))
                        && !previous.admissionEpoch.equals(view.admissionEpoch)))) throw invalid();
        return view;
    }

    static void left(Map<String, Object> raw, Map<String, Object> exactRequest) throws IOException {
        // Exactly ten keys are required. left must be TRUE, transportStopAcknowledged must be
        // FALSE, and duplicate may be either Boolean.
        if (raw == null || exactRequest == null || !raw.keySet().equals(keys("protocol", "profile", "code",
                "requestId", "attendanceId", "expectedAdmissionEpoch", "left", "duplicate",
                "frameCapability", "transportStopAcknowledged"))
                || !one(raw.get("protocol")) || !PROFILE.equals(raw.get("profile")) || !Boolean.TRUE.equals(raw.get("left"))
                || !(raw.get("duplicate") instanceof Boolean) || !"UNAVAILABLE".equals(raw.get("frameCapability"))
                || !Boolean.FALSE.equals(raw.get("transportStopAcknowledged"))) throw invalid();
        // Each echoed identifier must equal the request map built by leave, which ties the
        // response to that exact request id and admission epoch.
        for (String name : new String[]{"code", "requestId", "attendanceId", "expectedAdmissionEpoch"}) {
            if (!Objects.equals(exactRequest.get(name), raw.get(name))) throw invalid();
        }
    }

    /**
     * True only for a known, first-attempt answer of 400 with "invalid_meeting_direct_request" or
     * 403 with "meeting_direct_access_denied". The same 403 on attempt 2 returns false.
     */
    static boolean definitiveInitialRejection(int statusCode, String neutralCode, int attempts, boolean unknown) {
        return !unknown && attempts == 1 && ((statusCode == 400 && "invalid_meeting_direct_request".equals(neutralCode))
                || (statusCode == 403 && "meeting_direct_access_denied".equals(neutralCode)));
    }

    /**
     * A Double 1.0 or the String "1" fails, because only Integer or Long values are accepted.
     */
    private static boolean one(Object value) { return (value instanceof Integer || value instanceof Long) && ((Number) value).longValue() == 1L; }
    static void requireCode(Object value) throws IOException { if (!(value instanceof String) || !((String) value).matches("[0-9]{9}")) throw invalid(); }
    /**
     * Only lowercase hyphenated UUIDs pass, and the all-zero nil UUID is rejected.
     */
    static void requireUuid(Object value) throws IOException { if (!(value instanceof String)
            || !((String) value).matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
            || "00000000-0000-0000-0000-000000000000".equals(value)) throw invalid(); }
    /**
     * max counts UTF-16 units. NUL characters and unpaired surrogates are rejected: a high
     * surrogate in the last position makes ++index reach the length and throw.
     */
    private static String text(Object value, int max) throws IOException { if (!(value instanceof String)) throw invalid();
        String text = (String) value; if (text.length() > max || text.indexOf('\0') >= 0) throw invalid();
        for (int index = 0; index < text.length(); index++) { char c = text.charAt(index);
            if (Character.isHighSurrogate(c)) { if (++index >= text.length() || !Character.isLowSurrogate(text.charAt(index))) throw invalid(); }
            else if (Character.isLowSurrogate(c)) throw invalid(); }
        return text; }
    /**
     * The regex alone would accept a month of 13. The non-lenient parse, full-length consumption
     * and exact round-trip through format reject such values, and times before the Unix epoch are
     * refused.
     */
    private static long utcMillis(String value) throws IOException { if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")) throw invalid();
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT); format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC")); ParsePosition position = new ParsePosition(0); Date parsed = format.parse(value, position);
        if (parsed == null || position.getIndex() != value.length() || !format.format(parsed).equals(value) || parsed.getTime() < 0L) throw invalid();
        return parsed.getTime(); }
    private static Set<String> keys(String... values) { return new HashSet<>(Arrays.asList(values)); }
    /**
     * entries alternates key and value. Insertion order is kept, and the result cannot be
     * modified.
     */
    private static Map<String, Object> object(Object... entries) { Map<String, Object> object = new LinkedHashMap<>(); for (int i = 0; i < entries.length; i += 2) { object.put((String) entries[i], entries[i + 1]); } return Collections.unmodifiableMap(object); }
    /**
     * One message for every rule, so no response detail leaks through the exception.
     */
    private static IOException invalid() { return new IOException("Original direct meeting lifecycle response was not confirmed"); }
}
