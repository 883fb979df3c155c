/*
 * Implements the signaling-service contract as a JSON-over-HTTP client: each public method
 * validates its arguments, builds an ordered body map, and sends it through get or post to
 * request. request adds an optional bearer token and reads at most 64 KiB. Non-2xx replies become
 * a SignalingException carrying the status and error code. The many small static readers then
 * check every response field's type, length and range. Bad caller input always surfaces as
 * IllegalArgumentException, while any malformed server reply becomes an IOException from
 * invalidResponse, so callers can tell their own mistakes apart from service faults.
 */
package com.dratara.p2p;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class P2pSignalingHttpClient implements P2pSignalingService {
    /**
     * Cap on response bytes read per request; readBounded aborts once the running total passes
     * 65536.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    /**
     * Stored without a trailing slash, because every path constant starts with "/" and is appended
     * by plain concatenation in request.
     */
    private final String baseUrl;

    /**
     * Validation runs at construction, so a bad URL fails here with IllegalArgumentException
     * rather than on the first request.
     */
    public P2pSignalingHttpClient(String baseUrl) { this.baseUrl = validatedBaseUrl(baseUrl); }

    /**
     * Fetches service settings and accepts them only when every numeric field lies inside a fixed
     * window; one out-of-range value rejects the whole configuration.
     */
    @Override public Config configuration() throws IOException {
        Map<String, Object> response = get("/api/v1/signaling/config", null, 15_000);
        // Only protocol version 1 is accepted; both bounds are 1, so any other number is reported
        // as an invalid response.
        int protocol = integer(response, "protocolVersion", 1, 1);
        // relayEnabled must be present and Boolean, because bool throws when it is missing; a true
        // value refuses the configuration outright.
        if (bool(response, "relayEnabled")) {
            throw new IOException("This client does not permit cloud session relay");
        }
        // One or two STUN entries are required, and each host must be a 1–253 character name made
        // only of letters, digits, dots and hyphens.
        List<Object> rawServers = list(response, "stunServers", 1, 2);
        List<StunServer> servers = new ArrayList<>();
        for (Object raw : rawServers) {
            Map<String, Object> item = object(raw);
            String host = string(item, "host", 1, 253);
            if (!host.matches("[A-Za-z0-9.-]{1,253}")) throw invalidResponse();
            servers.add(new StunServer(host, integer(item, "port", 1, 65535)));
        }
        // The ranges below are checked in argument order, and the final constructor flag is always
        // passed as false here.
        return new Config(protocol, immutableList(servers),
                integer(response, "heartbeatIntervalSeconds", 15, 300),
                integer(response, "onlineTtlSeconds", 30, 900),
                integer(response, "sessionTtlSeconds", 30, 300),
                integer(response, "directTimeoutMillis", 3_000, 30_000),
                integer(response, "maxDatagramBytes", 576, 1_400),
                false);
    }

    /**
     * Login and register share account, differing only in path and in whether a displayName is
     * sent.
     */
    @Override public AccountSession login(String email, char[] password) throws IOException {
        return account("/api/v1/accounts/login", email, password, false);
    }

    @Override public AccountSession register(String email, char[] password) throws IOException {
        return account("/api/v1/accounts/register", email, password, true);
    }

    /**
     * Posts credentials without a bearer token and returns the issued token plus the account email
     * echoed by the service.
     */
    private AccountSession account(String path, String email, char[] password, boolean register) throws IOException {
        // Blank emails and empty password arrays are rejected before any network call; the email
        // itself is sent untrimmed.
        if (email == null || email.trim().isEmpty() || password == null || password.length == 0) {
            throw new IllegalArgumentException("Email and password are required");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", new String(password));
        // Registration derives displayName from the text before the first at-sign. When the sign
        // is missing or sits at index 0, the whole email is used instead.
        if (register) {
            int at = email.indexOf('@');
            body.put("displayName", at > 0 ? email.substring(0, at) : email);
        }
        Map<String, Object> response = post(path, null, body, 20_000);
        // The response must contain an account object whose email is 3–254 characters, and its
        // token must pass the token format check.
        return new AccountSession(token(response, "token"),
                string(object(response.get("account")), "email", 3, 254));
    }

    /**
     * Enrolls a device under an account token; alias is limited to 1–80 characters and appVersion
     * to 1–40.
     */
    @Override public Enrollment enroll(String accountToken, String deviceId, String alias, String appVersion)
            throws IOException {
        validateDeviceId(deviceId);
        Map<String, Object> body = mapOf("deviceId", deviceId, "alias", required(alias, 1, 80),
                "appVersion", required(appVersion, 1, 40));
        Map<String, Object> response = post("/api/v1/devices/enroll", accountToken, body, 20_000);
        return new Enrollment(token(response, "deviceToken"));
    }

    /**
     * Enrolls a host without an account. Each cryptographic field is checked by its decoded byte
     * length, not its text length, before anything is sent.
     */
    @Override public GuestHostEnrollment enrollGuestHost(String deviceId, String instanceId, String appVersion,
                                                         String bootstrapToken, String hostIdentityPublicKey,
                                                         long timestamp, String nonce, String proof)
            throws IOException {
        validateDeviceId(deviceId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", deviceId); body.put("instanceId", identifier(instanceId));
        body.put("appVersion", required(appVersion, 1, 40));
        // The bootstrap token must decode to exactly 32 bytes, the nonce to 16–32 bytes and the
        // proof to 64–96 bytes.
        body.put("bootstrapToken", base64Range(bootstrapToken, 32, 32, "bootstrap token"));
        body.put("hostIdentityPublicKey", publicKey(hostIdentityPublicKey));
        body.put("timestamp", timestamp);
        body.put("nonce", base64Range(nonce, 16, 32, "enrollment nonce"));
        body.put("proof", base64Range(proof, 64, 96, "enrollment proof"));
        Map<String, Object> response = post("/api/v1/signaling/guest-hosts/enroll", null, body, 20_000);
        // The service's device ID is checked twice: string requires exactly nine characters, then
        // validateDeviceId requires all nine to be digits.
        String returnedDeviceId = string(response, "deviceId", 9, 9);
        try { validateDeviceId(returnedDeviceId); }
        catch (IllegalArgumentException e) { throw invalidResponse(); }
        return new GuestHostEnrollment(
                returnedDeviceId,
                token(response, "deviceToken"), token(response, "identityKeyHash"));
    }

    /**
     * Converts a guest-enrolled host into an account device; the guest device token is sent as
     * given and only its 32–256 character length is checked.
     */
    @Override public Enrollment claimGuestHost(String accountToken, String deviceId, String guestDeviceToken,
                                               String alias, String appVersion) throws IOException {
        validateDeviceId(deviceId);
        Map<String, Object> body = mapOf("deviceId", deviceId,
                "guestDeviceToken", required(guestDeviceToken, 32, 256),
                "alias", required(alias, 1, 80), "appVersion", required(appVersion, 1, 40));
        Map<String, Object> response = post(
                "/api/v1/devices/claim-guest-host", accountToken, body, 20_000);
        return new Enrollment(token(response, "deviceToken"));
    }

    /**
     * Reports the host as online with its candidates and capabilities. The reply may carry a
     * pending offer, so a heartbeat can also deliver connection requests.
     */
    @Override public HeartbeatResult heartbeat(String deviceToken, String deviceId, String instanceId,
                                               String appVersion, List<P2pCandidate> candidates,
                                               boolean supportsGuestAccess,
                                               String sessionState) throws IOException {
        validateDeviceId(deviceId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", deviceId); body.put("instanceId", identifier(instanceId));
        body.put("appVersion", required(appVersion, 1, 40));
        // candidateMaps throws unless one to eight candidates are supplied, so a heartbeat can
        // never report an empty candidate list.
        body.put("candidates", candidateMaps(candidates));
        // The guest capability tag is added only when supportsGuestAccess is true; the direct UDP
        // tag is always sent.
        body.put("supports", supportsGuestAccess
                ? Arrays.asList("udp-p2p-v1", "guest-attended-v1")
                : Collections.singletonList("udp-p2p-v1"));
        // The length check runs before upper-casing, so "active" passes as "ACTIVE", while
        // anything other than IDLE, CONNECTING or ACTIVE is refused.
        String normalizedState = required(sessionState, 2, 12).toUpperCase(Locale.ROOT);
        if (!"IDLE".equals(normalizedState) && !"CONNECTING".equals(normalizedState)
                && !"ACTIVE".equals(normalizedState)) {
            throw new IllegalArgumentException("Invalid session state");
        }
        body.put("sessionState", normalizedState);
        // serverTime and onlineUntil must be whole numbers; a missing or null offer yields null
        // rather than an error.
        Map<String, Object> response = post("/api/v1/signaling/hosts/heartbeat", deviceToken, body, 20_000);
        return new HeartbeatResult(number(response, "serverTime"), number(response, "onlineUntil"),
                nullableOffer(response.get("offer")));
    }

    /**
     * Long-polls for one offer addressed to this device and returns null when none arrives.
     */
    @Override public Offer pollOffer(String deviceToken, String deviceId, int waitSeconds) throws IOException {
        validateDeviceId(deviceId); checkWait(waitSeconds);
        // The read timeout is the wait plus ten seconds. For a 25-second wait that is 35000 ms,
        // while request caps the connect timeout at 10000 ms.
        Map<String, Object> response = get("/api/v1/signaling/hosts/" + deviceId
                + "/offers?waitSeconds=" + waitSeconds, deviceToken, waitSeconds * 1000 + 10_000);
        return nullableOffer(response.get("offer"));
    }

    /**
     * Saved sessions authenticate with the account token, while guest sessions pass null so no
     * Authorization header is sent.
     */
    @Override public CreatedSession createSavedSession(String accountToken, String deviceId,
                                                       String controllerInstanceId,
                       List<P2pCandidate> candidates, String publicKey,
                       Set<Permission> permissions) throws IOException {
        return createSession("/api/v1/signaling/sessions", accountToken, deviceId, controllerInstanceId,
                candidates, publicKey, permissions);
    }

    @Override public CreatedSession createGuestSession(String deviceId, String controllerInstanceId,
                       List<P2pCandidate> candidates, String publicKey,
                       Set<Permission> permissions) throws IOException {
        return createSession("/api/v1/signaling/guest-sessions", null, deviceId, controllerInstanceId,
                candidates, publicKey, permissions);
    }

    /**
     * Shared session creation: validates the device, controller identity, candidates, public key
     * and permissions, then parses the service's session record.
     */
    private CreatedSession createSession(String path, String accountToken, String deviceId, String controllerInstanceId,
                       List<P2pCandidate> candidates, String publicKey,
                       Set<Permission> permissions) throws IOException {
        validateDeviceId(deviceId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", deviceId); body.put("controllerInstanceId", identifier(controllerInstanceId));
        body.put("controllerCandidates", candidateMaps(candidates));
        body.put("controllerPublicKey", publicKey(publicKey));
        // permissionNames may add VIEW, so the requested list can be larger than the set the
        // caller passed.
        body.put("requestedPermissions", permissionNames(permissions));
        Map<String, Object> response = post(path, accountToken, body, 20_000);
        // guestToken and accessMode become empty strings when absent; requiresHostApproval
        // defaults to false, and pollAfterMs must be 0–30000.
        String guestToken = optionalString(response, "guestToken", 256);
        return new CreatedSession(sessionId(response), token(response, "punchToken"),
                guestToken, string(response, "status", 2, 32),
                number(response, "expiresAt"), integer(response, "pollAfterMs", 0, 30_000),
                optionalString(response, "accessMode", 32),
                optionalBoolean(response, "requiresHostApproval", false));
    }

    @Override public SessionState pollSavedSession(String accountToken, String sessionId, int waitSeconds)
            throws IOException {
        return poll("/api/v1/signaling/sessions/", accountToken, sessionId, waitSeconds);
    }

    @Override public SessionState pollGuestSession(String guestToken, String sessionId, int waitSeconds)
            throws IOException {
        return poll("/api/v1/signaling/guest-sessions/", guestToken, sessionId, waitSeconds);
    }

    /**
     * Long-polls a session's state. The host's candidates, public key and nonce stay empty until
     * the host has answered.
     */
    private SessionState poll(String prefix, String token, String sessionId, int waitSeconds) throws IOException {
        validateSessionId(sessionId); checkWait(waitSeconds);
        Map<String, Object> response = get(prefix + sessionId + "?waitSeconds=" + waitSeconds,
                token, waitSeconds * 1000 + 10_000);
        // An absent or null hostCandidates becomes an empty list; a present list must hold one to
        // eight valid entries.
        List<P2pCandidate> candidates = response.get("hostCandidates") == null ? Collections.emptyList()
                : candidates(response.get("hostCandidates"));
        return new SessionState(sessionId(response), string(response, "deviceId", 9, 9),
                string(response, "status", 2, 32), number(response, "expiresAt"), candidates,
                optionalString(response, "hostPublicKey", 256),
                optionalString(response, "hostNonce", 256));
    }

    /**
     * Host reply to an offer. It posts the host's candidates, public key and a nonce that must
     * decode to exactly 32 bytes; the response body is parsed and checked for being an object,
     * then discarded.
     */
    @Override public void answer(String deviceToken, String deviceId, String sessionId,
                                 List<P2pCandidate> candidates, String hostPublicKey,
                                 String hostNonce) throws IOException {
        validateDeviceId(deviceId); validateSessionId(sessionId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", deviceId); body.put("hostCandidates", candidateMaps(candidates));
        body.put("hostPublicKey", publicKey(hostPublicKey));
        // base64 with a non-negative size demands an exact byte count, unlike publicKey, which
        // accepts a 64–192 byte range.
        body.put("hostNonce", base64(hostNonce, 32, "host nonce"));
        post("/api/v1/signaling/sessions/" + sessionId + "/answer", deviceToken, body, 20_000);
    }

    /**
     * Controller-side closes send an empty map, which still makes request write a JSON body with a
     * fixed length.
     */
    @Override public void closeSavedSession(String accountToken, String sessionId) throws IOException {
        close("/api/v1/signaling/sessions/", accountToken, sessionId, Collections.<String, Object>emptyMap());
    }

    @Override public void closeGuestSession(String guestToken, String sessionId) throws IOException {
        close("/api/v1/signaling/guest-sessions/", guestToken, sessionId, Collections.<String, Object>emptyMap());
    }

    /**
     * Host-side close reuses the saved-session path but identifies the device in the body and
     * authenticates with the device token.
     */
    @Override public void closeHostSession(String deviceToken, String deviceId, String sessionId)
            throws IOException {
        validateDeviceId(deviceId);
        close("/api/v1/signaling/sessions/", deviceToken, sessionId,
                mapOf("deviceId", deviceId));
    }

    /**
     * The session ID is validated before it is spliced into the URL path, so only 22 URL-safe
     * characters can reach the path.
     */
    private void close(String prefix, String token, String sessionId, Map<String, Object> body)
            throws IOException {
        validateSessionId(sessionId);
        post(prefix + sessionId + "/close", token, body, 15_000);
    }

    /**
     * Parses an offer strictly. Permissions, access mode, the browser-relay flag and candidates
     * must all be well formed, and browser-relay offers must match one exact shape.
     */
    private Offer nullableOffer(Object raw) throws IOException {
        if (raw == null) return null;
        Map<String, Object> offer = object(raw);
        // The EnumSet collapses duplicates, so a list naming VIEW twice yields a one-element set;
        // the browser-relay check below compares the list size against the set to catch this.
        Set<Permission> permissions = EnumSet.noneOf(Permission.class);
        // One to three entries, each a String naming a Permission constant; an unknown name turns
        // valueOf's IllegalArgumentException into an invalid response.
        for (Object rawPermission : list(offer, "requestedPermissions", 1, 3)) {
            if (!(rawPermission instanceof String)) throw invalidResponse();
            String name = (String) rawPermission;
            try { permissions.add(Permission.valueOf(name)); }
            catch (IllegalArgumentException e) { throw invalidResponse(); }
        }
        // A missing or blank accessMode defaults to SAVED_ACCOUNT for the returned offer.
        String accessMode = optionalString(offer, "accessMode", 32);
        if (accessMode.trim().isEmpty()) accessMode = "SAVED_ACCOUNT";
        // A browserRelay key whose value is not Boolean is rejected, including an explicit null
        // that optionalBoolean would otherwise treat as false.
        if (offer.containsKey("browserRelay") && !(offer.get("browserRelay") instanceof Boolean)) {
            throw invalidResponse();
        }
        boolean browserRelay = optionalBoolean(offer, "browserRelay", false);
        // Browser-relay offers must carry an explicitly empty candidate list, while ordinary
        // offers need one to eight candidates.
        List<P2pCandidate> controllerCandidates = browserRelay
                ? emptyBrowserCandidates(offer.get("controllerCandidates"))
                : candidates(offer.get("controllerCandidates"));
        boolean requiresHostApproval = optionalBoolean(offer,
                "requiresHostApproval", false);
        // For browser relay, the raw list must have exactly two entries and the raw accessMode
        // must literally be SAVED_ACCOUNT, not the defaulted value. Approval must not be required,
        // and the set must equal exactly VIEW plus REMOTE_CONTROL.
        if (browserRelay && (list(offer, "requestedPermissions", 1, 3).size() != 2
                || !"SAVED_ACCOUNT".equals(offer.get("accessMode"))
                || requiresHostApproval
                || offer.containsKey("requiresHostApproval")
                        && !(offer.get("requiresHostApproval") instanceof Boolean)
                || !permissions.equals(EnumSet.of(Permission.VIEW, Permission.REMOTE_CONTROL)))) {
            throw invalidResponse();
        }
        // The controller key must be 80–256 characters of text and decode to 64–192 bytes, and the
        // returned permission set is wrapped so callers cannot modify it.
        String controllerKey = string(offer, "controllerPublicKey", 80, 256);
        try { publicKey(controllerKey); }
        catch (IllegalArgumentException e) { throw invalidResponse(); }
        return new Offer(sessionId(offer), token(offer, "punchToken"),
                string(offer, "controllerInstanceId", 8, 96),
                controllerCandidates, controllerKey,
                Collections.unmodifiableSet(permissions), accessMode, requiresHostApproval,
                number(offer, "expiresAt"), browserRelay);
    }

    /**
     * Accepts only a List that is present and empty; null, a non-list or any element counts as an
     * invalid response.
     */
    private static List<P2pCandidate> emptyBrowserCandidates(Object raw) throws IOException {
        if (!(raw instanceof List) || !((List<?>) raw).isEmpty()) {
            throw invalidResponse();
        }
        return Collections.emptyList();
    }

    /**
     * GET sends no body; POST callers always pass a map, even an empty one.
     */
    private Map<String, Object> get(String path, String token, int timeoutMs) throws IOException {
        return request("GET", path, token, null, timeoutMs);
    }

    private Map<String, Object> post(String path, String token, Map<String, Object> body, int timeoutMs)
            throws IOException {
        return request("POST", path, token, body, timeoutMs);
    }

    /**
     * Performs one exchange: configure, send, read within the size cap, parse, then either return
     * the object or throw for a non-2xx status. The connection is always disconnected.
     */
    private Map<String, Object> request(String method, String path, String token,
                                        Map<String, Object> body, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        // The connect phase never waits more than ten seconds, even when the read timeout is
        // lengthened for long polls.
        connection.setConnectTimeout(Math.min(timeoutMs, 10_000));
        connection.setReadTimeout(timeoutMs);
        connection.setRequestProperty("Accept", "application/json");
        connection.setUseCaches(false);
        // A non-null token must be 8–512 characters, or IllegalArgumentException is thrown before
        // any byte is sent.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + required(token, 8, 512));
        }
        try {
            // The body is encoded once so its exact byte length can be declared through fixed-length
            // streaming before the stream is opened.
            if (body != null) {
                byte[] encoded = MiniJson.write(body).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(encoded.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
            }
            // Success bodies come from the input stream and error bodies from the error stream;
            // the latter may be null and is then read as "{}".
            int status = connection.getResponseCode();
            String response = readBounded(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            Map<String, Object> object;
            // Any parser RuntimeException, or a non-object top level, becomes the generic
            // invalid-response IOException, even on error statuses.
            try { object = object(MiniJson.parse(response)); }
            catch (RuntimeException error) { throw invalidResponse(); }
            // For an error reply, the code comes from the "error" field, falling back to
            // "http_<status>"; for example, a bodiless 503 yields code http_503.
            if (status < 200 || status >= 300) {
                // An error field longer than 80 characters, or a non-string one, makes
                // optionalString throw invalidResponse instead of SignalingException.
                String error = optionalString(object, "error", 80);
                if (error.trim().isEmpty()) error = "http_" + status;
                throw new SignalingException(status, error,
                        optionalString(object, "message", 240));
            }
            return object;
        } finally { connection.disconnect(); }
    }

    private static String readBounded(InputStream raw) throws IOException {
        // A missing stream is treated as an empty JSON object so error handling still has
        // something to parse.
        if (raw == null) return "{}";
        try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0, count;
            // Counting happens before the write, so a body even one byte over 65536 fails without
            // being fully buffered.
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > MAX_RESPONSE_BYTES) throw new IOException("Signaling response is too large");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Accepts HTTPS URLs, or plain HTTP only for a loopback host; user info, query and fragment
     * are refused. Every failure, including a syntax error from URI.create, is rewrapped as
     * "Invalid signaling service URL".
     */
    private static String validatedBaseUrl(String value) {
        try {
            URI uri = URI.create(required(value, 8, 2048));
            String host = uri.getHost();
            // Both IPv6 loopback spellings are listed because getHost returns the literal as
            // written in the URL, square brackets included.
            boolean loopback = host != null && ("localhost".equalsIgnoreCase(host)
                    || "127.0.0.1".equals(host) || "[::1]".equals(host)
                    || "[0:0:0:0:0:0:0:1]".equals(host));
            // With the scheme rule, for instance, an http URL on localhost passes but the same URL
            // on any other host fails.
            if (host == null || uri.getUserInfo() != null || uri.getQuery() != null
                    || uri.getFragment() != null
                    || (!"https".equalsIgnoreCase(uri.getScheme())
                        && (!"http".equalsIgnoreCase(uri.getScheme()) || !loopback))) {
                throw new IllegalArgumentException("Signaling URL must use HTTPS");
            }
            String result = uri.toString();
            // A single trailing slash is dropped so appended paths do not produce "//".
            return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid signaling service URL", error);
        }
    }

    /**
     * Caller-side candidate check: null, empty or more than eight entries is an argument error,
     * not an IO error.
     */
    private static List<Map<String, Object>> candidateMaps(List<P2pCandidate> candidates) {
        if (candidates == null || candidates.isEmpty() || candidates.size() > 8) {
            throw new IllegalArgumentException("One to eight direct candidates are required");
        }
        List<Map<String, Object>> result = new ArrayList<>(candidates.size());
        for (P2pCandidate candidate : candidates) result.add(candidate.toMap());
        return result;
    }

    /**
     * Response-side candidate check: the same one-to-eight bound, reported as an invalid response,
     * with fromMap's IllegalArgumentException converted as well.
     */
    private static List<P2pCandidate> candidates(Object raw) throws IOException {
        if (!(raw instanceof List) || ((List<?>) raw).isEmpty() || ((List<?>) raw).size() > 8) {
            throw invalidResponse();
        }
        List<P2pCandidate> result = new ArrayList<>();
        try {
            for (Object item : (List<?>) raw) result.add(P2pCandidate.fromMap(object(item)));
        } catch (IllegalArgumentException error) { throw invalidResponse(); }
        return immutableList(result);
    }

    /**
     * Requires at least one permission and sends the names in the enum's declaration order,
     * because EnumSet iterates that way.
     */
    private static List<String> permissionNames(Set<Permission> permissions) {
        if (permissions == null || permissions.isEmpty()) {
            throw new IllegalArgumentException("At least one session permission is required");
        }
        EnumSet<Permission> normalized = EnumSet.copyOf(permissions);
        // REMOTE_CONTROL always brings VIEW with it, so a request for control alone is sent as
        // both permissions.
        if (normalized.contains(Permission.REMOTE_CONTROL)) normalized.add(Permission.VIEW);
        List<String> names = new ArrayList<>(normalized.size());
        for (Permission permission : normalized) names.add(permission.name());
        return names;
    }

    /**
     * A negative expected size selects the range mode of base64, meaning 64 to 192 decoded bytes.
     */
    private static String publicKey(String value) { return base64(value, -1, "public key"); }

    /**
     * Checks the URL-safe alphabet first, then the decoded length. Any decoding error becomes an
     * IllegalArgumentException naming the label, and the original string is returned unchanged.
     */
    private static String base64(String value, int expectedBytes, String label) {
        try {
            if (value == null || !value.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException();
            byte[] decoded = Base64Url.decode(value);
            // For example, a host nonce decoding to 31 bytes fails the exact check, and a public
            // key of 200 bytes fails the 64–192 range.
            if (expectedBytes >= 0 ? decoded.length != expectedBytes
                    : decoded.length < 64 || decoded.length > 192) throw new IllegalArgumentException();
            return value;
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid " + label, error);
        }
    }

    /**
     * Same alphabet check as base64, but with an inclusive byte range supplied by the caller.
     */
    private static String base64Range(String value, int minimumBytes, int maximumBytes,
                                      String label) {
        try {
            if (value == null || !value.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException();
            int length = Base64Url.decode(value).length;
            if (length < minimumBytes || length > maximumBytes) throw new IllegalArgumentException();
            return value;
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid " + label, error);
        }
    }

    /**
     * Instance IDs must be 8–96 characters from letters, digits, dot, underscore, colon and
     * hyphen; the value is returned untrimmed.
     */
    private static String identifier(String value) {
        String trimmed = required(value, 8, 96);
        if (!trimmed.matches("[A-Za-z0-9._:-]{8,96}"))
            throw new IllegalArgumentException("Invalid instance ID");
        return trimmed;
    }

    /**
     * Reads a session ID from a response; a length error or a bad character throws the
     * invalid-response IOException.
     */
    private static String sessionId(Map<String, Object> object) throws IOException {
        String value = string(object, "sessionId", 22, 22);
        try { validateSessionId(value); }
        catch (IllegalArgumentException e) { throw invalidResponse(); }
        return value;
    }

    /**
     * Exactly 22 URL-safe characters; this is applied to caller input before paths are built and
     * to response values.
     */
    private static void validateSessionId(String value) {
        if (value == null || !value.matches("[A-Za-z0-9_-]{22}"))
            throw new IllegalArgumentException("Invalid signaling session ID");
    }

    /**
     * Exactly nine ASCII digits; leading zeros are kept because the ID stays a string.
     */
    private static void validateDeviceId(String deviceId) {
        if (deviceId == null || !deviceId.matches("[0-9]{9}"))
            throw new IllegalArgumentException("Device ID must contain nine digits");
    }

    /**
     * The wait is limited to 0–25 seconds, which bounds the computed read timeout at 35 seconds.
     */
    private static void checkWait(int waitSeconds) {
        if (waitSeconds < 0 || waitSeconds > 25)
            throw new IllegalArgumentException("Invalid poll wait");
    }

    /**
     * Tokens from responses must be 22–512 characters from the URL-safe base64 alphabet.
     */
    private static String token(Map<String, Object> object, String name) throws IOException {
        String value = string(object, name, 22, 512);
        if (!value.matches("[A-Za-z0-9_-]+")) throw invalidResponse();
        return value;
    }

    /**
     * Accepts a Map only if every key is a String, which makes the unchecked cast sound for keys;
     * values are checked later by the field readers.
     */
    @SuppressWarnings("unchecked") private static Map<String, Object> object(Object raw) throws IOException {
        if (!(raw instanceof Map)) throw invalidResponse();
        for (Object key : ((Map<?, ?>) raw).keySet())
            if (!(key instanceof String)) throw invalidResponse();
        return (Map<String, Object>) raw;
    }

    /**
     * Returns a copy of the list so callers iterate a snapshot independent of the parsed
     * structure.
     */
    private static List<Object> list(Map<String, Object> object, String name, int min, int max)
            throws IOException {
        Object raw = object.get(name);
        if (!(raw instanceof List) || ((List<?>) raw).size() < min || ((List<?>) raw).size() > max) {
            throw invalidResponse();
        }
        return new ArrayList<>((List<?>) raw);
    }

    /**
     * A missing field, a non-string or a length outside min–max all report the same
     * invalid-response error.
     */
    private static String string(Map<String, Object> object, String name, int min, int max)
            throws IOException {
        Object raw = object.get(name);
        if (!(raw instanceof String) || ((String) raw).length() < min
                || ((String) raw).length() > max) {
            throw invalidResponse();
        }
        return (String) raw;
    }

    /**
     * Absent or JSON-null fields yield an empty string, which callers treat as "not supplied";
     * only the maximum length is enforced.
     */
    private static String optionalString(Map<String, Object> object, String name, int max)
            throws IOException {
        Object raw = object.get(name);
        if (raw == null) return "";
        if (!(raw instanceof String) || ((String) raw).length() > max) throw invalidResponse();
        return (String) raw;
    }

    /**
     * Rejects fractional values by comparing the double and long views, so 1.5 fails while 2.0 is
     * accepted as 2.
     */
    private static long number(Map<String, Object> object, String name) throws IOException {
        Object raw = object.get(name);
        if (!(raw instanceof Number) || ((Number) raw).doubleValue() != ((Number) raw).longValue()) {
            throw invalidResponse();
        }
        return ((Number) raw).longValue();
    }

    /**
     * Bounds checking is done on the long value before narrowing, so values beyond int range are
     * rejected rather than wrapped.
     */
    private static int integer(Map<String, Object> object, String name, int min, int max)
            throws IOException {
        long value = number(object, name);
        if (value < min || value > max) throw invalidResponse();
        return (int) value;
    }

    /**
     * Unlike optionalBoolean, a missing field counts as invalid.
     */
    private static boolean bool(Map<String, Object> object, String name) throws IOException {
        Object raw = object.get(name);
        if (!(raw instanceof Boolean)) throw invalidResponse();
        return (Boolean) raw;
    }

    /**
     * Missing or null yields the default; any present non-Boolean is rejected.
     */
    private static boolean optionalBoolean(Map<String, Object> object, String name,
                                           boolean defaultValue) throws IOException {
        Object raw = object.get(name);
        if (raw == null) return defaultValue;
        if (!(raw instanceof Boolean)) throw invalidResponse();
        return ((Boolean) raw).booleanValue();
    }

    /**
     * Caller-side length check without trimming, so whitespace counts toward the bounds.
     */
    private static String required(String value, int min, int max) {
        if (value == null || value.length() < min || value.length() > max) {
            throw new IllegalArgumentException("Invalid required value");
        }
        return value;
    }

    /**
     * A new exception is built on each call, and callers throw it themselves.
     */
    private static IOException invalidResponse() {
        return new IOException("The signaling service returned an invalid response");
    }

    /**
     * Thrown for non-2xx replies. status is the HTTP code and code is the service error string or
     * the http_<status> fallback.
     */
    public static final class SignalingException extends IOException {
        private final int status; private final String code;
        SignalingException(int status, String code, String message) {
            // A missing or blank service message is replaced by a generic text so getMessage is
            // never empty.
            super(message == null || message.trim().isEmpty() ? "Signaling request failed" : message);
            this.status = status;
            this.code = code;
        }

        public int status() { return status; }
        public String code() { return code; }
    }

    /**
     * Copies before wrapping, so later changes to the source list do not show through.
     */
    private static <T> List<T> immutableList(List<T> values) {
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Builds an insertion-ordered map from alternating key and value arguments; keys are cast to
     * String.
     */
    private static Map<String, Object> mapOf(Object... entries) {
        // An odd count would leave a key without a value, so it is rejected up front.
        if ((entries.length & 1) != 0) throw new IllegalArgumentException("Invalid map entries");
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < entries.length; i += 2) result.put((String) entries[i], entries[i + 1]);
        return result;
    }
}
