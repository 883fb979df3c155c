/*
 * Checks parsed JSON transcripts of three kinds (cold, listener and listener-end) against exact
 * field sets and strict per-field formats. For each kind it then builds a fixed text: a label,
 * followed by the fields in a set order, one per line. parse turns a body into an immutable map,
 * and canonicalCold, canonicalListener and canonicalEnd validate the shared ten-field scope tuple
 * plus their own fields. sameScope and currentTime compare transcripts with each other and with a
 * clock. Malformed input raises invalid(), while a scope mismatch or a time outside the window
 * raises changed().
 */
package com.dratara.app;

import com.dratara.p2p.MiniJson;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Validates and canonicalizes the registered Company Host cold, listener and
 * listener-end protocol2 transcripts.
 */
final class HostRegisteredAgentProtocol61 {
    static final String SCOPE = "REGISTERED_COMPANY_HOST_AGENT_V2";
    static final String COLD = "REGISTERED_COMPANY_HOST_COLD";
    static final String LISTENER = "REGISTERED_COMPANY_HOST_LISTENER";
    static final String END = "REGISTERED_COMPANY_HOST_LISTENER_END";

    /**
     * The ten fields every transcript shares; tuple validates each one and scopeValues compares
     * them across transcripts.
     */
    static final Set<String> TUPLE = Set.of("protocol","scope","deviceId",
            "provenanceOwnerAccountId","companyId","identityKeyHash","credentialHash",
            "headRevision","headSequence","authorizationVersion");
    /**
     * Each set is the tuple plus that kind's own fields; exact demands an exact key match, so any
     * missing or extra key fails.
     */
    static final Set<String> COLD_FIELDS = union(TUPLE,"purpose","requestId","challengeId",
            "nonce","accountSessionHash","mfaRevision","issuedAt","expiresAt");
    static final Set<String> LISTENER_FIELDS = union(TUPLE,"purpose","challengeId","nonce",
            "coldChallengeId","instanceId","supports","eventProtocol","licenseGuardProtocol",
            "issuedAt","expiresAt");
    static final Set<String> END_FIELDS = union(TUPLE,"purpose","listenerChallengeId",
            "generation","endId","instanceId","supports","eventProtocol",
            "licenseGuardProtocol","issuedAt","expiresAt","proof");

    private HostRegisteredAgentProtocol61() { }

    /**
     * Duplicates collapse and the result is immutable, so these sets can be shared as constants.
     */
    static Set<String> union(Set<String> base, String... extra) {
        HashSet<String> fields = new HashSet<>(base);
        Collections.addAll(fields, extra);
        return Set.copyOf(fields);
    }

    static Map<String,Object> parse(String body) throws IOException {
        try {
            Object value = MiniJson.parse(body,32_768);
            // The top-level value must be an object with string keys; arrays become immutable
            // lists, and an IllegalArgumentException from MiniJson becomes invalid().
            if (!(value instanceof Map<?,?> raw)) throw invalid();
            LinkedHashMap<String,Object> out = new LinkedHashMap<>();
            for (Map.Entry<?,?> e : raw.entrySet()) {
                if (!(e.getKey() instanceof String key)) throw invalid();
                Object item = e.getValue();
                if (item instanceof List<?> array) item = List.copyOf(array);
                out.put(key,item);
            }
            return Collections.unmodifiableMap(out);
        } catch (IllegalArgumentException failure) { throw invalid(); }
    }

    static void exact(Map<String,Object> fields, Set<String> expected) throws IOException {
        if (fields == null || !fields.keySet().equals(expected)) throw invalid();
    }

    static long number(Map<String,Object> fields, String name) throws IOException {
        Object value = fields.get(name);
        // Only Long or Integer pass; any other type, including a String holding digits, is
        // rejected.
        if (!(value instanceof Long) && !(value instanceof Integer)) throw invalid();
        return ((Number) value).longValue();
    }

    static String text(Map<String,Object> fields, String name) throws IOException {
        return strictText(fields,name);
    }

    static String uuid(Map<String,Object> fields, String name) throws IOException {
        return canonicalUuid(text(fields,name));
    }

    static String bytes(Map<String,Object> fields, String name) throws IOException {
        return canonicalBytes(text(fields,name),32);
    }

    static String device(Map<String,Object> fields) throws IOException {
        return canonicalDevice(text(fields,"deviceId"));
    }

