/*
 * Checks a signed manual active lease against pinned EC public keys, the stored approval and the
 * challenge, and returns a handle that tracks how long the lease has left. trustedPins turns a
 * "id=key;id=key" string into an immutable Trust. verify checks the wire envelope, decodes the
 * payload and requires an exact claim schema. It then cross-checks the claims against the
 * approval, the challenge, the caller's wall-clock bracket, the nested security lease and, for
 * company access, the license reservation, and only then checks the ECDSA signature. Every
 * rejection throws the exception returned by AndroidManualPreauthWire63.held(). The returned
 * Verified computes the remaining lifetime from both wall and monotonic clocks.
 */
package com.dratara.app;

import com.dratara.p2p.MiniJson;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Strict active-lease verifier for the backend-issued manual challenge. */
final class AndroidManualActiveLease63 {
  /**
   * Claims shared with the approval: verify requires each to appear in the lease with the same
   * value as in the approval map.
   */
  private static final String[] ORIGINAL = {
      "protocol", "challengeId", "requestId", "sessionId", "openDigest", "answerDigest", "deviceId",
      "authorizationBasis", "hostIdentityKeyHash", "hostCredentialHash", "authorizationVersion",
      "accountId", "browserSessionHash", "browserMfaRevision", "installationId",
      "installationKeyHash", "companyId", "assignmentRevision", "assignmentSequence",
      "controllerKeyHash", "controllerTransportKeyHash", "hostInstanceId", "hostNonce",
      "hostTransportKeyHash", "descriptionHash", "approvalId", "passwordReceiptId",
      "allowReceiptId", "captureReceiptId", "captureScopeHash", "leaseProtocol", "approvedAt"
  };
  /**
   * Claims found only in the lease. With the 32 ORIGINAL names these 18 names make the 50-key
   * guest schema, and company access adds companyLicenseReservation for 51.
   */
  private static final String[] EXTRA = {
      "purpose", "expiresAt", "type", "issuer", "audience", "keyId", "authorizationId",
      "capabilityHash", "controllerProofHash", "guardId", "guardEpoch", "leaseId",
      "leaseEpoch", "admissionExpiresAt", "issuedAt", "permissions", "manualSecurityLease",
      "licenseBasis"
  };
  /**
   * Exact key set of the nested manualSecurityLease object.
   */
  private static final String[] SECURITY = {
      "protocol", "purpose", "id", "sessionId", "accountId", "deviceId", "controllerKeyHash",
      "hostNonce", "authorizationVersion", "authorizationBasis", "leaseEpoch", "expiresAt"
  };
  /**
   * Exact key set of the companyLicenseReservation object, which is present only when the basis is
   * company member access.
   */
  private static final String[] PAID = {
      "protocol", "id", "companyId", "deviceId", "controllerKeyHash", "hostNonce", "expiresAt"
  };

  private AndroidManualActiveLease63() {
  }

  /**
   * Immutable set of pinned verification keys, indexed by pin id. verify selects one by the
   * lease's keyId claim.
   */
  static final class Trust {
    private final Map<String, PublicKey> keys;

    private Trust(Map<String, PublicKey> keys) {
      this.keys = keys;
    }
  }

  /**
   * Only the named control-plane issuer is accepted. Input over 8192 chars is rejected before it
   * is split.
   */
  static Trust trustedPins(String raw, String issuer) throws Exception {
    if (!"front-support-control-plane".equals(issuer) || raw == null
        || raw.length() > 8192) {
      throw AndroidManualPreauthWire63.held();
    }
    Map<String, PublicKey> pins = new LinkedHashMap<>();
    // The -1 limit keeps empty tokens, so "a=K;" or "a=K;;b=K" fails on the empty piece instead of
    // being silently skipped.
    for (String token : raw.split(";", -1)) {
      String item = token.trim();
      int separator = item.indexOf('=');
      // Rejects a token with no '=', a leading '=' such as "=K", or a trailing '=' such as "a=".
      if (separator < 1 || separator == item.length() - 1) {
        throw AndroidManualPreauthWire63.held();
      }
      String id = item.substring(0, separator).trim();
      String encoded = item.substring(separator + 1).trim();
      // Duplicate ids are rejected rather than overwritten. Because size is checked before the
      // put, a ninth pin fails and at most 8 are kept.
      if (!id.matches("[A-Za-z0-9._-]{1,80}") || pins.containsKey(id) || pins.size() >= 8) {
        throw AndroidManualPreauthWire63.held();
      }
      pins.put(id, key(encoded));
    }
    if (pins.isEmpty()) {
      throw AndroidManualPreauthWire63.held();
    }
    return new Trust(Collections.unmodifiableMap(pins));
  }

