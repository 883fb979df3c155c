/*
 * Verifies a manual-control capability token against the request that produced it and the response
 * that delivered it, then accepts one controller proof for that token. trustedPins turns
 * configured key pins into a Trust. verify checks the response and decodes the token payload. It
 * requires the claims to mirror the original request, the lease, any company reservation and tight
 * time bounds, then checks the ECDSA signature with the pinned key named by keyId. The resulting
 * Verified enforces forward-moving sequence and wall readings, takes one proof request whose bytes
 * must repeat identically afterwards, and latches its first failure. OriginalControllerProof63
 * releases the accepted proof's values only while its owner is still verified, open and
 * failure-free.
 */
package com.dratara.app;

import com.dratara.p2p.MiniJson;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Exact-domain controller acceptance.  This class stops at retained original-proof evidence.
 */
final class AndroidManualAuthorization63 {
    /**
     * The signed bytes for a token are this value, a newline and the payload's base64url text, so
     * changing it makes every existing token fail verification.
     */
    static final String DOMAIN = "FRONT-SUPPORT-MANUAL-CAPABILITY/1";
    /**
     * Request fields the token must echo: each one except protocol must be a String equal to the
     * original map's value, and protocol must be the number 1 on both sides.
     */
    private static final String[] ORIGINAL = {"protocol", "challengeId", "requestId", "sessionId", "openDigest", "answerDigest",
            "deviceId", "authorizationBasis", "hostIdentityKeyHash", "hostCredentialHash", "authorizationVersion", "accountId",
            "browserSessionHash", "browserMfaRevision", "installationId", "installationKeyHash", "companyId", "assignmentRevision",
            "assignmentSequence", "controllerKeyHash", "controllerTransportKeyHash", "hostInstanceId", "hostNonce",
            "hostTransportKeyHash", "descriptionHash"};
    /**
     * Receipt fields compared with Objects.equals between the original map and the claims, so a
     * type difference such as a number against a string also rejects.
     */
    private static final String[] RECEIPTS = {"approvalId", "passwordReceiptId", "allowReceiptId", "captureReceiptId", "captureScopeHash",
            "leaseProtocol", "approvedAt"};
    /**
     * Token-only claims; with ORIGINAL they give the 43 distinct keys a guest token must carry
     * exactly, or 44 when companyLicenseReservation is added on the paid path.
     */
    private static final String[] EXTRA = {"purpose", "approvalId", "passwordReceiptId", "allowReceiptId", "captureReceiptId",
            "captureScopeHash", "leaseProtocol", "approvedAt", "expiresAt", "type", "audience", "issuer", "keyId", "authorizationId",
            "issuedAt", "permissions", "manualSecurityLease", "licenseBasis"};
    /**
     * Key list passed to exact for the nested manualSecurityLease object.
     */
    private static final String[] LEASE = {"protocol", "purpose", "id", "sessionId", "accountId", "deviceId", "controllerKeyHash",
            "hostNonce", "authorizationVersion", "authorizationBasis", "expiresAt"};
    /**
     * Key list for the companyLicenseReservation object, which is only expected on the
     * COMPANY_MEMBER_EXISTING_ACCESS basis.
     */
    private static final String[] PAID = {"protocol", "id", "companyId", "deviceId", "controllerKeyHash", "hostNonce", "expiresAt"};
    /**
     * Field list handed to canonical when rebuilding the message that the controller's proof
     * signature covers.
     */
    private static final String[] POP = {"protocol", "purpose", "sessionId", "authorizationId", "controllerKeyHash", "hostNonce",
            "capabilityHash", "expiresAt"};

    private AndroidManualAuthorization63() {}

