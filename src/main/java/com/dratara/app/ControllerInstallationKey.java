/*
 * Signs canonical strings with an EC installation private key. The constructor first proves that
 * the public and private keys belong together, and signatures are returned as unpadded URL-safe
 * Base64.
 */
package com.dratara.app;

import com.dratara.p2p.ControllerInstallationClient;
import com.dratara.p2p.ControllerInstallationProof;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/** Signing identity backed by the controller installation key pair. */
final class ControllerInstallationKey implements ControllerInstallationClient.Identity {
    private final PublicKey publicKey; private final PrivateKey privateKey;
    /**
     * A test signature over a fixed string must verify with publicKey; otherwise construction
     * fails with IOException, so a mismatched pair never becomes an identity.
     */
    ControllerInstallationKey(PublicKey publicKey, PrivateKey privateKey) throws Exception { ControllerInstallationProof.fingerprint(publicKey); this.publicKey = publicKey; this.privateKey = privateKey; Signature verify = Signature.getInstance("SHA256withECDSA"); verify.initVerify(publicKey); verify.update("Front Support installation key check v1".getBytes(java.nio.charset.StandardCharsets.UTF_8)); if (!verify.verify(signature("Front Support installation key check v1"))) throw new IOException("Controller installation key does not match"); }
    @Override public PublicKey publicKey() { return publicKey; }
    /**
     * Uses URL-safe characters with no line breaks or padding.
     */
    @Override public String sign(String canonical) throws Exception { return android.util.Base64.encodeToString(signature(canonical), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING); }
    /**
     * Signatures shorter than 8 or longer than 80 bytes are rejected rather than returned.
     */
    private byte[] signature(String canonical) throws Exception { Signature sig = Signature.getInstance("SHA256withECDSA"); sig.initSign(privateKey); sig.update(canonical.getBytes(java.nio.charset.StandardCharsets.UTF_8)); byte[] value = sig.sign(); if (value.length < 8 || value.length > 80) throw new IOException("Invalid installation signature"); return value; }
}
