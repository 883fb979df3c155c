package com.dratara.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Opens the UDP socket of one direct attempt and learns its candidates: the local addresses, and
 * the public mapping that an RFC 5389 Binding request to the STUN server reports. The session goes
 * on over the same socket, so the NAT mapping STUN saw is the one the peer probes.
 */
public final class StunCandidateGatherer implements AutoCloseable {
    private static final int MAX_CANDIDATES = 8;
    private static final int BINDING_REQUEST = 0x0001;
    private static final int BINDING_SUCCESS = 0x0101;
    private static final int MAGIC_COOKIE = 0x2112A442;
    private static final int MAPPED_ADDRESS = 0x0001;
    private static final int XOR_MAPPED_ADDRESS = 0x0020;
    /** Retransmissions of the request, in ms after the first send, within the timeout. */
    private static final long[] RETRANSMIT_MILLIS = {500, 1_500, 3_500, 7_500};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final DatagramSocket socket;
    private final List<P2pCandidate> candidates;

    private StunCandidateGatherer(DatagramSocket socket, List<P2pCandidate> candidates) {
        this.socket = socket;
        this.candidates = Collections.unmodifiableList(candidates);
    }

    /**
     * Binds an ephemeral UDP port and asks the STUN server for its mapping. A server that does not
     * answer in time leaves only the local candidates; IOException comes only when no socket can
     * be opened or no candidate at all was found.
     */
    public static StunCandidateGatherer gather(String stunHost, int stunPort, int timeoutMillis)
            throws IOException {
        if (stunHost == null || stunPort < 1 || stunPort > 65535 || timeoutMillis < 1) {
            throw new IllegalArgumentException("Invalid STUN server");
        }
        DatagramSocket socket = new DatagramSocket();
        boolean kept = false;
        try {
            InetAddress serverAddress = null;
            try {
                serverAddress = InetAddress.getByName(stunHost);
            } catch (IOException unresolved) {
                // Without the server's address only the local candidates remain.
            }
            InetSocketAddress server = serverAddress == null ? null
                    : new InetSocketAddress(serverAddress, stunPort);
            List<P2pCandidate> found = new ArrayList<>();
            for (InetAddress local : localAddresses(serverAddress)) {
                if (found.size() == MAX_CANDIDATES - 1) break;
                found.add(new P2pCandidate("host" + found.size(), P2pCandidate.Type.HOST,
                        literal(local), socket.getLocalPort(), priority(126, local)));
            }
            InetSocketAddress mapped = null;
            if (server != null) {
                try {
                    mapped = bindingRequest(socket, server, timeoutMillis);
                } catch (IOException unreachable) {
                    // No way to the server; the local candidates remain.
                }
            }
            if (mapped != null) {
                found.add(new P2pCandidate("srflx", P2pCandidate.Type.SERVER_REFLEXIVE,
                        literal(mapped.getAddress()), mapped.getPort(),
                        priority(100, mapped.getAddress())));
            }
            if (found.isEmpty()) throw new IOException("No direct candidate was found");
            socket.setSoTimeout(0);
            kept = true;
            return new StunCandidateGatherer(socket, found);
        } finally {
            if (!kept) socket.close();
        }
    }

    public List<P2pCandidate> candidates() { return candidates; }

    public DatagramSocket socket() { return socket; }

    /** True when a candidate carries a public address, one reachable from the internet. */
    public boolean hasInternetCandidate() {
        for (P2pCandidate candidate : candidates) {
            if (isPublic(candidate.socketAddress().getAddress())) return true;
        }
        return false;
    }

    @Override
    public void close() { socket.close(); }

