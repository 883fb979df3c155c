/*
 * Sends bearer-authenticated JSON requests to the communications endpoints under a base URL that
 * NativeMeetingPolicy.api has checked, and allows one request at a time per instance. request
 * validates the body with NativeCallPolicy.request and checks the token shape first. It then
 * builds either a GET query or a POST body and records the open connection in pending, so cancel
 * can disconnect it from another thread. Problems found here are thrown as Failure, which carries
 * a reason code and an HTTP status, with 0 when there is none.
 */
package com.dratara.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** Sends native call requests and rejects a new one while another request is active. */
final class NativeCallApi {
    /**
     * This is the hook for opening connections; the one-argument constructor supplies a cast of
     * URL.openConnection.
     */
    interface Connections { HttpURLConnection open(URL url) throws IOException; }

    private final String base;
    private final Connections connections;
    /**
     * Holds the connection of the request in progress, or null. Because the slot is taken with
     * compareAndSet, a concurrent second call fails at once instead of waiting.
     */
    private final AtomicReference<HttpURLConnection> pending = new AtomicReference<>();

    NativeCallApi(String base) { this(base, url -> (HttpURLConnection) url.openConnection()); }
    NativeCallApi(String base, Connections connections) {
        this.base = NativeMeetingPolicy.api(base).toString();
        this.connections = connections;
    }

    JSONObject request(String token, String endpoint, boolean post, JSONObject body) throws Exception {
        NativeCallPolicy.request(endpoint, post, body);
        // The token must be exactly 43 characters from the URL-safe base64 alphabet. Anything
        // else, including null, fails as account_required with status 401 before any connection is
        // opened.
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) throw new Failure("account_required", 401);
        String path = "/api/v1/companies/communications/" + endpoint;
        if (!post) {
            StringJoiner query = new StringJoiner("&");
            // A GET sends only these three fields, in this fixed order and URL-encoded; any other
            // body fields are not sent.
            for (String name : new String[] { "companyId", "callId", "after" }) if (body.has(name))
                query.add(name + "=" + URLEncoder.encode(body.getString(name), "UTF-8"));
            path += "?" + query;
        }
        HttpURLConnection c = connections.open(new URL(base + path));
        // Redirects are not followed, so a 3xx response takes the error-stream path below. The
        // timeouts are 8 s to connect and 10 s per read.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(10000);
        c.setRequestMethod(post ? "POST" : "GET");
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // If another request already holds the slot, this connection is dropped and request_busy
        // with status 0 is thrown, which NativeCallPolicy.retryStatus treats as retryable.
        if (!pending.compareAndSet(null, c)) { c.disconnect(); throw new Failure("request_busy", 0); }
        // The finally block clears the slot only if it still holds this connection, because cancel
        // may already have cleared it and a newer request may have taken it. It disconnects in
        // every case.
        try {
            if (post) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // The limit is measured in UTF-8 bytes: 131072 bytes, or 128 KiB.
                if (bytes.length > 131072) throw new Failure("invalid_request", 400);
                // Fixed-length streaming sends a Content-Length header instead of buffering the
                // whole body inside the connection.
                c.setDoOutput(true); c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            }
            int status = c.getResponseCode();
            // A declared length over 1 MiB is rejected before reading. An unknown length (-1)
            // passes here and is bounded by the read loop instead.
            if (c.getContentLengthLong() > 1_048_576) throw new Failure("invalid_response", status);
            // A 2xx response is read from the input stream and anything else from the error
            // stream. The error stream can be null, which becomes connection_failed.
            try (InputStream in = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream()) {
                if (in == null) throw new Failure("connection_failed", status);
                ByteArrayOutputStream data = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count;
                // The running total is checked before each append, so no more than 1,048,576 bytes
                // are ever kept.
                while ((count = in.read(buffer)) != -1) { if (data.size() + count > 1_048_576) throw new Failure("invalid_response", status); data.write(buffer, 0, count); }
                // Error responses must also parse as a JSON object; a non-JSON error page becomes
                // invalid_response while keeping the real status.
                JSONObject response; try { response = new JSONObject(data.toString("UTF-8")); } catch (Exception e) { throw new Failure("invalid_response", status); }
                if (status < 200 || status >= 300) {
                    String reason = response.optString("error", "connection_failed");
                    // The server's error field is used as the reason only if it is 1–64 letters or
                    // underscores; otherwise the reason is connection_failed.
                    throw new Failure(reason.matches("[a-zA-Z_]{1,64}") ? reason : "connection_failed", status);
                }
                return response;
            }
        } finally { pending.compareAndSet(c, null); c.disconnect(); }
    }

    /**
     * Clearing the slot first frees it immediately, so a new request can start before the
     * cancelled call's finally block runs; that block then leaves the newer connection in place.
     */
    void cancel() { HttpURLConnection c = pending.getAndSet(null); if (c != null) c.disconnect(); }
    /**
     * The message is the same for every Failure, so callers must branch on reason and status.
     */
    static final class Failure extends Exception { final String reason; final int status;
        Failure(String reason, int status) { super("Call request failed"); this.reason = reason; this.status = status; } }
}
