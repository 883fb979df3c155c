/*
 * Declares the calls a direct-session client makes to the signalling service and the records those
 * calls return, each able to fail with IOException. Both sides swap UDP candidates and public keys
 * through it. A host sends its candidates in heartbeat, gets a controller's Offer from heartbeat
 * or pollOffer, and sends its own candidates, key and nonce back through answer. A controller
 * sends its candidates and key when creating a session, then polls SessionState until the host's
 * half is filled in. Account, guest and device tokens each have their own create, poll and close
 * calls.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The signalling service's contract for direct sessions: accounts, host enrolment, heartbeats and
 * offers on the host side, session creation and polling on the controller side.
 */
public interface P2pSignalingService {
    /** Declaration order is the wire order: EnumSet iterates this way. */
    enum Permission { VIEW, REMOTE_CONTROL, FILE_TRANSFER }

    /**
     * One STUN endpoint, given as the host and port that StunCandidateGatherer.gather takes.
     */
    record StunServer(String host, int port) {}

    record Config(int protocolVersion, List<StunServer> stunServers, int heartbeatIntervalSeconds,
            int onlineTtlSeconds, int sessionTtlSeconds, int directTimeoutMillis,
            int maxDatagramBytes, boolean relayEnabled) {}

    record AccountSession(String token, String email) {}

    record Enrollment(String deviceToken) {}

    record GuestHostEnrollment(String deviceId, String deviceToken, String identityKeyHash) {}

    /** offer is null when no controller is waiting. */
    record HeartbeatResult(long serverTime, long onlineUntil, Offer offer) {}

    record Offer(String sessionId, String punchToken, String controllerInstanceId,
            List<P2pCandidate> controllerCandidates, String controllerPublicKey,
            Set<Permission> requestedPermissions, String accessMode, boolean requiresHostApproval,
            long expiresAt, boolean browserRelay) {
        /** An attended guest comes in GUEST_ATTENDED mode and always needs the host's approval. */
        public boolean attendedGuest() {
            // Both conditions must hold, so a GUEST_ATTENDED offer with requiresHostApproval false
            // is not treated as an attended guest.
            return "GUEST_ATTENDED".equals(accessMode) && requiresHostApproval;
        }
    }

    /** guestToken and accessMode are "" when the service sent none. */
    record CreatedSession(String sessionId, String punchToken, String guestToken, String status,
            long expiresAt, int pollAfterMs, String accessMode, boolean requiresHostApproval) {
        public boolean guest() {
            // Both null and "" count as no guest token, so callers can test this instead of
            // comparing strings.
            return guestToken != null && !guestToken.isEmpty();
        }
    }

    /** The host's candidates, key and nonce stay empty until the host has answered. */
    record SessionState(String sessionId, String deviceId, String status, long expiresAt,
            List<P2pCandidate> hostCandidates, String hostPublicKey, String hostNonce) {}

    Config configuration() throws IOException;

    AccountSession login(String email, char[] password) throws IOException;

    AccountSession register(String email, char[] password) throws IOException;

    Enrollment enroll(String accountToken, String deviceId, String alias, String appVersion)
            throws IOException;

    /**
     * Unlike enroll, this takes no account token; the host proves itself with the bootstrap token,
     * its identity key, a timestamp, a nonce and the proof.
     */
    GuestHostEnrollment enrollGuestHost(String deviceId, String instanceId, String appVersion,
            String bootstrapToken, String hostIdentityPublicKey, long timestamp, String nonce,
            String proof) throws IOException;

    /**
     * The guestDeviceToken argument has the same name as the token enrollGuestHost returns.
     */
    Enrollment claimGuestHost(String accountToken, String deviceId, String guestDeviceToken,
            String alias, String appVersion) throws IOException;

    HeartbeatResult heartbeat(String deviceToken, String deviceId, String instanceId,
            String appVersion, List<P2pCandidate> candidates, boolean supportsGuestAccess,
            String sessionState) throws IOException;

    Offer pollOffer(String deviceToken, String deviceId, int waitSeconds) throws IOException;

    CreatedSession createSavedSession(String accountToken, String deviceId,
            String controllerInstanceId, List<P2pCandidate> candidates, String publicKey,
            Set<Permission> permissions) throws IOException;

    CreatedSession createGuestSession(String deviceId, String controllerInstanceId,
            List<P2pCandidate> candidates, String publicKey, Set<Permission> permissions)
            throws IOException;

    /**
     * The saved and guest polls differ only in their credential: the account token, or the
     * guestToken from CreatedSession.
     */
    SessionState pollSavedSession(String accountToken, String sessionId, int waitSeconds)
            throws IOException;

    SessionState pollGuestSession(String guestToken, String sessionId, int waitSeconds)
            throws IOException;

    /**
     * The candidates, key and nonce sent here are the fields SessionState leaves empty until the
     * host has answered.
     */
    void answer(String deviceToken, String deviceId, String sessionId,
            List<P2pCandidate> candidates, String hostPublicKey, String hostNonce)
            throws IOException;

    /**
     * There is one close call for each credential kind, matching the create and poll calls above.
     */
    void closeSavedSession(String accountToken, String sessionId) throws IOException;

    void closeGuestSession(String guestToken, String sessionId) throws IOException;

    void closeHostSession(String deviceToken, String deviceId, String sessionId)
            throws IOException;
}
