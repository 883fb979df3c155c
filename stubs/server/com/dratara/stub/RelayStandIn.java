/*
 * Stand-in for the outside WebSocket relay that pairs the two sides of a session when the direct
 * path fails. Own code, for tests and the local start. It serves plain HTTP/1.1 on loopback:
 * GET /api/v1/relay/connect?sessionId=<id>&role=CONTROLLER|HOST with "Authorization: Bearer
 * <ticket>", where the ticket must be one that issueTicket handed out for that session and role
 * (the backend stand-in's /api/v1/relay/ticket calls it); each ticket opens one socket. After the
 * RFC 6455 upgrade it forwards every binary record (the project's WebSocketRecords framing)
 * unchanged to the other role's socket of the same session, dropping records while that side is
 * absent. When one side leaves, the other is closed.
 */
package com.dratara.stub;

import com.dratara.p2p.WebSocketRecords;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RelayStandIn implements AutoCloseable {
    public static final String PATH = "/api/v1/relay/connect";
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket server;
    /** ticket to "sessionId|role", removed when used. */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    /** "sessionId|role" to that side's open relay socket. */
    private final Map<String, Side> sides = new ConcurrentHashMap<>();

    private RelayStandIn(ServerSocket server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1 at port (0 picks a free one). */
    public static RelayStandIn start(int port) throws IOException {
        RelayStandIn relay = new RelayStandIn(new ServerSocket());
        relay.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(relay::acceptLoop, "relay-stand-in").start();
        return relay;
    }

    public int port() { return server.getLocalPort(); }

    /** The origin a client's baseUrl names, e.g. http://127.0.0.1:40123. */
    public String origin() { return "http://127.0.0.1:" + port(); }

    /** A one-use ticket for one side (CONTROLLER or HOST) of one session. */
    public String issueTicket(String sessionId, String role) {
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        tickets.put(ticket, sessionId + "|" + role);
        return ticket;
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        for (Side side : sides.values()) side.close();
    }

    @Override
    public void close() { stop(); }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                daemon(() -> accept(socket), "relay-stand-in-side").start();
            } catch (IOException stopped) {
                // Closed by stop.
            }
        }
    }

    /** Serves one freshly accepted connection: the upgrade, then forwarding until it ends. */
    public void accept(Socket socket) {
        accept(socket, null);
    }

    /**
     * The same for a connection whose request head (up to the blank line) another server has
     * already read, e.g. the backend stand-in routing its relay path here.
     */
    public void accept(Socket socket, String requestHead) {
        Side side = null;
        try {
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            String[] head = (requestHead != null ? requestHead : readHead(input)).split("\r\n");
            String[] request = head[0].split(" ");
            Map<String, String> headers = headers(head);
            String binding = request.length == 3 && "GET".equals(request[0])
                    ? binding(request[1]) : null;
            String authorization = headers.getOrDefault("authorization", "");
            String ticket = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            String key = headers.get("sec-websocket-key");
            if (binding == null || key == null
                    || !"websocket".equalsIgnoreCase(headers.get("upgrade"))
                    || !tickets.remove(ticket, binding)) {
                refuse(output);
                return;
            }
            upgrade(output, key);
            side = new Side(socket, new WebSocketRecords(input, output, false), binding);
            Side previous = sides.put(binding, side);
            if (previous != null) previous.close();
            String session = binding.substring(0, binding.indexOf('|'));
            String other = session + "|" + (binding.endsWith("|HOST") ? "CONTROLLER" : "HOST");
            while (true) {
                byte[] record = side.records.receive();
                Side peer = sides.get(other);
                if (peer != null) peer.send(record);
            }
        } catch (IOException ended) {
            // The side left; its peer goes with it.
        } finally {
            if (side != null) {
                sides.remove(side.binding, side);
                String session = side.binding.substring(0, side.binding.indexOf('|'));
                Side peer = sides.get(session + "|"
                        + (side.binding.endsWith("|HOST") ? "CONTROLLER" : "HOST"));
                if (peer != null) peer.close();
            }
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** "sessionId|role" from the upgrade target, or null when it is not the relay path. */
    private static String binding(String target) {
        int query = target.indexOf('?');
        if (query < 0 || !target.substring(0, query).endsWith(PATH)) return null;
        Map<String, String> parameters = new HashMap<>();
        for (String pair : target.substring(query + 1).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) parameters.put(pair.substring(0, equals),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String session = parameters.get("sessionId");
        String role = parameters.get("role");
        if (session == null || !session.matches("[A-Za-z0-9_-]{22}")
                || !"HOST".equals(role) && !"CONTROLLER".equals(role)) {
            return null;
        }
        return session + "|" + role;
    }

    private static String readHead(InputStream input) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (head.size() < 8192) {
            int next = input.read();
            if (next < 0) throw new IOException("Closed during upgrade");
            head.write(next);
            if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                return head.toString(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IOException("Upgrade request too large");
    }

    /** The request head's header fields (the lines after the request line), by lower-case name. */
    static Map<String, String> headers(String[] head) {
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < head.length; i++) {
            int colon = head[i].indexOf(':');
            if (colon > 0) headers.put(head[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                    head[i].substring(colon + 1).trim());
        }
        return headers;
    }

    /** Refuses a WebSocket upgrade. */
    static void refuse(OutputStream output) throws IOException {
        output.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                .getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    /** Accepts the WebSocket upgrade that sent this key. */
    static void upgrade(OutputStream output, String key) throws IOException {
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + acceptFor(key) + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    private static String acceptFor(String key) throws IOException {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception unavailable) {
            throw new IOException(unavailable);
        }
    }

    private static Thread daemon(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }

    /** One upgraded socket; sends are serialised by WebSocketRecords. */
    private static final class Side {
        final Socket socket;
        final WebSocketRecords records;
        final String binding;

        Side(Socket socket, WebSocketRecords records, String binding) {
            this.socket = socket;
            this.records = records;
            this.binding = binding;
        }

        void send(byte[] record) {
            try {
                records.send(record);
            } catch (IOException gone) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }
}
