/*
 * Encodes and decodes unpadded base64url. Encoding packs each group of three bytes into 24 bits
 * and writes 2, 3 or 4 characters for a group of 1, 2 or 3 bytes. Decoding rejects padding, a
 * length of 1 modulo 4, unknown characters and non-zero leftover bits, so each byte array has
 * exactly one accepted encoding.
 */
package com.dratara.app;

import java.io.ByteArrayOutputStream;

/** Unpadded RFC 4648 base64url. */
final class Base64Url {
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
                    .toCharArray();

    private Base64Url() {}

    static String encode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        // Sizes the builder to ceil(4n/3) characters; for example, 2 bytes give (8+2)/3 = 3.
        StringBuilder out = new StringBuilder((bytes.length * 4 + 2) / 3);
        for (int offset = 0; offset < bytes.length; offset += 3) {
            int first = bytes[offset] & 0xff;
            int second = offset + 1 < bytes.length
                    ? bytes[offset + 1] & 0xff : 0;
            int third = offset + 2 < bytes.length
                    ? bytes[offset + 2] & 0xff : 0;
            int value = (first << 16) | (second << 8) | third;
            out.append(ALPHABET[(value >>> 18) & 0x3f]);
            out.append(ALPHABET[(value >>> 12) & 0x3f]);
            // A short final group writes only the characters that carry data: the single byte 0x66
            // gives index 25 ('Z') then 32 ('g'), so "Zg".
            if (offset + 1 < bytes.length) out.append(ALPHABET[(value >>> 6) & 0x3f]);
            if (offset + 2 < bytes.length) out.append(ALPHABET[value & 0x3f]);
        }
        return out.toString();
    }

    static byte[] decode(String value) {
        // No byte count encodes to a length of 1 modulo 4.
        if (value == null || value.isEmpty() || value.indexOf('=') >= 0
                || value.length() % 4 == 1) {
            throw new IllegalArgumentException("Invalid unpadded base64url value");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length() * 3 / 4);
        int buffer = 0, bits = 0;
        for (int i = 0; i < value.length(); i++) {
            int digit = value(value.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("Invalid unpadded base64url value");
            }
            // Only the low bits of buffer are ever read, so older bits shifting out of the int do
            // no harm.
            buffer = (buffer << 6) | digit;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >>> bits) & 0xff);
            }
        }
        // Leftover bits must be zero. After "Zg", 4 bits remain and 'g' (32) leaves them zero,
        // while "Zh" leaves 0001 and is rejected.
        if (bits > 0 && (buffer & ((1 << bits) - 1)) != 0) {
            throw new IllegalArgumentException("Invalid base64url trailing bits");
        }
        return out.toByteArray();
    }

    /**
     * Maps a character to its alphabet index, or -1 for any other character.
     */
    private static int value(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '-') return 62;
        if (c == '_') return 63;
        return -1;
    }
}
