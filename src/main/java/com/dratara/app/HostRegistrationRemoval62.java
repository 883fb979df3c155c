/*
 * Validates the server's read-only removal preview for one device, builds the owner's removal
 * request from it, and checks the server's receipt against that same preview. preview() turns a
 * response map into an immutable Preview. body() and receipt() both take that Preview and reject
 * it unless its disposition permits removal, so the expected order is preview, then body, then
 * receipt with the same object. Every failed check throws the same IOException with one fixed
 * message, so callers cannot tell which check failed.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Fail-closed personal-only removal preview, original removal request and receipt check. */
final class HostRegistrationRemoval62 {
    /**
     * Only the first two constants count as permitting removal in allowed(); the other four are
     * refusals.
     */
    enum Disposition {
        LEGACY_REGISTRATION_DELETE_ALLOWED,
        OWNER_LOGICAL_RETIREMENT_ALLOWED,
        COMPANY_RETIREMENT_REQUIRED,
        ORIGINAL_HISTORY_RETAINED,
        AUTHORIZATION_HOLDS_RETAINED,
        RECOVERY_REQUIRED
    }

    static final class Preview {
        private final String device;
        private final String actor;
        private final String version;
        private final Disposition disposition;

        private Preview(String device, String actor, String version, Disposition disposition) {
            this.device = device;
            this.actor = actor;
            this.version = version;
            this.disposition = disposition;
        }

        boolean allowed() {
            return disposition == Disposition.LEGACY_REGISTRATION_DELETE_ALLOWED
                    || disposition == Disposition.OWNER_LOGICAL_RETIREMENT_ALLOWED;
        }

        boolean logical() { return disposition == Disposition.OWNER_LOGICAL_RETIREMENT_ALLOWED; }

        Disposition disposition() { return disposition; }

        /**
         * Prints only the disposition, so logging a Preview never exposes the device ID, actor or
         * version.
         */
        @Override
        public String toString() { return "RegistrationRemovalPreview[" + disposition + ",redacted]"; }
    }

    /**
     * The map must hold exactly these six keys with no extras. The actor must be a canonical UUID,
     * the version a positive canonical long, and the disposition an exact constant name.
     */
    static Preview preview(Map<String, Object> data, String originalDevice) throws IOException {
        // Runs before the map checks so that a null or malformed originalDevice fails here instead
        // of reaching originalDevice.equals.
        device(originalDevice);
        if (!keys(data, "protocol", "deviceId", "actorAccountId", "authorizationVersion", "disposition", "authority")
                || !"1".equals(data.get("protocol"))
                || !originalDevice.equals(data.get("deviceId"))
                || !"READ_ONLY_REMOVAL_PREVIEW".equals(data.get("authority"))
                || !(data.get("actorAccountId") instanceof String actor)
                || !(data.get("authorizationVersion") instanceof String version)
                || !(data.get("disposition") instanceof String disposition)) throw invalid();
        uuid(actor);
        version(version);
        Disposition parsed;
        try {
            // valueOf is case-sensitive, so "recovery_required" is rejected.
            parsed = Disposition.valueOf(disposition);
        } catch (IllegalArgumentException invalidDisposition) {
            throw invalid();
        }
        return new Preview(originalDevice, actor, version, parsed);
    }

    /**
     * Requires an allowed preview, confirmed set to true, and a password of 1 to 1024 characters.
     * The LinkedHashMap keeps insertion order, and callers receive an unmodifiable view.
     */
    static Map<String, Object> body(Preview original, String ownerPassword, boolean confirmed) throws IOException {
        if (original == null || !original.allowed() || !confirmed || ownerPassword == null
                || ownerPassword.isEmpty() || ownerPassword.length() > 1024) throw invalid();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("protocol", "1");
        body.put("deviceId", original.device);
        body.put("expectedAuthorizationVersion", original.version);
        body.put("acknowledgeDeleteRegistration", true);
        body.put("ownerPassword", ownerPassword);
        // A legacy delete sends no removalMode key at all.
        if (original.logical()) body.put("removalMode", "LOGICAL_RETIRE");
        return Collections.unmodifiableMap(body);
    }

    /**
     * The receipt must hold exactly four keys. removed must be Boolean.TRUE, not the string
     * "true". The expected authority string depends on whether the preview was logical.
     */
    static void receipt(Map<String, Object> data, Preview original) throws IOException {
        if (original == null || !original.allowed()
                || !keys(data, "removed", "deviceId", "removedAuthorizationVersion", "authority")
                || !Boolean.TRUE.equals(data.get("removed"))
                || !original.device.equals(data.get("deviceId"))
                || !original.version.equals(data.get("removedAuthorizationVersion"))
                || !(original.logical() ? "OWNED_PERSONAL_REGISTRATION_RETIREMENT_ONLY"
                        : "LEGACY_PERSONAL_REGISTRATION_REMOVAL_ONLY")
                        .equals(data.get("authority"))) {
            throw invalid();
        }
    }

    private static boolean keys(Map<String, Object> data, String... names) {
        // With distinct names, the size check plus a containsKey for each name means the key set
        // equals names exactly. A null map, an extra key or a missing key returns false.
        if (data == null || data.size() != names.length) return false;
        for (String name : names) if (!data.containsKey(name)) return false;
        return true;
    }

    private static void device(String value) throws IOException {
        // matches() tests the whole string, so "012345678" passes and "12345678" or "0123456789"
        // fails.
        if (value == null || !value.matches("[0-9]{9}")) throw invalid();
    }

    private static void uuid(String value) throws IOException {
        try {
            // This round trip rejects forms that fromString accepts but toString would not
            // reproduce, such as uppercase hex digits.
            if (!UUID.fromString(value).toString().equals(value)) throw invalid();
        } catch (IllegalArgumentException malformed) {
            throw invalid();
        }
    }

    private static void version(String value) throws IOException {
        try {
            long parsed = Long.parseLong(value);
            // The round trip rejects leading zeros or a plus sign: "007" parses to 7, and "7"
            // differs from "007". The value "0" fails the < 1 test, and out-of-range input throws
            // NumberFormatException.
            if (parsed < 1 || !Long.toString(parsed).equals(value)) throw invalid();
        } catch (NumberFormatException malformed) {
            throw invalid();
        }
    }

    /**
     * Returns the exception rather than throwing it, so call sites write "throw invalid()" and
     * each failure gets a fresh instance.
     */
    private static IOException invalid() {
        return new IOException("Original registration removal could not be verified");
    }

    private HostRegistrationRemoval62() {}
}