  static Verified verify(
      Trust trust,
      Map<String, Object> wire,
      Map<String, Object> approval,
      Map<String, Object> challenge,
      long admissionExpiresAt,
      String paidReservationId,
      long houseLeaseEpoch,
      String leaseId,
      long before,
      long beforeWall,
      long after,
      long afterWall)
      throws Exception {
    // A house lease epoch of 0 or less can never match, because the parsed leaseEpoch must equal
    // it further down.
    if (trust == null || approval == null || challenge == null || houseLeaseEpoch < 1L) {
      throw AndroidManualPreauthWire63.held();
    }
    AndroidManualPreauthWire63.exact(
        wire, "protocol", "phase", "sessionId", "leaseId", "leaseEpoch", "lease", "expiresAt");
    AndroidManualPreauthWire63.one(wire);
    if (!"MANUAL_ACTIVE_LEASE_ISSUED".equals(
        AndroidManualPreauthWire63.text(wire, "phase"))) {
      throw AndroidManualPreauthWire63.held();
    }
    // The lease has three dot-separated base64url segments: the literal FSMANUALLEASE, the JSON
    // payload and the signature.
    String compact = AndroidManualPreauthWire63.text(wire, "lease");
    if (compact.length() > 24_000
        || !compact.matches("FSMANUALLEASE\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
      throw AndroidManualPreauthWire63.held();
    }
    String[] parts = compact.split("\\.", -1);
    // The payload is limited to 1..18,000 bytes and must be canonical base64url. The decoded bytes
    // are zeroed in the finally block once parsing is done, whether or not it succeeds.
    byte[] canonical = decode(parts[1], 1, 18_000);
    Map<String, Object> claims;
    try {
      claims =
          AndroidManualPreauthWire63.map(
              MiniJson.parse(strictText(canonical), 18_000));
    } finally {
      Arrays.fill(canonical, (byte) 0);
    }

    // The approval's basis picks the variant. Any basis other than the two known values is
    // rejected.
    boolean paid =
        "COMPANY_MEMBER_EXISTING_ACCESS".equals(
            AndroidManualPreauthWire63.text(approval, "authorizationBasis"));
    if (!paid && !"GUEST_ENROLLMENT_ONLY".equals(
        AndroidManualPreauthWire63.text(approval, "authorizationBasis"))) {
      throw AndroidManualPreauthWire63.held();
    }
    Set<String> schema = new HashSet<>(Arrays.asList(ORIGINAL));
    schema.addAll(Arrays.asList(EXTRA));
    if (paid) {
      schema.add("companyLicenseReservation");
    }
    // The claim keys must match the schema exactly, with no extras and nothing missing. The size
    // check also fails if ORIGINAL and EXTRA ever share a name, because a shared name would
    // collapse in the set.
    if (!claims.keySet().equals(schema) || schema.size() != (paid ? 51 : 50)) {
      throw AndroidManualPreauthWire63.held();
    }
    AndroidManualPreauthWire63.one(claims);
    // JavaScript/Dart numbers and Java doubles lose exact equality above 2^53;
    // protocol integers in this chain are required to remain inside that range.

    for (String name : ORIGINAL) {
      // These three claims are compared as numbers. Every other shared claim must be a String
      // equal to the approval's value.
      if ("protocol".equals(name) || "leaseProtocol".equals(name) || "approvedAt".equals(name)) {
        if (AndroidManualPreauthWire63.number(claims, name)
            != AndroidManualPreauthWire63.number(approval, name)) {
          throw AndroidManualPreauthWire63.held();
        }
      } else if (!(claims.get(name) instanceof String)
          || !Objects.equals(claims.get(name), approval.get(name))) {
        throw AndroidManualPreauthWire63.held();
      }
    }
    // Fixed constants for the variant. permissions must equal exactly the list [VIEW,
    // REMOTE_CONTROL] in that order, because List.equals is order-sensitive.
    if (!"FSMANUALLEASE".equals(
            AndroidManualPreauthWire63.text(claims, "type"))
        || !"front-support-control-plane".equals(
            AndroidManualPreauthWire63.text(claims, "issuer"))
        || !"front-support-manual-active63".equals(
            AndroidManualPreauthWire63.text(claims, "audience"))
        || !(paid
                ? "MANUAL_COMPANY_ACTIVE"
                : "MANUAL_GUEST_ACTIVE")
            .equals(AndroidManualPreauthWire63.text(claims, "purpose"))
        || !(paid
                ? "CURRENT_COMPANY_RESERVED"
                : "GUEST_ENROLLMENT_ONLY")
            .equals(AndroidManualPreauthWire63.text(claims, "licenseBasis"))
        || !List.of("VIEW", "REMOTE_CONTROL").equals(claims.get("permissions"))
        || AndroidManualPreauthWire63.number(claims, "leaseProtocol") != 1
        || positive(claims, "admissionExpiresAt") != admissionExpiresAt) {
      throw AndroidManualPreauthWire63.held();
    }
    for (String name :
        new String[] {
          "authorizationId", "capabilityHash", "controllerProofHash", "guardId", "guardEpoch",
          "leaseId", "leaseEpoch"
        }) {
      // guardEpoch and leaseEpoch travel as strings here, and they are parsed as decimals further
      // down.
      if (!Objects.equals(claims.get(name), challenge.get(name))
          || !(claims.get(name) instanceof String)) {
        throw AndroidManualPreauthWire63.held();
      }
    }

    for (String name :
        new String[] {
          "challengeId", "requestId", "accountId", "installationId", "approvalId",
          "passwordReceiptId", "allowReceiptId", "captureReceiptId", "authorizationId", "guardId",
          "leaseId"
        }) {
      AndroidManualPreauthWire63.uuid(AndroidManualPreauthWire63.text(claims, name));
    }
    for (String name :
        new String[] {
          "openDigest", "answerDigest", "hostIdentityKeyHash", "hostCredentialHash",
          "browserSessionHash", "installationKeyHash", "controllerKeyHash",
          "controllerTransportKeyHash", "hostNonce", "hostTransportKeyHash", "descriptionHash",
          "captureScopeHash", "capabilityHash", "controllerProofHash"
        }) {
      AndroidManualPreauthWire63.encoded(AndroidManualPreauthWire63.text(claims, name), 32);
    }
    // The session id is checked as 16 bytes, while the hash claims above are checked as 32.
    AndroidManualPreauthWire63.encoded(AndroidManualPreauthWire63.text(claims, "sessionId"), 16);
    AndroidManualPreauthWire63.decimal(
        AndroidManualPreauthWire63.text(claims, "authorizationVersion"), false);
    AndroidManualPreauthWire63.decimal(
        AndroidManualPreauthWire63.text(claims, "browserMfaRevision"), true);
    if (!AndroidManualPreauthWire63.text(claims, "deviceId")
            .matches("[0-9]{9}")
        || !AndroidManualPreauthWire63.text(claims, "hostInstanceId")
            .matches("[A-Za-z0-9._-]{8,96}")) {
      throw AndroidManualPreauthWire63.held();
    }
    if (paid) {
      AndroidManualPreauthWire63.uuid(AndroidManualPreauthWire63.text(claims, "companyId"));
      AndroidManualPreauthWire63.uuid(
          AndroidManualPreauthWire63.text(claims, "assignmentRevision"));
      AndroidManualPreauthWire63.decimal(
          AndroidManualPreauthWire63.text(claims, "assignmentSequence"), false);
    } else if (!AndroidManualPreauthWire63.text(claims, "companyId").isEmpty()
        || !AndroidManualPreauthWire63.text(claims, "assignmentRevision").isEmpty()
        || !"0".equals(AndroidManualPreauthWire63.text(claims, "assignmentSequence"))) {
      throw AndroidManualPreauthWire63.held();
    }
    long lease = AndroidManualPreauthWire63.decimal(AndroidManualPreauthWire63.text(claims, "leaseEpoch"), false);
    AndroidManualPreauthWire63.decimal(AndroidManualPreauthWire63.text(claims, "guardEpoch"), false);
    String activeLeaseId = AndroidManualPreauthWire63.text(claims, "leaseId");
    // A null leaseId skips the id comparison, because && binds tighter than ||. The epoch must
    // always match houseLeaseEpoch.
    if (lease != houseLeaseEpoch || leaseId != null && !activeLeaseId.equals(leaseId)) {
      throw AndroidManualPreauthWire63.held();
    }

    long issued = positive(claims, "issuedAt");
    long expires = positive(claims, "expiresAt");
    // The proof must be issued inside the request's wall-clock bracket, allowing
    // one second of skew each way, and may live for at most 15 seconds.
    if (issued > afterWall + 1_000L || issued < beforeWall - 1_000L
        || expires <= issued || expires - issued > 15_000L
        || expires <= afterWall || after - before < 0L || afterWall < beforeWall) {
      throw AndroidManualPreauthWire63.held();
    }
    for (String name : new String[] {"sessionId", "leaseId", "leaseEpoch"}) {
      // These claims are known non-null Strings by this point, so the wire must carry the same
      // strings and not numbers.
      if (!claims.get(name).equals(wire.get(name))) {
        throw AndroidManualPreauthWire63.held();
      }
    }
    if (AndroidManualPreauthWire63.number(wire, "expiresAt") != expires) {
      throw AndroidManualPreauthWire63.held();
    }

    Map<String, Object> security =
        AndroidManualPreauthWire63.map(claims.get("manualSecurityLease"));
    AndroidManualPreauthWire63.exact(security, SECURITY);
    AndroidManualPreauthWire63.one(security);
    // The security lease's id must be the active lease id, and its other fields must repeat the
    // top-level claims.
    if (!"MANUAL_ACTIVE_SECURITY_LEASE".equals(
            AndroidManualPreauthWire63.text(security, "purpose"))
        || !activeLeaseId.equals(AndroidManualPreauthWire63.text(security, "id"))) {
      throw AndroidManualPreauthWire63.held();
    }
    for (String name :
        new String[] {
          "sessionId", "accountId", "deviceId", "controllerKeyHash", "hostNonce",
          "authorizationVersion", "authorizationBasis", "leaseEpoch", "expiresAt"
        }) {
      if (!Objects.equals(claims.get(name), security.get(name))) {
        throw AndroidManualPreauthWire63.held();
      }
    }

    if (paid) {
      Map<String, Object> reservation =
          AndroidManualPreauthWire63.map(claims.get("companyLicenseReservation"));
      AndroidManualPreauthWire63.exact(reservation, PAID);
      AndroidManualPreauthWire63.one(reservation);
      AndroidManualPreauthWire63.uuid(AndroidManualPreauthWire63.text(reservation, "id"));
      // A company lease needs the caller's reservation id, and it must match.
      if (paidReservationId == null
          || !paidReservationId.equals(AndroidManualPreauthWire63.text(reservation, "id"))) {
        throw AndroidManualPreauthWire63.held();
      }
      for (String name :
          new String[] {"companyId", "deviceId", "controllerKeyHash", "hostNonce"}) {
        if (!Objects.equals(claims.get(name), reservation.get(name))) {
          throw AndroidManualPreauthWire63.held();
        }
      }
      long reservationExpired = positive(reservation, "expiresAt");
      // The reservation must outlive the lease but end within 120 s of issue. With issued 10_200
      // and expires 25_200, it must fall in 25_200..130_200.
      if (reservationExpired < expires
          || reservationExpired > issued + 120_000L) {
        throw AndroidManualPreauthWire63.held();
      }
    } else if (paidReservationId != null) {
      throw AndroidManualPreauthWire63.held();
    }

    PublicKey key = trust.keys.get(AndroidManualPreauthWire63.text(claims, "keyId"));
    if (key == null) {
      throw AndroidManualPreauthWire63.held();
    }
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initVerify(key);
    // The signed bytes are a versioned prefix plus the payload segment's base64url text, not the
    // decoded JSON. The regex has already limited that text to ASCII.
    signature.update(
        ("FRONT-SUPPORT-MANUAL-ACTIVE-LEASE/1\n" + parts[1]).getBytes(StandardCharsets.US_ASCII));
    if (!signature.verify(der(parts[2]))) {
      throw AndroidManualPreauthWire63.held();
    }
    return new Verified(
        compact, activeLeaseId, lease, issued, expires, before, beforeWall, after, afterWall);
  }

  /**
   * Accepts only 1..2^53-1, which matches the safe-integer range noted above.
   */
  private static long positive(Map<String, Object> source, String name) throws IOException {
    long value = AndroidManualPreauthWire63.number(source, name);
    if (value < 1L || value > 9_007_199_254_740_991L) {
      throw AndroidManualPreauthWire63.held();
    }
    return value;
  }

  /**
   * REPORT makes invalid UTF-8 throw a CharacterCodingException instead of being replaced with
   * U+FFFD.
   */
  private static String strictText(byte[] bytes) throws Exception {
    return StandardCharsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString();
  }

  /**
   * The decoded bytes must re-encode to exactly the input text, so only one spelling of each byte
   * string passes. Any IllegalArgumentException from the decoder is turned into the held failure.
   */
  private static byte[] decode(String text, int minimum, int maximum) throws IOException {
    try {
      byte[] bytes = Base64Url.decode(text);
      if (bytes.length < minimum
          || bytes.length > maximum
          || !Base64Url.encode(bytes).equals(text)) {
        throw AndroidManualPreauthWire63.held();
      }
      return bytes;
    } catch (IllegalArgumentException exception) {
      throw AndroidManualPreauthWire63.held();
    }
  }

  private static PublicKey key(String encoded) throws Exception {
    // Requires exactly 91 decoded bytes. The generated key must then re-encode to those same
    // bytes.
    byte[] bytes = decode(encoded, 91, 91);
    AndroidManualPreauthWire63.publicKey(encoded);
    PublicKey key =
        KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(bytes));
    if (!Arrays.equals(bytes, key.getEncoded())) {
      throw AndroidManualPreauthWire63.held();
    }
    return key;
  }

