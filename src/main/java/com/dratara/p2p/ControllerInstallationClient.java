/*
 * Obtains a signed authorization map for a device session in two stages. The registration stage
 * runs only when the account token, the key fingerprint or the cached registration has changed;
 * the capability stage runs on every call. Each stage posts a challenge request through Transport,
 * checks the fields the server echoes back, builds canonical text with
 * ControllerInstallationProof, signs it with the Identity from KeyProvider, and confirms the
 * challenge is still alive. The cached token and registration are shared state, guarded by the
 * synchronized methods, and clearRegistration forces the next authorize to register again.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.PublicKey;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Registers the controller installation key and signs per-device capability challenges. */
public final class ControllerInstallationClient {
    /**
     * Signs canonical texts; the fingerprint of its public key is what the server must echo back
     * as installationKeyHash.
     */
    public interface Identity {
        PublicKey publicKey();
        String sign(String canonical) throws Exception;
    }
    /**
     * Called on every authorize call, so a key replaced between calls is detected through its
     * changed fingerprint and triggers a new registration.
     */
    public interface KeyProvider { Identity loadOrCreate() throws Exception; }
    /**
     * Responses are read as maps of Strings and Numbers; a missing or wrongly typed field becomes
     * an AuthorizationDeniedException through text and number.
     */
    public interface Transport {
        Map<String,Object> post(String endpoint, String accountToken, Map<String,Object> body) throws Exception;
    }
    /**
     * Thrown through invalid() for every malformed or mismatched server response; as an
     * IOException it travels with ordinary transport failures.
     */
    public static final class AuthorizationDeniedException extends IOException {
        public AuthorizationDeniedException() { super("Controller installation authorization was rejected"); }
    }

    public static final class UpdateRequiredException extends IOException {
        public UpdateRequiredException() {
            super("Update Front Support and its account service before connecting to saved devices");
        }
    }

    /**
     * Keeps keyHash so a later call can tell whether the current key still matches this
     * registration.
     */
    private record Registration(String id, String accountId, String keyHash) {}

    private final KeyProvider keys;
    private final Transport transport;
    private final LongSupplier clock;
    private final LongSupplier monotonic;
    /**
     * The account token that produced the current registration; it is compared with
     * Objects.equals, so a null value never matches a real token.
     */
    private String cachedToken;
    private Registration registration;

    public ControllerInstallationClient(KeyProvider keys, Transport transport) {
        // The wall clock is compared with the server's epoch-millisecond expiry; nanoTime measures
        // elapsed time, which setting the wall clock cannot shift.
        this(keys, transport, () -> System.currentTimeMillis(), () -> System.nanoTime());
    }

    public ControllerInstallationClient(KeyProvider keys, Transport transport, LongSupplier clock, LongSupplier monotonic) {
        this.keys = Objects.requireNonNull(keys);
        this.transport = Objects.requireNonNull(transport);
        this.clock = Objects.requireNonNull(clock);
        this.monotonic = Objects.requireNonNull(monotonic);
    }

    /**
     * Clears both fields together so the re-registration check in authorize sees no registration.
     */
    public synchronized void clearRegistration() {
        cachedToken = null;
        registration = null;
    }

    public synchronized Map<String,Object> authorize(String accountToken, String deviceId, List<String> permissions,
            String controllerKeyHash, String hostNonce, String sessionTransport) throws Exception {
        return authorize(accountToken, deviceId, permissions, controllerKeyHash, hostNonce, sessionTransport, null, null);
    }

