package com.dratara.p2p;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Relay route of a session: a client WebSocket on the service's origin that the relay pairs with
 * the other side's socket of the same session, carrying one record per binary frame
 * (WebSocketRecords). The relay stands for the peer, so every record comes from and goes to PEER.
 */
public final class RelayWebSocketTransport implements PeerPacketTransport {
    /**
     * The one address the relay peer is known by. It is a fixed tag, never sent to: records only
     * travel over the WebSocket.
     */
    public static final InetSocketAddress PEER =
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 9);
    /** Upgrade path under the service origin; the ticket goes in the Authorization header. */
    static final String PATH = "/api/v1/relay/connect";
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int MAX_HEADER_BYTES = 8192;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Socket socket;
    private final WebSocketRecords records;

    private RelayWebSocketTransport(Socket socket, InputStream input, OutputStream output,
            boolean client) {
        this.socket = socket;
        this.records = new WebSocketRecords(input, output, client);
    }

    /**
     * The same records on a socket already joined to the peer itself (the LAN route after the
     * host's challenge), which then stands for PEER; the client side masks its frames.
     */
    public static PeerPacketTransport over(Socket socket, InputStream input, OutputStream output,
            boolean client) {
        return new RelayWebSocketTransport(socket, input, output, client);
    }

    /**
     * Opens TLS to the origin of baseUrl (plain HTTP only on loopback, as for the other service
     * clients) and upgrades to a WebSocket for this session and role, presenting the ticket.
     */
    public static PeerPacketTransport connect(String baseUrl, String sessionId,
            DirectP2pSession.Role role, String ticket) throws IOException {
        if (sessionId == null || !sessionId.matches("[A-Za-z0-9_-]{22}") || role == null
                || ticket == null || !ticket.matches("[A-Za-z0-9._~+/=-]{16,1024}")) {
            throw new IllegalArgumentException("Invalid relay session");
        }
        URI uri = URI.create(baseUrl);
        String host = uri.getHost();
        boolean tls = "https".equalsIgnoreCase(uri.getScheme());
        if (host == null || !tls && (!"http".equalsIgnoreCase(uri.getScheme()) || !loopback(host))) {
            throw new IllegalArgumentException("Relay URL must use HTTPS");
        }
        int port = uri.getPort() > 0 ? uri.getPort() : tls ? 443 : 80;
        Socket socket = tls ? tlsSocket(host, port) : new Socket(host, port);
        boolean opened = false;
        try {
            socket.setSoTimeout(15_000);
            socket.setTcpNoDelay(true);
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            String base = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("/+$", "");
            byte[] nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            String key = Base64.getEncoder().encodeToString(nonce);
            String request = "GET " + base + PATH + "?sessionId=" + sessionId + "&role="
                    + URLEncoder.encode(role.name(), StandardCharsets.UTF_8) + " HTTP/1.1\r\n"
                    + "Host: " + (host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host)
                    + (uri.getPort() > 0 ? ":" + port : "") + "\r\n"
                    + "Upgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n"
                    + "Authorization: Bearer " + ticket + "\r\n\r\n";
            output.write(request.getBytes(StandardCharsets.US_ASCII));
            output.flush();
            requireUpgrade(readHead(input), key);
            opened = true;
            return new RelayWebSocketTransport(socket, input, output, true);
        } finally {
            if (!opened) socket.close();
        }
    }

    @Override
    public void send(byte[] bytes, InetSocketAddress target) throws IOException {
        if (!PEER.equals(target)) throw new IOException("Relay peer mismatch");
        if (bytes == null || bytes.length == 0 || bytes.length > WebSocketRecords.MAX_BYTES) {
            throw new IOException("Relay record exceeds limit");
        }
        try {
            records.send(bytes);
        } catch (IOException failure) {
            close();
            throw failure;
        }
    }

    @Override
    public Received receive(int maxBytes) throws IOException {
        try {
            byte[] record = records.receive();
            if (record.length > maxBytes) throw new IOException("Relay record exceeds limit");
            return new Received(record, PEER);
        } catch (SocketTimeoutException idle) {
            throw idle;
        } catch (IOException failure) {
            close();
            throw failure;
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

    private static Socket tlsSocket(String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
        try {
            SSLParameters parameters = socket.getSSLParameters();
            // The certificate must name the host, as for HTTPS.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            socket.startHandshake();
            return socket;
        } catch (IOException | RuntimeException failure) {
            try { socket.close(); } catch (IOException suppressed) { failure.addSuppressed(suppressed); }
            throw failure;
        }
    }

    private static boolean loopback(String host) {
        return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)
                || "::1".equals(host) || "[::1]".equals(host) || "0:0:0:0:0:0:0:1".equals(host)
                || "[0:0:0:0:0:0:0:1]".equals(host);
    }

    /** Reads the response head byte by byte, so no frame byte after it is consumed. */
    private static String readHead(InputStream input) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int next = input.read();
            if (next < 0) throw new EOFException("Relay closed during upgrade");
            head.write(next);
            if (head.size() > MAX_HEADER_BYTES) throw new IOException("Relay upgrade reply too large");
            matched = next == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : next == '\r' ? 1 : 0;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    /** A 101 reply that upgrades to websocket and proves it read this request's key. */
    static void requireUpgrade(String head, String key) throws IOException {
        String[] lines = head.split("\r\n");
        String[] status = lines[0].split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("HTTP/1.1") || !"101".equals(status[1])) {
            throw new IOException("Relay refused the session: " + (status.length > 1 ? status[1] : "?"));
        }
        String accept = null;
        boolean upgrade = false;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) continue;
            String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = lines[i].substring(colon + 1).trim();
            if ("sec-websocket-accept".equals(name)) accept = value;
            if ("upgrade".equals(name)) upgrade = "websocket".equalsIgnoreCase(value);
        }
        if (!upgrade || !acceptFor(key).equals(accept)) {
            throw new IOException("Relay upgrade reply is invalid");
        }
    }

    /** RFC 6455: base64 of SHA-1 over the key and the protocol's GUID. */
    static String acceptFor(String key) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }
}
