/*
 * Tests that two DirectP2pSession ends, built from one shared Pair of session id, punch token and
 * ephemeral key pairs, connect over loopback and carry a CONTROL message from the controller to
 * the host. The two routes are UDP on STUN-gathered candidates and a local relay. Each route test
 * supplies an Ends implementation to exchange, which runs the host's connect on its own thread
 * while the controller connects on the test thread. Other tests check three things: the gatherer
 * falls back to HOST candidates when STUN is silent or unresolvable, parseSuccess ignores a
 * foreign transaction, and the relay admits a ticket only for its issued role and only once.
 */
package com.dratara.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dratara.stub.RelayStandIn;
import com.dratara.stub.StunStandIn;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Two session ends meeting over loopback: directly through STUN-gathered candidates, and through the relay. */
public class DirectP2pSessionRouteTest {
    /**
     * One shared generator backs every random session id, punch token and stray ticket made by
     * random().
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * exchange expects the host to receive exactly this text, prefixed by the channel name and a
     * space.
     */
    private static final byte[] CONTROL = "{\"type\":\"tap\",\"x\":0.5,\"y\":0.25}"
            .getBytes(StandardCharsets.UTF_8);

    @Test
    public void controlMessageCrossesDirectUdpSessionOnStunGatheredCandidates() throws Exception {
        try (StunStandIn stun = StunStandIn.start(0);
             StunCandidateGatherer host = StunCandidateGatherer.gather(stun.host(), stun.port(), 3000);
             StunCandidateGatherer controller = StunCandidateGatherer.gather(stun.host(), stun.port(), 3000)) {
            // STUN reports the socket's own mapping; with the server on loopback, nothing else is offered.
            for (StunCandidateGatherer gathered : List.of(host, controller)) {
                InetSocketAddress mapped = new InetSocketAddress("127.0.0.1", gathered.socket().getLocalPort());
                assertTrue(gathered.candidates().stream().anyMatch(candidate -> candidate.type()
                        == P2pCandidate.Type.SERVER_REFLEXIVE && candidate.socketAddress().equals(mapped)));
                // No candidate may point off loopback, otherwise the sessions could try to punch
                // toward an address the test cannot reach.
                assertTrue(gathered.candidates().stream()
                        .allMatch(candidate -> candidate.socketAddress().getAddress().isLoopbackAddress()));
            }
            // Each end passes its peer's encoded public key and its peer's gathered candidates, so
            // the two calls mirror each other.
            exchange(new Ends() {
                @Override public DirectP2pSession host(Pair pair) throws IOException {
                    // The session reuses the gatherer's socket, so the port advertised in the
                    // candidates is the port that actually sends and receives.
                    return DirectP2pSession.connect(host.socket(), DirectP2pSession.Role.HOST,
                            pair.sessionId, pair.punchToken, pair.hostKeys,
                            DirectP2pSession.encodePublicKey(pair.controllerKeys.getPublic()),
                            controller.candidates(), 10_000, 1200, pair.hostInbox);
                }
                @Override public DirectP2pSession controller(Pair pair) throws IOException {
                    return DirectP2pSession.connect(controller.socket(), DirectP2pSession.Role.CONTROLLER,
                            pair.sessionId, pair.punchToken, pair.controllerKeys,
                            DirectP2pSession.encodePublicKey(pair.hostKeys.getPublic()),
                            host.candidates(), 10_000, 1200, pair.controllerInbox);
                }
            }, DirectP2pSession.Status.DIRECT_P2P_CONNECTED);
        }
    }

