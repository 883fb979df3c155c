/*
 * Holds one freshly generated P-256 keypair and uses it to sign request proofs for a
 * capability-protected endpoint. create generates the key, and the constructor derives the
 * base64url public key header and a SHA-256 hash of that header text. requestProof builds the
 * canonical text with proofCanonical and signs it with SHA256withECDSA. It then converts the DER
 * signature to the fixed 64-byte r||s form through derToJose and its length and integer helpers.
 */
package com.dratara.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;

/**
 * Generates a P-256 keypair and signs exact session-capability endpoint proofs.
 * The controller key hash is a SHA-256 digest of the encoded public key header.
 */
final class DirectSessionProof {
    private final KeyPair pair;
    private final String publicKeyHeader;
    private final String controllerKeyHash;

    private DirectSessionProof(KeyPair pair) throws GeneralSecurityException {
        this.pair = pair;
        this.publicKeyHeader = Base64Url.encode(pair.getPublic().getEncoded());
        // The hash covers the ASCII bytes of the encoded header string, not the raw key bytes, so
        // a verifier must hash the same text to match it.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                publicKeyHeader.getBytes(StandardCharsets.US_ASCII));
        this.controllerKeyHash = Base64Url.encode(hash);
    }

    static DirectSessionProof create() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return new DirectSessionProof(generator.generateKeyPair());
    }

    String publicKeyHeader() { return publicKeyHeader; }
    String controllerKeyHash() { return controllerKeyHash; }

    /** Returns the base64url-encoded raw (r || s) ES256 signature of the canonical proof. */
    String requestProof(String method, String pathOnly, String capability)
            throws GeneralSecurityException {
        String canonical = proofCanonical(method, pathOnly, capability);
        // A new Signature object per call means calls share no signer state.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(canonical.getBytes(StandardCharsets.US_ASCII));
        return Base64Url.encode(derToJose(signer.sign()));
    }

    /**
     * Example: "get", "/v1/x", "abc" produce "FSCAP-PROOF/1\nGET\n/v1/x\nabc". Refusing CR, LF,
     * query and fragment keeps each field on its own line, so one field cannot spill into another.
     */
    static String proofCanonical(String method, String pathOnly, String capability) {
        if (method == null || !method.matches("[A-Za-z]{3,10}"))
            throw new IllegalArgumentException("A valid request method is required");
        if (pathOnly == null || !pathOnly.startsWith("/") || pathOnly.length() > 256
                || pathOnly.indexOf('?') >= 0 || pathOnly.indexOf('#') >= 0 ||
                pathOnly.indexOf('\r') >= 0 || pathOnly.indexOf('\n') >= 0)
            throw new IllegalArgumentException("The proof path must contain only the request path");
        if (capability == null || capability.isEmpty() || capability.indexOf('\r') >= 0
                || capability.indexOf('\n') >= 0)
            throw new IllegalArgumentException("A compact capability is required");
        return "FSCAP-PROOF/1\n" + method.toUpperCase(Locale.US) + "\n" + pathOnly
                + "\n" + capability;
    }

    private static byte[] derToJose(byte[] der) throws GeneralSecurityException {
        // Parse rather than truncate and accept only canonical P-256 INTEGER ranges
        // after removing the sign pad.
        int position = 0;
        // The smallest possible encoding, 30 06 02 01 r 02 01 s, is 8 bytes, so shorter input
        // cannot hold two integers.
        if (der.length < 8 || der[position++] != 0x30)
            throw new GeneralSecurityException("ECDSA signer returned an invalid sequence");
        int sequenceLength = readDerLength(der, position);
        position += derLengthBytes(der[position]);
        // The declared sequence length must reach exactly to the end of the array.
        if (sequenceLength < 0 || position + sequenceLength != der.length
                || position >= der.length || der[position++] != 0x02)
            throw new GeneralSecurityException("ECDSA signer returned an invalid R value");
        int rLength = readDerLength(der, position);
        position += derLengthBytes(der[position]);
        byte[] r = unsignedInteger(der, position, rLength);
        position += rLength;
        if (position >= der.length || der[position++] != 0x02)
            throw new GeneralSecurityException("ECDSA signer returned an invalid S value");
        int sLength = readDerLength(der, position);
        position += derLengthBytes(der[position]);
        byte[] s = unsignedInteger(der, position, sLength);
        position += sLength;
        if (position != der.length)
            throw new GeneralSecurityException("ECDSA signer returned trailing data");

        // Each value is right-aligned in its 32-byte half; a 31-byte r is copied from offset 1,
        // leaving one zero byte before it.
        byte[] raw = new byte[64];
        System.arraycopy(r, 0, raw, 32 - r.length, r.length);
        System.arraycopy(s, 0, raw, 64 - s.length, s.length);
        return raw;
    }

    /**
     * Short form is a single byte below 0x80. Long form 0x81 or 0x82 is followed by one or two
     * length bytes, so 81 48 yields 72 and anything longer than two bytes is refused.
     */
    private static int readDerLength(byte[] data, int offset) throws GeneralSecurityException {
        if (offset >= data.length)
            throw new GeneralSecurityException("ECDSA signer returned a truncated length");
        int first = data[offset] & 0xff;
        if ((first & 0x80) == 0) return first;
        int count = first & 0x7f;
        if (count < 1 || count > 2 || offset + count >= data.length)
            throw new GeneralSecurityException("ECDSA signer returned an invalid length");
        int length = 0;
        for (int i = 1; i <= count; i++) length = (length << 8) | (data[offset + i] & 0xff);
        return length;
    }

    /**
     * Returns how many bytes the length field itself occupies, e.g. 1 for 0x46 and 2 for 0x81; it
     * mirrors the forms readDerLength accepts.
     */
    private static int derLengthBytes(byte firstByte) {
        return (firstByte & 0x80) == 0 ? 1 : 1 + (firstByte & 0x7f);
    }

    private static byte[] unsignedInteger(byte[] data, int offset, int length)
            throws GeneralSecurityException {
        if (length < 1 || offset < 0 || offset + length > data.length)
            throw new GeneralSecurityException("ECDSA signer returned an invalid integer");
        // DER marks a negative INTEGER by its top bit, which an r or s value must never have.
        if ((data[offset] & 0x80) != 0)
            throw new GeneralSecurityException("ECDSA signer returned a negative integer");
        int start = offset;
        int unsignedLength = length;
        // Strips sign-pad zeros but keeps at least one byte. A 33-byte r beginning 00 becomes 32
        // bytes, and a zero value stays as a single 00.
        while (unsignedLength > 1 && data[start] == 0) { start++; unsignedLength--; }
        if (unsignedLength > 32)
            throw new GeneralSecurityException("ECDSA signer returned an out-of-range integer");
        byte[] value = new byte[unsignedLength];
        System.arraycopy(data, start, value, 0, unsignedLength);
        return value;
    }
}
