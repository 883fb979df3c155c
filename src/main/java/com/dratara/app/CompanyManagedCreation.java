/*
 * Validates company names and the server's reply to a managed company creation. Scope records the
 * account token, company view and generation in force when a create starts, and current() later
 * reports whether all three still match. name() trims with stripWhitespace() and checks length and
 * control characters. receipt() runs the requested name through name() and accepts only an exact
 * four-field OWNER reply.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/** Values for managed company creation. */
final class CompanyManagedCreation {
    private CompanyManagedCreation() { }

    /** Account and selected company captured before a create response can be applied. */
    static final class Scope {
        private final String accountToken;
        private final String company;
        private final long generation;
        Scope(String accountToken, String company, long generation) {
            if (blank(accountToken) || company == null)
                throw new IllegalArgumentException(
                        "An original account and company view are required");
            this.accountToken = accountToken;
            this.company = company;
            this.generation = generation;
        }
        boolean current(String activeAccount, String activeCompany, long currentGeneration) {
            // A change of account, selected company or generation makes this false. A null
            // activeAccount or activeCompany never matches, because both stored values are
            // non-null.
            return accountToken.equals(activeAccount) && Objects.equals(company, activeCompany)
                    && generation == currentGeneration;
        }
    }

    /** Server-confirmed company identity. */
    record Receipt(String companyId, String name) { }

    /** Trims whitespace and accepts 1–120 characters without control characters. */
    static String name(String supplied) {
        String value = stripWhitespace(supplied);
        // Length counts UTF-16 units after trimming, so "  Acme  " passes as "Acme" (4), while a
        // character outside the Basic Multilingual Plane uses two of the 120.
        if (value.isEmpty() || value.length() > 120)
            throw new IllegalArgumentException("Invalid company name");
        for (int i = 0; i < value.length(); i++)
            if (Character.isISOControl(value.charAt(i)))
                throw new IllegalArgumentException("Invalid company name");
        return value;
    }

    static boolean blank(String supplied) { return stripWhitespace(supplied).isEmpty(); }

    static String stripWhitespace(String supplied) {
        if (supplied == null) return "";
        int start = 0;
        int end = supplied.length();
        // Steps by code point so that a surrogate pair is tested as one character. An
        // all-whitespace input ends with start equal to end and returns "".
        while (start < end) {
            int codePoint = supplied.codePointAt(start);
            if (!Character.isWhitespace(codePoint)) break;
            start += Character.charCount(codePoint);
        }
        while (end > start) {
            int codePoint = supplied.codePointBefore(end);
            if (!Character.isWhitespace(codePoint)) break;
            end -= Character.charCount(codePoint);
        }
        return supplied.substring(start, end);
    }

    /** Accepts only a managed OWNER response whose name matches the requested one. */
    static Receipt receipt(JSONObject response, String requestedName) throws IOException {
        // An invalid requested name throws IllegalArgumentException here, before the response is
        // examined, rather than IOException.
        String expectedName = name(requestedName);
        // Requiring exactly four keys rejects a reply that carries any extra field.
        if (response == null || response.length() != 4 || !response.has("companyId")
                || !response.has("name") || !response.has("role") || !response.has("managed"))
            throw new IOException("Managed company creation was not confirmed");
        Object id = response.opt("companyId");
        // The id must be a String shaped as a hyphenated 8-4-4-4-12 hex UUID in either case. The
        // name must equal the trimmed request exactly, and managed must be the Boolean true, not
        // the string "true".
        if (!(id instanceof String)
                || !((String) id).matches(
                        "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                || !expectedName.equals(response.opt("name")) || !"OWNER".equals(response.opt("role"))
                || !Boolean.TRUE.equals(response.opt("managed")))
            throw new IOException("Managed company creation was not confirmed");
        // Lowercasing normalizes the id, so an uppercase reply and a lowercase one give the same
        // Receipt.
        return new Receipt(((String) id).toLowerCase(Locale.ROOT), expectedName);
    }
}
