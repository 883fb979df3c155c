/*
 * Builds the newline-separated canonical texts that a controller signs for registration and
 * capability challenges. Every field is validated first, so bad input throws
 * IllegalArgumentException instead of producing text. Also sorts permission lists and encodes,
 * fingerprints and parses P-256 public keys. The client calls capability twice per authorization:
 * once with placeholder values to check the caller's bindings, and once with real challenge values
 * to produce the signed text.
 */
package com.dratara.p2p;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Canonical controller-authored byte strings for installation authorization challenges. */
public final class ControllerInstallationProof {
    /**
     * First line of both canonical texts.
     */
    private static final String PREFIX = "FSCONTROLLER-INSTALLATION/1";
    /**
     * The only accepted permission names; with duplicates rejected, four is the most a list can
     * hold.
     */
    private static final Set<String> PERMISSIONS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("VIEW","REMOTE_CONTROL","FILE_TRANSFER","MANAGE_ACCESS")));

    private ControllerInstallationProof() {}

    public static String registration(String challengeId, String nonce, String accountId,
            String installationKeyHash, long expiresAtEpochMillis) {
        // Any invalid field throws before the text is built.
        uuid(challengeId); hash(nonce); uuid(accountId); hash(installationKeyHash); expiry(expiresAtEpochMillis);
        // Produces seven lines: prefix, REGISTER, challengeId, nonce, accountId, key hash and the
        // expiry in decimal.
        return lines(PREFIX,"REGISTER",challengeId,nonce,accountId,installationKeyHash,Long.toString(expiresAtEpochMillis));
    }

    public static String capability(String challengeId, String nonce, String accountId,
            String installationId, String installationKeyHash, String workspaceId, String deviceId,
            String sessionTransport, List<String> permissions, String controllerKeyHash,
            String hostNonce, long expiresAtEpochMillis) {
        uuid(challengeId); hash(nonce); uuid(accountId); uuid(installationId); hash(installationKeyHash);
        uuid(workspaceId); hash(controllerKeyHash); hash(hostNonce); expiry(expiresAtEpochMillis);
        // deviceId must be exactly nine ASCII digits, and the transport must be LAN or P2P.
        if (deviceId == null || !deviceId.matches("[0-9]{9}") ||
                !("LAN".equals(sessionTransport) || "P2P".equals(sessionTransport))) {
            throw new IllegalArgumentException("Invalid installation capability binding");
        }
        // Permissions are normalized again here, so the caller's ordering never changes the signed
        // text; e.g. "FILE_TRANSFER,VIEW".
        return lines(PREFIX,"CAPABILITY",challengeId,nonce,accountId,installationId,installationKeyHash,
            workspaceId,deviceId,sessionTransport,comma(permissions(permissions)),controllerKeyHash,hostNonce,
            Long.toString(expiresAtEpochMillis));
    }

    public static String capability(String challengeId, String nonce, String accountId,
            String installationId, String installationKeyHash, String workspaceId, String deviceId,
            String sessionTransport, List<String> permissions, String controllerKeyHash,
            String hostNonce, long expiresAtEpochMillis, String reuseAuthorizationId,
            String reuseMode) {
        String compatible = capability(challengeId,nonce,accountId,installationId,installationKeyHash,workspaceId,
            deviceId,sessionTransport,permissions,controllerKeyHash,hostNonce,expiresAtEpochMillis);
        // With both values null, the text is identical to the shorter overload's. If only the id
        // is null, uuid rejects it; if only the mode is null, the mode check rejects it.
        if (reuseAuthorizationId == null && reuseMode == null) return compatible;
        uuid(reuseAuthorizationId);
        if (!"RECONNECT".equals(reuseMode) && !"FILE_SUBSTREAM".equals(reuseMode)) {
            throw new IllegalArgumentException("Invalid allocation reuse binding");
        }
        // Appends three more lines: the reuse marker, the mode and the id.
        return compatible + "\n" + lines("FSALLOCATION-REUSE/1",reuseMode,reuseAuthorizationId);
    }

    public static List<String> permissions(List<String> permissions) {
        // Rejects a null list, an empty list, more than four entries, duplicates, and null or
        // unknown names.
        if (permissions == null || permissions.isEmpty() || permissions.size() > 4 ||
                new HashSet<>(permissions).size() != permissions.size() ||
                permissions.stream().anyMatch(it -> it == null || !PERMISSIONS.contains(it))) {
            throw new IllegalArgumentException("Invalid installation permissions");
        }
        // Sorts a copy, so the caller's list keeps its order.
        ArrayList<String> copy = new ArrayList<>(permissions);
        copy.sort(String::compareTo);
        return Collections.unmodifiableList(copy);
    }

    public static String fingerprint(PublicKey publicKey) throws GeneralSecurityException {
        requireP256(publicKey);
        // A SHA-256 digest of the encoded key is 32 bytes, the same length that hash() checks for
        // in the key-hash fields.
        return Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded()));
    }

    public static String publicKey(PublicKey publicKey) throws GeneralSecurityException {
        requireP256(publicKey);
        return Base64Url.encode(publicKey.getEncoded());
    }

    public static PublicKey parsePublicKey(String encoded) throws GeneralSecurityException {
        try {
            // The length is bounded before any decoding work is done.
            if (encoded == null || encoded.length() < 80 || encoded.length() > 256) throw new IllegalArgumentException();
            byte[] der = Base64Url.decode(encoded);
            // Re-encoding must reproduce the input exactly, which rejects alternative spellings of
            // the same bytes.
            if (!Base64Url.encode(der).equals(encoded)) throw new IllegalArgumentException();
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
            requireP256(key);
            // The key's own encoding must equal the input DER byte for byte.
            if (!MessageDigest.isEqual(der,key.getEncoded())) throw new IllegalArgumentException();
            return key;
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("Invalid installation public key", error);
        }
    }

    private static void requireP256(PublicKey publicKey) throws GeneralSecurityException {
        // Non-EC keys, keys without an encoding, and encodings over 192 bytes fail before the
        // parameters are compared.
        if (!(publicKey instanceof ECPublicKey) || publicKey.getEncoded() == null || publicKey.getEncoded().length > 192) {
            throw new GeneralSecurityException("Installation key must be P-256");
        }
        // Curve, generator, order and cofactor are compared with the provider's secp256r1
        // parameters, so EC keys on any other curve are rejected.
        AlgorithmParameters expected = AlgorithmParameters.getInstance("EC");
        expected.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expectedSpec = expected.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec actual = ((ECPublicKey) publicKey).getParams();
        if (actual == null || !expectedSpec.getCurve().equals(actual.getCurve()) ||
                !expectedSpec.getGenerator().equals(actual.getGenerator()) ||
                !expectedSpec.getOrder().equals(actual.getOrder()) ||
                expectedSpec.getCofactor() != actual.getCofactor()) {
            throw new GeneralSecurityException("Installation key must be P-256");
        }
    }

    private static void uuid(String value) {
        try {
            // Requires the exact form that UUID.toString produces, so uppercase or otherwise
            // non-canonical spellings are rejected.
            if (value == null || !UUID.fromString(value).toString().equals(value)) throw new IllegalArgumentException();
        } catch (IllegalArgumentException error) { throw new IllegalArgumentException("Invalid installation UUID", error); }
    }
    private static void hash(String value) {
        try {
            // Must be 43 characters, decode to 32 bytes, and re-encode to the same text.
            if (value == null || value.length() != 43) throw new IllegalArgumentException();
            byte[] decoded = Base64Url.decode(value);
            if (decoded.length != 32 || !Base64Url.encode(decoded).equals(value)) throw new IllegalArgumentException();
        } catch (IllegalArgumentException error) { throw new IllegalArgumentException("Invalid installation hash", error); }
    }
    /**
     * Only positivity is checked; a past expiry passes here and is caught by the client's clock
     * checks.
     */
    private static void expiry(long value) { if (value <= 0) throw new IllegalArgumentException("Invalid installation expiry"); }
    private static String lines(String... values) { return joined("\n", Arrays.asList(values)); }
    private static String comma(List<String> values) { return joined(",", values); }
    /**
     * Separators go only between items, so an empty list yields an empty string.
     */
    private static String joined(String separator, List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) builder.append(separator);
            builder.append(value);
        }
        return builder.toString();
    }
}
