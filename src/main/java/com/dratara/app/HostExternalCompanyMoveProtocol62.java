/*
 * Validates the maps exchanged for a company Host move, and every failed check here throws the
 * IOException built by invalid(). pending and pendingList accept pending-request metadata for one
 * device and actor. canonical checks a prepare challenge against that pending request and the
 * local hashes, then builds a newline-joined text of its fields. receipt checks a commit response
 * against the challenge it answers. registeredTransferSource62 and retainedMoveExpectation62 tie a
 * challenge to a registered status or to a retained receipt, and the shared helpers exact, text,
 * integer, decimal, uuid, device and hash hold the format rules.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Original-Host move proof and the metadata-only intake for exact Host move requests. */
final class HostExternalCompanyMoveProtocol62 {
  /**
   * Exact key set of a pending move request; exact() rejects a map with any key missing or extra.
   */
  static final Set<String> PENDING = Set.of(
      "protocol", "requestId", "operationId", "deviceId", "actorAccountId",
      "provenanceOwnerAccountId", "sourceCompanyId", "destinationCompanyId", "kind",
      "authorizationVersion", "companyIntentRevision", "expiresAt", "outcome", "authority");
  /**
   * Exact key set of a prepare challenge; canonical() serializes every key here except protocol
   * and purpose.
   */
  static final Set<String> PREPARE = Set.of(
      "protocol", "purpose", "challengeId", "requestId", "operationId", "deviceId",
      "actorAccountId", "requestAccountSessionHash", "requestMfaRevision",
      "accountSessionHash", "mfaRevision", "provenanceOwnerAccountId",
      "sourceCompanyId", "sourceTenantType", "destinationCompanyId", "kind",
      "expectedHeadRevision", "expectedHeadSequence", "expectedAuthorizationVersion",
      "selectionIntentCompanyId", "selectionIntentRevision", "identityKeyHash",
      "credentialHash", "requestDigest", "nonce", "issuedAt", "expiresAt");
  /**
   * Exact key set of a commit receipt, as checked by receipt().
   */
  static final Set<String> RECEIPT = Set.of(
      "protocol", "requestId", "operationId", "challengeId", "deviceId",
      "actorAccountId", "provenanceOwnerAccountId", "sourceCompanyId",
      "destinationCompanyId", "kind", "identityKeyHash", "credentialHash",
      "previousRevision", "previousSequence", "resultRevision", "resultSequence",
      "authorizationVersion", "committedAt", "headCreated",
      "historicalHeadContinuityVerified", "physicalPeerStopProven",
      "outcome", "authority");

  private HostExternalCompanyMoveProtocol62() {}

  /**
   * Checks one pending request against the calling device and actor and returns an unmodifiable
   * copy. exact() runs first so later lookups see only known keys. For BIND the actor must also be
   * the provenance owner and the source company: actor A binding source A owned by A passes, while
   * source B fails.
   */
  static Map<String, Object> pending(
      Map<String, Object> request, String deviceId, String actorAccountId, long now)
      throws IOException {
    exact(request, PENDING);
    protocol(request);
    device(deviceId);
    uuid(actorAccountId);
    if (!deviceId.equals(text(request, "deviceId"))
        || !actorAccountId.equals(text(request, "actorAccountId"))
        || !"ORIGINAL_HOST_APPROVAL_PENDING_METADATA_ONLY"
            .equals(text(request, "authority"))
        || !Set.of("PENDING_ORIGINAL_HOST_APPROVAL",
            "ORIGINAL_REQUEST_METADATA_RECOVERED").contains(text(request, "outcome"))) {
      throw invalid();
    }
    // Each id must be a UUID in the exact lowercase hyphenated form, because uuid() compares the
    // input with UUID.toString().
    for (String field : List.of("requestId", "operationId", "actorAccountId",
        "provenanceOwnerAccountId", "sourceCompanyId", "destinationCompanyId",
        "companyIntentRevision")) {
      uuid(text(request, field));
    }
    // A positive canonical decimal string such as "7"; "07" and "0" fail.
    decimal(text(request, "authorizationVersion"), true);
    kind(request);
    // A request whose expiresAt equals now already counts as expired.
    if (text(request, "sourceCompanyId").equals(text(request, "destinationCompanyId"))
        || integer(request, "expiresAt") <= now
        || ("BIND".equals(text(request, "kind"))
            && (!actorAccountId.equals(text(request, "provenanceOwnerAccountId"))
                || !actorAccountId.equals(text(request, "sourceCompanyId"))))) {
      throw invalid();
    }
    return freeze(request);
  }

