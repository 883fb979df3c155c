/*
 * Defines a four-message protocol for sending one file directly between peers: an offer with name,
 * length and SHA-256, ordered chunks, a completion that repeats length and digest, and a
 * cancellation. The static encode and decode methods turn each Message record into a fixed binary
 * layout and back: magic, version, type byte and a 16-byte transfer ID, then a type-specific body.
 * Record constructors validate every field, so decode rejects anything the constructors would. A
 * Receiver decodes incoming bytes, tracks a single transfer, passes accepted data to a
 * caller-supplied Sink, and checks the running SHA-256 against the offer before reporting
 * completion.
 */
package com.dratara.p2p;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/** One-at-a-time direct file session encoded as opaque messages. */
public final class DirectFileTransfer {
    /**
     * Caps each chunk payload; decode's 32,832-byte overall limit leaves room for the largest
     * chunk message: 22 header + 8 offset + 4 length + 32,768 data = 32,802 bytes.
     */
    public static final int MAX_CHUNK_BYTES = 32_768;
    /**
     * Widened to long so that length and offset checks compare without int overflow; offered
     * lengths, and offset plus chunk size, must stay within it.
     */
    public static final long MAX_FILE_BYTES = Integer.MAX_VALUE;

    /**
     * Header fields written first by encode and checked by decode; a mismatch in either rejects
     * the message before the type is read.
     */
    private static final int MAGIC = 0x46534631;
    private static final int VERSION = 1;
    /**
     * Type codes are written as the single byte after the version; decode rejects any other value.
     */
    private static final int TYPE_OFFER = 1;
    private static final int TYPE_CHUNK = 2;
    private static final int TYPE_COMPLETE = 3;
    private static final int TYPE_CANCEL = 4;
    /**
     * Used only to generate transfer IDs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Every message carries a transfer ID, which the Receiver uses to match follow-up messages to
     * the current Offer.
     */
    public sealed interface Message permits Offer, Chunk, Complete, Cancel {
        String transferId();
    }

    public record Offer(
            String transferId,
            String fileName,
            long contentLength,
            byte[] sha256) implements Message {
        /**
         * Validation happens at construction, so offers built locally and offers built by decode
         * pass the same checks; the digest is copied, so later changes to the caller's array have
         * no effect.
         */
        public Offer {
            validateTransferId(transferId);
            validateFileName(fileName);
            if (contentLength < 0 || contentLength > MAX_FILE_BYTES) {
                throw new IllegalArgumentException(
                        "File length is outside the direct-transfer limit");
            }
            sha256 = digestCopy(sha256);
        }

        /**
         * Returns a fresh copy on each call, so callers cannot change the stored digest.
         */
        public byte[] sha256() {
            return sha256.clone();
        }
    }

    /** A chunk owns a copy of its bytes; callers may reuse/zero their chunk buffer immediately. */
    public record Chunk(String transferId, long offset, byte[] data) implements Message {
        /**
         * The end check subtracts instead of adding to avoid overflow: at offset 2,147,483,600
         * with 100 bytes, 2,147,483,600 > 2,147,483,647 - 100, so the chunk is rejected. Empty and
         * oversize chunks are refused too.
         */
        public Chunk {
            validateTransferId(transferId);
            if (offset < 0
                    || data == null
                    || data.length < 1
                    || data.length > MAX_CHUNK_BYTES
                    || offset > MAX_FILE_BYTES - data.length) {
                throw new IllegalArgumentException("Invalid direct file chunk");
            }
            data = data.clone();
        }

        public byte[] data() {
            return data.clone();
        }
    }

    public record Complete(String transferId, long contentLength, byte[] sha256)
            implements Message {
        /**
         * Same length range as Offer; the Receiver additionally requires the length and digest to
         * equal the offer's.
         */
        public Complete {
            validateTransferId(transferId);
            if (contentLength < 0 || contentLength > MAX_FILE_BYTES) {
                throw new IllegalArgumentException("Invalid completed file length");
            }
            sha256 = digestCopy(sha256);
        }

        public byte[] sha256() {
            return sha256.clone();
        }
    }