    static void protocol(Map<String,Object> fields) throws IOException {
        if (number(fields,"protocol") != 2) throw invalid();
    }

    static String instance(Map<String,Object> fields) throws IOException {
        String value = text(fields,"instanceId");
        // 8 to 96 characters, each an ASCII letter, digit, dot, underscore or hyphen.
        if (!value.matches("[A-Za-z0-9._-]{8,96}")) throw invalid();
        return value;
    }

    static void features(Map<String,Object> fields) throws IOException {
        Object supports = fields.get("supports");
        // supports must equal the one-element list browser-webrtc-v1, and both protocol versions
        // must be 1.
        if (!(supports instanceof List<?> array) ||
                !array.equals(List.of("browser-webrtc-v1")) ||
                number(fields,"eventProtocol") != 1 ||
                number(fields,"licenseGuardProtocol") != 1) throw invalid();
    }

    static void tuple(Map<String,Object> fields) throws IOException {
        protocol(fields);
        if (!SCOPE.equals(text(fields,"scope"))) throw invalid();
        device(fields);
        uuid(fields,"provenanceOwnerAccountId");
        uuid(fields,"companyId");
        bytes(fields,"identityKeyHash");
        bytes(fields,"credentialHash");
        uuid(fields,"headRevision");
        // headSequence is text, not a number, and must be a positive decimal.
        canonicalSequence(text(fields,"headSequence"));
        if (number(fields,"authorizationVersion") < 1) throw invalid();
    }

    static Map<String,Object> scopeValues(Map<String,Object> fields) throws IOException {
        tuple(fields);
        LinkedHashMap<String,Object> out = new LinkedHashMap<>();
        for (String name : TUPLE) out.put(name,fields.get(name));
        return Map.copyOf(out);
    }

    static void sameScope(Map<String,Object> left, Map<String,Object> right) throws IOException {
        // Each side is validated first, so a malformed side gives invalid(), while two well-formed
        // but different tuples give changed().
        if (!scopeValues(left).equals(scopeValues(right))) throw changed();
    }

    static String canonicalBytes(String value, int length) throws IOException {
        try {
            byte[] decoded = Base64Url.decode(value);
            // Re-encoding the decoded bytes must reproduce the input exactly, so each value of the
            // given length has only one accepted spelling.
            if (decoded.length != length || !Base64Url.encode(decoded).equals(value)) {
                throw invalid();
            }
            return value;
        } catch (IllegalArgumentException e) { throw invalid(); }
    }

    static String canonicalUuid(String value) throws IOException {
        try {
            // The round trip rejects uppercase and shortened forms, e.g. 1-2-3-4-5 parses but
            // prints zero-padded, so it fails.
            if (value == null || !UUID.fromString(value).toString().equals(value)) {
                throw invalid();
            }
            return value;
        } catch (IllegalArgumentException e) { throw invalid(); }
    }

    static String canonicalDevice(String value) throws IOException {
        // Exactly nine ASCII digits.
        if (value == null || !value.matches("[0-9]{9}")) throw invalid();
        return value;
    }

    static long canonicalSequence(String value) throws IOException {
        try {
            long number = Long.parseLong(value);
            // Example: 007 parses to 7, prints as 7 and is rejected, as is +5; 0 and negatives
            // fail the lower bound.
            if (number < 1 || !Long.toString(number).equals(value)) throw invalid();
            return number;
        } catch (NumberFormatException e) { throw invalid(); }
    }

    static String canonicalCold(Map<String,Object> f) throws IOException {
        // exact runs first so every later lookup finds its field; the names passed to canonical
        // fix the output order whatever the map order.
        exact(f,COLD_FIELDS); tuple(f);
        if (!COLD.equals(text(f,"purpose"))) throw invalid();
        uuid(f,"requestId"); uuid(f,"challengeId"); bytes(f,"nonce");
        bytes(f,"accountSessionHash");
        // mfaRevision may be 0, unlike authorizationVersion; cold transcripts may span up to 60
        // seconds.
        if (number(f,"mfaRevision") < 0) throw invalid();
        time(f,60_000);
        return canonical("FRONT-SUPPORT-REGISTERED-HOST-COLD/2",f,
                "purpose","scope","requestId","challengeId","nonce","accountSessionHash",
                "mfaRevision","deviceId","provenanceOwnerAccountId","companyId",
                "identityKeyHash","credentialHash","headRevision","headSequence",
                "authorizationVersion","issuedAt","expiresAt");
    }

