/*
 * Carries a peer session's packets as raw UDP datagrams over one socket the caller hands in, and
 * this transport then owns it: close closes that socket and isClosed reports on it. A timeout set
 * through setReadTimeout applies to every later receive, which then throws once that time passes
 * with nothing arrived; zero waits without limit.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Objects;

/**
 * Direct UDP carrier over the gatherer's socket, so the NAT mapping that STUN saw is the one the
 * session probes through.
 */
final class UdpPeerPacketTransport implements PeerPacketTransport {
    private final DatagramSocket socket;

    UdpPeerPacketTransport(DatagramSocket socket) {
        this.socket = Objects.requireNonNull(socket);
    }

    @Override
    public void send(byte[] bytes, InetSocketAddress target) throws IOException {
        socket.send(new DatagramPacket(bytes, bytes.length, target));
    }

    @Override
    public Received receive(int maxBytes) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[maxBytes], maxBytes);
        socket.receive(packet);
        // Copying only up to getLength drops the unused tail of the buffer: a 20-byte datagram
        // read into a 1500-byte buffer yields 20 bytes.
        return new Received(Arrays.copyOf(packet.getData(), packet.getLength()),
                (InetSocketAddress) packet.getSocketAddress());
    }

    @Override
    public void setReadTimeout(int milliseconds) throws IOException {
        socket.setSoTimeout(milliseconds);
    }

    @Override
    public boolean isClosed() { return socket.isClosed(); }

    @Override
    public boolean isRelay() { return false; }

    @Override
    public void close() { socket.close(); }
}
