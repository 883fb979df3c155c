/*
 * Checks a compact three-part capability token signed with ES256 against a set of pinned keys,
 * then checks a second ECDSA proof made by the controller key that the token is bound to. verify
 * drives the whole path: it checks the envelope, header and signature, then the payload claims,
 * time window, permissions and optional bindings, then the controller proof, and only then the
 * optional lease objects. The helpers below handle JSON claim extraction, Base64url length checks
 * and converting 64-byte JOSE signatures to DER for java.security.Signature. The verifier's
 * configuration is set once in the constructor and never changes, so one instance can be reused
 * for many tokens.
 */
package com.dratara.app;

import com.dratara.p2p.LicenseLease;
import com.dratara.p2p.SessionSecurityLease;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verifier for the FSCAP-PROOF/1 Host capability and request proof. */
final class CapabilityVerifier {
    /**
     * Names accepted in the payload's permissions array; the match is case-sensitive because
     * permissions() uses Permission.valueOf.
     */
    enum Permission { VIEW, REMOTE_CONTROL, FILE_TRANSFER, MANAGE_ACCESS }

    /**
     * Immutable result of a successful verify call, holding the checked claims with times
     * converted to milliseconds.
     */
    static final class VerifiedCapability {
        final String subject;
        final String deviceId;
        final Set<Permission> permissions;
        final String hostNonce;
        final String controllerKeyHash;
        final String audience;
        final String issuer;
        final long issuedAtMillis;
        final Long notBeforeMillis;
        final long expiresAtMillis;
        final String jti;
        final String keyId;
        final long authorizationVersion;
        final String requestId;
        final LicenseLease licenseLease;
        final SessionSecurityLease securityLease;
        final String signalingSessionId;
        final String workspaceId;
        final String controllerInstallationId;
        /**
         * Holds the exact compact token that passed verification; the public constructors below
         * set it to the empty string, and only verify supplies the real token.
         */
        private final String originalVerifiedCompact59;
        String originalVerifiedCompact59() { return originalVerifiedCompact59; }
        /**
         * Each public constructor passes on to the next longer one, filling the fields it lacks
         * with null leases or empty strings; all of them end at the private constructor.
         */
        VerifiedCapability(String subject, String deviceId, Set<Permission> permissions,
                String hostNonce, String controllerKeyHash, String audience, String issuer,
                long issuedAtMillis, Long notBeforeMillis, long expiresAtMillis, String jti,
                String keyId, long authorizationVersion, String requestId) {
            this(subject, deviceId, permissions, hostNonce, controllerKeyHash, audience, issuer,
                issuedAtMillis, notBeforeMillis, expiresAtMillis, jti, keyId, authorizationVersion,
                requestId, null);
        }
        VerifiedCapability(String subject, String deviceId, Set<Permission> permissions,
                String hostNonce, String controllerKeyHash, String audience, String issuer,
                long issuedAtMillis, Long notBeforeMillis, long expiresAtMillis, String jti,
                String keyId, long authorizationVersion, String requestId, LicenseLease licenseLease) {
            this(subject, deviceId, permissions, hostNonce, controllerKeyHash, audience, issuer,
                issuedAtMillis, notBeforeMillis, expiresAtMillis, jti, keyId, authorizationVersion,
                requestId, licenseLease, null);
        }
        VerifiedCapability(String subject, String deviceId, Set<Permission> permissions,
                String hostNonce, String controllerKeyHash, String audience, String issuer,
                long issuedAtMillis, Long notBeforeMillis, long expiresAtMillis, String jti,
                String keyId, long authorizationVersion, String requestId,
                LicenseLease licenseLease, SessionSecurityLease securityLease) {
            this(subject, deviceId, permissions, hostNonce, controllerKeyHash, audience, issuer,
                issuedAtMillis, notBeforeMillis, expiresAtMillis, jti, keyId, authorizationVersion,
                requestId, licenseLease, securityLease, "");
        }
        VerifiedCapability(String subject, String deviceId, Set<Permission> permissions,
                String hostNonce, String controllerKeyHash, String audience, String issuer,
                long issuedAtMillis, Long notBeforeMillis, long expiresAtMillis, String jti,
                String keyId, long authorizationVersion, String requestId,
                LicenseLease licenseLease, SessionSecurityLease securityLease,
                String signalingSessionId) {
            this(subject, deviceId, permissions, hostNonce, controllerKeyHash, audience, issuer,
                issuedAtMillis, notBeforeMillis, expiresAtMillis, jti, keyId, authorizationVersion,
                requestId, licenseLease, securityLease, signalingSessionId, "", "", "");
        }
        /**
         * The only constructor that sets workspace, installation and original-token fields; verify
         * calls it with values it has already checked.
         */
        private VerifiedCapability(String subject, String deviceId, Set<Permission> permissions,
                String hostNonce, String controllerKeyHash, String audience, String issuer,
                long issuedAtMillis, Long notBeforeMillis, long expiresAtMillis, String jti,
                String keyId, long authorizationVersion, String requestId,
                LicenseLease licenseLease, SessionSecurityLease securityLease,
                String signalingSessionId, String workspaceId, String controllerInstallationId,
                String originalVerifiedCompact59) {
            this.subject = subject; this.deviceId = deviceId; this.permissions = permissions;
            this.hostNonce = hostNonce; this.controllerKeyHash = controllerKeyHash;
            this.audience = audience; this.issuer = issuer;
            this.issuedAtMillis = issuedAtMillis; this.notBeforeMillis = notBeforeMillis;
            this.expiresAtMillis = expiresAtMillis; this.jti = jti;
            this.keyId = keyId; this.authorizationVersion = authorizationVersion;
            this.requestId = requestId; this.licenseLease = licenseLease;
            this.securityLease = securityLease; this.signalingSessionId = signalingSessionId;
            this.workspaceId = workspaceId;
            this.controllerInstallationId = controllerInstallationId;
            this.originalVerifiedCompact59 = originalVerifiedCompact59;
        }
    }