  /**
   * Strict DER ECDSA signature parsing. It requires a SEQUENCE with a one-byte length equal to the
   * remainder, then two INTEGERs each 1..33 bytes. The 8..72 byte range is 2+2×(2+1) up to
   * 2+2×(2+33).
   */
  private static byte[] der(String encoded) throws IOException {
    byte[] signature = decode(encoded, 8, 72);
    if (signature[0] != 0x30
        || (signature[1] & 0xff) != signature.length - 2) {
      throw AndroidManualPreauthWire63.held();
    }
    int cursor = 2;
    for (int component = 0; component < 2; component += 1) {
      if (cursor + 2 > signature.length || signature[cursor] != 0x02) {
        throw AndroidManualPreauthWire63.held();
      }
      int length = signature[cursor + 1] & 0xff;
      cursor += 2;
      // Each integer must be non-negative (high bit clear). A 33rd byte is allowed only as a zero
      // pad, and a leading zero is allowed only when the next byte has its high bit set.
      if (length < 1
          || length > 33
          || cursor + length > signature.length
          || (signature[cursor] & 0x80) != 0
          || length == 33 && signature[cursor] != 0
          || length > 1 && signature[cursor] == 0 && (signature[cursor + 1] & 0x80) == 0) {
        throw AndroidManualPreauthWire63.held();
      }
      // r and s must be nonzero.
      if (new BigInteger(1, Arrays.copyOfRange(signature, cursor, cursor + length)).signum()
          == 0) {
        throw AndroidManualPreauthWire63.held();
      }
      cursor += length;
    }
    // Trailing bytes after s are rejected.
    if (cursor != signature.length) {
      throw AndroidManualPreauthWire63.held();
    }
    return signature;
  }

