package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.dratara.p2p.ControllerInstallationClient;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Saved-account capabilities: the controller installation proves itself, the backend signs a
 * capability the host's verifier accepts, and a device that requires a licence admits none.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilityBackendTest {
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    @Test
    public void theHostAcceptsTheCapabilityUntilItsDeviceRequiresALicence() throws Exception {
        BackendFixture.Account owner = BackendFixture.account("Owner");
        String deviceId = String.valueOf(100_000_000 + (int) (Math.random() * 899_999_999));
        BackendFixture.request("POST", "/api/v1/devices/enroll", owner.token(), new JSONObject()
                .put("deviceId", deviceId).put("alias", "Front desk").put("appVersion", "1.1.3"));
        KeyPair installation = pair();
        ControllerInstallationClient client = new ControllerInstallationClient(
                () -> identity(installation), CapabilityBackendTest::post);
        KeyPair controller = pair();
        String keyHeader = B64.encodeToString(controller.getPublic().getEncoded());
        String hostNonce = B64.encodeToString(new byte[32]);

        String capability = capability(client, owner, deviceId, keyHeader, hostNonce)
                .getString("capability");
        CapabilityVerifier.VerifiedCapability verified = CapabilityVerifier.fromBuildConfig().verify(
                capability, deviceId, keyHeader, sign(controller, CapabilityVerifier.proofCanonical(
                        "POST", "/p2p-control", capability)), "POST", "/p2p-control",
                EnumSet.of(CapabilityVerifier.Permission.VIEW), System.currentTimeMillis());
        assertEquals(hostNonce, verified.hostNonce);
        assertNotNull(verified.securityLease);

        BackendFixture.request("POST", "/stub/devices/license-required", null, new JSONObject()
                .put("deviceId", deviceId).put("licenseRequired", true));
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> capability(client, owner, deviceId, keyHeader, hostNonce));
        assertEquals("403 {\"error\":\"license_required\",\"message\":\"license_required\"}",
                refused.getMessage());
        assertThrows(IllegalStateException.class, () -> BackendFixture.request("POST",
                "/api/v1/licenses/sessions/renew", owner.token(), new JSONObject()
                        .put("deviceId", deviceId).put("controllerKeyHash",
                                CapabilityVerifier.controllerKeyHash(keyHeader))));
    }

    private static JSONObject capability(ControllerInstallationClient client,
            BackendFixture.Account owner, String deviceId, String keyHeader, String hostNonce)
            throws Exception {
        String keyHash = CapabilityVerifier.controllerKeyHash(keyHeader);
        JSONObject request = new JSONObject().put("requestedPermissions", new JSONArray().put("VIEW"))
                .put("hostNonce", hostNonce).put("controllerKeyHash", keyHash).put("sessionTransport", "P2P");
        for (Map.Entry<String, Object> proof : client.authorize(owner.token(), deviceId,
                List.of("VIEW"), keyHash, hostNonce, "P2P").entrySet()) {
            request.put(proof.getKey(), proof.getValue());
        }
        return BackendFixture.request("POST", "/api/v1/devices/" + deviceId + "/capabilities",
                owner.token(), request);
    }

    /** The installation transport as PortalClient gives it: the JSON reply flattened to a Map. */
    private static Map<String, Object> post(String path, String token, Map<String, Object> body)
            throws Exception {
        JSONObject reply = BackendFixture.request("POST", path, token, new JSONObject(body));
        Map<String, Object> flat = new LinkedHashMap<>();
        for (Iterator<String> keys = reply.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = reply.get(key);
            if (value instanceof JSONArray array) {
                List<Object> list = new java.util.ArrayList<>();
                for (int i = 0; i < array.length(); i++) list.add(array.get(i));
                value = list;
            }
            flat.put(key, value);
        }
        return flat;
    }

    private static ControllerInstallationClient.Identity identity(KeyPair pair) {
        return new ControllerInstallationClient.Identity() {
            @Override public PublicKey publicKey() { return pair.getPublic(); }
            @Override public String sign(String canonical) throws Exception {
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(pair.getPrivate());
                signature.update(canonical.getBytes(StandardCharsets.UTF_8));
                return B64.encodeToString(signature.sign());
            }
        };
    }

    private static String sign(KeyPair pair, String canonical) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(pair.getPrivate());
        signature.update(canonical.getBytes(StandardCharsets.UTF_8));
        return B64.encodeToString(signature.sign());
    }

    private static KeyPair pair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }
}
