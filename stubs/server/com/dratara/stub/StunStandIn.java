/*
 * Stand-in for the outside STUN server (RFC 5389 Binding over UDP) that the signalling config
 * names. Own code, for tests and the local start: it answers each Binding request on loopback with
 * the request's source address in XOR-MAPPED-ADDRESS, as a real server on the far side of a NAT
 * would report the mapping. No authentication, no other method.
 */
package com.dratara.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public final class StunStandIn implements AutoCloseable {
    private static final int MAGIC_COOKIE = 0x2112A442;

    private final DatagramSocket socket;
    private final Thread thread;

    private StunStandIn(DatagramSocket socket) {
        this.socket = socket;
        this.thread = new Thread(this::serve, "stun-stand-in");
        thread.setDaemon(true);
    }

    /** Listens on 127.0.0.1 at port (0 picks a free one). */
    public static StunStandIn start(int port) throws IOException {
        StunStandIn server = new StunStandIn(
                new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        server.thread.start();
        return server;
    }

    public int port() { return socket.getLocalPort(); }

    public String host() { return socket.getLocalAddress().getHostAddress(); }

    public void stop() {
        socket.close();
    }

    @Override
    public void close() { stop(); }

    private void serve() {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] answer = answer(packet);
                if (answer != null) {
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException stopped) {
                // Closed by stop, or one bad send: the loop condition decides.
            }
        }
    }

    /** A Binding success for a well-formed Binding request; null for anything else. */
    private static byte[] answer(DatagramPacket packet) {
        ByteBuffer in = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
        if (packet.getLength() < 20 || in.getShort() != 0x0001
                || (in.getShort() & 0xFFFF) != packet.getLength() - 20 || in.getInt() != MAGIC_COOKIE) {
            return null;
        }
        byte[] header = new byte[16];
        ByteBuffer.wrap(header).putInt(MAGIC_COOKIE);
        System.arraycopy(packet.getData(), 8, header, 4, 12);
        byte[] address = packet.getAddress().getAddress();
        byte[] xored = new byte[address.length];
        for (int i = 0; i < address.length; i++) xored[i] = (byte) (address[i] ^ header[i]);
        int valueLength = 4 + address.length;
        ByteBuffer out = ByteBuffer.allocate(20 + 4 + valueLength);
        out.putShort((short) 0x0101).putShort((short) (4 + valueLength)).put(header);
        out.putShort((short) 0x0020).putShort((short) valueLength)
                .put((byte) 0).put((byte) (address.length == 4 ? 1 : 2))
                .putShort((short) (packet.getPort() ^ (MAGIC_COOKIE >>> 16))).put(xored);
        return out.array();
    }
}