    @Test
    public void controlMessageCrossesRelayedSession() throws Exception {
        try (RelayStandIn relay = RelayStandIn.start(0)) {
            exchange(new Ends() {
                @Override public DirectP2pSession host(Pair pair) throws IOException {
                    // The ticket is issued for this end's own role, and the opened relay transport
                    // is what connectRelay runs the session over.
                    return DirectP2pSession.connectRelay(RelayWebSocketTransport.connect(relay.origin(),
                                    pair.sessionId, DirectP2pSession.Role.HOST,
                                    relay.issueTicket(pair.sessionId, "HOST")),
                            DirectP2pSession.Role.HOST, pair.sessionId, pair.punchToken, pair.hostKeys,
                            DirectP2pSession.encodePublicKey(pair.controllerKeys.getPublic()),
                            10_000, 1200, pair.hostInbox);
                }
                @Override public DirectP2pSession controller(Pair pair) throws IOException {
                    return DirectP2pSession.connectRelay(RelayWebSocketTransport.connect(relay.origin(),
                                    pair.sessionId, DirectP2pSession.Role.CONTROLLER,
                                    relay.issueTicket(pair.sessionId, "CONTROLLER")),
                            DirectP2pSession.Role.CONTROLLER, pair.sessionId, pair.punchToken,
                            pair.controllerKeys,
                            DirectP2pSession.encodePublicKey(pair.hostKeys.getPublic()),
                            10_000, 1200, pair.controllerInbox);
                }
            }, DirectP2pSession.Status.RELAY_CONNECTED);
        }
    }