    public record Cancel(String transferId, String reason) implements Message {
        /**
         * The reason must be non-blank, at most 120 characters and free of control characters;
         * encode separately limits it to 240 UTF-8 bytes.
         */
        public Cancel {
            validateTransferId(transferId);
            if (reason == null || reason.trim().isEmpty() || reason.length() > 120) {
                throw new IllegalArgumentException("Invalid file-transfer cancellation reason");
            }
            for (int i = 0; i < reason.length(); i++) {
                if (Character.isISOControl(reason.charAt(i))) {
                    throw new IllegalArgumentException(
                            "Invalid file-transfer cancellation reason");
                }
            }
        }
    }

    /** The caller must verify {@link Offer} before saving and clean/remove any file if a write or
     * digest check fails.
     */
    public interface Sink {
        /**
         * Called before the Receiver records the offer; if it throws, the earlier transfer state
         * stays in place and the offer can be sent again.
         */
        void onOffer(Offer offer) throws IOException;

        /**
         * Receives chunks in order, starting at offset 0, each beginning where the previous one
         * ended; identical resends of the last chunk are not passed on.
         */
        void write(long offset, byte[] data) throws IOException;

        /**
         * Called only after the length and SHA-256 of all written bytes have matched the offer.
         */
        void onComplete(Offer offer) throws IOException;

        /**
         * Not called again once the transfer has completed or been cancelled.
         */
        void onCancelled(String transferId, String reason) throws IOException;
    }

    /** Enforces contiguous, in-order delivery and a final SHA-256 match. */
    public static final class Receiver {
        private final Sink sink;
        /**
         * Null until the first Offer is accepted; after that, every follow-up message must carry
         * this offer's transfer ID, even once it has finished.
         */
        private Offer offer;
        /**
         * Running hash of the bytes passed to the sink, replaced for each new offer.
         */
        private MessageDigest digest;
        /**
         * Offset where the next new chunk must start, equal to the number of bytes written so far.
         */
        private long nextOffset;
        /**
         * Starts at -1, so no real chunk (offset ≥ 0) can match before one is written; this also
         * means lastChunkDigest is never compared while it is null.
         */
        private long lastOffset = -1L;
        private byte[] lastChunkDigest;
        /**
         * Set after completion or cancellation; a new Offer is allowed only when there is no offer
         * yet or this is true.
         */
        private boolean finished;

        public Receiver(Sink sink) {
            if (sink == null) throw new IllegalArgumentException("A file sink is required");
            this.sink = sink;
        }

        /**
         * Synchronized so the fields change together when messages arrive on several threads.
         * Decoding errors are thrown before any state changes.
         */
        public synchronized void accept(byte[] bytes) throws IOException {
            Message message = decode(bytes);
            if (message instanceof Offer incoming) {
                if (offer != null && !finished) {
                    throw protocol("A transfer is already active");
                }
                sink.onOffer(incoming);
                offer = incoming;
                digest = sha256Digest();
                nextOffset = 0;
                lastOffset = -1;
                lastChunkDigest = null;
                finished = false;
                return;
            }

            requireActive(message.transferId());
            if (message instanceof Chunk chunk) {
                acceptChunk(chunk);
            } else if (message instanceof Complete complete) {
                acceptComplete(complete);
            } else if (message instanceof Cancel cancel) {
                // A Cancel after completion or after an earlier cancellation is ignored rather
                // than rejected.
                if (!finished) {
                    sink.onCancelled(cancel.transferId(), cancel.reason());
                    // Set after the sink call, so if onCancelled throws, the transfer stays open.
                    finished = true;
                }
            }
        }

        private void acceptChunk(Chunk chunk) throws IOException {
            if (finished) throw protocol("The file transfer already ended");
            byte[] data = chunk.data();
            // A resend of the last chunk at the same offset is accepted without a second write, as
            // long as its bytes hash the same; any other offset must be exactly nextOffset.
            if (chunk.offset() == lastOffset) {
                if (!MessageDigest.isEqual(lastChunkDigest, DirectFileTransfer.sha256(data))) {
                    throw protocol("A duplicate file chunk did not match");
                }
                return;
            }
            if (chunk.offset() != nextOffset) {
                throw protocol("File chunks must arrive in order");
            }
            // Written as a subtraction to avoid overflow: with a 100-byte offer, nextOffset 90 and
            // 20 bytes of data, 90 > 80, so the chunk is rejected.
            if (nextOffset > offer.contentLength() - data.length) {
                throw protocol("File chunk exceeds the offered length");
            }
            // The sink gets its own copy, so changes it makes cannot alter the bytes hashed next.
            // State advances only after write returns, so a failed write leaves nextOffset
            // unchanged and the same chunk can be sent again.
            sink.write(nextOffset, data.clone());
            digest.update(data);
            lastOffset = nextOffset;
            lastChunkDigest = DirectFileTransfer.sha256(data);
            nextOffset += data.length;
        }