    /**
     * Millisecond forms of the limits that verify applies in seconds through CLOCK_SKEW_SECONDS
     * and MAX_LIFETIME_SECONDS.
     */
    static final long MAX_LIFETIME_MS = 5L * 60L * 1000L;
    static final long CLOCK_SKEW_MS = 30L * 1000L;
    /**
     * Opening line of the canonical text that the controller signs; the trailing newline separates
     * it from the HTTP method.
     */
    private static final String PROOF_PREFIX = "FSCAP-PROOF/1\n";
    /**
     * Upper bound in characters on the whole compact token, checked before any splitting or
     * decoding.
     */
    private static final int MAX_COMPACT_LENGTH = 8192;
    private static final int MAX_PINNED_KEYS = 8;
    private static final int MAX_CONTROLLER_KEY_LENGTH = 2048;
    private static final long CLOCK_SKEW_SECONDS = 30L;
    private static final long MAX_LIFETIME_SECONDS = 5L * 60L;

    private final Map<String, PublicKey> publicKeys;
    private final String expectedAudience;
    private final String expectedIssuer;

    /**
     * pinnedKeys uses the format "kid=base64urlSpki;kid2=..."; an invalid key string, audience or
     * issuer makes construction fail, so an instance never exists without valid settings.
     */
    CapabilityVerifier(String pinnedKeys, String expectedAudience, String expectedIssuer)
            throws GeneralSecurityException {
        publicKeys = Collections.unmodifiableMap(parsePinnedKeys(pinnedKeys));
        // The audience is tested after trimming but stored untrimmed, so a configured value with
        // surrounding spaces can never match a token's aud through constantTimeEquals.
        if (expectedAudience == null || expectedAudience.trim().isEmpty()
                || expectedAudience.length() > 120) {
            throw new GeneralSecurityException("Capability audience is not configured");
        }
        this.expectedAudience = expectedAudience;
        // Unlike the audience, the issuer is stored trimmed, and a null issuer becomes empty and
        // is then rejected.
        this.expectedIssuer = expectedIssuer == null ? "" : expectedIssuer.trim();
        if (this.expectedIssuer.isEmpty() || this.expectedIssuer.length() > 160) {
            throw new GeneralSecurityException("Capability issuer configuration is invalid");
        }
    }