    /**
     * Parses pins written as id=key entries separated by semicolons, for example
     * k1=<key>;k2=<key>. Entries, ids and keys are trimmed, and the LinkedHashMap keeps
     * configuration order.
     */
    static Trust trustedPins(String configuration, String issuer) throws Exception {
        if (!"front-support-control-plane".equals(issuer) || configuration == null || configuration.length() > 8192) throw AndroidManualPreauthWire63.held();
        LinkedHashMap<String, PublicKey> values = new LinkedHashMap<>();
        // The -1 limit keeps empty trailing entries, so a trailing semicolon yields an empty entry
        // whose indexOf result of -1 fails the separator test instead of being silently dropped.
        for (String item : configuration.split(";", -1)) {
            String entry = item.trim();
            int separator = entry.indexOf('=');
            // Rejects an entry with no equals sign, an empty id (separator at 0) and an empty key
            // after the equals sign.
            if (separator < 1 || separator == entry.length() - 1) throw AndroidManualPreauthWire63.held();
            String id = entry.substring(0, separator).trim();
            String encoded = entry.substring(separator + 1).trim();
            // Allows at most 8 unique ids of 1 to 80 characters; because size is checked before
            // insertion, a ninth entry rejects.
            if (!id.matches("[A-Za-z0-9._-]{1,80}") || values.containsKey(id) || values.size() >= 8) throw AndroidManualPreauthWire63.held();
            values.put(id, decodeKey(encoded));
        }
        if (values.isEmpty()) throw AndroidManualPreauthWire63.held();
        return new Trust(Collections.unmodifiableMap(values));
    }