        private void acceptComplete(Complete complete) throws IOException {
            // The Complete must repeat the offered length and digest, and exactly that many bytes
            // must have been written. A zero-length offer can complete without any chunks.
            if (finished
                    || complete.contentLength() != offer.contentLength()
                    || nextOffset != offer.contentLength()
                    || !MessageDigest.isEqual(complete.sha256(), offer.sha256())) {
                throw protocol("File completion metadata did not match the offer");
            }
            // A copy is finished, so the running digest stays intact if completion is retried.
            byte[] actual;
            try {
                actual = ((MessageDigest) digest.clone()).digest();
            } catch (CloneNotSupportedException impossible) {
                throw new AssertionError(impossible);
            }
            if (!MessageDigest.isEqual(actual, offer.sha256())) {
                throw protocol("Transferred file failed SHA-256 verification");
            }
            // finished is set only after onComplete returns, so if it fails, the transfer stays
            // open and a repeated Complete is checked again against the intact digest.
            sink.onComplete(offer);
            finished = true;
        }

        private void requireActive(String transferId) throws IOException {
            if (offer == null || !offer.transferId().equals(transferId)) {
                throw protocol("No matching file transfer is active");
            }
        }
    }

    private DirectFileTransfer() {}

    /** Returns 128 bits of randomness encoded without padding. */
    public static String newTransferId() {
        byte[] value = new byte[16];
        RANDOM.nextBytes(value);
        return Base64Url.encode(value);
    }

    /**
     * Writes big-endian fields through DataOutputStream. The ID is converted back to its 16 raw
     * bytes for the wire. An in-memory stream cannot raise IOException, so one becomes an
     * AssertionError; an IllegalArgumentException from writeShortString still reaches the caller.
     */
    public static byte[] encode(Message message) {
        if (message == null) {
            throw new IllegalArgumentException("A file-transfer message is required");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(MAGIC);
            output.writeByte(VERSION);
            output.writeByte(type(message));
            output.write(decodeTransferId(message.transferId()));
            if (message instanceof Offer offer) {
                output.writeLong(offer.contentLength());
                // Offer body: 8-byte length, 32-byte digest, then the name with a 2-byte length
                // prefix, 42 bytes plus the name in all.
                output.write(offer.sha256());
                writeShortString(output, offer.fileName(), 255);
            } else if (message instanceof Chunk chunk) {
                byte[] data = chunk.data();
                output.writeLong(chunk.offset());
                output.writeInt(data.length);
                output.write(data);
            } else if (message instanceof Complete complete) {
                output.writeLong(complete.contentLength());
                output.write(complete.sha256());
            } else if (message instanceof Cancel cancel) {
                writeShortString(output, cancel.reason(), 240);
            }
            output.flush();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
    }

    public static Message decode(byte[] encoded) throws IOException {
        // The lower bound of 22 is the header alone. Truncated input surfaces as an IOException
        // from readFully, and constructor rejections are wrapped into ProtocolException, so
        // callers see only IOException for bad input.
        if (encoded == null || encoded.length < 22 || encoded.length > 32_832) {
            throw protocol("Invalid direct file message length");
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
            if (input.readInt() != MAGIC || input.readUnsignedByte() != VERSION) {
                throw protocol("Invalid direct file message header");
            }
            int type = input.readUnsignedByte();
            String transferId = Base64Url.encode(readExact(input, 16));
            Message result;
            if (type == TYPE_OFFER) {
                // Reads the offer body starting at byte 22, directly after the header; the
                // trailing-data check below then applies to this new stream.
                input = new DataInputStream(
                        new ByteArrayInputStream(encoded, 22, encoded.length - 22));
                long length = input.readLong();
                byte[] digest = readExact(input, 32);
                result = new Offer(transferId, readShortString(input, 255), length, digest);
            } else if (type == TYPE_CHUNK) {
                long offset = input.readLong();
                int length = input.readInt();
                // The declared length must equal exactly the bytes that remain, so a chunk message
                // cannot be padded or truncated.
                if (length < 1 || length > MAX_CHUNK_BYTES || length != input.available()) {
                    throw protocol("Invalid direct file chunk length");
                }
                result = new Chunk(transferId, offset, readExact(input, length));
            } else if (type == TYPE_COMPLETE) {
                long length = input.readLong();
                byte[] digest = readExact(input, 32);
                result = new Complete(transferId, length, digest);
            } else if (type == TYPE_CANCEL) {
                result = new Cancel(transferId, readShortString(input, 240));
            } else {
                throw protocol("Unknown direct file message type");
            }
            // Applies to every type, so extra bytes after a valid body are rejected.
            if (input.available() != 0) {
                throw protocol("Trailing direct file message data");
            }
            return result;
        } catch (IllegalArgumentException error) {
            throw protocol("Invalid direct file message", error);
        }
    }

    private static int type(Message message) {
        if (message instanceof Offer) return TYPE_OFFER;
        if (message instanceof Chunk) return TYPE_CHUNK;
        if (message instanceof Complete) return TYPE_COMPLETE;
        if (message instanceof Cancel) return TYPE_CANCEL;
        throw new IllegalArgumentException("Unknown file-transfer message");
    }

    private static void writeShortString(DataOutputStream output, String value, int maxBytes)
            throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The limit is in UTF-8 bytes, not characters, and callers pass at most 255, so the 2-byte
        // length prefix always fits.
        if (bytes.length < 1 || bytes.length > maxBytes) {
            throw new IllegalArgumentException("File-transfer text is too long");
        }
        output.writeShort(bytes.length);
        output.write(bytes);
    }

