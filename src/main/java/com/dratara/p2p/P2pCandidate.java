package com.dratara.p2p;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One UDP address a peer can be probed at, as signalling carries it:
 * {foundation, type, transport:"udp", address, port, priority}.
 */
public record P2pCandidate(String foundation, Type type, String address, int port, long priority) {
    /** ICE candidate types, written under their ICE names. */
    public enum Type {
        HOST("host"), SERVER_REFLEXIVE("srflx");

        private final String wireName;

        Type(String wireName) { this.wireName = wireName; }

        public String wireName() { return wireName; }

        /** Throws IllegalArgumentException for any name but the exact wire names. */
        public static Type fromWireName(String value) {
            for (Type type : values()) if (type.wireName.equals(value)) return type;
            throw new IllegalArgumentException("Unknown candidate type");
        }
    }

    /**
     * The address must be an IPv4 or IPv6 literal (no host name, no zone), so building the socket
     * address never asks DNS.
     */
    public P2pCandidate {
        if (foundation == null || !foundation.matches("[A-Za-z0-9+/_-]{1,32}")) {
            throw new IllegalArgumentException("Invalid candidate foundation");
        }
        if (type == null) throw new IllegalArgumentException("Candidate type is required");
        if (port < 1 || port > 65535) throw new IllegalArgumentException("Invalid candidate port");
        if (priority < 0) throw new IllegalArgumentException("Invalid candidate priority");
        literal(address);
    }

    public InetSocketAddress socketAddress() {
        return new InetSocketAddress(literal(address), port);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("foundation", foundation);
        map.put("type", type.wireName());
        map.put("transport", "udp");
        map.put("address", address);
        map.put("port", port);
        map.put("priority", priority);
        return map;
    }

    /** Reads the signalling form; anything but a UDP candidate of the right shape is refused. */
    public static P2pCandidate fromMap(Map<String, Object> map) {
        if (map == null || !"udp".equals(map.get("transport"))
                || !(map.get("foundation") instanceof String foundation)
                || !(map.get("type") instanceof String type)
                || !(map.get("address") instanceof String address)) {
            throw new IllegalArgumentException("Invalid candidate");
        }
        long port = whole(map.get("port"));
        if (port < 1 || port > 65535) throw new IllegalArgumentException("Invalid candidate port");
        return new P2pCandidate(foundation, Type.fromWireName(type), address, (int) port,
                whole(map.get("priority")));
    }

    private static long whole(Object raw) {
        if (!(raw instanceof Number number) || number.doubleValue() != number.longValue()) {
            throw new IllegalArgumentException("Invalid candidate number");
        }
        return number.longValue();
    }

    private static InetAddress literal(String address) {
        boolean v4 = address != null
                && address.matches("((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}"
                        + "(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])");
        boolean v6 = address != null && address.length() <= 45 && address.indexOf(':') >= 0
                && address.matches("[0-9A-Fa-f:.]+");
        if (!v4 && !v6) throw new IllegalArgumentException("Candidate address must be an IP literal");
        try {
            // A literal is parsed in place; getByName only asks DNS for names, refused above.
            return InetAddress.getByName(address);
        } catch (UnknownHostException invalid) {
            throw new IllegalArgumentException("Candidate address must be an IP literal", invalid);
        }
    }
}