    /**
     * Builds a verifier from the build-time key list, with the audience and issuer fixed to the
     * host and control-plane names.
     */
    static CapabilityVerifier fromBuildConfig() throws GeneralSecurityException {
        return new CapabilityVerifier(
            BuildConfig.CAPABILITY_PUBLIC_KEYS,
            "front-support-host",
            "front-support-control-plane");
    }

    /**
     * Returns a VerifiedCapability or throws GeneralSecurityException at the first failed check;
     * nowMillis is supplied by the caller, which keeps the time checks repeatable. An empty
     * requiredPermissions set passes, while a null set is rejected.
     */
    VerifiedCapability verify(String compact, String expectedDeviceId,
        String controllerKeyHeader, String controllerProofHeader, String method, String path,
        Set<Permission> requiredPermissions, long nowMillis) throws GeneralSecurityException {
        // CR or LF is refused here because proofCanonical joins fields with newlines, so a token
        // containing one could shift the signed fields.
        if (compact == null || compact.isEmpty() || compact.length() > MAX_COMPACT_LENGTH
                || compact.indexOf('\r') >= 0 || compact.indexOf('\n') >= 0) {
            throw new GeneralSecurityException("Capability envelope is malformed");
        }
        // The limit of -1 keeps trailing empty segments, so "a.b." gives three parts and fails the
        // empty check below instead of silently becoming two parts.
        String[] parts = compact.split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new GeneralSecurityException("Capability envelope is malformed");
        }
        JSONObject header = jsonObject(parts[0], "header");
        if (!"ES256".equals(requiredString(header, "alg", 16))
                || !"FSCAP".equals(requiredString(header, "typ", 16))) {
            throw new GeneralSecurityException("Capability algorithm or type is invalid");
        }
        String keyId = requiredString(header, "kid", 80);
        // The kid chooses the key, so a token can only be checked with a key named in the
        // configured list.
        PublicKey signingKey = publicKeys.get(keyId);
        if (signingKey == null) {
            throw new GeneralSecurityException("Capability signing key is not pinned");
        }
        // The signature is checked over "header.payload" before the payload is decoded, so no
        // claim is read from unsigned data.
        verifyJoseSignature(signingKey, parts[0] + "." + parts[1], parts[2],
            "Capability signature is invalid");

