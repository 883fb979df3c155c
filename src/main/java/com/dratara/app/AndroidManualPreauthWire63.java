/*
 * Checks a manual browser preauthorization offer against the original host record and rejects any
 * mismatch with the single IOException from held(). parseOffer unpacks an envelope holding at most
 * one offer. It validates the embedded challenge through validateChallenge, binds the controller
 * transport key and the SDP to hashes carried in the challenge, and returns an Offer.
 * requireAnswerReceipt compares a host answer against values the caller already holds, and
 * remainingBudget turns the expiry into a timeout. The small helpers enforce exact key sets, value
 * types and canonical encodings.
 */
package com.dratara.app;

import com.dratara.p2p.WebRtcDataDescription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class AndroidManualPreauthWire63 {
    /**
     * Caps the length, in chars, of every string read through text.
     */
    static final int LIMIT = 65536;
    /**
     * The challenge fields in the order canonical joins them; reordering changes the canonical
     * text.
     */
    static final String[] OPEN = {"protocol", "purpose", "challengeId", "nonce", "punchToken", "requestId", "accountId", "browserSessionHash", "browserMfaRevision", "installationId", "installationKeyHash", "deviceId", "authorizationBasis", "hostIdentityKeyHash", "hostCredentialHash", "authorizationVersion", "companyId", "assignmentRevision", "assignmentSequence", "controllerKeyHash", "controllerTransportKeyHash", "offerHash", "issuedAt", "expiresAt"};
    static final String[] ANSWER = {"protocol", "purpose", "challengeId", "requestId", "sessionId", "openDigest", "deviceId", "authorizationBasis", "hostIdentityKeyHash", "hostCredentialHash", "authorizationVersion", "hostInstanceId", "hostNonce", "offerHash", "hostTransportKeyHash", "answerHash", "descriptionHash", "expiresAt"};
    private AndroidManualPreauthWire63() {}

    static Offer parseOffer(Map<String, Object> offersEnvelope,
                            Map<String, Object> original, long now) throws Exception {
        // The envelope must hold exactly protocol and offers, and protocol must be the number 1.
        exact(offersEnvelope, "protocol", "offers"); one(offersEnvelope);
        Object values = offersEnvelope.get("offers");
        // More than one offer is rejected, while an empty list yields null rather than an
        // exception, so callers must handle null.
        if (!(values instanceof List) || ((List<?>) values).size() > 1) throw held();
        List<?> offers = (List<?>) values;
        if (offers.isEmpty()) return null;
        Map<String, Object> entry = map(offers.get(0));
        exact(entry, "protocol", "sessionId", "challenge", "webrtc", "controllerTransportPublicKey"); one(entry);
        // sessionId must be the canonical base64url form of exactly 16 bytes.
        String session = encoded(text(entry, "sessionId"), 16);
        Map<String, Object> challenge = map(entry.get("challenge"));
        validateChallenge(challenge, original, now);
        String controllerTransport = publicKey(text(entry, "controllerTransportPublicKey"));
        // The SHA-256 of the decoded key bytes must equal the challenge's
        // controllerTransportKeyHash, which ties this key to the checked challenge.
        if (!hash(Base64Url.decode(controllerTransport)).equals(text(challenge, "controllerTransportKeyHash"))) throw held();
        Map<String, Object> webrtc = map(entry.get("webrtc")); exact(webrtc, "type", "sdp");
        if (!"offer".equals(text(webrtc, "type"))) throw held();
        String sdp = text(webrtc, "sdp"); WebRtcDataDescription.require(sdp, true);
        // The offer hash covers the domain tag, the literal "offer" and the SDP, so any change to
        // the SDP breaks the match.
        if (!framed("FRONT-SUPPORT-MANUAL-OFFER/1", "offer", sdp).equals(text(challenge, "offerHash"))) throw held();
        return new Offer(session, challenge, sdp, controllerTransport, number(challenge, "expiresAt"));
    }

    static void validateChallenge(Map<String, Object> challenge,
                                  Map<String, Object> original, long now) throws Exception {
        // The expected key set is OPEN plus hostPublicKey and requestedPermissions, which are
        // required but not part of the canonical text.
        HashSet<String> keys = new HashSet<>(Arrays.asList(OPEN));
        keys.add("hostPublicKey"); keys.add("requestedPermissions");
        if (!challenge.keySet().equals(keys)) throw held();
        one(challenge);
        // List.equals is order-sensitive, so the permissions must be exactly VIEW followed by
        // REMOTE_CONTROL.
        if (!"MANUAL_BROWSER_OPEN".equals(text(challenge, "purpose"))
                || !List.of("VIEW", "REMOTE_CONTROL").equals(challenge.get("requestedPermissions"))) throw held();
        // This runs before the format checks because the guest basis needs an empty companyId,
        // which the UUID check would reject.
        requireOriginalBasisAndHead63(challenge, original);
        for (String p : new String[]{"challengeId", "requestId", "accountId", "installationId"}) uuid(text(challenge, p));
        for (String p : new String[]{"nonce", "punchToken", "browserSessionHash", "installationKeyHash", "hostIdentityKeyHash", "hostCredentialHash", "controllerKeyHash", "controllerTransportKeyHash", "offerHash"}) encoded(text(challenge, p), 32);
        // deviceId must be exactly nine ASCII digits.
        if (!text(challenge, "deviceId").matches("[0-9]{9}")) throw held();
        // browserMfaRevision may be 0, but authorizationVersion must be at least 1.
        decimal(text(challenge, "browserMfaRevision"), true);
        decimal(text(challenge, "authorizationVersion"), false);
        // The original record uses its own field names (identityKeyHash, credentialHash,
        // headRevision, headSequence). authorizationVersion is compared as a number, because the
        // original stores an integer and the challenge stores a decimal string.
        if (!text(original, "deviceId").equals(text(challenge, "deviceId"))
                || !text(original, "identityKeyHash").equals(text(challenge, "hostIdentityKeyHash"))
                || !text(original, "credentialHash").equals(text(challenge, "hostCredentialHash"))
                || !text(original, "companyId").equals(text(challenge, "companyId"))
                || !text(original, "headRevision").equals(text(challenge, "assignmentRevision"))
                || !text(original, "headSequence").equals(text(challenge, "assignmentSequence"))
                || number(original, "authorizationVersion") != decimal(text(challenge, "authorizationVersion"), false)) throw held();
        // hostPublicKey must be a P-256 key whose hash equals hostIdentityKeyHash.
        if (!hash(Base64Url.decode(publicKey(text(challenge, "hostPublicKey"))))
                .equals(text(challenge, "hostIdentityKeyHash"))) throw held();
        // For example, issued 1000, expires 61000 and now 30000 pass, while expires 61001 fails
        // because the lifetime would be 60001 ms.
        long issued = number(challenge, "issuedAt"), expires = number(challenge, "expiresAt");
        // The challenge must be current and live for at most one minute.
        if (now < 1 || issued <= 0 || issued > now || expires <= now || expires <= issued
                || expires - issued > 60_000 || now - issued > 60_000) throw held();
        // The returned string is discarded; the call is made for its check that every OPEN field
        // is a string or integer made only of printable ASCII.
        canonical("FRONT-SUPPORT-MANUAL-PREAUTH-OPEN/1", challenge, OPEN);
    }

    static void requireOriginalBasisAndHead63(Map<String, Object> challenge,
                                              Map<String, Object> original) throws Exception {
        // A missing original basis is treated like COMPANY_MEMBER_EXISTING_ACCESS, and any other
        // value is rejected.
        Object originalBasis = original.get("authorizationBasis");
        if ("GUEST_ENROLLMENT_ONLY".equals(originalBasis)) {
            // In the guest case, both sides must carry an empty company and revision and the
            // sequence "0".
            if (!"GUEST_ENROLLMENT_ONLY".equals(text(challenge, "authorizationBasis"))
                    || !"".equals(text(original, "companyId"))
                    || !"".equals(text(original, "headRevision"))
                    || !"0".equals(text(original, "headSequence"))
                    || !"".equals(text(challenge, "companyId"))
                    || !"".equals(text(challenge, "assignmentRevision"))
                    || !"0".equals(text(challenge, "assignmentSequence"))) throw held();
            return;
        }
        if (originalBasis != null
                && !"COMPANY_MEMBER_EXISTING_ACCESS".equals(originalBasis)) throw held();
        if (!"COMPANY_MEMBER_EXISTING_ACCESS".equals(text(challenge, "authorizationBasis"))) throw held();
        // For company members, companyId and the revision must be canonical lowercase UUIDs, and
        // the sequence must be a decimal of at least 1.
        uuid(text(challenge, "companyId")); uuid(text(challenge, "assignmentRevision"));
        decimal(text(challenge, "assignmentSequence"), false);
    }
    static void requireAnswerReceipt(Map<String, Object> answer, Map<String, Object> binding,
            String answerProof, String hostTransport, String expectedSdp, String session,
            String requestId, long expiresAt)
            throws Exception {
        // The answer must have exactly these nine keys and protocol 1.
        exact(answer, "protocol", "requestId", "sessionId", "phase", "webrtc",
                "hostTransportPublicKey", "answerBinding", "answerProof", "expiresAt"); one(answer);
        // Every field must equal a value the caller holds. answerBinding goes through map first,
        // so it must have string keys and non-null values, and webrtc must be exactly type
        // "answer" with the expected SDP.
        if (!session.equals(answer.get("sessionId")) || !requestId.equals(answer.get("requestId"))
                || !"PREAUTH_ANSWERED".equals(answer.get("phase")) || number(answer, "expiresAt") != expiresAt
                || !answerProof.equals(answer.get("answerProof"))
                || !binding.equals(map(answer.get("answerBinding")))
                || !hostTransport.equals(answer.get("hostTransportPublicKey"))
                || !Map.of("type", "answer", "sdp", expectedSdp).equals(map(answer.get("webrtc")))) throw held();
    }

    // Remaining milliseconds, bounded by both the wall clock and the monotonic clock.
    static long remainingBudget(long expiresAt, long admittedWallMillis, long admittedNanos,
                                long wallNow, long monotonicNow) throws IOException {
        long absolute, wall, elapsed;
        try {
            // subtractExact turns overflow into the same held failure instead of a wrapped value.
            absolute = Math.subtractExact(expiresAt, admittedWallMillis);
            wall = Math.subtractExact(expiresAt, wallNow);
        } catch (ArithmeticException error) { throw held(); }
        // elapsed is in nanoseconds, so it is compared with absolute after scaling milliseconds by
        // a million; absolute is capped at 60000, so that product cannot overflow.
        elapsed = monotonicNow - admittedNanos;
        if (absolute < 1 || absolute > 60_000 || wall < 1 || elapsed < 0
                || elapsed >= absolute * 1_000_000L) throw held();
        // Example: expiresAt 100000 and admitted 70000 give absolute 30000. Elapsed 5.5 s gives
        // (30e9 - 5.5e9)/1e6 = 24500. A wallNow of 76000 gives wall 24000, so 24000 is returned.
        long monotonic = (absolute * 1_000_000L - elapsed) / 1_000_000L;
        // Integer division truncates, so less than one whole millisecond left counts as expired.
        if (monotonic < 1) throw held();
        return Math.min(wall, monotonic);
    }

    /**
     * Carries the checked offer; challenge is the unmodifiable copy produced by map.
     */
    record Offer(String session, Map<String, Object> challenge, String sdp,
                 String controllerTransport, long expiresAt) {
    }
    /**
     * Copies into an insertion-ordered unmodifiable map and rejects non-string keys and null
     * values, so later lookups see only string keys and non-null values.
     */
    static Map<String, Object> map(Object value) throws IOException {
        if (!(value instanceof Map)) throw held();
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            if (!(e.getKey() instanceof String) || e.getValue() == null) throw held();
            out.put((String) e.getKey(), e.getValue());
        }
        return Collections.unmodifiableMap(out);
    }
    static void exact(Map<String, Object> value, String... keys) throws IOException {
        // Set comparison, so the order of the keys does not matter, but missing or extra keys
        // fail.
        if (!value.keySet().equals(new HashSet<>(Arrays.asList(keys)))) throw held();
    }
    static String text(Map<String, Object> value, String key) throws IOException {
        Object item = value.get(key);
        // Rejects non-strings, strings over LIMIT chars and any string containing a NUL char.
        if (!(item instanceof String) || ((String) item).length() > LIMIT
                || ((String) item).indexOf(0) >= 0) throw held();
        return (String) item;
    }
    static long number(Map<String, Object> value, String key) throws IOException {
        Object item = value.get(key);
        // Only boxed Long or Integer pass; a Double or a string holding a whole number is
        // rejected.
        if (!(item instanceof Long) && !(item instanceof Integer)) throw held();
        return ((Number) item).longValue();
    }
    static void one(Map<String, Object> value) throws IOException {
        if (number(value, "protocol") != 1L) throw held();
    }
    static String uuid(String value) throws IOException {
        // The round trip rejects non-canonical forms such as uppercase hex digits or short groups,
        // because UUID.toString prints lowercase with full-width groups.
        try { if (!UUID.fromString(value).toString().equals(value)) throw held(); return value; }
        catch (IllegalArgumentException error) { throw held(); }
    }
    static long decimal(String value, boolean zeroAllowed) throws IOException {
        // The round trip rejects leading zeros and a plus sign; for example, "007" parses to 7,
        // prints as "7" and fails.
        try { long v = Long.parseLong(value); if (v < (zeroAllowed ? 0 : 1)
                    || !Long.toString(v).equals(value)) throw held(); return v; }
        catch (NumberFormatException error) { throw held(); }
    }
    static String encoded(String value, int bytes) throws IOException {
        // The decoded length must equal bytes, and re-encoding must reproduce the input exactly,
        // so a value has only one accepted spelling.
        try { byte[] raw = Base64Url.decode(value); if (raw.length != bytes
                    || !Base64Url.encode(raw).equals(value)) throw held(); return value; }
        catch (IllegalArgumentException error) { throw held(); }
    }
    // Accepts only canonically encoded P-256 public keys.
    static String publicKey(String value) throws Exception {
        // Requiring the re-encoding to match means only one textual form of a key is accepted.
        byte[] encoded = Base64Url.decode(value);
        if (!Base64Url.encode(encoded).equals(value)) throw held();
        PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(encoded));
        if (!(key instanceof ECPublicKey)) throw held();
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected =
                params.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec actual = ((ECPublicKey) key).getParams();
        // The curve, generator, order and cofactor are compared with secp256r1's parameters, so a
        // key on any other curve fails.
        if (!actual.getCurve().equals(expected.getCurve())
                || !actual.getGenerator().equals(expected.getGenerator())
                || !actual.getOrder().equals(expected.getOrder())
                || actual.getCofactor() != expected.getCofactor()) throw held();
        return value;
    }
    static String hash(byte[] bytes) throws Exception {
        // The result is the base64url text of a 32-byte digest.
        return Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
    static String canonical(String domain, Map<String, Object> value, String[] fields) throws IOException {
        // Produces the domain followed by each field on its own line; for example, domain "D" with
        // values "x" and 5 gives "D\nx\n5". Only 0x20 to 0x7e are allowed, so no value can contain
        // a newline and fake a field boundary.
        StringBuilder out = new StringBuilder(domain);
        for (String field : fields) {
            Object item = value.get(field);
            if (!(item instanceof String) && !(item instanceof Long) && !(item instanceof Integer)) throw held();
            String printable = item.toString();
            for (int i = 0; i < printable.length(); i++) {
                char c = printable.charAt(i); if (c < 0x20 || c > 0x7e) throw held();
            }
            out.append('\n').append(printable);
        }
        return out.toString();
    }
    // Hashes the domain, a zero byte, then each value as a 4-byte length followed by its UTF-8 bytes.
    static String framed(String domain, String... values) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(domain.getBytes(StandardCharsets.US_ASCII)); out.write(0);
        for (String value : values) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // Unpaired surrogates are rejected because UTF-8 encoding would replace them with
                // '?', letting different strings hash the same.
                if (Character.isHighSurrogate(c)) {
                    i++;
                    if (i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) throw held();
                } else if (Character.isLowSurrogate(c)) {
                    throw held();
                }
            }
            byte[] raw = value.getBytes(StandardCharsets.UTF_8);
            // The length is written as four big-endian bytes (ByteBuffer's default order); for
            // example, "offer" is prefixed by 00 00 00 05.
            out.write(ByteBuffer.allocate(4).putInt(raw.length).array()); out.write(raw);
        }
        return hash(out.toByteArray());
    }
    /**
     * Every rejection carries the same message; this returns the exception, and callers throw it.
     */
    static IOException held() {
        return new IOException("The original manual preauthorization is unavailable; no remote control was authorized");
    }
}
