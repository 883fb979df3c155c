/*
 * Holds one validated lease and checks it against an expected binding and the current time. The
 * compact constructor rejects malformed identifiers, parse builds a lease from a decoded map and
 * wraps every runtime failure in a GeneralSecurityException, and remainingAt bounds how far ahead
 * of a given time the expiry may lie.
 */
package com.dratara.p2p;

import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;

/** Time-limited authority for one exact controller/host/account session binding. */
public record SessionSecurityLease(
    String id,
    String accountId,
    String deviceId,
    String controllerKeyHash,
    String hostNonce,
    long authorizationVersion,
    long expiresAt) {
  /**
   * Largest lifetime remainingAt returns; expiries up to CLOCK_SKEW_MILLIS beyond it still pass
   * but are capped.
   */
  public static final long MAX_MILLIS = 300_000L;
  public static final long SETUP_MAX_MILLIS = 60_000L;
  /** Extra tolerance for wall-clock skew when checking a lease lifetime. */
  public static final long CLOCK_SKEW_MILLIS = 30_000L;

  public SessionSecurityLease {
    // Ids must equal UUID's own lowercase text exactly, the device id nine ASCII digits, and both
    // 32-byte values the exact text Base64Url re-encodes from them.
    if (!canonicalUuid(id)
        || !canonicalUuid(accountId)
        || deviceId == null || !deviceId.matches("[0-9]{9}")
        || !canonicalBytes32(controllerKeyHash)
        || !canonicalBytes32(hostNonce)
        || authorizationVersion < 1
        || expiresAt <= 0) {
      throw new IllegalArgumentException("Session security lease identity is invalid");
    }
  }

  public static SessionSecurityLease parse(
      Map<String, Object> value,
      String expectedAccount,
      String expectedDevice,
      String expectedKey,
      String expectedNonce,
      long expectedVersion,
      long now)
      throws GeneralSecurityException {
    try {
      // Only protocol 1 passes; a field of the wrong type fails its cast or integer, and every
      // such RuntimeException becomes a GeneralSecurityException with the cause kept.
      if (value == null || integer(value.get("protocol")) != 1) {
        throw new IllegalArgumentException();
      }
      SessionSecurityLease lease =
          new SessionSecurityLease(
              (String) value.get("id"),
              (String) value.get("accountId"),
              (String) value.get("deviceId"),
              (String) value.get("controllerKeyHash"),
              (String) value.get("hostNonce"),
              integer(value.get("authorizationVersion")),
              integer(value.get("expiresAt")));
      // Every field except id and expiresAt must equal what the caller expects.
      if (!lease.accountId.equals(expectedAccount)
          || !lease.deviceId.equals(expectedDevice)
          || !lease.controllerKeyHash.equals(expectedKey)
          || !lease.hostNonce.equals(expectedNonce)
          || lease.authorizationVersion != expectedVersion) {
        throw new IllegalArgumentException();
      }
      // Called only so that an expiry out of range at now throws.
      lease.remainingAt(now);
      return lease;
    } catch (RuntimeException invalid) {
      throw new GeneralSecurityException("Session security lease is invalid", invalid);
    }
  }

  public boolean sameBinding(SessionSecurityLease other) {
    // expiresAt is left out, so a renewal that changes only the expiry still matches.
    return other != null
        && id.equals(other.id)
        && accountId.equals(other.accountId)
        && deviceId.equals(other.deviceId)
        && controllerKeyHash.equals(other.controllerKeyHash)
        && hostNonce.equals(other.hostNonce)
        && authorizationVersion == other.authorizationVersion;
  }

  public long remainingAt(long now) {
    // subtractExact throws on overflow instead of wrapping; expiresAt = now + 320000 passes the
    // 330000 limit and returns 300000, while now + 340000 or any past expiry throws.
    long remaining = Math.subtractExact(expiresAt, now);
    if (remaining <= 0 || remaining > MAX_MILLIS + CLOCK_SKEW_MILLIS) {
      throw new IllegalArgumentException("Invalid security lease lifetime");
    }
    return Math.min(remaining, MAX_MILLIS);
  }

  private static long integer(Object value) {
    if (!(value instanceof Number numeric)) {
      throw new IllegalArgumentException("Numeric lease field required");
    }
    // Requires an integral value within long range: 5.0 gives 5, while 5.5, NaN or 1e20 throw.
    return new BigDecimal(numeric.toString()).longValueExact();
  }

  private static boolean canonicalUuid(String value) {
    if (value == null) {
      return false;
    }
    try {
      return UUID.fromString(value).toString().equals(value);
    } catch (IllegalArgumentException invalid) {
      return false;
    }
  }

  private static boolean canonicalBytes32(String value) {
    // Only 43-character URL-safe text is tried, and the re-encoding comparison rejects any
    // spelling the encoder would not itself produce.
    if (value == null || !value.matches("[A-Za-z0-9_-]{43}")) {
      return false;
    }
    try {
      byte[] decoded = Base64Url.decode(value);
      return decoded.length == 32 && Base64Url.encode(decoded).equals(value);
    } catch (IllegalArgumentException invalid) {
      return false;
    }
  }
}