    /**
     * sequence and wall are the readings at which verification opens, and approvedAt must equal
     * wall exactly. resourceWall bounds the token times, and the resource readings become the
     * Verified's first last-seen values.
     */
    static Verified verify(Trust trust, String capability, Map<String, Object> original, Map<String, Object> response,
            long sequence, long wall, long resourceSequence, long resourceWall) throws Exception {
        // The pattern forces exactly three dot-separated parts, so parts[1] and parts[2] below
        // always exist.
        if (trust == null || original == null || response == null || capability == null || capability.length() > 20_000
                || !capability.matches("FSMANUALCAP\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) throw AndroidManualPreauthWire63.held();
        AndroidManualPreauthWire63.exact(response, "protocol", "phase", "sessionId", "approvalId", "authorizationId", "capability", "manualSecurityLease", "expiresAt");
        AndroidManualPreauthWire63.one(response);
        if (!"MANUAL_AUTHORIZATION_ISSUED".equals(AndroidManualPreauthWire63.text(response, "phase")) || !capability.equals(AndroidManualPreauthWire63.text(response, "capability"))) {
            throw AndroidManualPreauthWire63.held();
        }
        String[] parts = capability.split("\\.", -1);
        // The decoded payload buffer is zeroed in the finally block whether parsing succeeds or
        // throws.
        byte[] payloadBytes = decode(parts[1], 1, 14_000);
        Map<String, Object> claims;
        try { claims = AndroidManualPreauthWire63.map(MiniJson.parse(strictText(payloadBytes), 14_000)); }
        finally { Arrays.fill(payloadBytes, (byte) 0); }
        // The original request's basis selects the branch: COMPANY_MEMBER_EXISTING_ACCESS is the
        // paid path, GUEST_ENROLLMENT_ONLY the guest path, and any other value rejects.
        boolean paid = "COMPANY_MEMBER_EXISTING_ACCESS".equals(AndroidManualPreauthWire63.text(original, "authorizationBasis"));
        if (!paid && !"GUEST_ENROLLMENT_ONLY".equals(AndroidManualPreauthWire63.text(original, "authorizationBasis"))) throw AndroidManualPreauthWire63.held();
        HashSet<String> expected = new HashSet<>(Arrays.asList(ORIGINAL));
        expected.addAll(Arrays.asList(EXTRA));
        if (paid) expected.add("companyLicenseReservation");
        // Set equality means any extra or missing claim rejects.
        if (!claims.keySet().equals(expected)) throw AndroidManualPreauthWire63.held();
        AndroidManualPreauthWire63.one(claims);
        for (String key : ORIGINAL) {
            Object before = original.get(key);
            Object after = claims.get(key);
            if ("protocol".equals(key)) {
                if (AndroidManualPreauthWire63.number(claims, key) != 1 || AndroidManualPreauthWire63.number(original, key) != 1) {
                    throw AndroidManualPreauthWire63.held();
                }
            } else if (!(after instanceof String) || !Objects.equals(before, after)) throw AndroidManualPreauthWire63.held();
        }
        for (String key : RECEIPTS) {
            if (!Objects.equals(original.get(key), claims.get(key))) throw AndroidManualPreauthWire63.held();
        }
        // Fixed identity checks on the token. purpose and licenseBasis each have one accepted
        // value per branch, and permissions must equal the list VIEW, REMOTE_CONTROL in that
        // order.
        if (!"FSMANUALCAP".equals(AndroidManualPreauthWire63.text(claims, "type"))
                || !"front-support-control-plane".equals(AndroidManualPreauthWire63.text(claims, "issuer"))
                || !"front-support-manual-browser63".equals(AndroidManualPreauthWire63.text(claims, "audience"))
                || (paid ? !"MANUAL_COMPANY_BROWSER".equals(AndroidManualPreauthWire63.text(claims, "purpose"))
                : !"MANUAL_GUEST_BROWSER".equals(AndroidManualPreauthWire63.text(claims, "purpose")))
                || (paid ? !"CURRENT_COMPANY_RESERVED".equals(AndroidManualPreauthWire63.text(claims, "licenseBasis"))
                : !"GUEST_ENROLLMENT_ONLY".equals(AndroidManualPreauthWire63.text(claims, "licenseBasis")))
                || !List.of("VIEW", "REMOTE_CONTROL").equals(claims.get("permissions"))
                || AndroidManualPreauthWire63.number(claims, "leaseProtocol") != 1) {
            throw AndroidManualPreauthWire63.held();
        }
        // These format helpers are called only so that they can throw; their return values are not
        // used.
        for (String key : new String[]{"challengeId", "requestId", "accountId", "installationId", "approvalId", "passwordReceiptId", "allowReceiptId", "captureReceiptId", "authorizationId"}) AndroidManualPreauthWire63.uuid(AndroidManualPreauthWire63.text(claims, key));
        for (String key : new String[]{"openDigest", "answerDigest", "hostIdentityKeyHash", "hostCredentialHash", "browserSessionHash", "installationKeyHash", "controllerKeyHash", "controllerTransportKeyHash", "hostNonce", "hostTransportKeyHash", "descriptionHash", "captureScopeHash"}) AndroidManualPreauthWire63.encoded(AndroidManualPreauthWire63.text(claims, key), 32);
        AndroidManualPreauthWire63.encoded(AndroidManualPreauthWire63.text(claims, "sessionId"), 16);
        // deviceId must be exactly nine digits, and hostInstanceId must be 8 to 96 letters,
        // digits, dots, underscores or hyphens.
        if (!AndroidManualPreauthWire63.text(claims, "deviceId").matches("[0-9]{9}")
                || !AndroidManualPreauthWire63.text(claims, "hostInstanceId").matches("[A-Za-z0-9._-]{8,96}")) throw AndroidManualPreauthWire63.held();
        AndroidManualPreauthWire63.decimal(AndroidManualPreauthWire63.text(claims, "authorizationVersion"), false);
        AndroidManualPreauthWire63.decimal(AndroidManualPreauthWire63.text(claims, "browserMfaRevision"), true);
        // Guest tokens must carry an empty companyId and assignmentRevision and an
        // assignmentSequence of "0".
        if (paid) {
            AndroidManualPreauthWire63.uuid(AndroidManualPreauthWire63.text(claims, "companyId"));
            AndroidManualPreauthWire63.uuid(AndroidManualPreauthWire63.text(claims, "assignmentRevision"));
            AndroidManualPreauthWire63.decimal(AndroidManualPreauthWire63.text(claims, "assignmentSequence"), false);
        } else if (!"".equals(AndroidManualPreauthWire63.text(claims, "companyId"))
                || !"".equals(AndroidManualPreauthWire63.text(claims, "assignmentRevision"))
                || !"0".equals(AndroidManualPreauthWire63.text(claims, "assignmentSequence"))) throw AndroidManualPreauthWire63.held();
        long approvedAt = positiveTime(claims, "approvedAt");
        long issuedAt = positiveTime(claims, "issuedAt");
        long expiresAt = positiveTime(claims, "expiresAt");
        // Example: wall 100,000, resourceWall 100,200, approvedAt 100,000, issuedAt 100,300 and
        // expiresAt 114,000 all pass. expiresAt 115,001 fails the 15,000 window from approval, and
        // issuedAt 101,300 fails the 1,000 tolerance past resourceWall.
        if (approvedAt > resourceWall + 1_000 || issuedAt > resourceWall + 1_000 || issuedAt < approvedAt - 1_000
                || expiresAt <= issuedAt || expiresAt <= resourceWall || expiresAt - approvedAt > 15_000
                || expiresAt > AndroidManualPreauthWire63.number(original, "expiresAt") || approvedAt != wall) throw AndroidManualPreauthWire63.held();
        // The response must repeat the token's session, approval and authorization ids, and its
        // expiresAt must equal the token expiry.
        for (String key : new String[]{"sessionId", "approvalId", "authorizationId"}) {
            if (!claims.get(key).equals(response.get(key))) throw AndroidManualPreauthWire63.held();
        }
        if (AndroidManualPreauthWire63.number(response, "expiresAt") != expiresAt) throw AndroidManualPreauthWire63.held();
        // The nested lease must name authorizationId as its id and repeat the token's identity,
        // key, nonce, authorization and expiry values. It must also equal the response's lease map
        // entry for entry.
        Map<String, Object> lease = AndroidManualPreauthWire63.map(claims.get("manualSecurityLease"));
        AndroidManualPreauthWire63.exact(lease, LEASE);
        AndroidManualPreauthWire63.one(lease);
        if (!"MANUAL_BROWSER_SECURITY_LEASE".equals(AndroidManualPreauthWire63.text(lease, "purpose"))
                || !AndroidManualPreauthWire63.text(claims, "authorizationId").equals(AndroidManualPreauthWire63.text(lease, "id"))) throw AndroidManualPreauthWire63.held();
        for (String key : new String[]{"sessionId", "accountId", "deviceId", "controllerKeyHash", "hostNonce", "authorizationVersion", "authorizationBasis", "expiresAt"}) {
            if (!claims.get(key).equals(lease.get(key))) throw AndroidManualPreauthWire63.held();
        }
        if (!lease.equals(AndroidManualPreauthWire63.map(response.get("manualSecurityLease")))) throw AndroidManualPreauthWire63.held();
        // The reservation must match company, device, controller key hash and host nonce. Its
        // expiry must lie between the token expiry and the original expiry: token 114,000 and
        // original 120,000 allow 114,000 through 120,000.
        if (paid) {
            Map<String, Object> reservation = AndroidManualPreauthWire63.map(claims.get("companyLicenseReservation"));
            AndroidManualPreauthWire63.exact(reservation, PAID);
            AndroidManualPreauthWire63.one(reservation);
            AndroidManualPreauthWire63.uuid(AndroidManualPreauthWire63.text(reservation, "id"));
            for (String key : new String[]{"companyId", "deviceId", "controllerKeyHash", "hostNonce"}) {
                if (!claims.get(key).equals(reservation.get(key))) throw AndroidManualPreauthWire63.held();
            }
            long reservationExpiry = positiveTime(reservation, "expiresAt");
            if (reservationExpiry < expiresAt || reservationExpiry > AndroidManualPreauthWire63.number(original, "expiresAt")) throw AndroidManualPreauthWire63.held();
        }
        // The signing key is looked up by the payload's keyId in the pinned map; an unknown id
        // rejects.
        PublicKey controller = trust.keys.get(AndroidManualPreauthWire63.text(claims, "keyId"));
        if (controller == null) throw AndroidManualPreauthWire63.held();
        byte[] signature = der(parts[2]);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(controller);
        // The signature covers the base64url payload text as received, not the decoded JSON, so
        // the re-encoding check in decode keeps the two tied one to one.
        verifier.update((DOMAIN + "\n" + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(signature)) throw AndroidManualPreauthWire63.held();
        // sequence and wall become the open baseline; resourceSequence and resourceWall become the
        // resource baseline and the first last-seen readings.
        return new Verified(capability, claims, sequence, wall, resourceSequence, resourceWall, expiresAt);
    }

    /**
     * Bounds a time claim to 1 through 2^53 − 1, the largest integer an IEEE double holds exactly.
     */
    private static long positiveTime(Map<String, Object> object, String name) throws IOException {
        long value = AndroidManualPreauthWire63.number(object, name);
        if (value < 1 || value > 9_007_199_254_740_991L) throw AndroidManualPreauthWire63.held();
        return value;
    }

    /**
     * The REPORT actions make malformed or unmappable bytes throw instead of being replaced.
     */
    private static String strictText(byte[] bytes) throws Exception {
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Requires exactly 91 bytes, the size of an X.509-encoded uncompressed P-256 key, and the
     * generated key must re-encode to the same bytes, so only that exact encoding is accepted.
     */
    private static PublicKey decodeKey(String encoded) throws Exception {
        byte[] der = decode(encoded, 91, 91);
        AndroidManualPreauthWire63.publicKey(encoded);
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        if (!Arrays.equals(der, key.getEncoded())) throw AndroidManualPreauthWire63.held();
        return key;
    }

    /**
     * The round trip requires re-encoding to give back the input text, which refuses any spelling
     * that is not the encoder's own output for those bytes. Decoder IllegalArgumentExceptions
     * become the held() exception.
     */
    private static byte[] decode(String value, int minimum, int maximum) throws IOException {
        try {
            byte[] result = Base64Url.decode(value);
            if (result.length < minimum || result.length > maximum || !Base64Url.encode(result).equals(value)) throw AndroidManualPreauthWire63.held();
            return result;
        } catch (IllegalArgumentException error) { throw AndroidManualPreauthWire63.held(); }
    }

    /**
     * Accepts only a minimal DER SEQUENCE of two positive nonzero INTEGERs with short-form
     * lengths. Each integer may have at most 33 bytes, which gives the 72-byte ceiling: 2 + 2 × (2
     * + 33).
     */
    private static byte[] der(String value) throws IOException {
        byte[] raw = decode(value, 8, 72);
        // The single length byte must cover the rest of the buffer exactly.
        if (raw[0] != 0x30 || (raw[1] & 0xff) != raw.length - 2) throw AndroidManualPreauthWire63.held();
        int offset = 2;
        for (int index = 0; index < 2; index++) {
            if (offset + 2 > raw.length || raw[offset++] != 0x02) throw AndroidManualPreauthWire63.held();
            int length = raw[offset++] & 0xff;
            // Example: an integer starting 0x00 0x85 passes. 0x00 0x45 is rejected as non-minimal,
            // 0x85 alone as negative, and 33 bytes passes only with a leading zero.
            if (length < 1 || length > 33 || offset + length > raw.length || (raw[offset] & 0x80) != 0 || (length == 33 && raw[offset] != 0)
                    || (length > 1 && raw[offset] == 0 && (raw[offset + 1] & 0x80) == 0)) throw AndroidManualPreauthWire63.held();
            // A zero value such as the single byte 0x00 rejects.
            if (new BigInteger(1, Arrays.copyOfRange(raw, offset, offset + length)).signum() == 0) throw AndroidManualPreauthWire63.held();
            offset += length;
        }
        // No bytes may follow the second integer.
        if (offset != raw.length) throw AndroidManualPreauthWire63.held();
        return raw;
    }

    /**
     * The private constructor means instances come only from trustedPins, which wraps the pin map
     * as unmodifiable.
     */
    static final class Trust { private final Map<String, PublicKey> keys; private Trust(Map<String, PublicKey> keys) { this.keys = keys; } }

    /**
     * Mutable state here is read and written under this object's monitor. acceptProof and close
     * both change it, and OriginalControllerProof63 checks it.
     */
    static final class Verified implements AutoCloseable {
        private final String compact;
        private final Map<String, Object> claims;
        private final long openSequence;
        private final long openWall;
        private final long resourceSequence;
        private final long resourceWall;
        private final long expiresAt;
        /**
         * The last accepted sequence and wall readings; later readings may not fall below them.
         */
        private long lastSequence;
        private long lastWall;
        private boolean closed;
        private boolean proofVerified;
        /**
         * The first throwable recorded by acceptProof. Once it is set, requireCurrent and
         * proofVerified() fail permanently.
         */
        private Throwable first;
        /**
         * SHA-256 of the first proof request. It is set before parsing, so even a failed first
         * attempt fixes which bytes later calls are compared with.
         */
        private byte[] firstProofHash;
        private OriginalControllerProof63 original;

        private Verified(String compact, Map<String, Object> claims, long openSequence, long openWall, long resourceSequence, long resourceWall, long expiresAt) throws IOException {
            this.compact = compact;
            this.claims = claims;
            this.openSequence = openSequence;
            this.openWall = openWall;
            this.resourceSequence = resourceSequence;
            this.resourceWall = resourceWall;
            this.expiresAt = expiresAt;
            lastSequence = resourceSequence;
            lastWall = resourceWall;
            // Construction runs the same check, so it fails if the resource readings do not pass
            // both budget calls.
            requireCurrent(resourceSequence, resourceWall, resourceSequence);
        }

        /**
         * Example: with lastSequence at Long.MAX_VALUE, a beforeSequence of Long.MIN_VALUE differs
         * by 1 after overflow and passes. Wall time may not decrease.
         */
        synchronized void requireCurrent(long beforeSequence, long wall, long afterSequence) throws IOException {
            // Sequence values are compared by difference so wraparound stays ordered.
            if (closed || first != null || beforeSequence - lastSequence < 0L || afterSequence - beforeSequence < 0L || wall < lastWall) throw AndroidManualPreauthWire63.held();
            // Both the opening and the resource baselines are checked before the new readings
            // become the floor.
            AndroidManualPreauthWire63.remainingBudget(expiresAt, openWall, openSequence, wall, afterSequence);
            AndroidManualPreauthWire63.remainingBudget(expiresAt, resourceWall, resourceSequence, wall, afterSequence);
            lastSequence = afterSequence;
            lastWall = wall;
        }

        /**
         * Takes the proof request once. A later call with byte-identical input returns after the
         * freshness check; any other input, an unverified first attempt or a recorded failure
         * rejects.
         */
        synchronized void acceptProof(byte[] rawRequest, long beforeSequence, long wall, long afterSequence) throws Exception {
            try {
            requireCurrent(beforeSequence, wall, afterSequence);
            if (rawRequest == null || rawRequest.length == 0 || rawRequest.length > 24_576) throw AndroidManualPreauthWire63.held();
            // Hashing the raw bytes before parsing means repeats are compared exactly, not by
            // parsed content.
            byte[] seenHash = MessageDigest.getInstance("SHA-256").digest(rawRequest);
            if (firstProofHash != null) {
                if (!MessageDigest.isEqual(firstProofHash, seenHash) || !proofVerified) throw AndroidManualPreauthWire63.held();
                return;
            }
            firstProofHash = seenHash;
            Map<String, Object> proof = AndroidManualPreauthWire63.map(MiniJson.parse(strictText(rawRequest), 24_576));
            AndroidManualPreauthWire63.exact(proof, "type", "protocol", "sessionId", "authorizationId", "capability", "controllerPublicKey", "proof");
            AndroidManualPreauthWire63.one(proof);
            // The proof must name this exact token text and the token's sessionId and
            // authorizationId.
            if (!"manual_authorize63".equals(AndroidManualPreauthWire63.text(proof, "type")) || !compact.equals(AndroidManualPreauthWire63.text(proof, "capability"))
                    || !claims.get("sessionId").equals(proof.get("sessionId")) || !claims.get("authorizationId").equals(proof.get("authorizationId"))) {
                throw AndroidManualPreauthWire63.held();
            }
            String encodedPublic = AndroidManualPreauthWire63.text(proof, "controllerPublicKey");
            // The controller key text must pass the same 91-byte canonical decoding as the pinned
            // keys.
            PublicKey key = AndroidManualAuthorization63.decodeKey(encodedPublic);
            // The hash is taken over the key text as sent, not the decoded key, and must equal the
            // controllerKeyHash claim.
            String keyHash = AndroidManualPreauthWire63.hash(encodedPublic.getBytes(StandardCharsets.UTF_8));
            if (!keyHash.equals(AndroidManualPreauthWire63.text(claims, "controllerKeyHash"))) throw AndroidManualPreauthWire63.held();
            // The signed message is rebuilt from fixed protocol and purpose values, token claims
            // and a hash of the token text, so a proof made for another token fails.
            LinkedHashMap<String, Object> signed = new LinkedHashMap<>();
            signed.put("protocol", 1L);
            signed.put("purpose", "MANUAL_BROWSER_AUTHORIZE");
            for (String key63 : new String[]{"sessionId", "authorizationId", "controllerKeyHash", "hostNonce", "expiresAt"}) signed.put(key63, claims.get(key63));
            signed.put("capabilityHash", AndroidManualPreauthWire63.hash(compact.getBytes(StandardCharsets.US_ASCII)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(AndroidManualPreauthWire63.canonical("FRONT-SUPPORT-MANUAL-AUTHORIZE-PROOF/1", signed, POP).getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(der(AndroidManualPreauthWire63.text(proof, "proof")))) throw AndroidManualPreauthWire63.held();
            // Proof values are retained, and proofVerified is set, only after the signature
            // passes.
            original = new OriginalControllerProof63(this, compact, AndroidManualPreauthWire63.text(proof, "controllerPublicKey"), AndroidManualPreauthWire63.text(proof, "proof"), AndroidManualPreauthWire63.text(claims, "authorizationId"));
            proofVerified = true;
            } catch (Throwable error) {
                if (first == null) first = error;
                if (error instanceof Error) throw (Error) error;
                if (error instanceof Exception) throw (Exception) error;
                throw AndroidManualPreauthWire63.held();
            }
        }

        /**
         * True only after a successful proof, while the object is open and has no recorded
         * failure.
         */
        synchronized boolean proofVerified() { return proofVerified && !closed && first == null; }

        synchronized OriginalControllerProof63 retainedOriginalControllerProof63() throws IOException {
            if (!proofVerified() || original == null) throw AndroidManualPreauthWire63.held();
            return original;
        }

        /**
         * Closing is permanent: the stored proof hash is zeroed, and later requireCurrent calls
         * reject.
         */
        @Override public synchronized void close() { closed = true; proofVerified = false; if (firstProofHash != null) Arrays.fill(firstProofHash, (byte) 0); }
        /**
         * Fixed text, so logging a Verified prints no token or claim values.
         */
        @Override public String toString() { return "VerifiedManualValues63[private-receipts-still-required,no-activation]"; }
    }

    /**
     * Holds the values of the accepted proof; every accessor first rechecks the owning Verified.
     */
    static final class OriginalControllerProof63 {
        private final Verified owner;
        private final String compact;
        private final String controllerPublicKey;
        private final String proof;
        private final String authorizationId;
        private OriginalControllerProof63(Verified owner, String compact, String controllerPublicKey, String proof, String authorizationId) {
            this.owner = owner;
            this.compact = compact;
            this.controllerPublicKey = controllerPublicKey;
            this.proof = proof;
            this.authorizationId = authorizationId;
        }

        /**
         * Under the owner's lock, requires the caller's Verified to be the owner and the owner to
         * still retain this instance. The owner must also be verified, open and free of failures.
         */
        private void requireOriginal63(Verified expected) throws IOException {
            synchronized (owner) {
                if (owner != expected || owner.original != this || !owner.proofVerified()) throw AndroidManualPreauthWire63.held();
            }
        }

        String compact63(Verified expected) throws IOException { requireOriginal63(expected); return compact; }
        String controllerPublicKey63(Verified expected) throws IOException { requireOriginal63(expected); return controllerPublicKey; }
        String proof63(Verified expected) throws IOException { requireOriginal63(expected); return proof; }
        String authorizationId63(Verified expected) throws IOException { requireOriginal63(expected); return authorizationId; }
        /**
         * Returns null on the guest path, whose claims have no companyLicenseReservation.
         */
        String companyReservationId63(Verified expected) throws IOException {
            requireOriginal63(expected);
            Object reservation = owner.claims.get("companyLicenseReservation");
            return reservation == null ? null : AndroidManualPreauthWire63.text(AndroidManualPreauthWire63.map(reservation), "id");
        }
    }
}