    /** Without a server the gatherer keeps its local candidate; a lone socket reports no public address. */
    @Test
    public void gathererFallsBackToLocalCandidatesWhenStunIsSilent() throws Exception {
        int silentPort;
        // This socket is bound but never answers, so the gatherer's request to it gets no reply
        // within the 300 ms limit.
        try (DatagramSocket silent = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            silentPort = silent.getLocalPort();
            try (StunCandidateGatherer gathered = StunCandidateGatherer.gather("127.0.0.1", silentPort, 300)) {
                // With no reply there must be exactly one candidate, and it must be HOST.
                assertEquals(List.of(P2pCandidate.Type.HOST),
                        gathered.candidates().stream().map(P2pCandidate::type).toList());
                // The fallback candidate carries the gatherer's own socket port.
                assertEquals(gathered.socket().getLocalPort(), gathered.candidates().get(0).port());
                assertFalse(gathered.hasInternetCandidate());
            }
        }
        // The last twelve bytes of answer differ from this expected transaction id, which is why
        // parseSuccess returns null.
        byte[] transaction = new byte[12];
        byte[] answer = {0x01, 0x01, 0, 0, 0x21, 0x12, (byte) 0xA4, 0x42, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // A success for another transaction is not ours.
        assertEquals(null, StunCandidateGatherer.parseSuccess(answer, transaction));
    }

    /** A STUN name that does not resolve (no DNS on the LAN) leaves the local candidates too. */
    @Test
    public void gathererKeepsLocalCandidatesWhenTheStunNameDoesNotResolve() throws Exception {
        // The lookup of this name fails, and gathering must go on with local candidates rather
        // than stop.
        try (StunCandidateGatherer gathered = StunCandidateGatherer.gather("stun.invalid", 3478, 300)) {
            // No server-reflexive candidate can come from a name that never resolved.
            assertTrue(gathered.candidates().stream()
                    .allMatch(candidate -> candidate.type() == P2pCandidate.Type.HOST));
        } catch (IOException failure) {
            // A machine with loopback alone has no local candidate to keep; the failed lookup
            // itself must not end the gathering.
            assertEquals("No direct candidate was found", failure.getMessage());
        }
    }

    @Test
    public void relayAdmitsOnlyAnIssuedTicketOnceAndForItsRole() throws Exception {
        try (RelayStandIn relay = RelayStandIn.start(0)) {
            // Tickets are bound to this session, so one session id serves every connection attempt
            // below.
            String session = random(16);
            String ticket = relay.issueTicket(session, "HOST");
            // A ticket issued for HOST is refused when presented for the CONTROLLER role.
            assertThrows(IOException.class, () -> RelayWebSocketTransport.connect(relay.origin(), session,
                    DirectP2pSession.Role.CONTROLLER, ticket));
            // A random string that the relay never issued is refused.
            assertThrows(IOException.class, () -> RelayWebSocketTransport.connect(relay.origin(), session,
                    DirectP2pSession.Role.HOST, random(32)));
            // A fresh HOST ticket is issued so that the successful connection is not mixed up with
            // the refused ones.
            String second = relay.issueTicket(session, "HOST");
            PeerPacketTransport opened = RelayWebSocketTransport.connect(relay.origin(), session,
                    DirectP2pSession.Role.HOST, second);
            assertTrue(opened.isRelay());
            opened.close();
            // The same ticket is refused after its first use, even though that connection has
            // already closed.
            assertThrows(IOException.class, () -> RelayWebSocketTransport.connect(relay.origin(), session,
                    DirectP2pSession.Role.HOST, second));
        }
        // This check runs outside the relay block, because an http origin is rejected with
        // IllegalArgumentException before any connection is made.
        assertThrows(IllegalArgumentException.class, () -> RelayWebSocketTransport.connect(
                "http://relay.example", random(16), DirectP2pSession.Role.HOST, random(32)));
    }

    /**
     * Lets each route test say how its host and controller ends are built from the same Pair.
     */
    private interface Ends {
        DirectP2pSession host(Pair pair) throws IOException;
        DirectP2pSession controller(Pair pair) throws IOException;
    }

    /**
     * Records listener callbacks in blocking queues, so the test thread can wait for a message
     * with a timeout.
     */
    private static final class Inbox implements DirectP2pSession.Listener {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final BlockingQueue<DirectP2pSession.Status> statuses = new LinkedBlockingQueue<>();

        @Override public void onMessage(DirectP2pSession.Channel channel, byte[] body) {
            // Messages are stored as channel name, space, then the UTF-8 body, for example
            // "CONTROL {...}".
            messages.add(channel + " " + new String(body, StandardCharsets.UTF_8));
        }

        @Override public void onStatus(DirectP2pSession.Status status) { statuses.add(status); }
    }

    /**
     * Shared material for one connection attempt; each end gets its own keys and inbox plus the
     * other end's public key.
     */
    private static final class Pair {
        final String sessionId = random(16);
        final String punchToken = random(32);
        final KeyPair hostKeys = DirectP2pSession.generateEphemeralKeyPair();
        final KeyPair controllerKeys = DirectP2pSession.generateEphemeralKeyPair();
        final Inbox hostInbox = new Inbox();
        final Inbox controllerInbox = new Inbox();

        /**
         * An explicit constructor is needed to declare the checked exceptions that the field
         * initializers can throw.
         */
        Pair() throws Exception {}
    }

    /** Both ends connect at once; the controller's control message arrives at the host. */
    private static void exchange(Ends ends, DirectP2pSession.Status connected) throws Exception {
        Pair pair = new Pair();
        CompletableFuture<DirectP2pSession> host = new CompletableFuture<>();
        // The host connects on its own thread so that both ends attempt to connect at the same
        // time. Any failure goes into the future, and host.get rethrows it wrapped in an
        // ExecutionException.
        Thread hostSide = new Thread(() -> {
            try { host.complete(ends.host(pair)); } catch (Throwable failure) { host.completeExceptionally(failure); }
        });
        hostSide.start();
        DirectP2pSession controller = ends.controller(pair);
        // Waits up to 15 seconds for the host end; the controller end has already returned by this
        // point.
        DirectP2pSession hostSession = host.get(15, TimeUnit.SECONDS);
        try {
            assertTrue(controller.isConnected() && hostSession.isConnected());
            // By the time connect returns, the controller must already have reported the connected
            // status expected for this route.
            assertTrue(pair.controllerInbox.statuses.contains(connected));
            controller.send(DirectP2pSession.Channel.CONTROL, CONTROL, true);
            // poll returns null after 10 seconds without a message, and assertNotNull then fails
            // the test.
            String received = pair.hostInbox.messages.poll(10, TimeUnit.SECONDS);
            assertNotNull(received);
            assertEquals("CONTROL " + new String(CONTROL, StandardCharsets.UTF_8), received);
        } finally {
            // Both ends are closed even when an assertion fails, so their sockets and relay
            // connections are released.
            controller.close();
            hostSession.close();
        }
    }

    /**
     * Returns the given number of random bytes encoded as Base64url; the session ids use 16 bytes
     * and the tokens 32.
     */
    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64Url.encode(value);
    }
}