        JSONObject payload = jsonObject(parts[1], "payload");
        String audience = requiredString(payload, "aud", 120);
        if (!constantTimeEquals(expectedAudience, audience)) {
            throw new GeneralSecurityException("Capability audience is invalid");
        }
        String issuer = requiredString(payload, "iss", 160);
        if (!constantTimeEquals(expectedIssuer, issuer)) {
            throw new GeneralSecurityException("Capability issuer is invalid");
        }
        String subject = requiredString(payload, "sub", 160);
        String deviceId = requiredString(payload, "deviceId", 64);
        if (expectedDeviceId == null || !constantTimeEquals(expectedDeviceId, deviceId)) {
            throw new GeneralSecurityException("Capability device identity is invalid");
        }
        long issuedAtSeconds = requiredNumericDate(payload, "iat");
        long expiresAtSeconds = requiredNumericDate(payload, "exp");
        Long notBeforeSeconds = optionalNumericDate(payload, "nbf");
        // floorDiv rounds toward negative infinity, so 1999 ms becomes second 1 and -1 ms becomes
        // second -1, never rounding toward zero.
        long nowSeconds = Math.floorDiv(nowMillis, 1000L);
        // Example with nowSeconds 1000: iat 1030 passes but iat 1031 fails; exp 970 fails as
        // already expired; iat 1000 with exp 1301 fails because the lifetime of 301 s exceeds 300.
        if (issuedAtSeconds > nowSeconds + CLOCK_SKEW_SECONDS
                || expiresAtSeconds <= nowSeconds - CLOCK_SKEW_SECONDS
                || expiresAtSeconds <= issuedAtSeconds
                || expiresAtSeconds - issuedAtSeconds > MAX_LIFETIME_SECONDS) {
            throw new GeneralSecurityException("Capability time window is invalid");
        }
        // When present, nbf must be no later than now plus 30 s, no earlier than iat minus 30 s,
        // and strictly before exp.
        if (notBeforeSeconds != null && (notBeforeSeconds > nowSeconds + CLOCK_SKEW_SECONDS
                || notBeforeSeconds < issuedAtSeconds - CLOCK_SKEW_SECONDS
                || notBeforeSeconds >= expiresAtSeconds)) {
            throw new GeneralSecurityException("Capability not-before time is invalid");
        }
        // These conversions only throw if a value overflows when multiplied by 1000.
        long issuedAt = secondsToMillis(issuedAtSeconds, "iat");
        long expiresAt = secondsToMillis(expiresAtSeconds, "exp");
        Long notBefore = notBeforeSeconds == null ? null
            : Long.valueOf(secondsToMillis(notBeforeSeconds.longValue(), "nbf"));
        EnumSet<Permission> permissions = permissions(payload);
        if (requiredPermissions == null || !permissions.containsAll(requiredPermissions)) {
            throw new GeneralSecurityException("Capability lacks a required permission");
        }
        // The Host nonce must decode to 32 bytes and is passed to both lease parsers to bind them
        // to this session.
        String hostNonce = requiredString(payload, "hostNonce", 128);
        requireDecodedLength(hostNonce, 32, "Capability Host nonce is invalid");
        String controllerKeyHash = requiredString(payload, "controllerKeyHash", 128);
        requireDecodedLength(controllerKeyHash, 32, "Capability controller key hash is invalid");
        // The header is parsed as a P-256 key first, which rejects a bad key before it is hashed.
        PublicKey controllerKey = parseControllerKey(controllerKeyHeader);
        // The hash is taken over the header's Base64url text, not the decoded key bytes, so the
        // token's controllerKeyHash claim has to be computed the same way.
        String actualControllerKeyHash = controllerKeyHash(controllerKeyHeader);
        if (!constantTimeEquals(controllerKeyHash, actualControllerKeyHash)) {
            throw new GeneralSecurityException(
                "Capability is bound to a different controller key");
        }
        String jti = requiredIdentifier(payload, "jti", 16, 160);
        long authorizationVersion = requiredLong(payload, "authorizationVersion");
        if (authorizationVersion < 1L) {
            throw new GeneralSecurityException("Capability authorization version is invalid");
        }
        String requestId = optionalIdentifier(payload, "requestId", 8, 160);
        String signalingSessionId = "";
        // When present, the id must be exactly 22 Base64url characters that decode to 16 bytes,
        // which is the unpadded length for 16 bytes.
        if (payload.has("signalingSessionId")) {
            signalingSessionId = requiredString(payload, "signalingSessionId", 22);
            if (signalingSessionId.length() != 22) {
                throw new GeneralSecurityException(
                    "Capability signaling session identity is invalid");
            }
            requireDecodedLength(signalingSessionId, 16,
                "Capability signaling session identity is invalid");
        }
        String workspaceId = "";
        String controllerInstallationId = "";
        // The two workspace fields must both be present or both be absent; if only one is present
        // the token is rejected.
        if (payload.has("workspaceId") != payload.has("controllerInstallationId")) {
            throw new GeneralSecurityException("Capability workspace binding is incomplete");
        }
        if (payload.has("workspaceId")) {
            workspaceId = requiredString(payload, "workspaceId", 36);
            controllerInstallationId = requiredString(payload, "controllerInstallationId", 36);
            try {
                // The round trip through UUID.fromString rejects forms that parse but do not print
                // back identically, such as uppercase hex digits.
                if (!UUID.fromString(workspaceId).toString().equals(workspaceId)
                        || !UUID.fromString(controllerInstallationId).toString()
                        .equals(controllerInstallationId)) {
                    throw new IllegalArgumentException("Noncanonical workspace binding");
                }
            } catch (IllegalArgumentException invalid) {
                throw new GeneralSecurityException("Capability workspace binding is invalid",
                    invalid);
            }
        }
        // The proof signs the method, the path and the full compact token, so a proof made for one
        // request or token does not verify for another.
        verifyControllerProof(controllerKey, controllerProofHeader,
            proofCanonical(method, path, compact));
        LicenseLease licenseLease = null;
        if (payload.has("licenseLease")) {
            JSONObject raw = payload.optJSONObject("licenseLease");
            if (raw == null) throw new GeneralSecurityException("License lease must be an object");
            // Only the listed fields are copied, in a fixed order, and missing ones become null
            // through opt, so LicenseLease.parse sees the same key set every time.
            Map<String, Object> claim = new LinkedHashMap<>();
            for (String field : new String[]{"id", "companyId", "deviceId", "controllerKeyHash",
                    "hostNonce", "expiresAt", "protocol"}) claim.put(field, raw.opt(field));
            licenseLease = LicenseLease.parse(claim, deviceId, controllerKeyHash, hostNonce,
                nowMillis);
        }
        SessionSecurityLease securityLease = null;
        if (payload.has("securityLease")) {
            JSONObject raw = payload.optJSONObject("securityLease");
            if (raw == null) {
                throw new GeneralSecurityException("Session security lease must be an object");
            }
            // A session security lease is only accepted on tokens whose lifetime is at most 60 s,
            // which is stricter than the general 5-minute limit.
            if (expiresAt - issuedAt > 60_000L) {
                throw new GeneralSecurityException(
                    "Session security setup exceeds 60 seconds");
            }
            Map<String, Object> claim = new LinkedHashMap<>();
            for (String field : new String[]{"protocol", "id", "accountId", "deviceId",
                    "controllerKeyHash", "hostNonce", "authorizationVersion", "expiresAt"}) {
                claim.put(field, raw.opt(field));
            }
            securityLease = SessionSecurityLease.parse(claim, subject, deviceId,
                controllerKeyHash, hostNonce, authorizationVersion, nowMillis);
        }
        return new VerifiedCapability(subject, deviceId,
            Collections.unmodifiableSet(EnumSet.copyOf(permissions)),
            hostNonce, controllerKeyHash, audience, issuer,
            issuedAt, notBefore, expiresAt, jti, keyId, authorizationVersion, requestId,
            licenseLease, securityLease, signalingSessionId, workspaceId,
            controllerInstallationId, compact);
    }

    /**
     * Builds "FSCAP-PROOF/1\nPOST\n/path\n<compact>"; for example method "post", path
     * "/v1/session" and token T give "FSCAP-PROOF/1\nPOST\n/v1/session\nT".
     */
    static String proofCanonical(String method, String path, String compact)
            throws GeneralSecurityException {
        if (method == null || !method.matches("[A-Za-z]{3,10}")) {
            throw new GeneralSecurityException("Proof HTTP method is invalid");
        }
        // Query and fragment characters are refused, so only the bare path is signed and the
        // caller must pass the path without them.
        if (path == null || !path.startsWith("/") || path.length() > 256
                || path.indexOf('?') >= 0 || path.indexOf('#') >= 0
                || path.indexOf('\r') >= 0 || path.indexOf('\n') >= 0) {
            throw new GeneralSecurityException("Proof request path is invalid");
        }
        if (compact == null || compact.indexOf('\r') >= 0 || compact.indexOf('\n') >= 0) {
            throw new GeneralSecurityException("Proof capability is invalid");
        }
        return PROOF_PREFIX + method.toUpperCase(Locale.US) + '\n' + path + '\n' + compact;
    }

    /**
     * Accepts only 1 to 2048 Base64url characters, then returns the Base64url SHA-256 of that
     * ASCII text, which is always 32 bytes once decoded.
     */
    static String controllerKeyHash(String controllerKeyHeader)
            throws GeneralSecurityException {
        if (controllerKeyHeader == null || controllerKeyHeader.isEmpty()
                || controllerKeyHeader.length() > MAX_CONTROLLER_KEY_LENGTH
                || !controllerKeyHeader.matches("[A-Za-z0-9_-]+")) {
            throw new GeneralSecurityException("Controller public key header is invalid");
        }
        try {
            return Base64Url.encode(MessageDigest.getInstance("SHA-256")
                .digest(controllerKeyHeader.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception error) {
            throw new GeneralSecurityException("Could not hash controller public key", error);
        }
    }

    /**
     * Decodes the Base64url text as an X.509 SubjectPublicKeyInfo; key-spec errors from KeyFactory
     * are already GeneralSecurityException and are passed on without wrapping.
     */
    private static PublicKey parseControllerKey(String encoded)
            throws GeneralSecurityException {
        if (encoded == null || encoded.isEmpty() || encoded.length() > MAX_CONTROLLER_KEY_LENGTH) {
            throw new GeneralSecurityException("Controller public key header is invalid");
        }
        try {
            PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64Url.decode(encoded)));
            requireP256(key);
            return key;
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("Controller public key header is invalid", error);
        }
    }

    /**
     * Expects a 64-byte JOSE-form signature over the ASCII canonical text; an encoded value longer
     * than 256 characters counts as missing.
     */
    private static void verifyControllerProof(PublicKey key, String encodedProof,
            String canonical) throws GeneralSecurityException {
        if (encodedProof == null || encodedProof.isEmpty() || encodedProof.length() > 256) {
            throw new GeneralSecurityException("Controller proof header is missing");
        }
        byte[] jose;
        try { jose = Base64Url.decode(encodedProof); }
        catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("Controller proof encoding is invalid", error);
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(canonical.getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(joseToDer(jose))) {
            throw new GeneralSecurityException("Controller proof is invalid");
        }
    }

    /**
     * Shared ES256 check for the token signature: any Base64url decoding failure or signature
     * mismatch ends up as the same caller-supplied message.
     */
    private static void verifyJoseSignature(PublicKey key, String signingInput,
            String encodedSignature, String errorMessage) throws GeneralSecurityException {
        byte[] jose;
        try {
            jose = Base64Url.decode(encodedSignature);
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException(errorMessage, error);
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(joseToDer(jose))) {
            throw new GeneralSecurityException(errorMessage);
        }
    }

    /**
     * Splits on ';', skips blank entries, and requires "kid=key" with a non-empty id and value.
     * Because the count is checked after each insert, a ninth key fails. Duplicate ids are
     * rejected instead of being overwritten.
     */
    private static Map<String, PublicKey> parsePinnedKeys(String configuration)
            throws GeneralSecurityException {
        if (configuration == null || configuration.trim().isEmpty()) {
            throw new GeneralSecurityException("No capability verification key is configured");
        }
        Map<String, PublicKey> result = new LinkedHashMap<>();
        for (String rawEntry : configuration.split(";")) {
            String entry = rawEntry.trim();
            if (entry.isEmpty()) continue;
            int separator = entry.indexOf('=');
            if (separator < 1 || separator == entry.length() - 1) {
                throw new GeneralSecurityException("Capability key configuration is invalid");
            }
            String keyId = entry.substring(0, separator).trim();
            String encoded = entry.substring(separator + 1).trim();
            if (!keyId.matches("[A-Za-z0-9._-]{1,80}") || result.containsKey(keyId)) {
                throw new GeneralSecurityException("Capability key ID is invalid or duplicated");
            }
            try {
                PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64Url.decode(encoded)));
                requireP256(key);
                result.put(keyId, key);
            } catch (IllegalArgumentException error) {
                throw new GeneralSecurityException("Capability public key is invalid", error);
            }
            if (result.size() > MAX_PINNED_KEYS) {
                throw new GeneralSecurityException("Too many capability public keys are configured");
            }
        }
        if (result.isEmpty()) {
            throw new GeneralSecurityException("No capability verification key is configured");
        }
        return result;
    }

    /**
     * Decodes one token segment to 1 to 4096 bytes of UTF-8 JSON; the size error is rethrown
     * unchanged so that the generic catch does not relabel it as a JSON error.
     */
    private static JSONObject jsonObject(String encoded, String label)
            throws GeneralSecurityException {
        try {
            byte[] bytes = Base64Url.decode(encoded);
            if (bytes.length == 0 || bytes.length > 4096) {
                throw new GeneralSecurityException("Capability " + label + " size is invalid");
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException error) {
            throw error;
        } catch (Exception error) {
            throw new GeneralSecurityException("Capability " + label + " JSON is invalid", error);
        }
    }

    /**
     * Requires an array of 1 to 8 names; a repeated name collapses in the EnumSet, and any entry
     * that is not a string or not a known name rejects the whole set.
     */
    private static EnumSet<Permission> permissions(JSONObject payload)
            throws GeneralSecurityException {
        Object raw = payload.opt("permissions");
        if (!(raw instanceof JSONArray) || ((JSONArray) raw).length() == 0
                || ((JSONArray) raw).length() > 8) {
            throw new GeneralSecurityException("Capability permissions are invalid");
        }
        EnumSet<Permission> result = EnumSet.noneOf(Permission.class);
        try {
            for (int index = 0; index < ((JSONArray) raw).length(); index++) {
                result.add(Permission.valueOf(((JSONArray) raw).getString(index)));
            }
        } catch (Exception error) {
            throw new GeneralSecurityException("Capability permissions are invalid", error);
        }
        return result;
    }

    /**
     * A value must be a JSON string that is not blank and is at most maximum chars long; the value
     * is returned untrimmed, with its original spacing.
     */
    private static String requiredString(JSONObject object, String key, int maximum)
            throws GeneralSecurityException {
        Object raw = object.opt(key);
        if (!(raw instanceof String) || ((String) raw).trim().isEmpty()
                || ((String) raw).length() > maximum) {
            throw new GeneralSecurityException("Capability " + key + " is invalid");
        }
        return (String) raw;
    }

    /**
     * Only integral boxed types are accepted, so a JSON number such as 1.5 (a Double) or a value
     * parsed as BigInteger is rejected rather than truncated.
     */
    private static long requiredLong(JSONObject object, String key)
            throws GeneralSecurityException {
        Object raw = object.opt(key);
        if (!(raw instanceof Byte) && !(raw instanceof Short) && !(raw instanceof Integer)
                && !(raw instanceof Long)) {
            throw new GeneralSecurityException("Capability " + key + " is invalid");
        }
        return ((Number) raw).longValue();
    }

    /**
     * Rejects negative seconds; values that are too large are caught later by secondsToMillis.
     */
    private static long requiredNumericDate(JSONObject object, String key)
            throws GeneralSecurityException {
        long value = requiredLong(object, key);
        if (value < 0L) throw new GeneralSecurityException("Capability " + key + " is invalid");
        return value;
    }

    /**
     * A missing key and an explicit JSON null both count as absent.
     */
    private static Long optionalNumericDate(JSONObject object, String key)
            throws GeneralSecurityException {
        return object.has(key) && !object.isNull(key)
            ? Long.valueOf(requiredNumericDate(object, key)) : null;
    }

    /**
     * multiplyExact throws instead of wrapping, so 9223372036854775807 seconds gives a range error
     * and never a negative millisecond value.
     */
    private static long secondsToMillis(long seconds, String key) throws GeneralSecurityException {
        try {
            return Math.multiplyExact(seconds, 1000L);
        } catch (ArithmeticException error) {
            throw new GeneralSecurityException("Capability " + key + " is out of range", error);
        }
    }

    /**
     * Applies the requiredString checks, then requires at least minimum characters, all from
     * letters, digits and ".", "_", ":" or "-".
     */
    private static String requiredIdentifier(JSONObject object, String key, int minimum,
            int maximum) throws GeneralSecurityException {
        String value = requiredString(object, key, maximum);
        if (value.length() < minimum || !value.matches("[A-Za-z0-9._:-]+")) {
            throw new GeneralSecurityException("Capability " + key + " is invalid");
        }
        return value;
    }

    private static String optionalIdentifier(JSONObject object, String key, int minimum,
            int maximum) throws GeneralSecurityException {
        return object.has(key) && !object.isNull(key)
            ? requiredIdentifier(object, key, minimum, maximum) : null;
    }

    /**
     * Invalid Base64url and a wrong decoded length both give the same message.
     */
    private static void requireDecodedLength(String value, int expectedLength, String message)
            throws GeneralSecurityException {
        try {
            if (Base64Url.decode(value).length != expectedLength) {
                throw new GeneralSecurityException(message);
            }
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException(message, error);
        }
    }

    /**
     * Accepts EC keys whose curve field is 256 bits wide; keys without EC parameters are rejected.
     */
    private static void requireP256(Object key) throws GeneralSecurityException {
        if (!(key instanceof ECKey) || ((ECKey) key).getParams() == null
                || ((ECKey) key).getParams().getCurve().getField().getFieldSize() != 256) {
            throw new GeneralSecurityException("Capability verification requires a P-256 key");
        }
    }

    /**
     * Both arguments must be non-null; MessageDigest.isEqual compares the byte contents, with a
     * length mismatch giving false.
     */
    private static boolean constantTimeEquals(String expected, String actual) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
            actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * ES256 JOSE signatures are r and s as 32 big-endian bytes each. Each integer is at most 33
     * bytes, so the sequence is at most 2+33+2+33 = 70 bytes, and every DER length fits in one
     * byte below 128.
     */
    private static byte[] joseToDer(byte[] jose) throws GeneralSecurityException {
        if (jose.length != 64) {
            throw new GeneralSecurityException("ES256 signature must contain 64 bytes");
        }
        byte[] r = unsignedInteger(jose, 0);
        byte[] s = unsignedInteger(jose, 32);
        int sequenceLength = 2 + r.length + 2 + s.length;
        byte[] der = new byte[2 + sequenceLength];
        int offset = 0;
        der[offset++] = 0x30; der[offset++] = (byte) sequenceLength;
        der[offset++] = 0x02; der[offset++] = (byte) r.length;
        System.arraycopy(r, 0, der, offset, r.length); offset += r.length;
        der[offset++] = 0x02; der[offset++] = (byte) s.length;
        System.arraycopy(s, 0, der, offset, s.length);
        return der;
    }

    /**
     * Strips leading zero bytes while keeping at least the last one, then adds a 0x00 when the top
     * bit is set, so DER reads the value as positive. For example 00 00 85 ... becomes 00 85 ...
     * with 31 bytes.
     */
    private static byte[] unsignedInteger(byte[] source, int offset) {
        int first = offset;
        while (first < offset + 31 && source[first] == 0) first++;
        boolean prefixZero = (source[first] & 0x80) != 0;
        int length = offset + 32 - first;
        byte[] result = new byte[length + (prefixZero ? 1 : 0)];
        System.arraycopy(source, first, result, prefixZero ? 1 : 0, length);
        return result;
    }
}
