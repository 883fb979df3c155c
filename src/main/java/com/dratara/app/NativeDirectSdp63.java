/*
 * Validates a two-party WebRTC signaling context and SDP text, builds a fixed byte encoding of an
 * OFFER, ANSWER or CLOSE message, and checks its ECDSA P-256 signature. exactContext and client
 * check map shape, identifiers and each participant's public key against its SHA-256 key hash.
 * canonical reuses those checks, enforces which side may sign each kind, runs validateSdp, then
 * writes length-prefixed fields. verify decodes the signature and key, checks strict DER, verifies
 * over the canonical bytes and returns their uppercase hex SHA-256, the same shape canonical
 * requires as offerDigest for ANSWER and CLOSE. Every rejection throws the same generic Exception
 * from invalid().
 */
package com.dratara.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class NativeDirectSdp63 {
    static final String PURPOSE = "FRONT-SUPPORT-DIRECT63-WHOLE-SDP/1";
    static final String CONTEXT_PURPOSE = "FRONT-SUPPORT-DIRECT63-SDP-CONTEXT/1";
    static final String PROFILE = "DIRECT_FIRST_WEBRTC_DTLS_SRTP_MESH63";
    static final int MAX_SDP_BYTES = 65_536;
    /**
     * only() requires a map's key set to equal one of these sets exactly, so any missing or extra
     * key fails.
     */
    private static final Set<String> CONTEXT = set("protocol", "purpose", "profile", "code", "meetingId", "roomId", "generationId", "generationRevision", "serverIncarnation", "pairId", "expiresAt", "source", "target");
    private static final Set<String> CLIENT = set("registrationId", "accountId", "attendanceId", "admissionEpoch", "clientIncarnation", "keyIncarnation", "keyHash", "publicKey");
    /**
     * Order in which canonical writes each participant's identifiers; changing it changes every
     * signed byte string.
     */
    private static final List<String> IDS = List.of("registrationId", "accountId", "attendanceId", "admissionEpoch", "clientIncarnation", "keyIncarnation");

    private NativeDirectSdp63() {}

    /**
     * Returns an unmodifiable copy after checking every field; generationRevision and expiresAt
     * are stored back as long values, so String.valueOf in canonical gives the same text whether
     * the input held Integer or Long.
     */
    static Map<String, Object> exactContext(Object raw) throws Exception {
        Map<String, Object> value = object(raw); only(value, CONTEXT);
        if (number(value, "protocol") != 1 || !CONTEXT_PURPOSE.equals(value.get("purpose")) || !PROFILE.equals(value.get("profile"))) throw invalid();
        // code must be exactly nine ASCII digits; the length cap of 9 passed to text() and the
        // regex agree.
        if (!text(value, "code", 9).matches("[0-9]{9}")) throw invalid();
        for (String key : List.of("meetingId", "roomId", "generationId", "serverIncarnation", "pairId")) id(text(value, key, 36));
        if (number(value, "generationRevision") < 1 || number(value, "expiresAt") < 1) throw invalid();
        client(value.get("source")); client(value.get("target"));
        // Source and target must be different registrations; client() returns a fresh copy on each
        // call, so it is called again rather than reused.
        if (client(value.get("source")).get("registrationId").equals(client(value.get("target")).get("registrationId"))) throw invalid();
        LinkedHashMap<String, Object> out = new LinkedHashMap<>(value);
        out.put("protocol", 1); out.put("generationRevision", number(value, "generationRevision")); out.put("expiresAt", number(value, "expiresAt"));
        out.put("source", Collections.unmodifiableMap(client(value.get("source")))); out.put("target", Collections.unmodifiableMap(client(value.get("target"))));
        return Collections.unmodifiableMap(out);
    }

    /**
     * Every input is validated before any byte is written, so an invalid message never produces
     * canonical bytes.
     */
    static byte[] canonical(String kind, String requestId, String signer, String offerDigest, Map<String, Object> contextValue, String sdp) throws Exception {
        Map<String, Object> context = exactContext(contextValue); id(requestId); id(signer);
        if (!set("OFFER", "ANSWER", "CLOSE").contains(kind)) throw invalid();
        String source = (String) client(context.get("source")).get("registrationId"), target = (String) client(context.get("target")).get("registrationId");
        // Signer rules: an OFFER must come from source, an ANSWER from target, and a CLOSE from
        // either side.
        if (!set(source, target).contains(signer) || kind.equals("OFFER") && !source.equals(signer) || kind.equals("ANSWER") && !target.equals(signer)) throw invalid();
        // offerDigest is empty for an OFFER and otherwise 64 uppercase hex characters, the form
        // digest() produces.
        if (kind.equals("OFFER") && !offerDigest.isEmpty() || !kind.equals("OFFER") && !offerDigest.matches("[0-9A-F]{64}")) throw invalid();
        // A CLOSE carries no SDP; its empty string is still written as a zero-length field.
        if (kind.equals("CLOSE")) { if (!sdp.isEmpty()) throw invalid(); } else validateSdp(kind, sdp);
        // Length-prefixed UTF-8 fields in a fixed order
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            field(out, PURPOSE); field(out, kind); field(out, requestId); field(out, signer); field(out, offerDigest);
            // Numbers go through String.valueOf, so a generationRevision of 7 is written as 00 00
            // 00 01 followed by the single byte for "7".
            for (String key : List.of("code", "meetingId", "roomId", "generationId", "generationRevision", "serverIncarnation", "pairId", "expiresAt")) field(out, String.valueOf(context.get(key)));
            for (String side : List.of("source", "target")) {
                Map<String, Object> participant = client(context.get(side));
                for (String key : IDS) field(out, (String) participant.get(key));
                field(out, (String) participant.get("keyHash")); field(out, (String) participant.get("publicKey"));
            }
            field(out, sdp);
        }
        return bytes.toByteArray();
    }

    /**
     * Hex-encodes SHA-256 in uppercase, high nibble first, so byte 0x3C becomes "3C" and the
     * result is always 64 characters.
     */
    static String digest(byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes); char[] hex = "0123456789ABCDEF".toCharArray(); char[] out = new char[hash.length * 2];
        for (int i = 0; i < hash.length; i++) { out[i*2] = hex[(hash[i] >>> 4) & 15]; out[i*2+1] = hex[hash[i] & 15]; } return new String(out);
    }

    static String verify(String kind, String requestId, String signer, String offerDigest, Map<String, Object> context, String sdp, String signature, String registeredSpki) throws Exception {
        // The signature must be base64url of 64 to 104 characters decoding to 60 to 80 bytes, and
        // pass the DER checks before any key is parsed.
        byte[] canonical = canonical(kind, requestId, signer, offerDigest, context, sdp), der = decode(signature, 64, 104, 60, 80); requireDer(der);
        Signature sign = Signature.getInstance("SHA256withECDSA"); sign.initVerify(publicKey(registeredSpki)); sign.update(canonical);
        // On success returns the uppercase hex SHA-256 of the canonical bytes, matching the
        // offerDigest format canonical expects for non-OFFER kinds.
        if (!sign.verify(der)) throw invalid(); return digest(canonical);
    }

    // Requires CRLF-terminated SDP with DTLS fingerprint and setup on every media section, and no SDES crypto lines
    static void validateSdp(String kind, String sdp) throws Exception {
        // Text that cannot be encoded as UTF-8, such as a lone surrogate, is rejected before its
        // byte length is measured.
        if (sdp == null || !StandardCharsets.UTF_8.newEncoder().canEncode(sdp)) throw invalid(); byte[] bytes = sdp.getBytes(StandardCharsets.UTF_8);
        // Size is counted in UTF-8 bytes, so multi-byte characters reach the 65,536 ceiling sooner
        // than the char count suggests.
        if (bytes.length < 16 || bytes.length > MAX_SDP_BYTES || sdp.indexOf('\0') >= 0 || !sdp.endsWith("\r\n")) throw invalid();
        // Removing every CRLF pair and then finding any CR or LF rejects bare line endings.
        String stripped = sdp.replace("\r\n", ""); if (stripped.indexOf('\r') >= 0 || stripped.indexOf('\n') >= 0) throw invalid();
        // Because the text ends with CRLF, split with limit -1 leaves an empty last element, which
        // the loop below skips.
        String[] lines = sdp.split("\r\n", -1); if (!lines[0].equals("v=0")) throw invalid();
        String fingerprint = null, sessionSetup = null, sessionFingerprint = null; ArrayList<Map<String, String>> sections = new ArrayList<>(); Map<String, String> current = null;
        for (int i = 0; i < lines.length - 1; i++) {
            // Each line must be a one-character type followed by '=' and stay within 8,192 chars.
            String line = lines[i]; if (line.length() < 2 || line.charAt(1) != '=' || line.length() > 8_192) throw invalid();
            if (line.startsWith("m=")) {
                // Media lines need at least four fields; application sections must use
                // UDP/DTLS/SCTP, while audio and video must use UDP/TLS/RTP/SAVPF.
                String[] fields = line.substring(2).split(" +"); if (fields.length < 4 || !set("audio", "video", "application").contains(fields[0]) || (fields[0].equals("application") ? !fields[2].equals("UDP/DTLS/SCTP") : !fields[2].equals("UDP/TLS/RTP/SAVPF"))) throw invalid();
                // Attributes now belong to this section until the next m= line; before the first
                // one, current is null and they count as session-level.
                current = new HashMap<>(); sections.add(current);
            } else if (line.startsWith("a=crypto:")) throw invalid();
            else if (line.startsWith("a=fingerprint:")) {
                String value = line.substring("a=fingerprint:".length());
                // Only sha-256 with 32 colon-separated hex bytes is accepted, then uppercased so
                // case differences compare equal.
                if (!value.matches("sha-256 [0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){31}")) throw invalid(); value = value.toUpperCase(Locale.ROOT);
                // Every fingerprint in the SDP, at session or media level, must carry the same
                // value.
                if (fingerprint != null && !fingerprint.equals(value)) throw invalid(); fingerprint = value;
                // At most one fingerprint per level; a second one at the same level fails even if
                // identical.
                if (current == null) { if (sessionFingerprint != null) throw invalid(); sessionFingerprint = value; } else if (current.putIfAbsent("fingerprint", value) != null) throw invalid();
            } else if (line.startsWith("a=setup:")) {
                String value = line.substring("a=setup:".length()); if (!set("actpass", "active", "passive").contains(value)) throw invalid();
                // Setup follows the same one-per-level rule, but unlike the fingerprint its value
                // may differ between sections.
                if (current == null) { if (sessionSetup != null) throw invalid(); sessionSetup = value; } else if (current.putIfAbsent("setup", value) != null) throw invalid();
            }
        }
        // At least one media section and one fingerprint are required.
        if (sections.isEmpty() || fingerprint == null) throw invalid();
        for (Map<String, String> section : sections) {
            // A section without its own attribute inherits the session-level one; for example, a
            // session-level a=setup:actpass covers every OFFER section that states no setup.
            String valueFingerprint = section.getOrDefault("fingerprint", sessionFingerprint), valueSetup = section.getOrDefault("setup", sessionSetup);
            // OFFER sections must be actpass, and ANSWER sections active or passive.
            if (valueFingerprint == null || valueSetup == null || kind.equals("OFFER") && !valueSetup.equals("actpass") || kind.equals("ANSWER") && !set("active", "passive").contains(valueSetup)) throw invalid();
        }
    }

    private static ECPublicKey publicKey(String text) throws Exception {
        // Key text is base64url of 80 to 256 chars decoding to 80 to 180 bytes, parsed as an X.509
        // SubjectPublicKeyInfo.
        byte[] spki = decode(text, 80, 256, 80, 180); PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        // Re-encoding must reproduce the input bytes exactly, so other encodings of the same key
        // are rejected and keyHash covers one form only.
        if (!(key instanceof ECPublicKey) || !MessageDigest.isEqual(((ECPublicKey) key).getEncoded(), spki)) throw invalid(); ECPublicKey ec = (ECPublicKey) key;
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC"); parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected = parameters.getParameterSpec(ECParameterSpec.class), actual = ec.getParams();
        // Parameters are compared field by field with secp256r1, so any other curve fails even
        // when the provider parsed it.
        if (!actual.getCurve().equals(expected.getCurve()) || !actual.getGenerator().equals(expected.getGenerator()) || !actual.getOrder().equals(expected.getOrder()) || actual.getCofactor() != expected.getCofactor()) throw invalid();
        return ec;
    }

    // Strict DER ECDSA signature: SEQUENCE of two minimal, positive, nonzero INTEGERs
    private static void requireDer(byte[] der) throws Exception {
        // The sequence length must use the single-byte short form and cover the rest of the array;
        // 8 bytes is the smallest case, two one-byte integers.
        if (der.length < 8 || der[0] != 48 || (der[1] & 255) != der.length - 2) throw invalid(); int p = 2;
        // Each INTEGER is 1 to 33 bytes with the top bit clear, has no leading zero unless the
        // next byte's top bit is set, and is not all zeros; for example, 02 02 00 7F fails as
        // non-minimal while 02 02 00 80 passes.
        for (int i = 0; i < 2; i++) { if (p + 2 > der.length || der[p] != 2) throw invalid(); int n = der[p+1] & 255; p += 2; if (n < 1 || n > 33 || p + n > der.length || (der[p] & 128) != 0 || (n > 1 && der[p] == 0 && (der[p+1] & 128) == 0)) throw invalid(); boolean nonzero = false; for (int j = 0; j < n; j++) nonzero |= der[p+j] != 0; if (!nonzero) throw invalid(); p += n; }
        if (p != der.length) throw invalid();
    }

    /**
     * Returns a checked copy of a participant map; keyHash must equal base64url of SHA-256 over
     * the key's DER encoding.
     */
    private static Map<String, Object> client(Object raw) throws Exception {
        Map<String, Object> value = object(raw); only(value, CLIENT); for (String key : IDS) id(text(value, key, 36));
        String key = text(value, "publicKey", 256); byte[] spki = publicKey(key).getEncoded();
        String hash = Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(spki));
        if (!hash.equals(text(value, "keyHash", 43))) throw invalid(); return value;
    }

    private static byte[] decode(String text, int chars, int maxChars, int minBytes, int maxBytes) throws Exception {
        if (text == null || text.length() < chars || text.length() > maxChars || !text.matches("[A-Za-z0-9_-]+")) throw invalid();
        // Decoding and then re-encoding must reproduce the text, which rejects alternative
        // encodings; a decoder IllegalArgumentException becomes the generic failure.
        try { byte[] bytes = Base64Url.decode(text); if (bytes.length < minBytes || bytes.length > maxBytes || !Base64Url.encode(bytes).equals(text)) throw invalid(); return bytes; }
        catch (IllegalArgumentException exception) { throw invalid(); }
    }

    private static void field(DataOutputStream out, String value) throws Exception {
        // The 4-byte big-endian byte count before each value keeps field boundaries fixed whatever
        // the content; for example, "OFFER" is written as 00 00 00 05 and five bytes.
        if (value == null || !StandardCharsets.UTF_8.newEncoder().canEncode(value)) throw invalid(); byte[] bytes = value.getBytes(StandardCharsets.UTF_8); out.writeInt(bytes.length); out.write(bytes);
    }

    private static String id(String value) throws Exception {
        // Identifiers must be lowercase 8-4-4-4-12 hex UUID text, and the nil UUID is refused.
        if (value == null || !value.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") || value.equals("00000000-0000-0000-0000-000000000000")) throw invalid(); return value;
    }

    private static Set<String> set(String... values) { return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values))); }
    /**
     * Copies any Map into a LinkedHashMap and rejects non-String keys; values are passed through
     * unchecked.
     */
    static Map<String, Object> object(Object value) throws Exception { if (!(value instanceof Map)) throw invalid(); LinkedHashMap<String, Object> out = new LinkedHashMap<>(); for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) { Object key = entry.getKey(); if (!(key instanceof String)) throw invalid(); out.put((String) key, entry.getValue()); } return out; }
    static void only(Map<String, Object> value, Set<String> keys) throws Exception { if (!value.keySet().equals(keys)) throw invalid(); }
    /**
     * Length is limited in chars, and the string may not contain NUL or text that cannot be
     * encoded as UTF-8.
     */
    static String text(Map<String, Object> value, String key, int max) throws Exception { Object item = value.get(key); if (!(item instanceof String) || ((String) item).length() > max || ((String) item).indexOf('\0') >= 0 || !StandardCharsets.UTF_8.newEncoder().canEncode((String) item)) throw invalid(); return (String) item; }
    /**
     * Only Integer or Long are accepted, within 0 to 2^53-1, the largest integer a JSON double
     * holds exactly; a Double such as 1.0 fails.
     */
    static long number(Map<String, Object> value, String key) throws Exception { if (!(value.get(key) instanceof Long) && !(value.get(key) instanceof Integer)) throw invalid(); long out = ((Number) value.get(key)).longValue(); if (out < 0 || out > 9_007_199_254_740_991L) throw invalid(); return out; }
    static String id(Map<String, Object> value, String key) throws Exception { return id(text(value, key, 36)); }
    private static Exception invalid() { return new Exception("Original exact native direct SDP was not confirmed"); }
}
