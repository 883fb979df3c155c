/*
 * Validates the maps exchanged in a first-company binding and rejects any mismatch with the single
 * IOException from held(). preview checks a preview against caller-held identifiers. preparation
 * checks a prepared challenge against an already validated preview, recomputes a SHA-256 request
 * digest, and returns a newline-joined canonical text of the prepared fields. receipt checks a
 * receipt against that prepared map, and scopeAfterReceipt checks a scope map against the receipt.
 * Each step takes the previous step's map as its reference, so they are meant to run in that
 * order.
 */
package com.dratara.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class HostFirstCompanyBindingProtocol61 {
    private HostFirstCompanyBindingProtocol61() {}

    /**
     * Field set passed to HostRegisteredAgentProtocol61.exact as the first check in preview.
     * PREPARED and RECEIPT play the same role for the later steps.
     */
    static final Set<String> PREVIEW = Set.of(
        "protocol", "requestId", "deviceId", "actorAccountId", "sourceTenantId",
        "destinationCompanyId", "authorizationVersion", "selectionIntentCompanyId",
        "selectionIntentRevision", "identityKeyHash", "credentialHash",
        "previousHostPublicKeyHash", "disposition", "authority"
    );
    static final Set<String> PREPARED = Set.of(
        "protocol", "purpose", "bindingId", "challengeId", "deviceId",
        "actorAccountId", "accountSessionHash", "mfaRevision", "sourceTenantId",
        "destinationCompanyId", "companyIntentRevision", "identityKeyHash",
        "credentialHash", "expectedAuthorizationVersion",
        "previousHostPublicKeyHash", "requestDigest", "nonce", "issuedAt",
        "expiresAt", "historicalContinuityVerified"
    );
    static final Set<String> RECEIPT = Set.of(
        "protocol", "bindingId", "challengeId", "deviceId",
        "actorAccountId", "provenanceOwnerAccountId", "sourceTenantId",
        "destinationCompanyId", "identityKeyHash", "credentialHash",
        "previousAuthorizationVersion", "authorizationVersion", "headRevision",
        "headSequence", "committedAt", "identityCreated", "headCreated",
        "historicalContinuityVerified", "physicalPeerStopProven", "outcome",
        "authority"
    );

    /**
     * tenantId is compared with destinationCompanyId, not sourceTenantId. The preview must also
     * name the same account as actor and source tenant.
     */
    static void preview(Map<String, Object> value, String requestId,
        String deviceId, String tenantId, String identityKeyHash,
        String credentialHash) throws Exception {
        exact(value, PREVIEW);
        protocol(value);
        uuid(value, "requestId");
        common(value, deviceId, tenantId, identityKeyHash, credentialHash);
        // This runs after common, so actorAccountId has already been through the UUID check before
        // equals is called on it.
        if (!requestId.equals(value.get("requestId"))
            || !value.get("actorAccountId").equals(value.get("sourceTenantId"))
            || !"CONFIRM_FIRST_COMPANY_BIND".equals(value.get("disposition"))
            || !"READ_ONLY_FIRST_COMPANY_BIND_PREVIEW".equals(value.get("authority"))) throw held();
        positive(value, "authorizationVersion");
        String intentRevision = text(value, "selectionIntentRevision");
        Object intentCompany = value.get("selectionIntentCompanyId");
        // "ABSENT" is the marker for no selection intent; then the intent company must be missing
        // or null. Any other revision needs both the revision and the company to pass the UUID
        // check.
        if ("ABSENT".equals(intentRevision)) {
            if (intentCompany != null) throw held();
        } else {
            uuid(value, "selectionIntentRevision");
            uuid(value, "selectionIntentCompanyId");
        }
        descriptor(value);
    }

    /**
     * Expected values come from the preview map rather than from fresh arguments, so the preview
     * must already have passed preview(). expectedAuthorizationVersion is compared to the
     * preview's authorizationVersion with Objects.equals, so the two must match as the same
     * string, for example "3" and "3", not "3" and "03".
     */
    static String preparation(Map<String, Object> value,
        Map<String, Object> preview, String bindingId, String accountSessionHash,
        String publicKey) throws Exception {
        exact(value, PREPARED);
        protocol(value);
        common(value, text(preview, "deviceId"),
            text(preview, "destinationCompanyId"), text(preview, "identityKeyHash"),
            text(preview, "credentialHash"));
        if (!bindingId.equals(uuid(value, "bindingId"))
            || !"EXPLICIT_FIRST_COMPANY_BIND".equals(value.get("purpose"))
            || !Objects.equals(preview.get("actorAccountId"), value.get("actorAccountId"))
            || !Objects.equals(preview.get("sourceTenantId"), value.get("sourceTenantId"))
            || !Objects.equals(preview.get("authorizationVersion"),
                value.get("expectedAuthorizationVersion"))
            || !Objects.equals(preview.get("previousHostPublicKeyHash"),
                value.get("previousHostPublicKeyHash"))
            || !accountSessionHash.equals(bytes(value, "accountSessionHash"))
            || !Boolean.FALSE.equals(value.get("historicalContinuityVerified"))) {
            throw held();
        }
        uuid(value, "challengeId");
        uuid(value, "companyIntentRevision");
        positive(value, "expectedAuthorizationVersion");
        // mfaRevision may be zero, unlike the versions checked with positive.
        decimal(value, "mfaRevision", false);
        descriptor(value);
        bytes(value, "nonce");
        // The intent revision is pinned only when the previewed intent company is the destination.
        // With an ABSENT intent, the null company never equals the destination, so any
        // companyIntentRevision that passes the UUID check is accepted.
        if (Objects.equals(preview.get("selectionIntentCompanyId"),
                preview.get("destinationCompanyId"))
            && !Objects.equals(preview.get("selectionIntentRevision"),
                value.get("companyIntentRevision"))) {
            throw held();
        }
        String reviewedDigest = text(value, "requestDigest");
        // The reviewed digest must already be in the form digest() produces, which is 64 uppercase
        // hex characters. A lowercase digest fails here even if its value is correct.
        if (!reviewedDigest.matches("[0-9A-F]{64}")) throw held();
        // Field order and the version header define the digest, and any reordering changes every
        // result. A null intent company becomes "ABSENT", while selectionIntentRevision is taken
        // from the preview as-is.
        String canonicalRequest = String.join("\n",
            "FRONT-SUPPORT-FIRST-COMPANY-BIND-REQUEST/2",
            text(value, "actorAccountId"), accountSessionHash,
            text(value, "mfaRevision"), bindingId, text(value, "deviceId"),
            text(value, "destinationCompanyId"),
            text(value, "expectedAuthorizationVersion"),
            preview.get("selectionIntentCompanyId") == null ? "ABSENT"
                : text(preview, "selectionIntentCompanyId"),
            text(preview, "selectionIntentRevision"),
            text(value, "identityKeyHash"), text(value, "credentialHash"),
            text(value, "previousHostPublicKeyHash"));
        String expectedDigest = digest(canonicalRequest);
        // identityKeyHash must equal the base64url SHA-256 of the decoded publicKey, which ties
        // the key to the reviewed hash.
        if (!expectedDigest.equals(reviewedDigest)
            || !hash(Base64Url.decode(publicKey)).equals(
                value.get("identityKeyHash"))) throw held();
        HostRegisteredAgentProtocol61.time(value, 60_000L);
        // issuedAt and expiresAt are rendered through number() and Long.toString, so they appear
        // as plain decimals. The other 15 fields are copied as text. protocol, purpose and
        // historicalContinuityVerified are not included.
        StringBuilder canonical = new StringBuilder(
            "FRONT-SUPPORT-FIRST-COMPANY-HOST-BIND/2\nFIRST_BIND");
        for (String field : new String[] {
            "bindingId", "challengeId", "actorAccountId", "accountSessionHash",
            "mfaRevision", "deviceId", "sourceTenantId", "destinationCompanyId",
            "companyIntentRevision", "identityKeyHash", "credentialHash",
            "expectedAuthorizationVersion", "previousHostPublicKeyHash",
            "requestDigest", "nonce", "issuedAt", "expiresAt"
        }) {
            canonical.append('\n').append(field.equals("issuedAt") || field.equals("expiresAt")
                ? Long.toString(HostRegisteredAgentProtocol61.number(value, field))
                : text(value, field));
        }
        return canonical.toString();
    }

    /**
     * Every value is matched against the prepared map, and the actor becomes the provenance owner.
     * authorizationVersion must be exactly one above the prepared expectedAuthorizationVersion, so
     * expected "4" requires "5". Math.addExact throws ArithmeticException rather than held() at
     * Long.MAX_VALUE.
     */
    static void receipt(Map<String, Object> value, Map<String, Object> prepared) throws Exception {
        exact(value, RECEIPT);
        protocol(value);
        for (String field : new String[] {
            "bindingId", "challengeId", "deviceId", "actorAccountId",
            "sourceTenantId", "destinationCompanyId", "identityKeyHash",
            "credentialHash"
        }) {
            if (!Objects.equals(value.get(field), prepared.get(field))) throw held();
        }
        if (!Objects.equals(value.get("provenanceOwnerAccountId"), prepared.get("actorAccountId"))
            || !Objects.equals(value.get("previousAuthorizationVersion"),
                prepared.get("expectedAuthorizationVersion"))
            || positive(value, "authorizationVersion") != Math.addExact(
                positive(prepared, "expectedAuthorizationVersion"), 1L)
            || !"1".equals(value.get("headSequence"))
            || !Boolean.TRUE.equals(value.get("identityCreated"))
            || !Boolean.TRUE.equals(value.get("headCreated"))
            || !Boolean.FALSE.equals(value.get("historicalContinuityVerified"))
            || !Boolean.FALSE.equals(value.get("physicalPeerStopProven"))
            || !Set.of("ORIGINAL_FIRST_COMPANY_BIND_COMMITTED",
                "ORIGINAL_FIRST_BIND_RECEIPT_RECOVERED").contains(value.get("outcome"))
            || !"EXPLICIT_FIRST_COMPANY_BIND_METADATA_ONLY".equals(value.get("authority"))) throw held();
        uuid(value, "headRevision");
        // The window is half-open. With issuedAt 1000 and expiresAt 61000, committedAt 1000 passes
        // and 61000 is rejected.
        long committed = HostRegisteredAgentProtocol61.number(value, "committedAt");
        if (committed < HostRegisteredAgentProtocol61.number(prepared, "issuedAt")
            || committed >= HostRegisteredAgentProtocol61.number(prepared, "expiresAt")) {
            throw held();
        }
    }

    /**
     * The pairs map scope keys to receipt keys. companyId is compared with destinationCompanyId,
     * and everything else is compared under the same name. authorizationVersion is compared as a
     * number: the scope side is read through number(), and the receipt side through positive().
     */
    static void scopeAfterReceipt(Map<String, Object> scope,
        Map<String, Object> receipt) throws Exception {
        HostRegisteredAgentProtocol61.tuple(scope);
        for (String[] pair : new String[][] {
            {"deviceId", "deviceId"}, {"provenanceOwnerAccountId", "provenanceOwnerAccountId"},
            {"companyId", "destinationCompanyId"}, {"identityKeyHash", "identityKeyHash"},
            {"credentialHash", "credentialHash"}, {"headRevision", "headRevision"},
            {"headSequence", "headSequence"}
        }) {
            if (!Objects.equals(scope.get(pair[0]), receipt.get(pair[1]))) throw held();
        }
        if (HostRegisteredAgentProtocol61.number(scope, "authorizationVersion")
            != positive(receipt, "authorizationVersion")) throw held();
    }

    /**
     * Checks the format of the device, account, tenant and company identifiers before comparing
     * them. Both hashes are compared using the value returned by bytes.
     */
    private static void common(Map<String, Object> value, String deviceId,
        String tenantId, String identityKeyHash, String credentialHash) throws IOException {
        HostRegisteredAgentProtocol61.canonicalDevice(text(value, "deviceId"));
        uuid(value, "actorAccountId");
        uuid(value, "sourceTenantId");
        uuid(value, "destinationCompanyId");
        if (!deviceId.equals(value.get("deviceId"))
            || !tenantId.equals(value.get("destinationCompanyId"))
            || !identityKeyHash.equals(bytes(value, "identityKeyHash"))
            || !credentialHash.equals(bytes(value, "credentialHash"))) throw held();
    }

    /**
     * previousHostPublicKeyHash is either the "ABSENT" marker or a value that passes the bytes
     * check.
     */
    private static void descriptor(Map<String, Object> value) throws IOException {
        String previous = text(value, "previousHostPublicKeyHash");
        if (!"ABSENT".equals(previous)) bytes(value, "previousHostPublicKeyHash");
    }

    static long positive(Map<String, Object> value, String field)
        throws IOException {
        return decimal(value, field, true);
    }

    /**
     * Besides the range check, the text must be canonical. "007" parses to 7, but Long.toString
     * gives "7", which differs from the input, so it is held, as are "+5" and "-0". Overflowing
     * text such as "9223372036854775808" raises NumberFormatException, which is also turned into
     * held().
     */
    private static long decimal(Map<String, Object> value, String field,
        boolean positive) throws IOException {
        String raw = text(value, field);
        try {
            long number = Long.parseLong(raw);
            if (number < (positive ? 1 : 0) || !Long.toString(number).equals(raw)) throw held();
            return number;
        } catch (NumberFormatException error) {
            throw held();
        }
    }

    private static void protocol(Map<String, Object> value) throws IOException {
        if (!"2".equals(value.get("protocol"))) throw held();
    }

    private static void exact(Map<String, Object> value, Set<String> fields)
        throws IOException {
        HostRegisteredAgentProtocol61.exact(value, fields);
    }

    static String text(Map<String, Object> value, String field) throws IOException {
        return HostRegisteredAgentProtocol61.text(value, field);
    }

    private static String uuid(Map<String, Object> value, String field)
        throws IOException {
        return HostRegisteredAgentProtocol61.uuid(value, field);
    }

    private static String bytes(Map<String, Object> value, String field)
        throws IOException {
        return HostRegisteredAgentProtocol61.bytes(value, field);
    }

    /**
     * Produces base64url text, the form identityKeyHash is compared in, whereas digest() produces
     * hex.
     */
    static String hash(byte[] input) throws Exception {
        return Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(input));
    }

    private static String digest(String canonical) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
            canonical.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        // Masking with 0xff keeps each byte to two digits: byte -1 becomes "FF", not a
        // sign-extended value. Locale.ROOT keeps the digits independent of the default locale.
        for (byte value : hash) {
            output.append(String.format(Locale.ROOT, "%02X", value & 0xff));
        }
        return output.toString();
    }

    /**
     * Every failed check in this class throws this same message, so callers cannot tell which
     * condition failed.
     */
    static IOException held() {
        return new IOException("Original explicit first company binding is held; no grant was inferred");
    }
}
