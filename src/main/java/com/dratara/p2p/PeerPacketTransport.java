package com.dratara.p2p;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Datagram-like carrier of session records: a UDP socket, or a relay that stands for one peer. */
public interface PeerPacketTransport {
    void send(byte[] bytes, InetSocketAddress target) throws IOException;

    /**
     * Returns the next record of at most maxBytes. A read timeout throws SocketTimeoutException,
     * which the session's receive loop treats as idle; any other IOException ends the session.
     */
    Received receive(int maxBytes) throws IOException;

    void setReadTimeout(int milliseconds) throws IOException;

    boolean isClosed();

    /** True when records travel through a relay rather than straight to the peer. */
    boolean isRelay();

    void close();

    /** One record and the address it came from. */
    record Received(byte[] bytes, InetSocketAddress source) {}
}
