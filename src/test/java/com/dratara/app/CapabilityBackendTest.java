/*
 * Checks saved-account capabilities against the backend. A new EC key pair acts as the
 * controller's installation, and the hash of its encoded public key is sent with a host nonce when
 * asking for a VIEW capability. The verifier built from build config must then accept the token
 * together with a proof signed over the canonical POST /p2p-control request, and must hand back
 * the same nonce. After the device's licence flag is turned on through a backend endpoint, both a
 * new capability request and a licence lease renewal are refused. The second test makes key
 * generation fail once and expects the next request to succeed.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.dratara.p2p.ControllerInstallationClient;
import com.dratara.p2p.LicenseLease;
import com.dratara.p2p.LicenseLeaseGuard;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Saved-account capabilities: the controller's installation proves itself, the backend signs a
 * capability the host's verifier accepts, and a device that requires a licence admits none.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilityBackendTest {
    /**
     * URL-safe base64 without padding, used for the key header, the nonce and the signature.
     */
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    @Test
    public void theHostAcceptsTheCapabilityUntilItsDeviceRequiresALicence() throws Exception {
        AndroidKeyStoreStandIn.install();
        BackendFixture.Account owner = BackendFixture.account("Owner");
        String deviceId = BackendFixture.device(owner, "Front desk");
        PortalClient portal = new PortalClient(RuntimeEnvironment.getApplication());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair controller = generator.generateKeyPair();
        // The header is the key's standard X.509 encoding, and the same text is hashed below and
        // later given to the verifier.
        String keyHeader = B64.encodeToString(controller.getPublic().getEncoded());
        // The key hash binds the issued capability to this one controller key.
        String keyHash = CapabilityVerifier.controllerKeyHash(keyHeader);
        // A fixed nonce; the test only checks that it comes back unchanged.
        String hostNonce = B64.encodeToString(new byte[32]);

        String capability = portal.capabilityP2p(owner.token(), deviceId, List.of("VIEW"),
                hostNonce, keyHash).token();
        // The arguments are the token, device, key header, a signature over the canonical method,
        // path and token, the same method and path, the permissions required, and the current
        // time.
        CapabilityVerifier.VerifiedCapability verified = CapabilityVerifier.fromBuildConfig().verify(
                capability, deviceId, keyHeader, sign(controller, CapabilityVerifier.proofCanonical(
                        "POST", "/p2p-control", capability)), "POST", "/p2p-control",
                EnumSet.of(CapabilityVerifier.Permission.VIEW), System.currentTimeMillis());
        assertEquals(hostNonce, verified.hostNonce);

        // Sent without a token: this backend endpoint flips the device's licence requirement
        // directly.
        BackendFixture.request("POST", "/stub/devices/license-required", null, new JSONObject()
                .put("deviceId", deviceId).put("licenseRequired", true));
        // The identical request that succeeded above is now refused for the same device.
        assertThrows(ControllerInstallationClient.AuthorizationDeniedException.class,
                () -> portal.capabilityP2p(owner.token(), deviceId, List.of("VIEW"), hostNonce, keyHash));
        // A lease built locally with random ids, expiring one minute from now, so that only the
        // licence rule can cause the denial.
        LicenseLease held = new LicenseLease(UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                deviceId, keyHash, hostNonce, System.currentTimeMillis() + 60_000);
        assertThrows(LicenseLeaseGuard.Denied.class, () -> portal.licenseRemote(owner.token()).renew(held));
    }

    @Test
    public void aKeyThatFailedToGenerateOnceIsMadeOnTheNextRequest() throws Exception {
        // The wipe leaves the key store holding no key, so the next request has to generate one.
        AndroidKeyStoreStandIn.install();
        AndroidKeyStoreStandIn.wipe();
        BackendFixture.Account owner = BackendFixture.account("Owner");
        String deviceId = BackendFixture.device(owner, "Front desk");
        PortalClient portal = new PortalClient(RuntimeEnvironment.getApplication());
        // Here the key hash is not tied to any real key; only issuing the token matters.
        String keyHash = B64.encodeToString(new byte[32]);
        String hostNonce = B64.encodeToString(new byte[32]);

        // Only the next key-pair generation fails, so the first request throws.
        AndroidKeyStoreStandIn.failNextKeyPair();
        assertThrows(Exception.class,
                () -> portal.capabilityP2p(owner.token(), deviceId, List.of("VIEW"), hostNonce, keyHash));
        // The second call generates the key again and gets a token, so the earlier failure left
        // nothing behind that blocks it.
        assertNotNull(portal.capabilityP2p(owner.token(), deviceId, List.of("VIEW"), hostNonce, keyHash).token());
    }

    /**
     * P1363 format yields the raw fixed-length r and s values, 64 bytes for a P-256 key, instead
     * of DER.
     */
    private static String sign(KeyPair pair, String canonical) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(pair.getPrivate());
        signature.update(canonical.getBytes(StandardCharsets.UTF_8));
        return B64.encodeToString(signature.sign());
    }
}