  /**
   * Verified lease handle. The first failure is latched, so every later call rethrows it and an
   * expired, closed or clock-skewed lease stays rejected.
   */
  static final class Verified implements AutoCloseable {
    private final String compact;
    private final String id;
    private final long epoch;
    private final long issued;
    private final long expires;
    /**
     * The origin pair is the caller's before/beforeWall, and the received pair is after/afterWall.
     */
    private final long originNanos;
    private final long originWall;
    private final long receivedNanos;
    private final long receivedWall;
    /**
     * Last accepted readings, used to reject a wall clock that moves backward or nanos that fall
     * out of order between calls.
     */
    private long lastNanos;
    private long lastWall;
    private boolean closed;
    private IOException first;

    private Verified(
        String compact,
        String id,
        long epoch,
        long issued,
        long expires,
        long originNanos,
        long originWall,
        long receivedNanos,
        long receivedWall)
        throws IOException {
      this.compact = compact;
      this.id = id;
      this.epoch = epoch;
      this.issued = issued;
      this.expires = expires;
      this.originNanos = originNanos;
      this.originWall = originWall;
      this.receivedNanos = receivedNanos;
      this.receivedWall = receivedWall;
      lastNanos = receivedNanos;
      lastWall = receivedWall;
      // Runs one check at the received instant, so a lease already out of time fails construction.
      remaining(receivedNanos, receivedWall, receivedNanos);
    }

