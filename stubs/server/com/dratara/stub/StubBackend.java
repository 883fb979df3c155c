/*
 * Stand-in for the app's backend (the origin named by BuildConfig.PORTAL_BASE_URL, setting
 * "dratara.portal"): a small in-memory HTTPS server on loopback with the self-signed certificate
 * kept in stubs/backend.p12 (the client JVM trusts stubs/backend-trust.p12 through
 * javax.net.ssl.trustStore). It answers from the accounts, companies, devices, messages, meetings
 * and signalling sessions it keeps, never from fixed replies. The licence routes always refuse.
 * It starts the STUN stand-in its signalling config names, and hands the relay's WebSocket path
 * on its own origin to the relay stand-in and the meetings' media path to MeetingMediaStandIn.
 *
 * Tests start it in-process with ensureRunning(); the start command runs it as its own process:
 *   java -cp target/test-classes:<android-all jar, for org.json> com.dratara.stub.StubBackend [origin]
 */
package com.dratara.stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubBackend {
    /** Default origin when the "dratara.portal" setting is absent. */
    static final String DEFAULT_ORIGIN = "https://127.0.0.2";
    private static final char[] STORE_PASSWORD = "dratara-stub".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One group of routes; returns null when the call is not one of its routes. */
    interface Routes {
        Object handle(Call call) throws Exception;
    }

    /**
     * A reply that is a text/event-stream: each call, made under the backend's lock, returns the
     * records to send next ("" for none yet, null to end the stream).
     */
    interface EventStream {
        String next() throws Exception;
    }

    /** A reply that made a new resource: served with 201 Created, as the routes that need it say. */
    static final class Created {
        final JSONObject body;

        Created(JSONObject body) {
            this.body = body;
        }
    }

    /** A refusal with the HTTP status and the error code the clients switch on. */
    static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: method, path without query, decoded query, JSON body and bearer token. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final JSONObject body;
        final String bearer;
        /** Request headers by lower-case name. */
        Map<String, String> headers = Map.of();

        Call(String method, String path, Map<String, String> query, JSONObject body, String bearer) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.bearer = bearer;
        }

        boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }

        /** A body string, or the query value of the same name for GET. */
        String text(String name) {
            if (query.containsKey(name)) return query.get(name);
            Object value = body.opt(name);
            return value instanceof String ? (String) value : "";
        }

        /** The path's segments after the given prefix, or null when it does not start with it. */
        String[] under(String prefix) {
            if (!path.startsWith(prefix)) return null;
            return path.substring(prefix.length()).split("/", -1);
        }
    }

    final StubAccounts accounts = new StubAccounts(this);
    final StubCompanies companies = new StubCompanies(this);
    final StubDevices devices = new StubDevices(this);
    final StubCommunications communications = new StubCommunications(this);
    final StubMeetings meetings = new StubMeetings(this);
    final StubSignaling signaling = new StubSignaling(this);
    final StubHosts hosts = new StubHosts(this);
    private final List<Routes> routes = List.of(accounts, companies, devices, communications, meetings, signaling, hosts);
    final String origin;
    private ServerSocket server;
    RelayStandIn relay;
    final MeetingMediaStandIn media = new MeetingMediaStandIn();
    StunStandIn stun;

    StubBackend(String origin) {
        this.origin = origin;
    }

    /**
     * Starts the stand-in once per test JVM on the origin the setting names. A flag in the
     * system properties (shared by every class loader of the JVM, Robolectric's included) marks
     * it as served; while another process holds the address (another test run on this machine),
     * binding is retried for five minutes.
     */
    public static void ensureRunning() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperty("dratara.stub.serving") != null) return;
            StubBackend backend = new StubBackend(System.getProperty("dratara.portal", DEFAULT_ORIGIN));
            long deadline = System.currentTimeMillis() + 300_000;
            while (true) {
                try {
                    backend.start();
                    break;
                } catch (BindException busy) {
                    if (System.currentTimeMillis() > deadline) throw busy;
                    System.err.println("Stand-in backend: " + backend.origin + " is held by another process; waiting");
                    Thread.sleep(1000);
                }
            }
            System.setProperty("dratara.stub.serving", backend.origin);
        }
    }

    public static void main(String[] args) throws Exception {
        StubBackend backend = new StubBackend(args.length > 0 ? args[0]
                : System.getProperty("dratara.portal", DEFAULT_ORIGIN));
        backend.start();
        System.out.println("Stand-in backend serving " + backend.origin);
        Thread.currentThread().join();
    }

    void start() throws Exception {
        URI uri = URI.create(origin);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("dratara.stub.keystore", "stubs/backend.p12"))) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, RANDOM);
        ServerSocket listener = tls.getServerSocketFactory().createServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 443 : uri.getPort()), 64);
        server = listener;
        relay = RelayStandIn.start(0);
        stun = StunStandIn.start(0);
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    daemon(() -> connection(socket)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
    }

    void stop() throws IOException {
        server.close();
        relay.stop();
        stun.stop();
    }

    private static Thread daemon(Runnable body) {
        Thread thread = new Thread(body, "stub-backend");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Serves the HTTP/1.1 requests of one TLS connection in turn. The relay's and the meetings'
     * media upgrade paths are handed, with their request head, to their stand-ins; an event stream
     * holds the connection until it ends.
     */
    private void connection(Socket socket) {
        try (socket) {
            socket.setSoTimeout(60_000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                String head = head(in);
                if (head == null) return;
                if (head.split(" ", 3)[1].startsWith(RelayStandIn.PATH)) {
                    socket.setSoTimeout(0);
                    relay.accept(socket, head);
                    return;
                }
                if (head.split(" ", 3)[1].startsWith(MeetingMediaStandIn.PATH)) {
                    socket.setSoTimeout(0);
                    media.accept(socket, head);
                    return;
                }
                Object answer;
                int status = 200;
                try {
                    Call call = call(head, in);
                    synchronized (this) {
                        answer = dispatch(call);
                        notifyAll();
                    }
                    if (answer instanceof Created) {
                        status = 201;
                        answer = ((Created) answer).body;
                    }
                } catch (Refusal refusal) {
                    status = refusal.status;
                    answer = error(refusal.code);
                } catch (RuntimeException | org.json.JSONException malformed) {
                    status = 400;
                    answer = error("invalid_request");
                } catch (Exception failed) {
                    status = 500;
                    answer = error("internal_error");
                }
                if (answer instanceof EventStream) {
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8\r\n"
                            + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    stream(out, (EventStream) answer);
                    return;
                }
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Refused")
                        + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (Exception ended) {
            // The client closed the connection or stayed idle: nothing more to serve on it.
        }
    }

    /** The request head up to the blank line, without it; null at the end of the connection. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) return null;
            head.write(b);
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            if (head.size() > 65_536) throw new IOException("Request head too large");
        }
        String text = head.toString(StandardCharsets.US_ASCII);
        return text.substring(0, text.length() - 4);
    }

    /** Sends the stream's records as they come, with a transport comment while idle. */
    private void stream(OutputStream out, EventStream events) {
        try {
            long idleSince = System.currentTimeMillis();
            while (true) {
                String records;
                synchronized (this) {
                    records = events.next();
                    if (records != null && records.isEmpty()) wait(1000);
                }
                if (records == null) return;
                if (records.isEmpty() && System.currentTimeMillis() - idleSince < 15_000) continue;
                out.write((records.isEmpty() ? ": transport\n\n" : records).getBytes(StandardCharsets.UTF_8));
                out.flush();
                idleSince = System.currentTimeMillis();
            }
        } catch (Exception closed) {
            // The host hung up or the stand-in stopped: the stream ends.
        }
    }

    private static String error(String code) {
        return "{\"error\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(code) + "}";
    }

    private Object dispatch(Call call) throws Exception {
        for (Routes group : routes) {
            Object reply = group.handle(call);
            if (reply != null) return reply;
        }
        throw new Refusal(404, "not_found");
    }

    private static Call call(String head, InputStream in) throws Exception {
        String[] lines = head.split("\r\n");
        String[] request = lines[0].split(" ");
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        URI uri = URI.create(request[1]);
        Map<String, String> query = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String text = new String(body, StandardCharsets.UTF_8).trim();
        String authorization = headers.getOrDefault("authorization", "");
        Call call = new Call(request[0], uri.getRawPath(), query,
                text.isEmpty() ? new JSONObject() : new JSONObject(text),
                authorization.startsWith("Bearer ") ? authorization.substring(7) : "");
        call.headers = headers;
        return call;
    }

    /** A random base64url value of the given byte length (tokens, ids, nonces). */
    static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** A random number of the given count of decimal digits, leading zeros kept. */
    static String digits(int count) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < count; i++) value.append(RANDOM.nextInt(10));
        return value.toString();
    }

    static Refusal refuse(int status, String code) {
        return new Refusal(status, code);
    }
}
