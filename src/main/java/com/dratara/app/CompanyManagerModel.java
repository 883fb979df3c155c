/*
 * Validates JSON responses about a company's managed-access settings and turns them into immutable
 * value types. profile checks a settings response field by field, including each pending join
 * request, and builds a Profile; enableReceipt and reviewReceipt only check a reply's shape and
 * throw if it is wrong. Owner and Scope pair a manager's token, company and role with a generation
 * number, and their current methods report whether a stored value still matches the live session
 * while the app is in the foreground. Every validation failure raises the same IOException from
 * invalid(), so callers cannot tell which check failed.
 */
package com.dratara.app;

import com.android.tools.r8.RecordTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CompanyManagerModel {
    /**
     * Settings for one company as seen by one manager role; when built by profile(), requests is
     * an unmodifiable list of distinct accounts.
     */
    static final class Profile extends RecordTag {
        private final String companyId, role, companyCode;
        private final boolean managed, canApproveAdmin;
        private final List<Request> requests;
        Profile(String companyId, String role, boolean managed, String companyCode, boolean canApproveAdmin,
                List<Request> requests) { this.companyId = companyId; this.role = role; this.managed = managed;
            this.companyCode = companyCode; this.canApproveAdmin = canApproveAdmin; this.requests = requests; }
        public String companyId() { return companyId; } public String role() { return role; }
        public boolean managed() { return managed; } public String companyCode() { return companyCode; }
        public boolean canApproveAdmin() { return canApproveAdmin; } public List<Request> requests() { return requests; }
        /**
         * An unmanaged company answers false for every account, even when its request list has
         * entries.
         */
        boolean pending(String accountId) { if (!managed) return false;
            for (Request request : requests) if (request.accountId().equals(accountId)) return true; return false; }
        @Override public final boolean equals(Object o) {
            if (!(o instanceof Profile)) return false; Profile other = (Profile) o;
            return managed == other.managed && canApproveAdmin == other.canApproveAdmin
                && Objects.equals(companyId, other.companyId) && Objects.equals(role, other.role)
                && Objects.equals(companyCode, other.companyCode) && Objects.equals(requests, other.requests); }
        @Override public final int hashCode() {
            return ((((Boolean.hashCode(managed) * 31 + Boolean.hashCode(canApproveAdmin)) * 31
                + Objects.hashCode(companyId)) * 31 + Objects.hashCode(role)) * 31
                + Objects.hashCode(companyCode)) * 31 + Objects.hashCode(requests); }
        @Override public final String toString() {
            return "Profile[companyId=" + companyId + ", role=" + role + ", managed=" + managed + ", companyCode="
                + companyCode + ", canApproveAdmin=" + canApproveAdmin + ", requests=" + requests + "]"; }
    }
    /**
     * Binds an Owner to a generation; construction fails when the owner is null.
     */
    static final class Scope extends RecordTag {
        private final Owner owner; private final long generation;
        Scope(Owner owner, long generation) { if (owner == null) throw new IllegalArgumentException("An original manager is required");
            this.owner = owner; this.generation = generation; }
        public Owner owner() { return owner; } public long generation() { return generation; }
        /**
         * True only in the foreground, with an Owner equal to this one in token, company, role and
         * generation, and with this scope's own generation equal to epoch.
         */
        boolean current(Owner candidate, long epoch, boolean foreground) {
            return foreground && owner.equals(candidate) && generation == epoch; }
        @Override public final boolean equals(Object o) {
            if (!(o instanceof Scope)) return false; Scope other = (Scope) o;
            return generation == other.generation && Objects.equals(owner, other.owner); }
        @Override public final int hashCode() { return Long.hashCode(generation) * 31 + Objects.hashCode(owner); }
        @Override public final String toString() { return "Scope[owner=" + owner + ", generation=" + generation + "]"; }
    }
    /**
     * The constructor rejects a blank token, a company id that is not a lowercase UUID, or a role
     * other than OWNER or ADMIN, so every Owner holds a manager identity.
     */
    static final class Owner extends RecordTag {
        private final String token, companyId, role; private final long generation;
        Owner(String token, String companyId, String role, long generation) {
            if (CompanyManagedCreation.blank(token) || !uuid(companyId) || !manager(role))
                throw new IllegalArgumentException("An original company manager is required");
            this.token = token; this.companyId = companyId; this.role = role; this.generation = generation; }
        public String token() { return token; } public String companyId() { return companyId; }
        public String role() { return role; } public long generation() { return generation; }
        /**
         * Every field must match the candidate values and the app must be in the foreground; a
         * changed token or a bumped epoch makes the owner stale.
         */
        boolean current(String candidate, String company, String candidateRole, long epoch, boolean foreground) {
            return foreground && token.equals(candidate) && companyId.equals(company) && role.equals(candidateRole)
                && generation == epoch; }
        @Override public final boolean equals(Object o) {
            if (!(o instanceof Owner)) return false; Owner other = (Owner) o;
            return generation == other.generation && Objects.equals(token, other.token)
                && Objects.equals(companyId, other.companyId) && Objects.equals(role, other.role); }
        /**
         * Hashes the same four fields that equals compares, so equal owners get equal hashes.
         */
        @Override public final int hashCode() { return OwnerHash.hash(generation, token, companyId, role); }
        @Override public final String toString() {
            return "Owner[token=" + token + ", companyId=" + companyId + ", role=" + role
                + ", generation=" + generation + "]"; }
    }
    /**
     * One pending join request; requestedMillis holds requestedAt as parsed by timestamp().
     */
    static final class Request extends RecordTag {
        private final String accountId, email, displayName, requestedAt; private final long requestedMillis;
        Request(String accountId, String email, String displayName, String requestedAt, long requestedMillis) {
            this.accountId = accountId; this.email = email; this.displayName = displayName;
            this.requestedAt = requestedAt; this.requestedMillis = requestedMillis; }
        public String accountId() { return accountId; } public String email() { return email; }
        public String displayName() { return displayName; } public String requestedAt() { return requestedAt; }
        public long requestedMillis() { return requestedMillis; }
        @Override public final boolean equals(Object o) {
            if (!(o instanceof Request)) return false; Request other = (Request) o;
            return requestedMillis == other.requestedMillis && Objects.equals(accountId, other.accountId)
                && Objects.equals(email, other.email) && Objects.equals(displayName, other.displayName)
                && Objects.equals(requestedAt, other.requestedAt); }
        @Override public final int hashCode() {
            return (((Long.hashCode(requestedMillis) * 31 + Objects.hashCode(accountId)) * 31
                + Objects.hashCode(email)) * 31 + Objects.hashCode(displayName)) * 31 + Objects.hashCode(requestedAt); }
        @Override public final String toString() {
            return "Request[accountId=" + accountId + ", email=" + email + ", displayName=" + displayName
                + ", requestedAt=" + requestedAt + ", requestedMillis=" + requestedMillis + "]"; }
    }
    private CompanyManagerModel() {}
    /**
     * Checks the top-level fields first, then each request in array order, and builds the Profile
     * only if everything passes; the first failed check throws.
     */
    static Profile profile(JSONObject response, String companyId, String role) throws IOException {
        // The response must have exactly these seven keys, no more and no fewer, and must echo the
        // caller's company id and role.
        if (!uuid(companyId) || !manager(role) || !keys(response, "companyId", "role", "managed", "companyCode",
                "canEnableManaged", "canApproveAdmin", "requests") || !companyId.equals(response.opt("companyId"))
                || !role.equals(response.opt("role")) || !(response.opt("managed") instanceof Boolean))
            throw invalid();
        boolean managed = (Boolean) response.opt("managed");
        Object codeValue = response.opt("companyCode");
        // A managed company carries a code; an unmanaged one carries an empty code.
        if (!(codeValue instanceof String) || !(managed ? ((String) codeValue).matches("[A-HJ-NP-Z2-9]{8}")
                : ((String) codeValue).isEmpty()))
            throw invalid();
        // Both capability flags must equal whether the role is OWNER, so an ADMIN response with
        // either flag true is rejected; more than 1000 requests is also rejected.
        if (!(response.opt("canEnableManaged") instanceof Boolean)
                || (Boolean) response.opt("canEnableManaged") != role.equals("OWNER")
                || !(response.opt("canApproveAdmin") instanceof Boolean)
                || (Boolean) response.opt("canApproveAdmin") != role.equals("OWNER")
                || !(response.opt("requests") instanceof JSONArray)
                || ((JSONArray) response.opt("requests")).length() > 1000) throw invalid();
        JSONArray items = (JSONArray) response.opt("requests");
        Set<String> accounts = new HashSet<>();
        List<Request> requests = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // An element that is not an object yields null, which keys() rejects.
            JSONObject entry = items.optJSONObject(i);
            Object accountValue;
            // Each entry needs exactly five keys, a lowercase UUID account id not seen earlier in
            // the array, status PENDING, an email of at most 254 characters and a display name of
            // at most 80, both non-blank and free of control characters.
            if (!keys(entry, "accountId", "email", "displayName", "status", "requestedAt")
                    || !((accountValue = entry.opt("accountId")) instanceof String)
                    || !uuid((String) accountValue) || !accounts.add((String) accountValue)
                    || !"PENDING".equals(entry.opt("status"))
                    || !(entry.opt("email") instanceof String) || !text((String) entry.opt("email"), 254)
                    || !(entry.opt("displayName") instanceof String) || !text((String) entry.opt("displayName"), 80)
                    || !(entry.opt("requestedAt") instanceof String)) throw invalid();
            String requestedAt = (String) entry.opt("requestedAt");
            // timestamp() can throw here, so one malformed requestedAt rejects the whole response.
            requests.add(new Request((String) accountValue, (String) entry.opt("email"),
                    (String) entry.opt("displayName"), requestedAt, timestamp(requestedAt)));
        }
        return new Profile(companyId, role, managed, (String) codeValue, (Boolean) response.opt("canApproveAdmin"),
                java.util.Collections.unmodifiableList(requests));
    }
    /**
     * Accepts only a reply for the same company that reports managed as true, a well-formed code
     * and the company-wide approved-role policy; changed may be either value.
     */
    static void enableReceipt(JSONObject response, String companyId) throws IOException {
        if (!uuid(companyId) || !keys(response, "companyId", "companyCode", "managed", "changed", "accessPolicy")
                || !companyId.equals(response.opt("companyId"))
                || !(response.opt("companyCode") instanceof String)
                || !((String) response.opt("companyCode")).matches("[A-HJ-NP-Z2-9]{8}")
                || !Boolean.TRUE.equals(response.opt("managed"))
                || !(response.opt("changed") instanceof Boolean)
                || !"APPROVED_ROLE_COMPANY_WIDE".equals(response.opt("accessPolicy"))) throw invalid();
    }
    /**
     * The status must match the decision that was sent, APPROVED when approved and REJECTED
     * otherwise; updated may be true or false.
     */
    static void reviewReceipt(JSONObject response, boolean approved) throws IOException {
        if (!keys(response, "updated", "status") || !(response.opt("updated") instanceof Boolean)
                || !(approved ? "APPROVED" : "REJECTED").equals(response.opt("status"))) throw invalid();
    }
    /**
     * A manager may assign TECHNICIAN or VIEWER, only an OWNER may also assign ADMIN, and no one
     * may assign OWNER; for example an ADMIN assigning ADMIN gets false.
     */
    static boolean allowedRole(String actorRole, String role) {
        return manager(actorRole) && ("TECHNICIAN".equals(role) || "VIEWER".equals(role)
            || actorRole.equals("OWNER") && "ADMIN".equals(role));
    }
    static boolean manager(String role) { return "OWNER".equals(role) || "ADMIN".equals(role); }
    /**
     * Accepts only the 8-4-4-4-12 layout in lowercase hex, so an id with uppercase letters or
     * braces fails.
     */
    static boolean uuid(String value) {
        return value != null && value.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"); }
    /**
     * Pages hold 50 items and count is capped at 1000; for a count of 120 there are three pages,
     * page 2 starts at 100 and page 3 throws, while a count of 0 still allows page 0.
     */
    static int pageStart(int count, int page) {
        if (count < 0 || count > 1000 || page < 0
                || page >= Math.max(1, (count + 49) / 50)) throw new IllegalArgumentException("Invalid request page");
        return page * 50;
    }
    /**
     * Converts a UTC instant in the UTC pattern's format to epoch milliseconds, throwing invalid()
     * for a malformed or out-of-range field.
     */
    static long timestamp(String value) throws IOException {
        java.util.regex.Matcher matcher = UTC.matcher(value == null ? "" : value);
        if (!matcher.matches()) throw invalid();
        try {
            java.util.GregorianCalendar calendar = new java.util.GregorianCalendar(
                java.util.TimeZone.getTimeZone("UTC"), java.util.Locale.ROOT);
            // Moving the Julian-to-Gregorian cutover to the earliest instant applies Gregorian
            // rules to all dates, so early years follow the same leap-year rules as recent ones.
            calendar.setGregorianChange(new java.util.Date(Long.MIN_VALUE));
            // In non-lenient mode, getTimeInMillis throws IllegalArgumentException for values such
            // as month 13 or February 30 instead of rolling them over. clear() zeroes unset fields
            // such as milliseconds.
            calendar.setLenient(false); calendar.clear();
            int year = Integer.parseInt(matcher.group(1));
            // Year 0000 matches the pattern but is rejected here.
            if (year < 1) throw invalid();
            calendar.set(year, Integer.parseInt(matcher.group(2)) - 1, Integer.parseInt(matcher.group(3)),
                Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
            String fraction = matcher.group(7);
            // Only the first three fraction digits count, truncated rather than rounded: .5
            // becomes 500 ms and .123456789 becomes 123 ms.
            if (fraction != null)
                calendar.set(java.util.Calendar.MILLISECOND,
                    Integer.parseInt((fraction + "000").substring(0, 3)));
            return calendar.getTimeInMillis();
        } catch (IllegalArgumentException ignored) { throw invalid(); }
    }
    /**
     * Requires a four-digit year, two-digit fields, an optional fraction of one to nine digits,
     * and a literal Z; an offset such as +02:00 does not match.
     */
    private static final Pattern UTC = Pattern.compile(
        "([0-9]{4})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})(?:\\.([0-9]{1,9}))?Z");
    /**
     * Rejects text that CompanyManagedCreation.blank reports as blank, text longer than maximum
     * UTF-16 units, and text with any ISO control character such as a newline or tab.
     */
    private static boolean text(String value, int maximum) {
        if (CompanyManagedCreation.blank(value) || value.length() > maximum) return false;
        for (int index = 0; index < value.length(); index++)
            if (Character.isISOControl(value.charAt(index))) return false; return true;
    }
    /**
     * True only when value is non-null and has exactly the given keys, so any extra or missing key
     * fails.
     */
    private static boolean keys(JSONObject value, String... names) {
        return value != null && value.length() == names.length && Arrays.stream(names).allMatch(value::has);
    }
    /**
     * A new exception is built on each call and thrown by the caller.
     */
    private static IOException invalid() {
        return new IOException("Current company manager settings could not be verified");
    }
}
