package com.dratara.app;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;

/**
 * Which published LAN endpoints of a host a controller may dial: the tcp://address:8989 strings
 * that NetworkAddress.DirectEndpoint.canonicalCandidate writes, with a private address literal.
 * Anything else is left out, so a device list can never steer a connection to a public or
 * loopback address or another port.
 */
final class DirectEndpointPolicy {
    static final int PORT = 8989;
    static final int MAX_ENDPOINTS = 8;

    private DirectEndpointPolicy() {}

    record Endpoint(InetAddress address, int port) {
        InetSocketAddress socketAddress() { return new InetSocketAddress(address, port); }
    }

    /** Null or absent gives an empty list; duplicates and entries past the eighth are dropped. */
    static List<Endpoint> fromJsonArray(JSONArray array) {
        if (array == null) return Collections.emptyList();
        Set<Endpoint> result = new LinkedHashSet<>();
        for (int i = 0; i < array.length() && result.size() < MAX_ENDPOINTS; i++) {
            Endpoint endpoint = parse(array.opt(i));
            if (endpoint != null) result.add(endpoint);
        }
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    static Endpoint parse(Object raw) {
        if (!(raw instanceof String value) || !value.startsWith("tcp://")
                || !value.endsWith(":" + PORT)) {
            return null;
        }
        String host = value.substring("tcp://".length(), value.length() - (":" + PORT).length());
        boolean v6 = host.startsWith("[") && host.endsWith("]");
        if (v6) host = host.substring(1, host.length() - 1);
        // Literals only: v4 dotted quads or bracketed v6, so parsing never asks DNS.
        if (v6 ? !host.matches("[0-9A-Fa-f:.]{2,45}") || host.indexOf(':') < 0
                : !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            return null;
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            return NetworkAddress.isDirectEndpointAddress(address) ? new Endpoint(address, PORT) : null;
        } catch (Exception invalid) {
            return null;
        }
    }
}
