/*
 * Carries datagram records as single unfragmented WebSocket frames over raw streams. send writes
 * one binary frame, masked with a fresh random key when this side is the client, and receive
 * returns the payload of the next binary frame. receive keeps its partial header and payload in
 * fields and resets them only after a whole frame, so a read that throws midway, such as a
 * timeout, lets the next call resume. Ping frames are answered with a pong carrying the same
 * payload, pongs are skipped, and a close frame ends the stream with EOFException.
 */
package com.dratara.p2p;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/** One binary WebSocket frame per datagram record; the client side masks its frames. */
public final class WebSocketRecords {
    public static final int MAX_BYTES = 1464;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final InputStream input;
    private final OutputStream output;
    private final boolean client;
    /**
     * At most 8 header bytes: 2 base bytes, 2 extended-length bytes and 4 mask bytes.
     */
    private final byte[] header = new byte[8];
    private int headerCount;
    /**
     * Header bytes required so far; starts at 2 and grows once the length form and masking are
     * known.
     */
    private int needed = 2;
    private int maskOffset;
    private int length;
    private int opcode;
    private byte[] payload;
    private int payloadCount;

    public WebSocketRecords(InputStream input, OutputStream output, boolean client) {
        this.input = input; this.output = output; this.client = client;
    }

    public synchronized void send(byte[] data) throws IOException { write(0x2, data); }

    private synchronized void write(int op, byte[] data) throws IOException {
        // Data frames may carry up to 1464 bytes; control frames (opcode 8 and up) at most 125.
        if (data.length > MAX_BYTES || op >= 0x8 && data.length > 125) {
            throw new IOException("Frame too large");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(data.length + 8);
        frame.write(0x80 | op);
        int masked = client ? 0x80 : 0;
        // Example: 1464 bytes does not fit the 7-bit form, so 126 is followed by the length as two
        // big-endian bytes, 0x05 0xB8.
        if (data.length < 126) frame.write(masked | data.length);
        else {
            frame.write(masked | 126);
            frame.write(data.length >>> 8);
            frame.write(data.length);
        }
        byte[] mask = new byte[4];
        if (client) {
            RANDOM.nextBytes(mask);
            frame.write(mask);
        }
        // Each payload byte is XORed with mask byte i mod 4; the server side XORs with 0, which
        // leaves it unchanged.
        for (int i = 0; i < data.length; i++) frame.write(data[i] ^ (client ? mask[i & 3] : 0));
        // The whole frame goes out in one write and is flushed under the lock, so concurrent sends
        // do not interleave.
        output.write(frame.toByteArray());
        output.flush();
    }

    public byte[] receive() throws IOException {
        while (true) {
            while (headerCount < needed) {
                int read = input.read(header, headerCount, needed - headerCount);
                if (read < 0) throw new EOFException("Relay closed");
                headerCount += read;
            }
            if (payload == null) {
                // FIN must be set and reserved bits clear; the mask bit must be set on frames a
                // server receives and clear on frames a client receives.
                if ((header[0] & 0xF0) != 0x80 || ((header[1] & 0x80) != 0) == client) {
                    throw new IOException("Invalid WebSocket flags or masking");
                }
                opcode = header[0] & 0x0F;
                if (opcode != 0x2 && opcode != 0x8 && opcode != 0x9 && opcode != 0xA) {
                    throw new IOException("Unsupported WebSocket opcode");
                }
                int shortLength = header[1] & 0x7F;
                if (shortLength == 127) throw new IOException("Oversized WebSocket record");
                // Extended-length frames put the mask key after 4 header bytes; short frames put
                // it after 2.
                maskOffset = shortLength == 126 ? 4 : 2;
                needed = maskOffset + (client ? 0 : 4);
                // Parsing reruns after the extra header bytes arrive; it reads only bytes 0 and 1
                // before this point, so repeating it is harmless.
                if (headerCount < needed) continue;
                length = shortLength == 126
                        ? ((header[2] & 0xFF) << 8) | (header[3] & 0xFF)
                        : shortLength;
                // Rejects records over 1464 bytes, control frames over 125 bytes or in extended
                // form, extended lengths below 126, and empty binary frames.
                if (length > MAX_BYTES
                        || opcode >= 8 && (shortLength == 126 || length > 125)
                        || shortLength == 126 && length < 126
                        || opcode == 2 && length == 0) {
                    throw new IOException("Invalid WebSocket length");
                }
                payload = new byte[length];
            }
            while (payloadCount < length) {
                int read = input.read(payload, payloadCount, length - payloadCount);
                if (read < 0) throw new EOFException("Relay closed mid-record");
                payloadCount += read;
            }
            byte[] data = payload;
            if (!client) {
                // The server side unmasks in place with the key read from the header.
                for (int i = 0; i < length; i++) data[i] ^= header[maskOffset + (i & 3)];
            }
            payload = null;
            headerCount = 0;
            needed = 2;
            payloadCount = 0;
            if (opcode == 0x8) throw new EOFException("Relay peer closed");
            // The pong echoes the ping payload; a ping with more than 125 bytes is already
            // rejected by the length check.
            if (opcode == 0x9) { write(0xA, data); continue; }
            if (opcode == 0xA) continue;
            return data;
        }
    }
}
