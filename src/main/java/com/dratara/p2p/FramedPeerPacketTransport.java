/*
 * Carries relay records over an already-connected TCP socket, framing each as a two-byte
 * big-endian length followed by the payload. receive keeps its header and payload progress in
 * fields, so a read timeout is rethrown without closing and the next call resumes the same record.
 * Any other I/O error in receive closes the socket. Sends are serialized on a lock, while the
 * receive state is unsynchronized and suits a single reader.
 */
package com.dratara.p2p;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Objects;

/** Relay transport over an already-authenticated socket, framing each record with a 16-bit length. */
final class FramedPeerPacketTransport implements PeerPacketTransport {
    /**
     * Upper bound on a payload, enforced on both send and receive; it fits in the 16-bit length
     * header.
     */
    static final int MAX_RECORD_BYTES = 1464;

    private final Socket socket;
    private final InetSocketAddress peer;
    private final InputStream input;
    private final OutputStream output;
    private final byte[] header = new byte[2];
    private final Object writeLock = new Object();
    /**
     * Buffer for the record whose header has been read; null between records.
     */
    private byte[] pending;
    private int headerRead;
    private int payloadRead;

    FramedPeerPacketTransport(Socket authenticatedSocket, InetSocketAddress peer) throws IOException {
        this.socket = Objects.requireNonNull(authenticatedSocket);
        this.peer = Objects.requireNonNull(peer);
        input = socket.getInputStream();
        output = socket.getOutputStream();
        // Disables Nagle's algorithm so each small framed record is sent without being held back
        // to merge with later writes.
        socket.setTcpNoDelay(true);
    }

    @Override
    public void send(byte[] bytes, InetSocketAddress target) throws IOException {
        // Only the single configured peer can be addressed on this socket.
        if (!peer.equals(target)) throw new IOException("Relay peer mismatch");
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_RECORD_BYTES) {
            throw new IOException("Relay record exceeds limit");
        }
        synchronized (writeLock) {
            // High byte then low byte of the length; a 1000-byte record gets the header 0x03 0xE8.
            output.write(bytes.length >>> 8);
            output.write(bytes.length & 0xff);
            output.write(bytes);
            output.flush();
        }
    }

    @Override
    public Received receive(int maxBytes) throws IOException {
        try {
            while (headerRead < 2) {
                int n = input.read(header, headerRead, 2 - headerRead);
                if (n < 0) throw new EOFException("Relay disconnected");
                headerRead += n;
            }
            if (pending == null) {
                // Rebuilds the big-endian length; a header of 0x05 0xB8 gives 1464.
                int length = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
                // A zero-length or oversized record, or one larger than the caller's buffer limit,
                // is treated as a stream error and leads to the close below.
                if (length == 0 || length > MAX_RECORD_BYTES || length > maxBytes) {
                    throw new IOException("Invalid relay record length");
                }
                pending = new byte[length];
            }
            while (payloadRead < pending.length) {
                int n = input.read(pending, payloadRead, pending.length - payloadRead);
                if (n < 0) throw new EOFException("Relay disconnected mid-record");
                payloadRead += n;
            }
            byte[] result = pending;
            pending = null;
            headerRead = 0;
            payloadRead = 0;
            return new Received(result, peer);
        } catch (SocketTimeoutException timeout) {
            throw timeout;
        } catch (IOException error) {
            // Any other failure leaves the stream out of step with the framing, so the socket is
            // closed before the error is rethrown.
            close();
            throw error;
        }
    }

    @Override
    public void setReadTimeout(int milliseconds) throws IOException {
        socket.setSoTimeout(milliseconds);
    }

    @Override
    public boolean isClosed() { return socket.isClosed(); }

    @Override
    public boolean isRelay() { return true; }

    @Override
    public void close() {
        try { socket.close(); } catch (IOException ignored) { }
    }
}
