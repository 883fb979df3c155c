/*
 * Checks that a recovered company-move receipt matches what the client kept before the move and
 * returns the checked receipt through freeze. The short overload compares the actual response with
 * the retained pending request and the local device, key hash and credential hash. The long
 * overload calls the short one first. It then cross-checks the result against one of three source
 * shapes, an optional preparation and up to two earlier receipts. Every rejection throws the
 * identical IOException from held().
 */
package com.dratara.app;

import static com.dratara.app.HostExternalCompanyMoveProtocol62.PENDING;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.RECEIPT;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.canonical;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.decimal;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.device;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.exact;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.freeze;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.hash;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.integer;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.protocol;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.receipt;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.text;
import static com.dratara.app.HostExternalCompanyMoveProtocol62.uuid;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class HostExternalMoveRecoveryValues62 {
    private HostExternalMoveRecoveryValues62() {
    }

    /**
     * Starts from the checked response of the short overload, so every later comparison is made
     * against a response that already passed those checks. The source shape is chosen by keys. A
     * "scope" key means a registered-agent tuple, and it wins even if the key set also equals the
     * location fields. A key set equal to the location fields means an original registration
     * location. Anything else is treated as a move preview.
     */
    static Map<String, Object> ownerReadbackExpectation(
            Map<String, Object> actualResponse, Map<String, Object> retainedPending, Map<String, Object> source,
            Map<String, Object> preparation, Map<String, Object> oldReceipt, Map<String, Object> recoveryReceipt,
            String device, String key, String credential, long floor, long now) throws Exception {
        Map<String, Object> checked = ownerReadbackExpectation(actualResponse, retainedPending, device, key, credential, floor, now);
        // This runs after the short overload. A negative floor never fails its version-floor test,
        // so it is rejected here.
        if (source == null || floor < 0) throw held();
        // The source is a registered-agent tuple, an original registration location, or a move preview.
        boolean registered = source.containsKey("scope");
        boolean ownerLocation = source.keySet().equals(OriginalRegistrationLocationProtocol61.FIELDS);
        if (registered) {
            HostRegisteredAgentProtocol61.exact(source, HostRegisteredAgentProtocol61.TUPLE);
            HostRegisteredAgentProtocol61.tuple(source);
            // The tuple's authorizationVersion must equal the retained pending version, which is
            // the version before the move, not the incremented result version.
            if (!"TRANSFER".equals(checked.get("kind")) || !Objects.equals(source.get("companyId"), checked.get("sourceCompanyId"))
                    || HostRegisteredAgentProtocol61.number(source, "authorizationVersion")
                    != decimal(text(retainedPending, "authorizationVersion"), true)) throw held();
            for (String name : Set.of("deviceId", "provenanceOwnerAccountId", "identityKeyHash", "credentialHash"))
                same(source, name, checked, name);
        } else if (ownerLocation) {
            String resolverRequest = text(source, "requestId");
            uuid(resolverRequest);
            OriginalRegistrationLocationProtocol61.parse(source, resolverRequest, device);
            // A location source describes a device with no head yet. The response must therefore
            // show previousRevision ABSENT and sequence "0", and the head comparisons below are
            // skipped for this shape.
            if (!"TRANSFER".equals(checked.get("kind")) || !"ORGANIZATION".equals(source.get("tenantType"))
                    || !Boolean.TRUE.equals(source.get("identityPresent")) || !Boolean.FALSE.equals(source.get("headPresent"))
                    || !device.equals(source.get("resolvedDeviceId")) || !"ORIGINAL_DEVICE_ID_UNCHANGED".equals(source.get("disposition"))
                    || !"ABSENT".equals(checked.get("previousRevision")) || !"0".equals(checked.get("previousSequence"))) throw held();
            same(source, "actorAccountId", checked, "provenanceOwnerAccountId");
            same(source, "tenantId", checked, "sourceCompanyId");
            same(source, "authorizationVersion", retainedPending, "authorizationVersion");
        } else {
            exact(source, HostCompanyMoveApprovalProtocol61.PREVIEW);
            protocol(source);
            for (String name : Set.of("deviceId", "actorAccountId", "provenanceOwnerAccountId", "sourceCompanyId",
                    "destinationCompanyId", "identityKeyHash")) same(source, name, checked, name);
            // BIND expects a PERSONAL source tenant, and TRANSFER expects an ORGANIZATION source
            // tenant.
            String expectedType = "BIND".equals(checked.get("kind")) ? "PERSONAL" : "ORGANIZATION";
            if (!expectedType.equals(source.get("sourceTenantType")) || !Objects.equals(checked.get("kind"), source.get("requestedOperation"))
                    || !Boolean.TRUE.equals(source.get("eligible")) || !Boolean.TRUE.equals(source.get("requiresHostApproval"))
                    || !"READ_ONLY_HOST_PLACEMENT".equals(source.get("authority"))) throw held();
            same(source, "authorizationVersion", retainedPending, "authorizationVersion");
            long observed = HostRegisteredAgentProtocol61.number(source, "observedAt");
            long expires = HostRegisteredAgentProtocol61.number(source, "previewExpiresAt");
            // The preview window may span at most 60000 ms: observed 1000 with expires 61000
            // passes, while 61001 fails. The preview must also not have been observed after the
            // move was committed.
            if (observed < 0 || expires <= observed || expires - observed > 60000L
                    || observed > integer(checked, "committedAt")) throw held();
        }
        // The registered-agent and preview shapes carry the head they saw, which must equal the
        // response's previous revision and sequence.
        if (!ownerLocation) {
            same(source, "headRevision", checked, "previousRevision");
            same(source, "headSequence", checked, "previousSequence");
        }
        // Preparation is optional. canonical rechecks it against the pending request, using the
        // pending authorization version and the preparation's own issuedAt. receipt then ties it
        // to the checked response at now.
        if (preparation != null) {
            long issued = integer(preparation, "issuedAt");
            String accountSessionHash = text(preparation, "accountSessionHash");
            long decimal = decimal(text(retainedPending, "authorizationVersion"), true);
            canonical(preparation, retainedPending, accountSessionHash, key, credential, decimal, issued);
            receipt(checked, preparation, now);
            if (ownerLocation) {
                if (!"TRANSFER".equals(preparation.get("kind")) || !"ORGANIZATION".equals(preparation.get("sourceTenantType"))
                        || !"ABSENT".equals(preparation.get("expectedHeadRevision")) || !"0".equals(preparation.get("expectedHeadSequence"))) throw held();
                same(source, "actorAccountId", preparation, "provenanceOwnerAccountId");
                same(source, "tenantId", preparation, "sourceCompanyId");
                same(source, "authorizationVersion", preparation, "expectedAuthorizationVersion");
            } else {
                same(source, "headRevision", preparation, "expectedHeadRevision");
                same(source, "headSequence", preparation, "expectedHeadSequence");
            }
        }
        // Both earlier receipts are optional, and a null one is skipped.
        compareActualReceipt(oldReceipt, checked);
        compareActualReceipt(recoveryReceipt, checked);
        return checked;
    }

    /**
     * Every RECEIPT field except outcome must match exactly. The outcome may be either committed
     * or recovered, so a receipt saved at the original commit still matches the recovered
     * response.
     */
    private static void compareActualReceipt(Map<String, Object> retained, Map<String, Object> actual) throws IOException {
        if (retained == null) return;
        exact(retained, RECEIPT);
        protocol(retained);
        if (!Set.of("ORIGINAL_MOVE_COMMITTED", "ORIGINAL_MOVE_RECEIPT_RECOVERED").contains(retained.get("outcome"))) throw held();
        for (String name : RECEIPT) if (!name.equals("outcome")) same(retained, name, actual, name);
    }

    /**
     * Uses Objects.equals, so a key missing on both sides, or null on both sides, counts as a
     * match.
     */
    private static void same(Map<String, Object> left, String leftName, Map<String, Object> right, String rightName)
            throws IOException {
        if (!Objects.equals(left.get(leftName), right.get(rightName))) throw held();
    }
    /**
     * The response and the pending request must each have exactly their protocol's field sets. The
     * local device, key hash and credential hash are validated before any comparison.
     */
    static Map<String, Object> ownerReadbackExpectation(
            Map<String, Object> actualResponse, Map<String, Object> retainedPending,
            String device, String existingKeyHash, String unchangedCredentialHash,
            long signedMetadataFloor, long now) throws IOException {
        exact(actualResponse, RECEIPT);
        exact(retainedPending, PENDING);
        protocol(actualResponse);
        protocol(retainedPending);
        device(device);
        hash(existingKeyHash);
        hash(unchangedCredentialHash);
        // These identity fields must be carried over unchanged from the pending request.
        for (String name : Set.of("requestId", "operationId", "deviceId", "actorAccountId",
                "provenanceOwnerAccountId", "sourceCompanyId", "destinationCompanyId", "kind")) {
            if (!Objects.equals(actualResponse.get(name), retainedPending.get(name))) throw held();
        }
        if (!device.equals(actualResponse.get("deviceId"))
                || !existingKeyHash.equals(actualResponse.get("identityKeyHash"))
                || !unchangedCredentialHash.equals(actualResponse.get("credentialHash"))) throw held();
        for (String name : Set.of("requestId", "operationId", "challengeId", "actorAccountId",
                "provenanceOwnerAccountId", "sourceCompanyId", "destinationCompanyId", "resultRevision")) {
            uuid(text(actualResponse, name));
        }
        String kind = text(actualResponse, "kind");
        if (!Set.of("BIND", "TRANSFER").contains(kind)
                || Objects.equals(actualResponse.get("sourceCompanyId"), actualResponse.get("destinationCompanyId"))
                || !"ORIGINAL_MOVE_RECEIPT_RECOVERED".equals(actualResponse.get("outcome"))
                || !"COMPANY_ASSOCIATION_MOVE_METADATA_ONLY".equals(actualResponse.get("authority"))
                || !Boolean.FALSE.equals(actualResponse.get("physicalPeerStopProven"))) throw held();
        String previous = text(actualResponse, "previousRevision");
        boolean absent = "ABSENT".equals(previous);
        if (!absent) uuid(previous);
        // The previous sequence and the result sequence are parsed with different flags to
        // decimal, so the two fields go through different parsing rules.
        long sequence = decimal(text(actualResponse, "previousSequence"), false);
        long resultSequence = decimal(text(actualResponse, "resultSequence"), true);
        long previousVersion = decimal(text(retainedPending, "authorizationVersion"), true);
        long resultVersion = decimal(text(actualResponse, "authorizationVersion"), true);
        try {
            // With no previous head the previous sequence must be 0; otherwise it must be at least
            // 1. The result sequence and the version must each be exactly one more than before.
            // For example, previous sequence 4 requires result 5, and pending version 7 requires
            // result version 8, which must also be at or above the floor. The result revision must
            // differ from the previous one.
            if ((absent ? sequence != 0 : sequence < 1)
                    || resultSequence != Math.addExact(sequence, 1)
                    || resultVersion != Math.addExact(previousVersion, 1)
                    || resultVersion < signedMetadataFloor
                    || previous.equals(actualResponse.get("resultRevision"))) {
                throw held();
            }
        } catch (ArithmeticException e) {
            throw held();
        }
        // headCreated must be true exactly when there was no previous head.
        // historicalHeadContinuityVerified must be its opposite.
        if (!Boolean.valueOf(absent).equals(actualResponse.get("headCreated"))
                || !Boolean.valueOf(!absent).equals(actualResponse.get("historicalHeadContinuityVerified"))) {
            throw held();
        }
        // A BIND moves an account's own device, so the actor, the provenance owner and the source
        // company must all be the same id.
        if (kind.equals("BIND") && (!Objects.equals(actualResponse.get("actorAccountId"),
                actualResponse.get("provenanceOwnerAccountId"))
                || !Objects.equals(actualResponse.get("sourceCompanyId"),
                actualResponse.get("provenanceOwnerAccountId")))) {
            throw held();
        }
        long committed = integer(actualResponse, "committedAt");
        // The commit time must lie in [0, now] and fall strictly before the pending request's
        // expiresAt.
        if (now < 0 || committed < 0 || committed > now || committed >= integer(retainedPending, "expiresAt")) throw held();
        return freeze(actualResponse);
    }

    /**
     * Every failed check returns this one message, so the exception does not say which check
     * failed.
     */
    private static IOException held() {
        return new IOException("External move recovery expectation is unavailable");
    }
}