  /**
   * Validates a read-only listing of at most 20 requests on this device, checking each entry with
   * pending() against the actor named by the listing itself.
   */
  static List<Map<String, Object>> pendingList(
      Map<String, Object> value, String deviceId, long now) throws IOException {
    exact(value, Set.of("protocol", "deviceId", "actorAccountId", "requests", "authority"));
    protocol(value);
    device(deviceId);
    String actorAccountId = text(value, "actorAccountId");
    uuid(actorAccountId);
    if (!deviceId.equals(text(value, "deviceId"))
        || !"READ_ONLY_ORIGINAL_HOST_MOVE_REQUESTS".equals(text(value, "authority"))
        || !(value.get("requests") instanceof List<?> rawRequests)
        || rawRequests.size() > 20) {
      throw invalid();
    }
    ArrayList<Map<String, Object>> requests = new ArrayList<>();
    HashSet<String> requestIds = new HashSet<>();
    HashSet<String> operationIds = new HashSet<>();
    for (Object raw : rawRequests) {
      Map<String, Object> request = pending(object(raw), deviceId, actorAccountId, now);
      // A repeated requestId or operationId in any entry rejects the whole list.
      if (!requestIds.add(text(request, "requestId"))
          || !operationIds.add(text(request, "operationId"))) throw invalid();
      requests.add(request);
    }
    return List.copyOf(requests);
  }

