/*
 * Converts bytes to unpadded base64url text and back. Encoding packs three bytes into four
 * characters and writes two or three characters for a trailing one or two bytes. Decoding accepts
 * only text that encode would produce for the decoded bytes.
 */
package com.dratara.p2p;

import java.io.ByteArrayOutputStream;

/** Strict unpadded base64url codec. */
final class Base64Url {
  private static final char[] ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

  private Base64Url() {}

  static String encode(byte[] value) {
    if (value == null) throw new IllegalArgumentException("Base64url input is required");
    // Four characters per three bytes, rounded up, is exactly the unpadded output length.
    StringBuilder out = new StringBuilder((value.length * 4 + 2) / 3);
    int i = 0;
    for (; i + 3 <= value.length; i += 3) {
      int bits = ((value[i] & 0xff) << 16) | ((value[i + 1] & 0xff) << 8)
          | (value[i + 2] & 0xff);
      out.append(ALPHABET[(bits >>> 18) & 0x3f]);
      out.append(ALPHABET[(bits >>> 12) & 0x3f]);
      out.append(ALPHABET[(bits >>> 6) & 0x3f]);
      out.append(ALPHABET[bits & 0x3f]);
    }
    int remaining = value.length - i;
    // A leftover byte 0xFF gives bits 0xFF0, which emits index 63 '_' then index 48 'w'; the low
    // four bits are zero filler.
    if (remaining == 1) {
      int bits = (value[i] & 0xff) << 4;
      out.append(ALPHABET[(bits >>> 6) & 0x3f]);
      out.append(ALPHABET[bits & 0x3f]);
    } else if (remaining == 2) {
      int bits = ((value[i] & 0xff) << 10) | ((value[i + 1] & 0xff) << 2);
      out.append(ALPHABET[(bits >>> 12) & 0x3f]);
      out.append(ALPHABET[(bits >>> 6) & 0x3f]);
      out.append(ALPHABET[bits & 0x3f]);
    }
    return out.toString();
  }

  static byte[] decode(String value) {
    // A length of 1 mod 4 leaves only six bits in the final group, too few for a byte, so it can
    // never be valid.
    if (value == null || (value.length() & 3) == 1) {
      throw new IllegalArgumentException("Invalid unpadded base64url value");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(value.length() * 3 / 4);
    int buffer = 0;
    int bits = 0;
    for (int i = 0; i < value.length(); i++) {
      int decoded = decodeCharacter(value.charAt(i));
      if (decoded < 0) throw new IllegalArgumentException("Invalid unpadded base64url value");
      buffer = (buffer << 6) | decoded;
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        out.write((buffer >>> bits) & 0xff);
        // After writing a byte, only the bits not yet consumed are kept, so buffer stays below 1
        // << bits.
        buffer &= bits == 0 ? 0 : (1 << bits) - 1;
      }
    }
    // Leftover filler bits must be zero; two characters carry 12 bits, and the last four must be
    // clear.
    if (buffer != 0) {
      throw new IllegalArgumentException("Non-canonical unpadded base64url value");
    }
    byte[] result = out.toByteArray();
    // Re-encoding and comparing is a final check that the input is the single canonical form of
    // the result.
    if (!encode(result).equals(value)) {
      throw new IllegalArgumentException("Non-canonical unpadded base64url value");
    }
    return result;
  }

  private static int decodeCharacter(char value) {
    if (value >= 'A' && value <= 'Z') return value - 'A';
    if (value >= 'a' && value <= 'z') return value - 'a' + 26;
    if (value >= '0' && value <= '9') return value - '0' + 52;
    if (value == '-') return 62;
    if (value == '_') return 63;
    return -1;
  }
}