    public synchronized Map<String,Object> authorize(String accountToken, String deviceId, List<String> permissions,
            String controllerKeyHash, String hostNonce, String sessionTransport, String reuseAuthorizationId,
            String reuseMode) throws Exception {
        // A blank token is rejected before any key is loaded or any request is posted.
        if (accountToken == null || accountToken.trim().isEmpty()) throw new IllegalArgumentException("Account authentication is required");
        // Sorts and validates, e.g. [VIEW, FILE_TRANSFER] becomes [FILE_TRANSFER, VIEW]; this
        // sorted list is both sent and compared against the echo.
        List<String> requested = ControllerInstallationProof.permissions(permissions);
        // Validate the caller-supplied bindings up front using placeholder challenge values
        ControllerInstallationProof.capability("00000000-0000-0000-0000-000000000000","AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA",
            "00000000-0000-0000-0000-000000000000","00000000-0000-0000-0000-000000000000",
            "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA","00000000-0000-0000-0000-000000000000",deviceId,sessionTransport,
            requested,controllerKeyHash,hostNonce,1L,reuseAuthorizationId,reuseMode);
        Identity identity = keys.loadOrCreate();
        String keyHash = ControllerInstallationProof.fingerprint(identity.publicKey());
        // Re-registers when the token differs, when nothing is cached, or when the key fingerprint
        // differs from the cached one.
        if (!Objects.equals(accountToken,cachedToken) || registration == null || !keyHash.equals(registration.keyHash())) {
            clearRegistration();
            Map<String,Object> challenge = transport.post("/api/v1/controller-installations/challenges", accountToken,
                map("purpose","REGISTER","publicKey",ControllerInstallationProof.publicKey(identity.publicKey())));
            requireCommon(challenge,"REGISTER",keyHash);
            // Reads the monotonic start before signing; the timeout is the remaining time capped
            // at 60000 ms, so an expiry 90 s away gives 60000.
            long expires = number(challenge,"expiresAt"); long observed = monotonic.getAsLong(); long timeout = duration(expires);
            String registrationCanonical = ControllerInstallationProof.registration(text(challenge,"challengeId"), text(challenge,"nonce"),
                text(challenge,"accountId"), keyHash, expires);
            String registrationSignature = identity.sign(registrationCanonical);
            // Checked after signing, so a slow signature is not posted once the challenge has
            // lapsed.
            alive(expires, observed, timeout);
            Map<String,Object> registered = transport.post("/api/v1/controller-installations/register", accountToken,
                map("challengeId",text(challenge,"challengeId"),"signature",registrationSignature));
            String id = text(registered,"id"), accountId = text(registered,"accountId"), registeredKeyHash = text(registered,"keyHash");
            // The result is discarded; the call only checks that id and keyHash are well formed,
            // and it throws IllegalArgumentException rather than a denial.
            ControllerInstallationProof.registration(id, text(challenge,"nonce"), accountId, registeredKeyHash, expires);
            if (!accountId.equals(text(challenge,"accountId")) || !keyHash.equals(registeredKeyHash)) throw invalid();
            // Cache fields are set only after every check passes; because they were cleared
            // earlier, a failure leaves nothing cached.
            registration = new Registration(id, accountId, keyHash); cachedToken = accountToken;
        }
        Map<String,Object> capabilityRequest = new LinkedHashMap<>();
        capabilityRequest.put("purpose","CAPABILITY");
        capabilityRequest.put("installationId",registration.id());
        capabilityRequest.put("deviceId",deviceId);
        capabilityRequest.put("controllerKeyHash",controllerKeyHash);
        capabilityRequest.put("hostNonce",hostNonce);
        capabilityRequest.put("requestedPermissions",requested);
        capabilityRequest.put("sessionTransport",sessionTransport);
        // The earlier validation already rejects a reuseMode given without an id, so keying on the
        // id alone is enough here.
        if (reuseAuthorizationId != null) {
            capabilityRequest.put("reuseAuthorizationId",reuseAuthorizationId);
            capabilityRequest.put("reuseMode",reuseMode);
        }
        Map<String,Object> challenge = transport.post("/api/v1/controller-installations/challenges", accountToken,
            capabilityRequest);
        requireCommon(challenge,"CAPABILITY",keyHash);
        // Each binding must come back exactly as sent; Objects.equals lets two nulls match.
        for (String key : List.of("installationId","deviceId","controllerKeyHash","hostNonce","sessionTransport")) {
            if (!Objects.equals(capabilityRequest.get(key),challenge.get(key))) throw invalid();
        }
        // List.equals also compares order, so the server must echo the permissions in the same
        // sorted order.
        if (!registration.accountId().equals(text(challenge,"accountId")) || !requested.equals(challenge.get("requestedPermissions"))) throw invalid();
        // The presence of each key must match too, so the server can neither add reuse fields nor
        // drop them.
        for (String key : List.of("reuseAuthorizationId","reuseMode")) {
            if (capabilityRequest.containsKey(key) != challenge.containsKey(key) || !Objects.equals(capabilityRequest.get(key),challenge.get(key))) throw invalid();
        }
        long expires = number(challenge,"expiresAt"); long observed = monotonic.getAsLong(); long timeout = duration(expires);
        // workspaceId comes only from the challenge; capability checks that it is a UUID.
        String capabilityCanonical = ControllerInstallationProof.capability(text(challenge,"challengeId"), text(challenge,"nonce"),
            registration.accountId(), registration.id(), keyHash, text(challenge,"workspaceId"), deviceId, sessionTransport,
            requested, controllerKeyHash, hostNonce, expires, reuseAuthorizationId, reuseMode);
        String capabilitySignature = identity.sign(capabilityCanonical);
        alive(expires, observed, timeout);
        // The result holds the installation id, the challenge id and the signature, plus the reuse
        // fields when they were requested.
        Map<String,Object> authorization = new LinkedHashMap<>(map("installationId",registration.id(),
            "installationChallengeId",text(challenge,"challengeId"),"installationSignature",capabilitySignature));
        if (reuseAuthorizationId != null) {
            authorization.put("reuseAuthorizationId",reuseAuthorizationId);
            authorization.put("reuseMode",reuseMode);
        }
        return Collections.unmodifiableMap(authorization);
    }