  /**
   * Checks prepare challenge c against its validated pending request and the locally known
   * account, identity-key and credential hashes, then returns c in canonical text form.
   * currentAndroidVersion is a floor: the challenge's expected authorization version may be newer
   * than the local one but never older.
   */
  static String canonical(Map<String, Object> c, Map<String, Object> pending,
      String accountHash, String identityHash, String credentialHash,
      long currentAndroidVersion, long now) throws IOException {
    exact(c, PREPARE);
    protocol(c);
    kind(c);
    if (!"ORIGINAL_COMPANY_HOST_MOVE".equals(text(c, "purpose"))) throw invalid();
    // Identity fields must equal the pending request's values, so deviceId stays tied to the
    // caller checked by pending().
    for (String field : List.of("requestId", "operationId", "deviceId",
        "actorAccountId", "provenanceOwnerAccountId", "sourceCompanyId",
        "destinationCompanyId", "kind")) same(c, field, pending, field);
    // The version and the intent revision have different key names in the two maps.
    same(c, "expectedAuthorizationVersion", pending, "authorizationVersion");
    same(c, "selectionIntentRevision", pending, "companyIntentRevision");
    if (!text(c, "destinationCompanyId").equals(text(c, "selectionIntentCompanyId"))) {
      throw invalid();
    }
    for (String field : List.of("challengeId", "requestId", "operationId",
        "actorAccountId", "provenanceOwnerAccountId", "sourceCompanyId",
        "destinationCompanyId", "selectionIntentCompanyId", "selectionIntentRevision")) {
      uuid(text(c, field));
    }
    // Each hash must decode to exactly 32 bytes and re-encode to the same text.
    for (String field : List.of("requestAccountSessionHash", "accountSessionHash",
        "identityKeyHash", "credentialHash", "nonce")) hash(text(c, field));
    hash(accountHash);
    hash(identityHash);
    hash(credentialHash);
    // requestDigest is checked only for shape: exactly 64 uppercase hex digits, so lowercase hex
    // fails.
    if (!accountHash.equals(text(c, "accountSessionHash"))
        || !identityHash.equals(text(c, "identityKeyHash"))
        || !credentialHash.equals(text(c, "credentialHash"))
        || !text(c, "requestDigest").matches("[A-F0-9]{64}")) throw invalid();
    // MFA revisions may be zero but must still be canonical decimals.
    decimal(text(c, "requestMfaRevision"), false);
    decimal(text(c, "mfaRevision"), false);
    long expectedVersion = decimal(text(c, "expectedAuthorizationVersion"), true);
    // Example: local version 5 accepts an expected version of 5 or 6 and rejects 4.
    if (expectedVersion < currentAndroidVersion) throw invalid();
    String expectedHead = text(c, "expectedHeadRevision");
    long expectedSequence = decimal(text(c, "expectedHeadSequence"), false);
    // ABSENT pairs only with sequence "0"; a real head must be a UUID with sequence at least 1,
    // and receipt() treats ABSENT as a head being created.
    if ("ABSENT".equals(expectedHead) ? expectedSequence != 0L
        : expectedSequence < 1L) throw invalid();
    if (!"ABSENT".equals(expectedHead)) uuid(expectedHead);
    String sourceTenantType = text(c, "sourceTenantType");
    String kind = text(c, "kind");
    // The ternary picks the one allowed kind: PERSONAL sources may only BIND and ORGANIZATION
    // sources may only TRANSFER.
    if (!Set.of("PERSONAL", "ORGANIZATION").contains(sourceTenantType)
        || !kind.equals("PERSONAL".equals(sourceTenantType)
            ? "BIND" : "TRANSFER")) throw invalid();
    if (sourceTenantType.equals("PERSONAL")
        && (!text(c, "actorAccountId").equals(text(c, "provenanceOwnerAccountId"))
            || !text(c, "sourceCompanyId").equals(text(c, "provenanceOwnerAccountId")))) {
      throw invalid();
    }
    // The challenge window must be at most 60 000 ms long, already open and not yet closed, and
    // now must also be before the pending request expires. Example: issuedAt 1000 and expiresAt
    // 61000 are accepted for now from 1000 through 60999.
    long issuedAt = integer(c, "issuedAt");
    long expiresAt = integer(c, "expiresAt");
    if (issuedAt < 0 || expiresAt <= issuedAt
        || expiresAt - issuedAt > 60_000L || issuedAt > now || now >= expiresAt
        || now >= integer(pending, "expiresAt")) throw invalid();
    // Fixed serialization order; reordering or adding a field changes the text produced for the
    // same challenge.
    String[] fields = {"kind", "challengeId", "requestId", "operationId", "deviceId",
        "actorAccountId", "requestAccountSessionHash", "requestMfaRevision",
        "accountSessionHash", "mfaRevision", "provenanceOwnerAccountId",
        "sourceCompanyId", "sourceTenantType", "destinationCompanyId",
        "expectedHeadRevision", "expectedHeadSequence",
        "expectedAuthorizationVersion", "selectionIntentCompanyId",
        "selectionIntentRevision", "identityKeyHash", "credentialHash",
        "requestDigest", "nonce", "issuedAt", "expiresAt"};
    // Header followed by one line per field in the order above, with no trailing newline.
    StringBuilder builder = new StringBuilder("FRONT-SUPPORT-COMPANY-HOST-MOVE/2");
    for (String field : fields) {
      Object raw = c.get(field);
      // Long and Integer values, here issuedAt and expiresAt, are written as plain decimals; any
      // other value must pass text().
      String text = raw instanceof Long || raw instanceof Integer
          ? Long.toString(((Number) raw).longValue())
          : text(c, field);
      // A line break inside a value would shift a field onto the next line, so such values are
      // refused.
      if (text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0) throw invalid();
      builder.append('\n').append(text);
    }
    return builder.toString();
  }