    synchronized long remainingNow() throws IOException {
      // nanoTime is read before and after the wall clock, and remaining requires the two readings
      // to be in order.
      return remaining(System.nanoTime(), System.currentTimeMillis(), System.nanoTime());
    }

    private long remaining(long previousNanos, long nowWall, long nowNanos) throws IOException {
      if (first != null) {
        throw first;
      }
      try {
        if (closed
            || previousNanos - lastNanos < 0L
            || nowNanos - previousNanos < 0L
            || nowWall < lastWall
            || nowNanos - originNanos < 0L
            || nowNanos - receivedNanos < 0L) {
          throw AndroidManualPreauthWire63.held();
        }
        // Budgets measured on the monotonic clock, each capped at 15 s from the wall time it
        // starts at. Example: expires 25_200 with originWall 10_000 gives 15_000 after the cap,
        // and with receivedWall 10_400 gives 14_800.
        long local =
            Math.min(
                15_000L,
                Math.subtractExact(expires, originWall));
        long received =
            Math.min(
                15_000L,
                Math.subtractExact(expires, receivedWall));
        // The result is the smallest of three values. Continuing the example with receipt 400 ms
        // after origin: 2_000 ms after receipt with the wall at 12_400, wall gives 12_800, local
        // 15_000−2_400=12_600 and received 14_800−2_000=12_800, so 12_600 is returned.
        long remaining =
            Math.min(
                Math.subtractExact(expires, nowWall),
                Math.min(
                    local - (nowNanos - originNanos) / 1_000_000L,
                    received - (nowNanos - receivedNanos) / 1_000_000L));
        if (remaining < 1L) {
          throw AndroidManualPreauthWire63.held();
        }
        lastNanos = nowNanos;
        lastWall = nowWall;
        return remaining;
      } catch (IOException failure) {
        first = failure;
        throw failure;
      } catch (ArithmeticException failure) {
        first = AndroidManualPreauthWire63.held();
        throw first;
      }
    }

    long epoch63() {
      return epoch;
    }

    String id63() {
      return id;
    }

    long expiresAt63() {
      return expires;
    }

    long issuedAt63() {
      return issued;
    }

    @Override
    public synchronized void close() {
      // After close, the next remaining call fails, and that failure is latched.
      closed = true;
    }

    @Override
    public String toString() {
      // The fixed string never includes the compact lease or its id.
      return "VerifiedActiveLease63[metadata-private-guard-required,no-Ready]";
    }
  }
}
