package com.dratara.app;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host's TCP endpoint that DiscoveryServer advertises (port 8989): each connection gets one
 * version 1 challenge line that DirectHostChallenge reads, issued by CapabilityChallengeStore
 * (rate-limited per address, so a refused client gets no line), and the capability a controller
 * obtains for it stays bound to that nonce. The Android host runs no session after it (it admits
 * only licensed browser sessions), so the socket then closes; a host program that serves the LAN
 * session passes a Session, which runs on the same socket before it closes.
 */
final class LegacyLanListener {
    static final int PORT = 8989;

    /** The LAN session on a connection that got its challenge, one connection at a time. */
    interface Session {
        void run(Socket client, CapabilityChallengeStore.IssuedChallenge issued) throws IOException;
    }

    private final String deviceId;
    private final CapabilityChallengeStore challenges;
    private final int requestedPort;
    private final Session session;
    private ServerSocket server;
    private Thread thread;
    private volatile boolean running;

    LegacyLanListener(String deviceId, CapabilityChallengeStore challenges) {
        this(deviceId, challenges, PORT);
    }

    LegacyLanListener(String deviceId, CapabilityChallengeStore challenges, int port) {
        this(deviceId, challenges, port, null);
    }

    LegacyLanListener(String deviceId, CapabilityChallengeStore challenges, int port,
            Session session) {
        this.deviceId = deviceId;
        this.challenges = challenges;
        this.requestedPort = port;
        this.session = session;
    }

    synchronized void start() throws IOException {
        if (running) return;
        ServerSocket candidate = new ServerSocket();
        try {
            candidate.setReuseAddress(true);
            candidate.bind(new InetSocketAddress(requestedPort));
        } catch (IOException refused) {
            candidate.close();
            throw refused;
        }
        server = candidate;
        running = true;
        thread = new Thread(() -> acceptLoop(candidate), "fronts-support-lan");
        thread.setDaemon(true);
        thread.start();
    }

    /** The bound port, or -1 when stopped. */
    synchronized int port() {
        return server == null ? -1 : server.getLocalPort();
    }

    synchronized void stop() {
        running = false;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
                // Closing unblocks accept either way.
            }
            server = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void acceptLoop(ServerSocket socket) {
        while (running) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(LegacyWebSocketLiveness.READ_TIMEOUT_MILLIS);
                CapabilityChallengeStore.IssuedChallenge issued = serve(client);
                if (issued != null && session != null) session.run(client, issued);
            } catch (IOException closed) {
                if (!running || socket.isClosed()) return;
            }
        }
    }

    /** Writes the connection's challenge line; null when it gets none. */
    private CapabilityChallengeStore.IssuedChallenge serve(Socket client) throws IOException {
        CapabilityChallengeStore.IssuedChallenge issued;
        try {
            issued = challenges.issue(deviceId, client.getInetAddress(), System.currentTimeMillis());
        } catch (CapabilityChallengeStore.RateLimitException | IllegalArgumentException refused) {
            // Past the rate, or without a client address, the connection gets no challenge.
            return null;
        }
        try {
            String line = new JSONObject().put("challengeVersion", 1)
                    .put("deviceId", issued.deviceId).put("hostNonce", issued.hostNonce)
                    .put("expiresAt", issued.expiresAtMillis).toString() + "\n";
            OutputStream output = client.getOutputStream();
            output.write(line.getBytes(StandardCharsets.UTF_8));
            output.flush();
            return issued;
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