  /**
   * Checks a commit response against the challenge it answers and returns a frozen copy. The
   * challenge is not passed through exact() here, so a missing challenge field only shows up as a
   * failure of same(), text() or integer().
   */
  static Map<String, Object> receipt(
      Map<String, Object> response, Map<String, Object> challenge, long now)
      throws IOException {
    exact(response, RECEIPT);
    protocol(response);
    for (String field : List.of("requestId", "operationId", "challengeId",
        "deviceId", "actorAccountId", "provenanceOwnerAccountId", "sourceCompanyId",
        "destinationCompanyId", "kind", "identityKeyHash", "credentialHash")) {
      same(response, field, challenge, field);
    }
    same(response, "previousRevision", challenge, "expectedHeadRevision");
    same(response, "previousSequence", challenge, "expectedHeadSequence");
    // If the expected head was ABSENT, the commit created the head: headCreated must be true and
    // historicalHeadContinuityVerified false, and the reverse when a head existed.
    // physicalPeerStopProven must be false in both cases.
    boolean created = "ABSENT".equals(text(challenge, "expectedHeadRevision"));
    if (!Boolean.valueOf(created).equals(response.get("headCreated"))
        || !Boolean.valueOf(!created).equals(
            response.get("historicalHeadContinuityVerified"))
        || !Boolean.FALSE.equals(response.get("physicalPeerStopProven"))
        || !Set.of("ORIGINAL_MOVE_COMMITTED", "ORIGINAL_MOVE_RECEIPT_RECOVERED")
            .contains(text(response, "outcome"))
        || !"COMPANY_ASSOCIATION_MOVE_METADATA_ONLY"
            .equals(text(response, "authority"))) {
      throw invalid();
    }
    String resultHead = text(response, "resultRevision");
    uuid(resultHead);
    // The committed head must be a new revision, not the previous one.
    if (resultHead.equals(text(challenge, "expectedHeadRevision"))) throw invalid();
    // Both counters must advance by exactly one, and addExact turns a Long.MAX_VALUE base into a
    // rejection instead of a wrap. Example: expected version 4 and sequence 0 require
    // authorizationVersion "5" and resultSequence "1".
    try {
      if (decimal(text(response, "authorizationVersion"), true)
              != Math.addExact(decimal(
                  text(challenge, "expectedAuthorizationVersion"), true), 1L)
          || decimal(text(response, "resultSequence"), true)
              != Math.addExact(decimal(text(challenge, "expectedHeadSequence"), false), 1L)) {
        throw invalid();
      }
    } catch (ArithmeticException exception) {
      throw invalid();
    }
    // committedAt must fall in the challenge window from issuedAt up to but not including
    // expiresAt, and must not be after now.
    long committed = integer(response, "committedAt");
    if (committed < integer(challenge, "issuedAt")
        || committed >= integer(challenge, "expiresAt")
        || committed > now) throw invalid();
    return freeze(response);
  }

  /**
   * Applies only to an ORGANIZATION TRANSFER with an existing head. The status is first passed to
   * HostRegisteredAgentProtocol61.tuple, then must name the same device, owner, key and credential
   * hashes, source company, head revision and sequence, and authorization version as the
   * challenge.
   */
  static void registeredTransferSource62(
      Map<String, Object> status, Map<String, Object> challenge) throws IOException {
    HostRegisteredAgentProtocol61.tuple(status);
    exact(challenge, PREPARE);
    protocol(challenge);
    // Values are compared with equals on challenge.get, so a non-String kind or tenant type simply
    // fails.
    if (!"TRANSFER".equals(challenge.get("kind"))
        || !"ORGANIZATION".equals(challenge.get("sourceTenantType"))
        || "ABSENT".equals(challenge.get("expectedHeadRevision"))) throw invalid();
    for (String field : List.of("deviceId", "provenanceOwnerAccountId",
        "identityKeyHash", "credentialHash")) same(status, field, challenge, field);
    same(status, "companyId", challenge, "sourceCompanyId");
    same(status, "headRevision", challenge, "expectedHeadRevision");
    same(status, "headSequence", challenge, "expectedHeadSequence");
    // The status version is read with HostRegisteredAgentProtocol61.number and compared as a long
    // with the challenge's decimal string.
    if (HostRegisteredAgentProtocol61.number(status, "authorizationVersion")
        != decimal(text(challenge, "expectedAuthorizationVersion"), true)) throw invalid();
  }

  /**
   * Re-validates a retained receipt against its challenge and the expected device, then checks
   * that kind and source tenant type agree: BIND needs a PERSONAL source owned by the actor, and
   * TRANSFER needs an ORGANIZATION source.
   */
  static void retainedMoveExpectation62(
      Map<String, Object> receipt, Map<String, Object> challenge,
      String expectedDeviceId, long now) throws IOException {
    device(expectedDeviceId);
    // Only the checks matter here; the returned copy is dropped and the receipt map is read
    // directly below.
    receipt(receipt, challenge, now);
    if (!expectedDeviceId.equals(receipt.get("deviceId"))) throw invalid();
    if ("BIND".equals(receipt.get("kind"))) {
      if (!"PERSONAL".equals(challenge.get("sourceTenantType"))
          || !receipt.get("actorAccountId").equals(receipt.get("provenanceOwnerAccountId"))
          || !receipt.get("sourceCompanyId").equals(receipt.get("provenanceOwnerAccountId"))) {
        throw invalid();
      }
    } else if (!"TRANSFER".equals(receipt.get("kind"))
        || !"ORGANIZATION".equals(challenge.get("sourceTenantType"))) {
      throw invalid();
    }
  }

