package com.dratara.app;

import com.dratara.stub.StubBackend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Test set-up against the stand-in backend: starts it, and makes the accounts and companies a test
 * needs with plain requests, as another phone or the web console would.
 */
final class BackendFixture {
    private BackendFixture() {}

    /** A signed-in account: its token and address. */
    record Account(String token, String email) {}

    static Account account(String name) throws Exception {
        StubBackend.ensureRunning();
        String email = name.toLowerCase() + "-" + UUID.randomUUID() + "@example.test";
        JSONObject session = request("POST", "/api/v1/accounts/register", null, new JSONObject()
                .put("email", email).put("password", "long-enough-1").put("displayName", name));
        return new Account(session.getString("token"), email);
    }

    /** Creates a company owned by the account and returns its id. */
    static String company(String ownerToken, String name) throws Exception {
        return request("POST", "/api/v1/companies/onboarding", ownerToken,
                new JSONObject().put("action", "create").put("name", name)).getString("companyId");
    }

    /** The owner invites the member, who accepts. */
    static void join(String companyId, Account owner, Account member) throws Exception {
        request("POST", "/api/v1/companies/members", owner.token(), new JSONObject()
                .put("companyId", companyId).put("email", member.email()).put("action", "invite")
                .put("role", "TECHNICIAN"));
        request("POST", "/api/v1/companies/members", member.token(), new JSONObject()
                .put("companyId", companyId).put("action", "accept"));
    }

    /** Enrols a device under the account, with a random nine-digit ID, and returns that ID. */
    static String device(Account owner, String alias) throws Exception {
        String deviceId = String.valueOf(100_000_000 + (int) (Math.random() * 899_999_999));
        request("POST", "/api/v1/devices/enroll", owner.token(), new JSONObject()
                .put("deviceId", deviceId).put("alias", alias).put("appVersion", "1.1.3"));
        return deviceId;
    }

    static JSONObject request(String method, String path, String token, JSONObject body)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.PORTAL_BASE_URL + path)
                .openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(data);
        }
        if (status >= 300) throw new IllegalStateException(status + " " + data);
        return new JSONObject(data.toString("UTF-8"));
    }
}
