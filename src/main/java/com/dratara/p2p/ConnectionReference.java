/*
 * Turns a session ID into a short, stable display reference: the SHA-256 hash of the ID, cut to
 * its first 12 bytes and written as 24 lowercase hex characters.
 */
package com.dratara.p2p;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** User-safe connection reference that never exposes the session ID. */
public final class ConnectionReference {
  private ConnectionReference() {}

  public static String of(String sessionId) {
    // Only exactly 22 characters from letters, digits, underscore and hyphen are hashed; null or
    // any other input yields the literal "none".
    if (sessionId == null || !sessionId.matches("[A-Za-z0-9_-]{22}")) return "none";
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(sessionId.getBytes(StandardCharsets.US_ASCII));
      StringBuilder result = new StringBuilder(24);
      for (int i = 0; i < 12; i++) {
        // Writes the high nibble, then the low nibble. Masking with 15 discards the sign bits that
        // a negative byte carries.
        result.append(Character.forDigit((digest[i] >>> 4) & 15, 16))
            .append(Character.forDigit(digest[i] & 15, 16));
      }
      return result.toString();
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
