/*
 * Validates the maps of a five-step exchange that moves a device binding from a personal source
 * into a destination company: a preview, a pending approval, a prepared challenge, a commit
 * receipt and the scope that results. Each step first requires the map to hold exactly its
 * expected key set and protocol "2", and rejects its own mismatches with the IOException from
 * held(). Later steps compare their fields with maps accepted earlier, so preview must be
 * validated before pending, pending before prepared, prepared before receipt, and receipt before
 * scopeAfterReceipt. prepared also returns the canonical challenge text built from the accepted
 * fields. Parsing of text, UUIDs, byte strings and numbers is delegated to
 * HostRegisteredAgentProtocol61.
 */
package com.dratara.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class HostCompanyMoveApprovalProtocol61 {
    /**
     * Exact key sets, one per step. Each is passed to exact() by the matching method.
     */
    static final Set<String> PREVIEW = Set.of("protocol","requestId","deviceId","actorAccountId","provenanceOwnerAccountId","sourceCompanyId","sourceTenantType","destinationCompanyId","authorizationVersion","headRevision","headSequence","identityKeyHash","selectionIntentCompanyId","selectionIntentRevision","placementState","requestedOperation","eligible","requiresHostApproval","observedAt","previewExpiresAt","authority");
    static final Set<String> PENDING = Set.of("protocol","requestId","operationId","deviceId","actorAccountId","provenanceOwnerAccountId","sourceCompanyId","destinationCompanyId","kind","authorizationVersion","companyIntentRevision","expiresAt","outcome","authority");
    static final Set<String> PREPARED = Set.of("protocol","purpose","challengeId","requestId","operationId","deviceId","actorAccountId","requestAccountSessionHash","requestMfaRevision","accountSessionHash","mfaRevision","provenanceOwnerAccountId","sourceCompanyId","sourceTenantType","destinationCompanyId","kind","expectedHeadRevision","expectedHeadSequence","expectedAuthorizationVersion","selectionIntentCompanyId","selectionIntentRevision","identityKeyHash","credentialHash","requestDigest","nonce","issuedAt","expiresAt");
    static final Set<String> RECEIPT = Set.of("protocol","requestId","operationId","challengeId","deviceId","actorAccountId","provenanceOwnerAccountId","sourceCompanyId","destinationCompanyId","kind","identityKeyHash","credentialHash","previousRevision","previousSequence","resultRevision","resultSequence","authorizationVersion","committedAt","headCreated","historicalHeadContinuityVerified","physicalPeerStopProven","outcome","authority");

    private HostCompanyMoveApprovalProtocol61() { }

    /**
     * The preview must echo the caller's request, device, destination and identity key hash.
     * Actor, provenance owner and source company must all equal the one actor ID, with a PERSONAL
     * source tenant type and a BIND operation.
     */
    static void preview(Map<String,Object> v, String request, String device, String to, String actor, String key, long now) throws Exception {
        exact(v, PREVIEW); protocol(v);
        if (!request.equals(uuid(v,"requestId")) || !device.equals(text(v,"deviceId")) || !to.equals(uuid(v,"destinationCompanyId"))
                || !actor.equals(uuid(v,"actorAccountId")) || !actor.equals(uuid(v,"provenanceOwnerAccountId")) || !actor.equals(uuid(v,"sourceCompanyId"))
                || !"PERSONAL".equals(v.get("sourceTenantType")) || !"BIND".equals(v.get("requestedOperation"))
                || !Boolean.TRUE.equals(v.get("eligible")) || !Boolean.TRUE.equals(v.get("requiresHostApproval"))
                || !key.equals(HostRegisteredAgentProtocol61.bytes(v,"identityKeyHash")) || !"READ_ONLY_HOST_PLACEMENT".equals(v.get("authority"))) throw held();
        // head() pairs headRevision with headSequence, and intent() checks the optional selection
        // intent, as traced at those helpers.
        positive(v,"authorizationVersion"); head(v,"headRevision","headSequence"); intent(v,"selectionIntentCompanyId","selectionIntentRevision");
        // placementState must be LEGACY_NO_HEAD exactly when headRevision is ABSENT, and
        // COMPANY_TRANSFER exactly when a head revision exists.
        if (!Set.of("LEGACY_NO_HEAD","COMPANY_TRANSFER").contains(v.get("placementState"))
                || "LEGACY_NO_HEAD".equals(v.get("placementState")) != "ABSENT".equals(v.get("headRevision"))) throw held();
        long issued = HostRegisteredAgentProtocol61.number(v,"observedAt"), preview = HostRegisteredAgentProtocol61.number(v,"previewExpiresAt");
        // The window may be at most 60 seconds, and now must lie in [observedAt,
        // previewExpiresAt). For example, observedAt 1000 with previewExpiresAt 61000 is accepted
        // for now 1000 through 60999, while an expiry of 61001 is rejected because its span is
        // 60001.
        if (issued < 0 || preview <= issued || preview - issued > 60_000 || now < issued || now >= preview) throw held();
    }

    /**
     * operation is the caller's expected operation ID. The six fields listed in same() must equal
     * the validated preview's values, and requestId is only format-checked here.
     */
    static void pending(Map<String,Object> v, Map<String,Object> preview, String operation, long now) throws Exception {
        exact(v, PENDING); protocol(v); uuid(v,"requestId");
        same(v, preview, "deviceId","actorAccountId","provenanceOwnerAccountId","sourceCompanyId","destinationCompanyId","authorizationVersion");
        if (!operation.equals(uuid(v,"operationId")) || !"BIND".equals(v.get("kind"))
                || !Set.of("PENDING_ORIGINAL_HOST_APPROVAL","ORIGINAL_REQUEST_METADATA_RECOVERED").contains(v.get("outcome"))
                || !"ORIGINAL_HOST_APPROVAL_PENDING_METADATA_ONLY".equals(v.get("authority"))) throw held();
        uuid(v,"companyIntentRevision"); long expires = HostRegisteredAgentProtocol61.number(v,"expiresAt");
        // Expiry must be strictly after now and at most five minutes ahead. With now 0, expiresAt
        // 300000 is accepted, while 0 or 300001 is rejected.
        if (expires <= now || expires - now > 300_000) throw held();
    }

    /**
     * Identity fields are compared with the pending map. Head, authorization version, key hash and
     * destination are compared with the preview, and both session hashes with the caller's
     * sessionHash and credential. The request digest is then checked before the canonical text is
     * built.
     */
    static String prepared(Map<String,Object> v, Map<String,Object> preview, Map<String,Object> pending, String sessionHash, String credential) throws Exception {
        exact(v, PREPARED); protocol(v); same(v, pending, "requestId","operationId","deviceId","actorAccountId","provenanceOwnerAccountId","sourceCompanyId","destinationCompanyId","kind");
        if (!"ORIGINAL_COMPANY_HOST_MOVE".equals(v.get("purpose")) || !"PERSONAL".equals(v.get("sourceTenantType"))
                || !Objects.equals(preview.get("headRevision"), v.get("expectedHeadRevision"))
                || !Objects.equals(preview.get("headSequence"), v.get("expectedHeadSequence"))
                || !Objects.equals(preview.get("authorizationVersion"), v.get("expectedAuthorizationVersion"))
                || !Objects.equals(preview.get("identityKeyHash"), v.get("identityKeyHash"))
                || !Objects.equals(pending.get("companyIntentRevision"), v.get("selectionIntentRevision"))
                || !Objects.equals(preview.get("destinationCompanyId"), v.get("selectionIntentCompanyId"))
                || !sessionHash.equals(HostRegisteredAgentProtocol61.bytes(v,"requestAccountSessionHash"))
                || !sessionHash.equals(HostRegisteredAgentProtocol61.bytes(v,"accountSessionHash"))
                || !Objects.equals(v.get("requestMfaRevision"), v.get("mfaRevision"))
                || !credential.equals(HostRegisteredAgentProtocol61.bytes(v,"credentialHash"))) throw held();
        // Both MFA revisions must be canonical non-negative decimals. Their equality was already
        // required above.
        uuid(v,"challengeId"); HostRegisteredAgentProtocol61.bytes(v,"nonce"); decimal(v,"mfaRevision",false); decimal(v,"requestMfaRevision",false);
        // requestDigest must equal the uppercase hex SHA-256 of these values joined by newlines in
        // this order. Changing the header, the order or the set of fields changes every digest. A
        // null preview selection company is written as ABSENT.
        String digest = hex(String.join("\n","FRONT-SUPPORT-COMPANY-HOST-MOVE-REQUEST/2",text(v,"actorAccountId"),sessionHash,
                text(v,"requestMfaRevision"),text(v,"operationId"),text(v,"deviceId"),text(v,"destinationCompanyId"),text(v,"sourceCompanyId"),
                text(v,"provenanceOwnerAccountId"),text(v,"expectedHeadRevision"),text(v,"expectedHeadSequence"),text(v,"expectedAuthorizationVersion"),
                text(v,"identityKeyHash"), preview.get("selectionIntentCompanyId")==null ? "ABSENT" : text(preview,"selectionIntentCompanyId"),text(preview,"selectionIntentRevision")));
        if (!digest.equals(v.get("requestDigest"))) throw held(); HostRegisteredAgentProtocol61.time(v,60_000);
        // Canonical challenge text: header line, then one field value per line in this fixed order.
        StringBuilder canonical = new StringBuilder("FRONT-SUPPORT-COMPANY-HOST-MOVE/2");
        for (String name : new String[]{"kind","challengeId","requestId","operationId","deviceId","actorAccountId","requestAccountSessionHash","requestMfaRevision","accountSessionHash","mfaRevision","provenanceOwnerAccountId","sourceCompanyId","sourceTenantType","destinationCompanyId","expectedHeadRevision","expectedHeadSequence","expectedAuthorizationVersion","selectionIntentCompanyId","selectionIntentRevision","identityKeyHash","credentialHash","requestDigest","nonce","issuedAt","expiresAt"})
            canonical.append('\n').append(name.equals("issuedAt") || name.equals("expiresAt") ? Long.toString(HostRegisteredAgentProtocol61.number(v,name)) : text(v,name));
        return canonical.toString();
    }

    /**
     * The receipt must advance exactly one step from the prepared state. The previous revision and
     * sequence must equal the expected head, and the authorization version and sequence must each
     * be one greater than expected. For example, expected revision ABSENT with sequence 0 needs
     * resultSequence 1, headCreated true and historicalHeadContinuityVerified false. Expected
     * sequence 4 needs resultSequence 5.
     */
    static void receipt(Map<String,Object> v, Map<String,Object> prepared) throws Exception {
        exact(v, RECEIPT); protocol(v); same(v, prepared, "requestId","operationId","challengeId","deviceId","actorAccountId","provenanceOwnerAccountId","sourceCompanyId","destinationCompanyId","kind","identityKeyHash","credentialHash");
        if (!Objects.equals(v.get("previousRevision"), prepared.get("expectedHeadRevision"))
                || !Objects.equals(v.get("previousSequence"), prepared.get("expectedHeadSequence"))
                || positive(v,"authorizationVersion") != Math.addExact(positive(prepared,"expectedAuthorizationVersion"),1)
                || positive(v,"resultSequence") != Math.addExact(decimal(prepared,"expectedHeadSequence",false),1)
                || !Objects.equals(v.get("headCreated"), "ABSENT".equals(v.get("previousRevision")))
                || !Objects.equals(v.get("historicalHeadContinuityVerified"), !"ABSENT".equals(v.get("previousRevision")))
                || !Boolean.FALSE.equals(v.get("physicalPeerStopProven"))
                || !Set.of("ORIGINAL_MOVE_COMMITTED","ORIGINAL_MOVE_RECEIPT_RECOVERED").contains(v.get("outcome"))
                || !"COMPANY_ASSOCIATION_MOVE_METADATA_ONLY".equals(v.get("authority"))) throw held();
        uuid(v,"resultRevision"); long at=HostRegisteredAgentProtocol61.number(v,"committedAt");
        // committedAt must lie in the prepared window [issuedAt, expiresAt).
        if (at < HostRegisteredAgentProtocol61.number(prepared,"issuedAt") || at >= HostRegisteredAgentProtocol61.number(prepared,"expiresAt")) throw held();
    }

    /**
     * Matches the resulting scope to the receipt. companyId maps to destinationCompanyId,
     * headRevision and headSequence map to resultRevision and resultSequence, and the rest keep
     * their names. authorizationVersion is compared as numbers because the two maps are read
     * through different parsers.
     */
    static void scopeAfterReceipt(Map<String,Object> scope, Map<String,Object> receipt) throws Exception {
        HostRegisteredAgentProtocol61.tuple(scope);
        for (String[] pair : new String[][]{{"deviceId","deviceId"},{"provenanceOwnerAccountId","provenanceOwnerAccountId"},{"companyId","destinationCompanyId"},{"headRevision","resultRevision"},{"headSequence","resultSequence"},{"identityKeyHash","identityKeyHash"},{"credentialHash","credentialHash"}})
            if (!Objects.equals(scope.get(pair[0]), receipt.get(pair[1]))) throw held();
        if (HostRegisteredAgentProtocol61.number(scope,"authorizationVersion") != positive(receipt,"authorizationVersion")) throw held();
    }

    static long positive(Map<String,Object> v, String key) throws IOException { return decimal(v,key,true); }
    /**
     * Requires canonical decimal text: Long.toString must reproduce the raw string, so "007", "+7"
     * and "-0" are rejected. Positive mode demands at least 1, otherwise at least 0.
     * NumberFormatException, including overflow, becomes held().
     */
    private static long decimal(Map<String,Object> v, String key, boolean positive) throws IOException {
        String raw=text(v,key); try { long n=Long.parseLong(raw); if (n < (positive?1:0) || !Long.toString(n).equals(raw)) throw held(); return n; } catch (NumberFormatException ex) { throw held(); }
    }
    /**
     * An ABSENT revision requires sequence 0. Any other revision must be a UUID with sequence at
     * least 1.
     */
    private static void head(Map<String,Object> v, String rev, String seq) throws IOException { String rv=text(v,rev); long n=decimal(v,seq,false); if (rv.equals("ABSENT")) { if (n!=0) throw held(); } else { uuid(v,rev); if (n < 1) throw held(); } }
    /**
     * An ABSENT intent revision requires the company to be missing or null. Otherwise both values
     * must be UUIDs.
     */
    private static void intent(Map<String,Object> v, String company, String rev) throws IOException { if ("ABSENT".equals(text(v,rev))) { if (v.get(company)!=null) throw held(); } else { uuid(v,rev); uuid(v,company); } }
    private static void same(Map<String,Object> a, Map<String,Object> b, String... names) throws IOException { for(String n:names) if(!Objects.equals(a.get(n),b.get(n))) throw held(); }
    private static void protocol(Map<String,Object> v) throws IOException { if(!"2".equals(v.get("protocol"))) throw held(); }
    private static void exact(Map<String,Object> v,Set<String> names) throws IOException { HostRegisteredAgentProtocol61.exact(v,names); }
    static String text(Map<String,Object> v,String n) throws IOException { return HostRegisteredAgentProtocol61.text(v,n); }
    private static String uuid(Map<String,Object> v,String n) throws IOException { return HostRegisteredAgentProtocol61.uuid(v,n); }
    /**
     * Produces 64 uppercase hex digits from SHA-256 over the UTF-8 bytes. Masking with 0xFF keeps
     * each byte in 0 to 255, so it always yields exactly two digits.
     */
    private static String hex(String value) throws Exception { StringBuilder out=new StringBuilder(); for(byte b:MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) out.append(String.format(Locale.ROOT,"%02X",b&0xFF)); return out.toString(); }
    /**
     * All rejections in this class share this one message, so the message does not say which field
     * failed.
     */
    static IOException held() { return new IOException("Original self-owned company binding approval is held; requester/provenance identities were not substituted"); }
}
