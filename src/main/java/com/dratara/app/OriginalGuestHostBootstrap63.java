package com.dratara.app;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;

/**
 * Confirms, for one guest step of a cold bootstrap, the guest host credential saved on this
 * device. It runs once, on the bootstrap's worker, and every step re-checks that the guest step is
 * still the bootstrap's current one.
 */
final class OriginalGuestHostBootstrap63 {
    private final HostAssignmentProcessOwner.GuestBootstrap63 owner;
    private GuestHostCredentialStore.ConfirmedExisting63 observed;
    private Material material;
    private boolean entered;

    OriginalGuestHostBootstrap63(HostAssignmentProcessOwner.GuestBootstrap63 owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    /**
     * Returns null when no confirmed guest is saved. Otherwise the saved key signs a fresh input
     * naming the saved device and its own hash, and the signature must verify against the key's
     * public half before the credential counts as confirmed: a key the keystore can no longer use
     * holds the bootstrap rather than publishing a guest host that could not authenticate.
     */
    Material runOriginal() throws Exception {
        owner.requireWorker63();
        if (entered) throw held();
        entered = true;
        Context application = owner.application63();
        GuestHostCredentialStore.ConfirmedExisting63 confirmed =
                GuestHostCredentialStore.observeConfirmedExistingGuest63(application, this);
        owner.requireWorker63();
        if (confirmed == null) return null;
        if (confirmed != observed) throw held();
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        SignatureInput input = new SignatureInput(this, confirmed, Base64Url.encode(nonce));
        String proof = confirmed.key63().signOriginalExistingGuest63(input);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64Url.decode(confirmed.publicKey63()))));
        verifier.update(input.canonicalForOriginalIdentity63(confirmed.key63()).getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64Url.decode(proof))) throw held();
        confirmed.requireUnchanged63();
        owner.requireWorker63();
        material = new Material(this, confirmed, new PortalClient(application));
        return material;
    }

    /** Called by the store with the guest it observed, once, while runOriginal runs. */
    void retainOriginalObservedGuest63(GuestHostCredentialStore.ConfirmedExisting63 result) throws IOException {
        owner.requireWorker63();
        if (!entered || observed != null || material != null || result == null) throw held();
        observed = result;
    }

    private static IOException held() {
        return new IOException("Original existing Guest authentication is held; no enrollment or reset occurred");
    }

    /** The text the saved guest key signs to show it still holds its private half. */
    static final class SignatureInput {
        private final OriginalGuestHostBootstrap63 request;
        private final GuestHostCredentialStore.ConfirmedExisting63 confirmed;
        private final String nonce;

        private SignatureInput(OriginalGuestHostBootstrap63 request,
                GuestHostCredentialStore.ConfirmedExisting63 confirmed, String nonce) {
            this.request = request;
            this.confirmed = confirmed;
            this.nonce = nonce;
        }

        /** Only for the confirmed guest's own key, while its request has not yet made material. */
        String canonicalForOriginalIdentity63(GuestHostCredentialStore.OriginalSigningIdentity59 identity)
                throws IOException {
            if (identity == null || identity != confirmed.key63() || request.observed != confirmed
                    || request.material != null) {
                throw held();
            }
            return String.join("\n", "FRONT-SUPPORT-EXISTING-GUEST-HOST/1", "CONFIRM",
                    confirmed.device63(), confirmed.keyHash63(), nonce);
        }
    }

    /** What the request confirmed: the saved guest's device and bearer, and a portal for them. */
    static final class Material {
        private final OriginalGuestHostBootstrap63 request;
        private final GuestHostCredentialStore.ConfirmedExisting63 confirmed;
        private final PortalClient portal;

        private Material(OriginalGuestHostBootstrap63 request,
                GuestHostCredentialStore.ConfirmedExisting63 confirmed, PortalClient portal) {
            this.request = request;
            this.confirmed = confirmed;
            this.portal = portal;
        }

        /** On main, before publication: the saved guest preferences are still the ones confirmed. */
        void requireOriginalImageOnMain63() throws Exception {
            if (Looper.myLooper() != Looper.getMainLooper() || request.material != this) throw held();
            confirmed.requireImageOnMain63();
        }

        String device63() { return confirmed.device63(); }
        String bearer63() { return confirmed.bearer63(); }
        PortalClient portal63() { return portal; }

        @Override public String toString() { return "OriginalGuestHostMaterial63[redacted]"; }
    }
}
