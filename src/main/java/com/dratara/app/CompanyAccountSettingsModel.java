/*
 * Parses and cross-checks JSON about company memberships and join requests, throwing one generic
 * IOException whenever a payload has unexpected keys, types or sizes, or fields that disagree with
 * each other. profile builds an immutable Profile. historyStatus and confirmedStatus then read
 * that Profile's companies and join requests to turn a request or a join receipt into a single
 * display Status. Scope and navigationCurrent compare a captured token and generation with live
 * values and report a match only when all of them agree.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CompanyAccountSettingsModel {
    enum Status { PENDING, APPROVED, REJECTED, INACTIVE, INVITED, UNCONFIRMED }

    /**
     * Holds a non-blank token with a generation number; current is true only when the caller also
     * reports exact foreground state and both values still match.
     */
    static final class Scope {
        private final String token;
        private final long generation;

        Scope(String token, long generation) {
            if (CompanyManagedCreation.blank(token)) {
                throw new IllegalArgumentException("An original account is required");
            }
            this.token = token;
            this.generation = generation;
        }

        boolean current(String liveToken, long liveGeneration, boolean exactForeground) {
            return exactForeground && token.equals(liveToken) && generation == liveGeneration;
        }
    }

    record Company(String companyId, String name, String role) {
        @Override public String toString() { return name; }
    }

    record Request(String companyId, String name, String status, String membershipStatus,
            boolean approvalActive) {
    }

    record Profile(List<Company> companies, String primaryCompanyId, String automaticCompanyId,
            boolean selectionRequired, List<Request> joinRequests) {
        /**
         * Linear scan by id using equals on the stored id, so a null argument simply returns
         * false.
         */
        boolean approved(String companyId) {
            for (Company company : companies) if (company.companyId().equals(companyId)) return true;
            return false;
        }
    }

    record JoinReceipt(String companyId, String status) {
    }

    // The navigation is still valid only while every token and the generation agree.
    static boolean navigationCurrent(String originalToken, long originalGeneration,
            String liveToken, long liveGeneration, String companyToken) {
        return !CompanyManagedCreation.blank(originalToken) && originalToken.equals(liveToken)
            && originalGeneration == liveGeneration && originalToken.equals(companyToken);
    }

    static String companyId(String value) throws IOException {
        // Accepts only lowercase hex in the 8-4-4-4-12 layout; uppercase letters or null fail with
        // the same generic error.
        if (value == null || !value.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) throw invalid();
        return value;
    }

    // Accepts "XXXXXXXX" or "XXXX-XXXX" (ASCII only, ambiguous characters excluded) and strips the dash.
    static String normalizedCode(String value) {
        String code = CompanyManagedCreation.stripWhitespace(value);
        // Non-ASCII characters are rejected before upper-casing, so input "abcd-efgh" becomes
        // "ABCD-EFGH", matches the second pattern, and returns "ABCDEFGH".
        for (int index = 0; index < code.length(); index++) if (code.charAt(index) > 127) {
            throw new IllegalArgumentException("Invalid company code");
        }
        code = code.toUpperCase(Locale.ROOT);
        if (!code.matches("[A-HJ-NP-Z2-9]{8}|[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}")) {
            throw new IllegalArgumentException("Invalid company code");
        }
        return code.replace("-", "");
    }

    static Profile profile(JSONObject root) throws IOException {
        // The root must have exactly these five keys, at most 100 companies and 1000 join
        // requests, and a real Boolean for selectionRequired; otherwise it is rejected before any
        // row is read.
        if (!keys(root, "companies", "primaryCompanyId", "automaticCompanyId", "selectionRequired", "joinRequests")
                || !(root.opt("companies") instanceof JSONArray) || root.optJSONArray("companies").length() > 100
                || !(root.opt("joinRequests") instanceof JSONArray)
                || root.optJSONArray("joinRequests").length() > 1000
                || !(root.opt("selectionRequired") instanceof Boolean)) throw invalid();
        ArrayList<Company> companies = new ArrayList<>();
        HashSet<String> identifiers = new HashSet<>();
        JSONArray companyRows = root.optJSONArray("companies");
        for (int index = 0; index < companyRows.length(); index++) {
            // optJSONObject yields null for a non-object row, which keys then rejects.
            JSONObject item = companyRows.optJSONObject(index);
            if (!keys(item, "companyId", "name", "role")) throw invalid();
            String id = companyId(string(item, "companyId"));
            String name = string(item, "name");
            String role = string(item, "role");
            // identifiers.add returns false for a repeated id, so duplicate companies are
            // rejected.
            if (!boundedText(name, 120) || !oneOf(role, "OWNER", "ADMIN", "TECHNICIAN", "VIEWER")
                    || !identifiers.add(id)) throw invalid();
            companies.add(new Company(id, name, role));
        }
        String primary = string(root, "primaryCompanyId");
        String automatic = string(root, "automaticCompanyId");
        // An empty primary is allowed; a non-empty one must be a well-formed id of a listed
        // company.
        if (!primary.isEmpty() && !identifiers.contains(companyId(primary))) throw invalid();
        // automaticCompanyId must equal the primary, or else the sole company's id when exactly
        // one company is listed, or else be empty. selectionRequired must be true exactly when two
        // or more companies exist and no primary is set. For example, two companies with no
        // primary require automatic "" and selectionRequired true.
        String expected = !primary.isEmpty() ? primary
            : companies.size() == 1 ? companies.get(0).companyId() : "";
        boolean required = companies.size() > 1 && primary.isEmpty();
        if (!automatic.equals(expected) || ((Boolean) root.opt("selectionRequired")).booleanValue() != required) {
            throw invalid();
        }
        ArrayList<Request> requests = new ArrayList<>();
        HashSet<String> requestIds = new HashSet<>();
        JSONArray requestRows = root.optJSONArray("joinRequests");
        for (int index = 0; index < requestRows.length(); index++) {
            JSONObject item = requestRows.optJSONObject(index);
            if (!keys(item, "companyId", "name", "status", "membershipStatus", "approvalActive")) {
                throw invalid();
            }
            String companyId = companyId(string(item, "companyId"));
            String name = string(item, "name");
            String status = string(item, "status");
            String membership = string(item, "membershipStatus");
            // approvalActive must be true exactly when membershipStatus is ACTIVE, and requestIds
            // allows at most one request per company.
            if (!boundedText(name, 120) || !oneOf(status, "PENDING", "APPROVED", "REJECTED")
                    || !oneOf(membership, "NONE", "INVITED", "ACTIVE", "SUSPENDED", "REMOVED")
                    || !(item.opt("approvalActive") instanceof Boolean)
                    || ((Boolean) item.opt("approvalActive")).booleanValue() != membership.equals("ACTIVE")
                    || !requestIds.add(companyId)) throw invalid();
            requests.add(new Request(companyId, name, status, membership,
                ((Boolean) item.opt("approvalActive")).booleanValue()));
        }
        // Both lists are wrapped read-only before leaving this method.
        return new Profile(Collections.unmodifiableList(companies), primary, automatic,
            required, Collections.unmodifiableList(requests));
    }

    static JoinReceipt joinReceipt(JSONObject root) throws IOException {
        if (!keys(root, "companyId", "status", "membershipApproved")) throw invalid();
        String companyId = companyId(string(root, "companyId"));
        String status = string(root, "status");
        // status must be ACTIVE exactly when membershipApproved is true; PENDING and INVITED both
        // require false.
        if (!oneOf(status, "PENDING", "ACTIVE", "INVITED")
                || !(root.opt("membershipApproved") instanceof Boolean)
                || ((Boolean) root.opt("membershipApproved")).booleanValue() != status.equals("ACTIVE")) {
            throw invalid();
        }
        return new JoinReceipt(companyId, status);
    }

    // An empty id means the primary company was cleared.
    static void primaryReceipt(JSONObject root, String expected) throws IOException {
        // A null expected id is rejected, and a non-empty one must be well-formed. The response
        // must hold only primaryCompanyId equal to it, so a non-String value fails the equals
        // check.
        if (expected == null) throw invalid();
        if (!expected.isEmpty()) companyId(expected);
        if (!keys(root, "primaryCompanyId") || !expected.equals(root.opt("primaryCompanyId"))) {
            throw invalid();
        }
    }

    static Status historyStatus(Profile profile, Request request) {
        // Checks run in priority order. An active approval counts only if the company is also in
        // the profile's companies, and a suspended or removed membership overrides the request
        // status. INVITED shows only when the request is neither pending nor rejected. For
        // example, status APPROVED with membership NONE and approvalActive false falls through to
        // INACTIVE.
        if (request.approvalActive() && profile.approved(request.companyId())) return Status.APPROVED;
        if (oneOf(request.membershipStatus(), "SUSPENDED", "REMOVED")) return Status.INACTIVE;
        if (request.status().equals("PENDING")) return Status.PENDING;
        if (request.status().equals("REJECTED")) return Status.REJECTED;
        if (request.membershipStatus().equals("INVITED")) return Status.INVITED;
        return Status.INACTIVE;
    }

    static Status confirmedStatus(Profile profile, JoinReceipt receipt) {
        // A matching request in the profile wins over the receipt's own status; history holds at
        // most one request per company, so the first match is the only one.
        for (Request request : profile.joinRequests()) {
            if (request.companyId().equals(receipt.companyId())) return historyStatus(profile, request);
        }
        // Without a matching request, a listed company means APPROVED, and only an INVITED receipt
        // avoids UNCONFIRMED, so an ACTIVE or PENDING receipt reads as UNCONFIRMED here.
        if (profile.approved(receipt.companyId())) return Status.APPROVED;
        return receipt.status().equals("INVITED") ? Status.INVITED : Status.UNCONFIRMED;
    }

    // True only when the object has exactly the given keys.
    private static boolean keys(JSONObject object, String... allowed) {
        // An equal key count plus the presence of each allowed name gives an exact match, since
        // every caller passes distinct names; a null object fails.
        if (object == null || object.length() != allowed.length) return false;
        for (String key : allowed) if (!object.has(key)) return false;
        return true;
    }
    private static String string(JSONObject object, String key) throws IOException {
        Object value = object.opt(key);
        // Only an actual String passes; numbers, booleans, JSON null and missing keys all raise
        // the generic error.
        if (!(value instanceof String)) throw invalid();
        return (String) value;
    }
    private static boolean boundedText(String value, int maximum) {
        // Rejects blank text, text longer than maximum UTF-16 units, and any ISO control character
        // such as a newline or tab.
        if (CompanyManagedCreation.blank(value) || value.length() > maximum) return false;
        for (int index = 0; index < value.length();) {
            if (Character.isISOControl(value.charAt(index))) return false;
            index++;
        }
        return true;
    }
    private static boolean oneOf(String value, String... approved) {
        // Calling equals on the candidate keeps a null value from throwing; the method then
        // returns false.
        for (String candidate : approved) if (candidate.equals(value)) return true;
        return false;
    }
    private static IOException invalid() {
        // Every validation failure carries this same message, so callers see no detail about which
        // field failed.
        return new IOException("Company account information could not be verified");
    }
    private CompanyAccountSettingsModel() {}
}