    static String canonicalListener(Map<String,Object> f) throws IOException {
        exact(f,LISTENER_FIELDS); tuple(f);
        if (!LISTENER.equals(text(f,"purpose"))) throw invalid();
        // Listener transcripts allow at most 20 seconds between issuedAt and expiresAt.
        uuid(f,"challengeId"); uuid(f,"coldChallengeId"); bytes(f,"nonce"); instance(f); features(f); time(f,20_000);
        return canonical("FRONT-SUPPORT-REGISTERED-HOST-LISTENER/2",f,
                "purpose","scope","challengeId","nonce","coldChallengeId","deviceId",
                "provenanceOwnerAccountId","companyId","identityKeyHash","credentialHash",
                "headRevision","headSequence","authorizationVersion","instanceId",
                "supports","eventProtocol","licenseGuardProtocol","issuedAt","expiresAt");
    }

    static String canonicalEnd(Map<String,Object> f) throws IOException {
        exact(f,END_FIELDS); tuple(f);
        // proof must be present as a key but is not among the canonical names, so the text is the
        // same whatever proof holds; canonicalUnsignedEnd relies on this.
        if (!END.equals(text(f,"purpose")) || number(f,"generation") < 1) throw invalid();
        uuid(f,"listenerChallengeId"); uuid(f,"endId"); instance(f); features(f); time(f,20_000);
        return canonical("FRONT-SUPPORT-REGISTERED-HOST-LISTENER-END/2",f,
                "purpose","scope","listenerChallengeId","generation","endId",
                "deviceId","provenanceOwnerAccountId","companyId","identityKeyHash",
                "credentialHash","headRevision","headSequence","authorizationVersion",
                "instanceId","supports","eventProtocol","licenseGuardProtocol",
                "issuedAt","expiresAt");
    }

    static String canonicalUnsignedEnd(Map<String,Object> envelope) throws IOException {
        LinkedHashMap<String,Object> fields = new LinkedHashMap<>(envelope);
        // Adding or replacing proof makes the key set match END_FIELDS, so an envelope without a
        // proof can still be checked and rendered.
        fields.put("proof","");
        return canonicalEnd(fields);
    }

    static void time(Map<String,Object> fields, long maxMillis) throws IOException {
        long issued = number(fields,"issuedAt"), expires = number(fields,"expiresAt");
        // Example with maxMillis 20_000: issuedAt 1000 with expiresAt 21000 passes, 21001 fails,
        // and expiresAt equal to issuedAt fails.
        if (issued < 0 || expires <= issued || expires - issued > maxMillis) throw invalid();
    }

    static void currentTime(Map<String,Object> fields, long now) throws IOException {
        // The window is half-open: now equal to issuedAt passes, but now equal to expiresAt fails.
        if (now < number(fields,"issuedAt") || now >= number(fields,"expiresAt")) {
            throw changed();
        }
    }

    private static String canonical(String label, Map<String,Object> fields, String... names)
            throws IOException {
        StringBuilder sb = new StringBuilder(label);
        for (String name : names) {
            Object raw = fields.get(name);
            // supports is written as its one allowed value and numbers as plain decimals; anything
            // else must pass text(), so a list or null elsewhere is invalid().
            String text = "supports".equals(name)
                    ? "browser-webrtc-v1"
                    : raw instanceof Integer || raw instanceof Long
                        ? Long.toString(((Number) raw).longValue())
                        : text(fields,name);
            // A CR or LF would let a value spill into the next line. Example: label L with purpose
            // P and generation 3 gives L\nP\n3.
            if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) throw invalid();
            sb.append('\n').append(text);
        }
        return sb.toString();
    }

    private static String strictText(Map<String,Object> fields, String name) throws IOException {
        Object value = fields.get(name);
        // Accepts only non-empty strings of at most 2048 characters.
        if (value instanceof String string && !string.isEmpty() && string.length() <= 2048) {
            return string;
        }
        throw invalid();
    }

    static IOException invalid() {
        return new IOException("Exact registered Host protocol2 response required");
    }

    static IOException changed() {
        return new IOException("Original registered Host proof withdrew or changed");
    }
}