    /**
     * Sends a Binding request and waits for the matching success answer from the server, sending
     * again on the RFC's doubling schedule. Returns null when none came before the timeout.
     */
    static InetSocketAddress bindingRequest(DatagramSocket socket, InetSocketAddress server,
            int timeoutMillis) throws IOException {
        byte[] transaction = new byte[12];
        RANDOM.nextBytes(transaction);
        byte[] request = ByteBuffer.allocate(20).putShort((short) BINDING_REQUEST).putShort((short) 0)
                .putInt(MAGIC_COOKIE).put(transaction).array();
        long start = System.nanoTime();
        long deadline = start + timeoutMillis * 1_000_000L;
        int sent = 0;
        byte[] buffer = new byte[1500];
        while (true) {
            long now = System.nanoTime();
            if (now >= deadline) return null;
            long elapsedMillis = (now - start) / 1_000_000L;
            if (sent == 0 || sent <= RETRANSMIT_MILLIS.length && elapsedMillis >= RETRANSMIT_MILLIS[sent - 1]) {
                socket.send(new DatagramPacket(request, request.length, server));
                sent++;
            }
            long nextSend = sent <= RETRANSMIT_MILLIS.length ? start + RETRANSMIT_MILLIS[sent - 1] * 1_000_000L
                    : deadline;
            long wait = Math.max(1L, (Math.min(deadline, nextSend) - System.nanoTime()) / 1_000_000L);
            socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, wait));
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException idle) {
                continue;
            }
            if (!server.equals(packet.getSocketAddress())) continue;
            InetSocketAddress mapped = parseSuccess(
                    Arrays.copyOf(packet.getData(), packet.getLength()), transaction);
            if (mapped != null) return mapped;
        }
    }

    /**
     * Reads a Binding success answer for this transaction: XOR-MAPPED-ADDRESS, or the older
     * MAPPED-ADDRESS when only that is present. Anything else yields null.
     */
    static InetSocketAddress parseSuccess(byte[] packet, byte[] transaction) {
        if (packet.length < 20) return null;
        ByteBuffer in = ByteBuffer.wrap(packet);
        int type = in.getShort() & 0xFFFF;
        int length = in.getShort() & 0xFFFF;
        if (type != BINDING_SUCCESS || in.getInt() != MAGIC_COOKIE || length != packet.length - 20
                || !Arrays.equals(transaction, Arrays.copyOfRange(packet, 8, 20))) {
            return null;
        }
        in.position(20);
        InetSocketAddress plain = null;
        while (in.remaining() >= 4) {
            int attribute = in.getShort() & 0xFFFF;
            int size = in.getShort() & 0xFFFF;
            if (size > in.remaining()) return null;
            byte[] value = new byte[size];
            in.get(value);
            // Attributes are padded to four bytes.
            in.position(Math.min(in.limit(), in.position() + ((4 - size % 4) % 4)));
            if (attribute == XOR_MAPPED_ADDRESS) {
                InetSocketAddress xored = address(value, Arrays.copyOfRange(packet, 4, 20));
                if (xored != null) return xored;
            } else if (attribute == MAPPED_ADDRESS && plain == null) {
                plain = address(value, null);
            }
        }
        return plain;
    }

    /** Decodes an address attribute; xor holds the cookie and transaction for XOR-MAPPED. */
    private static InetSocketAddress address(byte[] value, byte[] xor) {
        if (value.length < 8) return null;
        int family = value[1];
        int addressBytes = family == 1 ? 4 : family == 2 ? 16 : -1;
        if (addressBytes < 0 || value.length != 4 + addressBytes) return null;
        int port = ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
        byte[] raw = Arrays.copyOfRange(value, 4, 4 + addressBytes);
        if (xor != null) {
            port ^= (MAGIC_COOKIE >>> 16);
            for (int i = 0; i < raw.length; i++) raw[i] ^= xor[i];
        }
        if (port < 1) return null;
        try {
            return new InetSocketAddress(InetAddress.getByAddress(raw), port);
        } catch (IOException invalid) {
            return null;
        }
    }

    /**
     * The addresses this socket can be reached at. The source address of the route to the STUN
     * server comes first; when that route is loopback the server runs on this machine, and only
     * the loopback address is offered.
     */
    private static List<InetAddress> localAddresses(InetAddress server) {
        List<InetAddress> result = new ArrayList<>();
        try (DatagramSocket route = new DatagramSocket()) {
            // Connecting a UDP socket only picks the route; nothing is sent.
            route.connect(server, 9);
            InetAddress routed = route.getLocalAddress();
            if (routed != null && routed.isLoopbackAddress()) return List.of(routed);
            if (routed != null && usable(routed)) result.add(routed);
        } catch (IOException | RuntimeException unreachable) {
            // No route now; the interfaces below may still have addresses.
        }
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (usable(address) && !result.contains(address)) result.add(address);
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Keep what was learned.
        }
        return result;
    }

    private static boolean usable(InetAddress address) {
        return !address.isAnyLocalAddress() && !address.isLoopbackAddress()
                && !address.isLinkLocalAddress() && !address.isMulticastAddress();
    }

    /** Public means routable on the internet: no loopback, private, shared (100.64/10) or ULA range. */
    static boolean isPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return !((bytes[0] & 0xFF) == 100 && (bytes[1] & 0xC0) == 64) && (bytes[0] & 0xFF) != 0;
        }
        return address instanceof Inet6Address && (bytes[0] & 0xFE) != 0xFC;
    }

    /** The address as a literal without an IPv6 zone. */
    private static String literal(InetAddress address) {
        String text = address.getHostAddress();
        int zone = text.indexOf('%');
        return zone < 0 ? text : text.substring(0, zone);
    }

    /** ICE's priority formula for component 1: type preference, then IPv4 before IPv6. */
    private static long priority(int typePreference, InetAddress address) {
        int localPreference = address instanceof Inet4Address ? 65535 : 65000;
        return ((long) typePreference << 24) + ((long) localPreference << 8) + 255;
    }
}