  /**
   * Key sets must match exactly, and a null map also fails.
   */
  static void exact(Map<String, Object> value, Set<String> fields) throws IOException {
    if (value == null || !value.keySet().equals(fields)) throw invalid();
  }

  /**
   * Copies any Map into a frozen String-keyed map, rejecting non-Map input and non-String keys;
   * values are not checked.
   */
  static Map<String, Object> object(Object raw) throws IOException {
    if (!(raw instanceof Map<?, ?> source)) throw invalid();
    LinkedHashMap<String, Object> value = new LinkedHashMap<>();
    for (Map.Entry<?, ?> entry : source.entrySet()) {
      if (!(entry.getKey() instanceof String key)) throw invalid();
      value.put(key, entry.getValue());
    }
    return freeze(value);
  }

  /**
   * The result keeps insertion order, rejects changes, and is unaffected by later puts into the
   * argument map.
   */
  static Map<String, Object> freeze(Map<String, Object> value) {
    return Collections.unmodifiableMap(new LinkedHashMap<>(value));
  }

  /**
   * Accepts only a non-empty, single-line String of at most 2048 chars; a missing key yields null
   * and fails.
   */
  static String text(Map<String, Object> value, String field) throws IOException {
    Object raw = value.get(field);
    if (!(raw instanceof String text) || text.isEmpty() || text.length() > 2048
        || text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0) throw invalid();
    return text;
  }

  /**
   * Accepts only a boxed Long or Integer; a Short, a Double or a numeric String fails.
   */
  static long integer(Map<String, Object> value, String field) throws IOException {
    Object raw = value.get(field);
    if (!(raw instanceof Long) && !(raw instanceof Integer)) throw invalid();
    return ((Number) raw).longValue();
  }

  /**
   * The protocol value must be the String "2"; the number 2 fails.
   */
  static void protocol(Map<String, Object> value) throws IOException {
    if (!"2".equals(value.get("protocol"))) throw invalid();
  }

  /**
   * The round trip through Long.toString rejects "+5", "05" and "-0". positive sets the minimum to
   * 1, otherwise it is 0.
   */
  static long decimal(String text, boolean positive) throws IOException {
    try {
      long value = Long.parseLong(text);
      if (value < (positive ? 1L : 0L) || !Long.toString(value).equals(text)) throw invalid();
      return value;
    } catch (NumberFormatException exception) {
      throw invalid();
    }
  }

  /**
   * The round trip through UUID.toString rejects uppercase and unpadded forms that UUID.fromString
   * would otherwise accept.
   */
  static void uuid(String text) throws IOException {
    try {
      if (text == null || !UUID.fromString(text).toString().equals(text)) throw invalid();
    } catch (IllegalArgumentException exception) {
      throw invalid();
    }
  }

  /**
   * Device ids are exactly nine ASCII digits.
   */
  static void device(String value) throws IOException {
    if (value == null || !value.matches("[0-9]{9}")) throw invalid();
  }

  /**
   * Requires 32 decoded bytes whose Base64Url re-encoding equals the input, so each value has only
   * one accepted spelling.
   */
  static String hash(String text) throws IOException {
    try {
      byte[] bytes = Base64Url.decode(text);
      if (bytes.length != 32 || !Base64Url.encode(bytes).equals(text)) throw invalid();
      return text;
    } catch (IllegalArgumentException exception) {
      throw invalid();
    }
  }

  private static void kind(Map<String, Object> value) throws IOException {
    if (!Set.of("BIND", "TRANSFER").contains(text(value, "kind"))) throw invalid();
  }

  /**
   * Objects.equals counts two absent fields as equal, so the presence of a field depends on
   * earlier exact() or text() checks.
   */
  private static void same(
      Map<String, Object> left, String leftField,
      Map<String, Object> right, String rightField) throws IOException {
    if (!Objects.equals(left.get(leftField), right.get(rightField))) throw invalid();
  }

  /**
   * Every failure in this class uses this one message, so callers cannot tell which check failed.
   */
  static IOException invalid() {
    return new IOException("Exact original Host move proof and metadata required");
  }
}
