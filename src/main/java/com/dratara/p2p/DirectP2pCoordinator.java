/*
 * Sets up a direct UDP session either as a controller, which creates a signaling session and waits
 * for the Host's answer, or as a Host, which heartbeats and polls until an offer arrives. Both
 * paths check the signaling configuration, gather candidates into a gatherer that owns the socket,
 * generate an ephemeral key pair, and exchange candidates and public keys through the signaling
 * service. They then pass the gatherer's socket to DirectP2pSession.connect. On success the
 * signaling session is closed quietly and the returned session keeps the socket; on failure the
 * finally block closes any signaling session and the gatherer.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Coordinates signalling, STUN candidate gathering and direct session setup. */
public final class DirectP2pCoordinator {

    /**
     * Produces a candidate gatherer for a configuration; the public constructor wires in
     * gatherCandidates, and the package-private constructor accepts another.
     */
    @FunctionalInterface
    public interface CandidateGathererFactory {
        StunCandidateGatherer gather(P2pSignalingService.Config config) throws IOException;
    }

    /**
     * A false result makes acceptHostSession close the Host signaling session and fail with an
     * IOException.
     */
    @FunctionalInterface
    public interface HostAuthorizer { boolean authorize(P2pSignalingService.Offer offer) throws IOException; }

    private final P2pSignalingService signaling;
    private final CandidateGathererFactory gatherers;
    private final SecureRandom random;

    public DirectP2pCoordinator(P2pSignalingService signaling) {
        this(signaling, DirectP2pCoordinator::gatherCandidates, new SecureRandom());
    }

    DirectP2pCoordinator(
            P2pSignalingService signaling,
            CandidateGathererFactory gatherers,
            SecureRandom random
    ) {
        // All three collaborators are used on every connection path, so a missing one is rejected
        // here rather than failing later.
        if (signaling == null || gatherers == null || random == null) {
            throw new IllegalArgumentException("Coordinator dependencies are required");
        }
        this.signaling = signaling;
        this.gatherers = gatherers;
        this.random = random;
    }

    public DirectP2pSession connectSavedController(
            String accountToken,
            String deviceId,
            String controllerInstanceId,
            Set<P2pSignalingService.Permission> permissions,
            DirectP2pSession.Listener listener
    ) throws IOException {
        return connectController(accountToken, false, deviceId, controllerInstanceId, permissions, listener);
    }

    public DirectP2pSession connectGuestController(
            String deviceId,
            String controllerInstanceId,
            Set<P2pSignalingService.Permission> permissions,
            DirectP2pSession.Listener listener
    ) throws IOException {
        return connectController(null, true, deviceId, controllerInstanceId, permissions, listener);
    }

    private DirectP2pSession connectController(
            String accountToken,
            boolean guest,
            String deviceId,
            String instanceId,
            Set<P2pSignalingService.Permission> permissions,
            DirectP2pSession.Listener listener
    ) throws IOException {
        if (listener == null) throw new IllegalArgumentException("A session listener is required");
        P2pSignalingService.Config config = checkedConfig(signaling.configuration());
        listener.onStatus(DirectP2pSession.Status.SIGNALING_CONNECTED);
        // The gatherer's socket becomes the session socket, so every path that does not hand it to
        // DirectP2pSession must close it.
        StunCandidateGatherer gatherer = gatherers.gather(config);
        KeyPair keyPair = keyPair();
        P2pSignalingService.CreatedSession created = null;
        // Set only once connect has returned, so the finally block can tell a completed session
        // from any earlier failure or exception.
        boolean established = false;
        try {
            String controllerPublicKey = DirectP2pSession.encodePublicKey(keyPair.getPublic());
            created = guest
                    ? signaling.createGuestSession(
                            deviceId, instanceId, gatherer.candidates(), controllerPublicKey, permissions)
                    : signaling.createSavedSession(
                            accountToken, deviceId, instanceId, gatherer.candidates(),
                            controllerPublicKey, permissions);
            // For a guest request the server must confirm guest status, required Host approval and
            // the GUEST_ATTENDED mode; anything else fails before any waiting.
            if (guest && (!created.guest() || !created.requiresHostApproval()
                    || !"GUEST_ATTENDED".equals(created.accessMode()))) {
                throw new IOException("Guest signaling did not require attended Host approval");
            }
            listener.onStatus(DirectP2pSession.Status.REMOTE_DEVICE_ONLINE);
            P2pSignalingService.SessionState answer = waitForAnswer(created, accountToken, guest);
            // Without Host candidates or a non-blank Host public key there is nothing to connect
            // to, so the attempt fails and the finally block cleans up.
            if (answer.hostCandidates().isEmpty() || answer.hostPublicKey().trim().isEmpty()) {
                throw new IOException("Host answer did not contain direct connection metadata");
            }
            DirectP2pSession session = DirectP2pSession.connect(
                    gatherer.socket(), DirectP2pSession.Role.CONTROLLER, created.sessionId(), created.punchToken(),
                    keyPair, answer.hostPublicKey(), answer.hostCandidates(), config.directTimeoutMillis(),
                    config.maxDatagramBytes(), listener);
            established = true;
            // The signaling record is no longer needed once the direct session exists; the quiet
            // close keeps a signaling error from discarding a working session.
            closeControllerQuietly(created, accountToken, guest);
            return session;
        } finally {
            if (!established) {
                if (created != null) closeControllerQuietly(created, accountToken, guest);
                gatherer.close();
            }
        }
    }