    private static void requireCommon(Map<String,Object> challenge,String purpose,String keyHash) throws IOException {
        // protocol is read through number, so 1, 1L and 1.0 all pass, while 1.5 is denied.
        if (number(challenge,"protocol") != 1L || !purpose.equals(text(challenge,"purpose")) || !keyHash.equals(text(challenge,"installationKeyHash"))) throw invalid();
    }
    /**
     * Fails when the clock reads zero or less or the expiry has passed; otherwise it returns the
     * milliseconds left, at most 60000.
     */
    private long duration(long expires) throws IOException { long now = clock.getAsLong(); if (now <= 0 || expires <= now) throw new IOException("Controller installation challenge expired"); return Math.min(60_000, expires - now); }
    /**
     * Expired when the wall clock has reached the expiry, when the monotonic clock ran backwards,
     * or when the elapsed milliseconds have reached the timeout; for example, 61 s elapsed against
     * 60000 fails even if the wall clock was set back.
     */
    private void alive(long expires, long observed, long timeout) throws IOException {
        long elapsed = monotonic.getAsLong() - observed; long wallNow = clock.getAsLong();
        if (wallNow >= expires || elapsed < 0 || elapsed / 1_000_000 >= timeout) throw new IOException("Controller installation challenge expired");
    }
    /**
     * Only a String passes; an absent key or null value is denied.
     */
    private static String text(Map<String,Object> map,String key) throws IOException { Object value = map.get(key); if (!(value instanceof String s)) throw invalid(); return s; }
    /**
     * Going through BigDecimal accepts an integral double such as 1.0 exactly. A fractional value
     * or one beyond the long range fails longValueExact, and a NaN or infinite value fails to
     * parse; both are denied.
     */
    private static long number(Map<String,Object> map,String key) throws IOException {
        try { Object value = map.get(key); if (!(value instanceof Number n)) throw invalid(); return new BigDecimal(n.toString()).longValueExact(); }
        catch (ArithmeticException | NumberFormatException error) { throw invalid(); }
    }
    private static IOException invalid() { return new AuthorizationDeniedException(); }
    /**
     * Takes alternating key and value arguments and keeps them in insertion order.
     */
    private static Map<String,Object> map(Object... values) { Map<String,Object> result = new LinkedHashMap<>(); for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i+1]); return Collections.unmodifiableMap(result); }
}