    private static String readShortString(DataInputStream input, int maxBytes) throws IOException {
        int length = input.readUnsignedShort();
        // Compared with the bytes that remain before allocating, so a bad prefix causes neither a
        // large allocation nor a partial read.
        if (length < 1 || length > maxBytes || length > input.available()) {
            throw protocol("Invalid file-transfer text length");
        }
        byte[] bytes = readExact(input, length);
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Malformed UTF-8 decodes with replacement characters, so re-encoding gives different
        // bytes and the text is rejected instead of being silently altered.
        if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
            throw protocol("Invalid UTF-8 in file-transfer text");
        }
        return value;
    }

    private static void validateFileName(String value) {
        // A name must be a single non-blank component: at most 128 characters and 255 UTF-8 bytes
        // (the wire limit), not . or .., and free of slashes, backslashes, colons and control
        // characters.
        if (value == null
                || value.trim().isEmpty()
                || value.length() > 128
                || value.equals(".")
                || value.equals("..")
                || value.getBytes(StandardCharsets.UTF_8).length > 255) {
            throw new IllegalArgumentException("Invalid file name");
        }
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character == '/'
                    || character == '\\'
                    || character == ':'
                    || Character.isISOControl(character)) {
                throw new IllegalArgumentException("Invalid file name");
            }
        }
    }

    private static void validateTransferId(String value) {
        decodeTransferId(value);
    }

    private static byte[] readExact(DataInputStream input, int length) throws IOException {
        byte[] value = new byte[length];
        // readFully throws EOFException when fewer bytes remain, and decode passes it on as an
        // IOException.
        input.readFully(value);
        return value;
    }

    private static byte[] decodeTransferId(String value) {
        try {
            // 22 characters carry 132 bits, enough for the 128-bit ID; the decoded length is still
            // checked.
            if (value == null || !value.matches("[A-Za-z0-9_-]{22}")) {
                throw new IllegalArgumentException();
            }
            byte[] decoded = Base64Url.decode(value);
            if (decoded.length != 16) throw new IllegalArgumentException();
            return decoded;
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid file transfer ID", error);
        }
    }

    private static byte[] digestCopy(byte[] value) {
        // Requires exactly 32 bytes, the SHA-256 output size, and stores a copy.
        if (value == null || value.length != 32) {
            throw new IllegalArgumentException("A SHA-256 digest is required");
        }
        return value.clone();
    }

    public static byte[] sha256(byte[] value) {
        // Uses a new MessageDigest on each call, so concurrent callers share no hashing state.
        return sha256Digest().digest(value);
    }

    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private static ProtocolException protocol(String message) {
        return new ProtocolException(message);
    }

    private static ProtocolException protocol(String message, Throwable cause) {
        return new ProtocolException(message, cause);
    }

    /**
     * Extends IOException, so protocol violations travel through the same throws clauses as sink
     * failures.
     */
    public static final class ProtocolException extends IOException {
        ProtocolException(String message) {
            super(message);
        }

        ProtocolException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