    public DirectP2pSession acceptHostSession(
            String deviceToken,
            String deviceId,
            String hostInstanceId,
            String appVersion,
            boolean acceptAttendedGuests,
            HostAuthorizer authorizer,
            long maximumWaitMillis,
            DirectP2pSession.Listener listener
    ) throws IOException {
        // A wait under one second is rejected, so the loop below always gets at least one long
        // poll.
        if (listener == null || authorizer == null || maximumWaitMillis < 1000L) {
            throw new IllegalArgumentException("Invalid Host wait configuration");
        }
        P2pSignalingService.Config config = checkedConfig(signaling.configuration());
        listener.onStatus(DirectP2pSession.Status.SIGNALING_CONNECTED);
        StunCandidateGatherer gatherer = gatherers.gather(config);
        boolean established = false;
        P2pSignalingService.Offer active = null;
        try {
            // The deadline uses nanoTime, so wall-clock changes cannot stretch or shorten the
            // wait.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(maximumWaitMillis);
            // Zero makes the first pass send a heartbeat at once and marks that no gatherer needs
            // replacing yet.
            long nextHeartbeat = 0L;
            while (active == null && System.nanoTime() < deadline) {
                long now = System.nanoTime();
                if (now >= nextHeartbeat) {
                    // Later heartbeats first swap in a freshly gathered socket so the advertised
                    // candidates stay current.
                    if (nextHeartbeat != 0L) gatherer = replaceGatherer(config, gatherer);
                    P2pSignalingService.HeartbeatResult beat = signaling.heartbeat(
                            deviceToken, deviceId, hostInstanceId, appVersion,
                            gatherer.candidates(), acceptAttendedGuests, "IDLE");
                    active = beat.offer();
                    nextHeartbeat = now + TimeUnit.SECONDS.toNanos(config.heartbeatIntervalSeconds());
                    if (active != null) break;
                }
                long remainingMs = Math.max(0L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
                if (remainingMs == 0L) break;
                // Rounds the time to the next heartbeat down to whole seconds but never below one;
                // a heartbeat due in 0.4 s gives 1.
                int heartbeatWaitSec = (int) Math.max(1L,
                        TimeUnit.NANOSECONDS.toSeconds(Math.max(0L, nextHeartbeat - System.nanoTime())));
                // The poll lasts the smallest of the heartbeat wait, the remaining seconds and 25;
                // with 60 s left and the next heartbeat 30 s away, min(30, 60) = 30, capped to 25.
                int wait = Math.max(0, Math.min(25,
                        Math.min(heartbeatWaitSec, (int) Math.max(1L, remainingMs / 1000L))));
                active = signaling.pollOffer(deviceToken, deviceId, wait);
            }
            if (active == null) throw new IOException("No direct connection request arrived");
            // Checked before the authorizer is consulted, so an offer in a mode the Host does not
            // accept never reaches it.
            validateOfferMode(active, acceptAttendedGuests);
            listener.onStatus(DirectP2pSession.Status.REMOTE_DEVICE_ONLINE);
            if (!authorizer.authorize(active)) {
                signaling.closeHostSession(deviceToken, deviceId, active.sessionId());
                throw new IOException("The Host did not authorize the session");
            }
            // A new gatherer is bound before answering, and its candidates, not the ones from the
            // last heartbeat, go into the answer and carry the session.
            gatherer = replaceGatherer(config, gatherer);
            KeyPair keyPair = keyPair();
            // Thirty-two random bytes from the coordinator's SecureRandom, sent URL-safe Base64
            // encoded with the answer.
            String hostNonce = randomBase64(32);
            signaling.answer(deviceToken, deviceId, active.sessionId(),
                    gatherer.candidates(), DirectP2pSession.encodePublicKey(keyPair.getPublic()), hostNonce);
            DirectP2pSession session = DirectP2pSession.connect(
                    gatherer.socket(), DirectP2pSession.Role.HOST, active.sessionId(), active.punchToken(),
                    keyPair, active.controllerPublicKey(), active.controllerCandidates(),
                    config.directTimeoutMillis(), config.maxDatagramBytes(), listener);
            established = true;
            // As on the controller side, signaling is closed quietly once the direct session is
            // up.
            closeHostQuietly(deviceToken, deviceId, active.sessionId());
            return session;
        } finally {
            if (!established) {
                if (active != null) closeHostQuietly(deviceToken, deviceId, active.sessionId());
                gatherer.close();
            }
        }
    }

    /**
     * Loops until the server-supplied expiresAt, compared with wall-clock milliseconds, and issues
     * 25-second polls with the guest token or the account token.
     */
    private P2pSignalingService.SessionState waitForAnswer(
            P2pSignalingService.CreatedSession created, String accountToken, boolean guest
    ) throws IOException {
        while (System.currentTimeMillis() < created.expiresAt()) {
            P2pSignalingService.SessionState state = guest
                    ? signaling.pollGuestSession(created.guestToken(), created.sessionId(), 25)
                    : signaling.pollSavedSession(accountToken, created.sessionId(), 25);
            // Only ANSWERED returns and only WAITING_FOR_HOST keeps polling; every other status,
            // known or not, ends the attempt.
            switch (state.status()) {
                case "ANSWERED":
                    return state;
                case "WAITING_FOR_HOST":
                    break;
                case "CLOSED":
                case "EXPIRED":
                    throw new IOException("The direct signaling session ended before the Host answered");
                default:
                    throw new IOException("Unknown direct signaling session state");
            }
        }
        throw new IOException("The direct signaling session expired");
    }

    /**
     * Accepts only protocol version 1 with relay disabled and at least one STUN server; anything
     * else is reported as an IOException.
     */
    private static P2pSignalingService.Config checkedConfig(P2pSignalingService.Config config) throws IOException {
        if (config == null || config.protocolVersion() != 1 || config.relayEnabled()
                || config.stunServers() == null || config.stunServers().isEmpty()) {
            throw new IOException("The signaling configuration is not direct-only protocol v1");
        }
        return config;
    }

    /**
     * Tries STUN servers in order and returns the first gatherer that yields a server-reflexive
     * candidate. If none does, the last successful gatherer is kept when it has any candidates,
     * but a later exception clears it. Example: server A gives only local candidates, server B
     * throws, so A's gatherer was closed, last is null, and the error from B is rethrown as the
     * cause.
     */
    private static StunCandidateGatherer gatherCandidates(P2pSignalingService.Config config) throws IOException {
        IOException failure = null;
        StunCandidateGatherer last = null;
        for (P2pSignalingService.StunServer server : config.stunServers()) {
            // The previous attempt's gatherer is closed before the next one, so at most one
            // gatherer socket is open at a time.
            if (last != null) last.close();
            try {
                last = StunCandidateGatherer.gather(server.host(), server.port(), 3000);
                boolean serverReflexive = last.candidates().stream().anyMatch(
                        candidate -> candidate.type() == P2pCandidate.Type.SERVER_REFLEXIVE);
                if (serverReflexive) {
                    return last;
                }
                // Without a server-reflexive candidate, try the next STUN server;
                // the last gatherer's local candidates remain the fallback.
            } catch (IOException error) {
                failure = error;
                last = null;
            }
        }
        if (last != null && !last.candidates().isEmpty()) return last;
        if (failure != null) throw new IOException("Could not gather direct candidates", failure);
        throw new IOException("No usable direct candidates were found");
    }

    private static void validateOfferMode(P2pSignalingService.Offer offer, boolean acceptAttendedGuests)
            throws IOException {
        // Attended guest offers are accepted only when the Host opted in; all other offers must be
        // SAVED_ACCOUNT and must not ask for Host approval.
        if (offer.attendedGuest()) {
            if (!acceptAttendedGuests) throw new IOException("This Host is not accepting attended guest requests");
            return;
        }
        if (!"SAVED_ACCOUNT".equals(offer.accessMode()) || offer.requiresHostApproval()) {
            throw new IOException("The Host received an invalid signaling access mode");
        }
    }

    /**
     * Turns a key-generation failure into an IOException so the callers only have one checked
     * failure type.
     */
    private KeyPair keyPair() throws IOException {
        try {
            return DirectP2pSession.generateEphemeralKeyPair();
        } catch (GeneralSecurityException error) {
            throw new IOException("Could not generate an ephemeral direct-session key", error);
        }
    }

    private StunCandidateGatherer replaceGatherer(P2pSignalingService.Config config,
                                                  StunCandidateGatherer previous) throws IOException {
        // The replacement is gathered before the old gatherer is closed; if gathering throws, the
        // caller still holds the old one and its finally block closes it.
        StunCandidateGatherer replacement = gatherers.gather(config);
        previous.close();
        return replacement;
    }

    private String randomBase64(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64Url.encode(value);
    }

    /**
     * Guest sessions are closed with the guest token from the created session, saved sessions with
     * the caller's account token.
     */
    private void closeController(
            P2pSignalingService.CreatedSession created, String accountToken, boolean guest
    ) throws IOException {
        if (guest) signaling.closeGuestSession(created.guestToken(), created.sessionId());
        else signaling.closeSavedSession(accountToken, created.sessionId());
    }

    /**
     * Used on both the success and cleanup paths, so a signaling error neither replaces the
     * returned session nor hides the original exception.
     */
    private void closeControllerQuietly(
            P2pSignalingService.CreatedSession created, String accountToken, boolean guest
    ) {
        try { closeController(created, accountToken, guest); }
        catch (IOException ignored) { }
    }

    private void closeHostQuietly(String token, String deviceId, String sessionId) {
        try { signaling.closeHostSession(token, deviceId, sessionId); }
        catch (IOException ignored) { }
    }
}
