/*
 * Verifies a signed media-lease receipt and turns it into a `Grant`. `verify` checks the receipt
 * envelope, then splits the three-segment token. It checks the header against the configured
 * `ConfiguredTrust` and verifies the P-256 ECDSA signature over the first two segments. Only after
 * that does it parse the claims and bind them to the expected context, SDP digests and certificate
 * fingerprints. Each call may take the previous `Grant` for the same lease, and sequence, renewal
 * and replay rules are enforced against it. The returned `Grant` stays valid only while both the
 * wall clock and a monotonic nanosecond budget agree. `requestBytes` builds the matching
 * length-prefixed request body.
 */
package com.dratara.app;

import com.dratara.p2p.MiniJson;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class NativeDirectMediaLease63 {
    /**
     * Exact key sets passed to `only()` for the token header, the signed claims and the unsigned
     * receipt body.
     */
    private static final Set<String> HEADER = fields("typ", "alg", "kid");
    private static final Set<String> CLAIMS = fields("protocol", "purpose", "iss", "aud", "leaseId",
            "sequence", "requestId", "pairId", "context", "offerDigest", "answerDigest",
            "sourceFingerprint", "targetFingerprint", "issuedAt", "expiresAt",
            "maximumExpiresAt", "state");
    private static final Set<String> RECEIPT = fields("protocol", "leaseId", "sequence", "state",
            "expiresAt", "maximumExpiresAt", "token", "duplicate", "mediaPermission",
            "osConsentRequired", "transportStopAcknowledged");

    /**
     * Immutable result of a successful `verify`; pair and trust are held by reference and later
     * compared by identity, never with equals.
     */
    static final class Grant {
        private final Object originalPair;
        private final ConfiguredTrust trust;
        final String leaseId;
        final String requestId;
        final String state;
        final long sequence;
        final long issuedAt; final long expiresAt; final long maximumExpiresAt;
        private final long verifiedNanos; private final long validNanos;
        private Grant(Object pair, ConfiguredTrust trust, Map<String, Object> claims, long now,
                      long nanos,
                      Grant previous)
                throws Exception {
            originalPair = pair; this.trust=trust; leaseId=id(claims,"leaseId");
            requestId=id(claims,"requestId"); state=text(claims,"state",8); sequence=number(claims,"sequence");
            issuedAt=number(claims,"issuedAt"); expiresAt=number(claims,"expiresAt");
            maximumExpiresAt=number(claims,"maximumExpiresAt");
            // Worked example: expiresAt - now = 10_000 ms gives a candidate of 10_000_000_000 ns.
            // If a non-extending renewal arrives while the previous grant has 4 s left, validNanos
            // becomes 4_000_000_000. multiplyExact throws on overflow instead of wrapping.
            verifiedNanos=nanos; long candidate=Math.multiplyExact(Math.max(0L, expiresAt-now),1_000_000L);
            // A renewal that does not extend the lease never outlives the previous monotonic budget.
            validNanos=previous!=null && expiresAt<=previous.expiresAt
                    ?Math.min(candidate,previous.remainingNanos(nanos))
                    :candidate;
        }
        void requireCurrent(Object exactPair, ConfiguredTrust exactTrust, long now, long nanos)
                throws Exception {
            // A negative elapsed value means the nanosecond clock reads earlier than at
            // verification, which is rejected rather than treated as fresh.
            long elapsed=nanos-verifiedNanos;
            // Both clocks must agree: now must lie in [issuedAt, expiresAt) and elapsed in [0,
            // validNanos). The state must be ACTIVE, so a closed grant is never current.
            if (exactPair != originalPair || exactTrust != trust || !"ACTIVE".equals(state)
                    || now < issuedAt || now >= expiresAt || elapsed < 0 || elapsed >= validNanos) {
                throw invalid();
            }
        }
        private long remainingNanos(long nanos) {
            long elapsed=nanos-verifiedNanos;
            // Returns 0 both when the budget is spent and when the clock went backwards, so a
            // later renewal's min() never gains time from a bad reading.
            return elapsed>=0?Math.max(0L,validNanos-elapsed):0L;
        }
        long remainingMillis(Object exactPair, ConfiguredTrust exactTrust, long now, long nanos)
                throws Exception {
            requireCurrent(exactPair,exactTrust,now,nanos);
            // Nanoseconds are rounded up to whole milliseconds, then capped by the wall-clock
            // remainder. Example: 2_500_000 ns left gives (2_500_000 + 999_999) / 1_000_000 = 3
            // ms, and with 5 ms left on the wall clock the result is 3.
            return Math.max(1L,Math.min(expiresAt-now,(remainingNanos(nanos)+999_999L)/1_000_000L));
        }
        /**
         * Keeps lease ids and timestamps out of logs and string output.
         */
        @Override public String toString() { return "VerifiedDirectMediaLease63[REDACTED_NOT_OS_CONSENT]"; }
    }

    /**
     * Pinned verification inputs: the expected header kid, the iss and aud claims, and a P-256 key
     * checked by `publicKey`.
     */
    static final class ConfiguredTrust {
        private final String keyId; private final String issuer; private final String audience;
        private final ECPublicKey key;
        ConfiguredTrust(String keyId, String issuer, String audience, String configuredSpki)
                throws Exception {
            // The key id allows 1 to 80 letters, digits, dots, underscores or hyphens. Issuer and
            // audience allow 1 to 120 printable ASCII characters with no spaces.
            if (keyId == null || !keyId.matches("[A-Za-z0-9._-]{1,80}")
                    || issuer == null || !issuer.matches("[!-~]{1,120}") || audience == null
                    || !audience.matches("[!-~]{1,120}")) throw invalid();
            this.keyId = keyId; this.issuer = issuer; this.audience = audience;
            key=publicKey(configuredSpki);
        }
    }

    static Grant verify(Object originalPair, ConfiguredTrust trust,
                        Map<String, Object> response, Map<String, Object> expectedContext,
                        String expectedOffer, String expectedAnswer, String expectedSourceFingerprint,
                        String expectedTargetFingerprint, String action,
                        String originalRequest, Grant previous, long nowMillis, long nowNanos)
            throws Exception {
        // Pair and trust must be present, and the action must be one of the four that
        // `requestBytes` also accepts.
        if (originalPair == null || trust == null
                || !Arrays.asList("issue","renew","read","close").contains(action)) throw invalid();
        Map<String, Object> body = object(response); only(body, RECEIPT);
        // The receipt must say OS consent is still required and the transport stop was not
        // acknowledged; duplicate must be a real boolean, not absent.
        if (number(body,"protocol") != 1 || !Boolean.TRUE.equals(body.get("osConsentRequired"))
                || !Boolean.FALSE.equals(body.get("transportStopAcknowledged"))
                || !(body.get("duplicate") instanceof Boolean)) throw invalid();
        // The -1 limit keeps trailing empty segments, so "a.b." yields three pieces and the empty
        // third piece then fails `decode`; any extra dot makes the count differ from 3.
        String token = text(body,"token",16_384); String[] pieces=token.split("\\.",-1);
        if (pieces.length != 3) throw invalid();
        Map<String,Object> header=parse(decode(pieces[0],1024)); only(header,HEADER);
        if (!"FS-DIRECT63-MEDIA".equals(header.get("typ")) || !"ES256-DER".equals(header.get("alg"))
                || !trust.keyId.equals(header.get("kid"))) throw invalid();
        // A DER ECDSA P-256 signature is at most 72 bytes; strictDer rejects non-minimal encodings
        // before the signature is verified.
        byte[] signature=decode(pieces[2],72);
        strictDer(signature);
        Signature verifier=Signature.getInstance("SHA256withECDSA"); verifier.initVerify(trust.key);
        // The signed input is the ASCII of the transmitted header and payload segments joined by a
        // dot, not re-serialized JSON.
        verifier.update((pieces[0]+"."+pieces[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(signature)) throw invalid();
        // Claims are decoded only after the signature verifies, so unsigned JSON is never
        // interpreted.
        Map<String,Object> claims=parse(decode(pieces[1],12_288)); only(claims,CLAIMS);
        if (number(claims,"protocol")!=1 || !"FS-DIRECT63-MEDIA".equals(claims.get("purpose"))
                || !trust.issuer.equals(claims.get("iss")) || !trust.audience.equals(claims.get("aud")))
            throw invalid();
        Map<String, Object> context = NativeDirectSdp63.exactContext(claims.get("context"));
        Map<String, Object> expected = NativeDirectSdp63.exactContext(expectedContext);
        // Both contexts go through exactContext before comparison. Digests must be 64 uppercase
        // hex characters. Fingerprints are 32 colon-separated uppercase hex bytes, which is 32*2 +
        // 31 = 95 characters, matching the length limit passed to text.
        if (!context.equals(expected) || !id(expected,"pairId").equals(id(claims,"pairId"))
                || !digest(expectedOffer).equals(text(claims,"offerDigest",64))
                || !digest(expectedAnswer).equals(text(claims,"answerDigest",64))
                || !fingerprint(expectedSourceFingerprint).equals(text(claims,"sourceFingerprint",95))
                || !fingerprint(expectedTargetFingerprint).equals(text(claims,"targetFingerprint",95))) {
            throw invalid();
        }
        // The unsigned receipt repeats these fields, and each must equal its signed claim, so a
        // mismatch between envelope and token fails.
        for (String field : Arrays.asList("leaseId","sequence","state","expiresAt",
                "maximumExpiresAt")) {
            if (!Objects.equals(body.get(field), claims.get(field))) throw invalid();
        }
        String state=text(claims,"state",8); long issued=number(claims,"issuedAt");
        long end=number(claims,"expiresAt"); long maximum=number(claims,"maximumExpiresAt");
        long seq=number(claims,"sequence");
        // Example: issuedAt 1000 with expiresAt 16000 gives a lifetime of 15000, which passes,
        // while 16001 fails. expiresAt must also stay within maximumExpiresAt, which must stay
        // within the context's expiresAt.
        if (seq<1 || issued<1 || issued>nowMillis || end>maximum
                || maximum>number(expected,"expiresAt") || end-issued>15_000 || end<=issued) {
            throw invalid();
        }
        boolean duplicate=Boolean.TRUE.equals(body.get("duplicate"));
        // A fresh response must echo this request's id; a duplicate may carry the id of the
        // earlier request that created it.
        if (!duplicate && !id(claims,"requestId").equals(originalRequest)) throw invalid();
        if (previous != null) {
            // A chained grant must keep the same pair, trust, lease id and maximum, and its
            // sequence may not go backwards.
            if (previous.originalPair != originalPair || previous.trust != trust
                    || !previous.leaseId.equals(id(claims,"leaseId"))
                    || maximum != previous.maximumExpiresAt || seq < previous.sequence) {
                throw invalid();
            }
            // A newer sequence may not shorten the lease.
            if (seq > previous.sequence && end < previous.expiresAt) throw invalid();
            // Close skips the currency check, so an expired or exhausted lease can still be
            // closed.
            if (!"close".equals(action)) previous.requireCurrent(originalPair,trust,nowMillis,nowNanos);
            // Renew must answer this request and advance the sequence by exactly one, for example
            // from 3 to 4.
            if ("renew".equals(action) && (!id(claims,"requestId").equals(originalRequest)
                    || seq != previous.sequence + 1)) throw invalid();
            // The same sequence means a replay of the previous grant, so request id, issuedAt and
            // expiresAt must all match it.
            if (seq == previous.sequence && (!id(claims,"requestId").equals(previous.requestId)
                    || issued != previous.issuedAt || end != previous.expiresAt)) throw invalid();
        } else if (!"issue".equals(action) && !"read".equals(action)) throw invalid();
        else if ("read".equals(action) && !duplicate || "issue".equals(action) && !duplicate && seq != 1) {
            throw invalid();
        }
        // Close must report CLOSED and WITHDRAWN. Other actions need ACTIVE and CURRENT_PAIR_ONLY
        // with 1000 to 15000 ms left, so 800 ms remaining is rejected.
        if ("close".equals(action)) {
            if (!"CLOSED".equals(state) || !"WITHDRAWN".equals(body.get("mediaPermission"))) {
                throw invalid();
            }
        } else if (!"ACTIVE".equals(state) || !"CURRENT_PAIR_ONLY".equals(body.get("mediaPermission"))
                || end-nowMillis < 1_000 || end-nowMillis > 15_000) throw invalid();
        // Passing previous lets the constructor cap validNanos for non-extending renewals.
        return new Grant(originalPair,trust,claims,nowMillis,nowNanos,previous);
    }

    static byte[] requestBytes(String action, String requestId, String code, String pair,
                               String registration, String offer, String answer, String lease,
                               long sequence) throws Exception {
        // The code must be exactly nine ASCII digits.
        if (!Arrays.asList("issue","renew","read","close").contains(action) || !code.matches("[0-9]{9}")
                || sequence < 0) throw invalid();
        // Each id is checked by wrapping it in a one-entry map for NativeDirectSdp63.id; the lease
        // may be empty and is validated only when present.
        NativeDirectSdp63.id(Collections.singletonMap("id",requestId),"id");
        NativeDirectSdp63.id(Collections.singletonMap("id",pair),"id");
        NativeDirectSdp63.id(Collections.singletonMap("id",registration),"id");
        if (!lease.isEmpty()) NativeDirectSdp63.id(Collections.singletonMap("id",lease),"id");
        // Issue needs no lease and sequence 0. Read without a lease needs sequence 0. Renew and
        // close need a lease and a sequence of at least 1.
        if (("issue".equals(action) && (!lease.isEmpty() || sequence != 0))
                || ("read".equals(action) && lease.isEmpty() && sequence != 0)
                || (!"issue".equals(action) && !"read".equals(action)
                && (lease.isEmpty() || sequence < 1))) throw invalid();
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        // Each field is written as a length-prefixed UTF-8 value.
        try (DataOutputStream out=new DataOutputStream(bytes)) {
            for (String field : Arrays.asList(
                    "FRONT-SUPPORT-DIRECT63-MEDIA-REQUEST/1","media/"+action,requestId,code,
                    pair,registration,digest(offer),digest(answer),lease,Long.toString(sequence))) {
                // DataOutputStream writes the length as four big-endian bytes. For example,
                // "media/issue" is written as 00 00 00 0B followed by its 11 bytes, and the
                // sequence is written as decimal text such as "0".
                byte[] value=field.getBytes(StandardCharsets.UTF_8); out.writeInt(value.length);
                out.write(value);
            }
        }
        return bytes.toByteArray();
    }

    private static String digest(String value) throws Exception {
        // Validates the value and returns it unchanged; nothing is hashed here.
        if (value == null || !value.matches("[A-F0-9]{64}")) throw invalid(); return value;
    }
    private static String fingerprint(String value) throws Exception {
        if (value == null || !value.matches("[A-F0-9]{2}(?::[A-F0-9]{2}){31}")) throw invalid();
        return value;
    }
    private static ECPublicKey publicKey(String encoded) throws Exception {
        // The decoded SubjectPublicKeyInfo is limited to 180 bytes, and re-encoding the parsed key
        // must reproduce it byte for byte.
        byte[] spki=decode(encoded,180); PublicKey key=KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(spki));
        if (!(key instanceof ECPublicKey)
                || !MessageDigest.isEqual(spki,key.getEncoded())) throw invalid();
        AlgorithmParameters parameters=
                AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected=parameters
                .getParameterSpec(ECParameterSpec.class);
        ECPublicKey actual=(ECPublicKey)key;
        // The key's curve, generator, order and cofactor must all equal the named secp256r1
        // parameters.
        if (!expected.getCurve().equals(actual.getParams().getCurve())
                || !expected.getGenerator().equals(actual.getParams().getGenerator())
                || !expected.getOrder().equals(actual.getParams().getOrder())
                || expected.getCofactor() != actual.getParams().getCofactor())
            throw invalid();
        return actual;
    }
    private static byte[] decode(String value,int max)throws Exception {
        // The length is checked against max*2 characters before decoding, and only unpadded
        // base64url characters are allowed.
        if (value == null || value.isEmpty() || value.length()>max*2
                || !value.matches("[A-Za-z0-9_-]+")) throw invalid();
        byte[] bytes=Base64Url.decode(value);
        // Re-encoding must give back the exact input, which rejects alternative encodings of the
        // same bytes.
        if (bytes.length>max || !Base64Url.encode(bytes).equals(value)) throw invalid();
        return bytes;
    }
    private static Map<String,Object> parse(byte[] bytes)throws Exception {
        // The UTF-8 decoder is set to REPORT, so malformed or unmappable bytes throw instead of
        // becoming replacement characters.
        return object(MiniJson.parse(StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString(),12_288));
    }
    // Accepts only a minimally encoded DER SEQUENCE of two positive INTEGERs.
    private static void strictDer(byte[] der)throws Exception {
        // Only a single-byte length is accepted, so the total is at most 72 bytes: 2 for the
        // SEQUENCE plus two INTEGERs of up to 2 + 33.
        if (der.length < 8 || der.length > 72 || der[0] != 0x30
                || (der[1] & 0xff) != der.length - 2) throw invalid();
        int at=2;
        for (int n=0;n<2;n++){
            if (at+2>der.length || der[at]!=0x02) throw invalid();
            int length=der[at+1]&0xff; at+=2;
            // The high bit must be clear, so the value is positive, and a leading zero is allowed
            // only before a byte with its high bit set: 00 80 passes, 00 7F fails.
            if (length<1 || length>33 || at+length>der.length || (der[at]&0x80)!=0
                    || (length>1 && der[at]==0 && (der[at+1]&0x80)==0)) throw invalid();
            boolean nonzero=false;
            for(int i=0;i<length;i++) nonzero |= der[at+i]!=0;
            // An all-zero integer is rejected.
            if (!nonzero) throw invalid();
            at+=length;
        }
        // No bytes may follow the second INTEGER.
        if(at!=der.length) throw invalid();
    }
    /**
     * Field validation is shared with NativeDirectSdp63 so both use the same rules.
     */
    private static Map<String,Object> object(Object value)throws Exception{return NativeDirectSdp63.object(value);}
    private static void only(Map<String,Object> value,Set<String> fields)throws Exception{NativeDirectSdp63.only(value,fields);}
    private static String text(Map<String,Object> value,String key,int max)throws Exception{return NativeDirectSdp63.text(value,key,max);}
    private static long number(Map<String,Object> value,String key)throws Exception{return NativeDirectSdp63.number(value,key);}
    private static String id(Map<String,Object> value,String key)throws Exception{return NativeDirectSdp63.id(value,key);}
    private static Set<String>fields(String... names){return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(names)));}
    /**
     * Every failure gives the same generic message, so callers cannot tell which check failed.
     */
    private static Exception invalid(){return new Exception("Original signed media lease is unavailable");}
}
