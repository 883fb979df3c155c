/*
 * Decides whether a direct peer-to-peer session request is accepted, and builds the matching
 * request messages on the controller side. authorize dispatches on the configured access mode.
 * Saved-account requests go through capability verification, signaling-session binding, an
 * optional manual password, nonce and permission checks, the authorization version and finally
 * replay consumption. Guest requests check an access key or ask the owner for approval. Every
 * failure, including any GeneralSecurityException or RuntimeException thrown during saved-account
 * checks, becomes a denied Result with a reason code, so callers only need to test accepted.
 */
package com.dratara.app;

import com.dratara.p2p.GuestPasswordPolicy63;
import com.dratara.p2p.LicenseLease;
import com.dratara.p2p.ManualPassword62;
import com.dratara.p2p.SessionSecurityLease;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Fail-closed P2P authorization for a direct session. */
final class DirectP2pAuthorization {
    static final String SAVED_ACCOUNT = "SAVED_ACCOUNT";
    static final String GUEST_ATTENDED = "GUEST_ATTENDED";
    static final String AUTH_PATH = "/p2p-control";
    /**
     * Static, so one limiter is shared by every instance in the process rather than reset per
     * session.
     */
    private static final ManualPassword62.Limiter
            MANUAL_PASSWORD_LIMITER62 = new ManualPassword62.Limiter();

    /**
     * Owner approval callback, consulted only in guest mode when no access key is required; a null
     * approval means denial.
     */
    interface Approval { boolean approve(); }

    private final String deviceId;
    private final String accessMode;
    private final String hostNonce;
    /**
     * Empty means no session binding; when non-empty, authorizeSaved requires the capability's
     * signalingSessionId to equal it.
     */
    private final String expectedSignalingSessionId;
    private final Set<String> offeredPermissions;
    private final CapabilityVerifier verifier;
    private final CapabilityAuthorizationState authorizationState;
    private final CapabilityReplayCache replayCache;
    private final boolean requireAccessKey;
    private final String accessPassword;
    private final Approval approval;

    /**
     * Delegates with an empty signaling session id, so no session binding is enforced and
     * saved-account results carry no OriginalVerifiedBrowser59.
     */
    DirectP2pAuthorization(
            String deviceId, String accessMode, String hostNonce,
            Set<String> offeredPermissions, CapabilityVerifier verifier,
            CapabilityAuthorizationState authorizationState,
            CapabilityReplayCache replayCache, boolean requireAccessKey,
            String accessPassword, Approval approval) {
        this(
                deviceId, accessMode, hostNonce, offeredPermissions, verifier,
                authorizationState, replayCache, requireAccessKey, accessPassword,
                approval, ""
        );
    }

    DirectP2pAuthorization(
            String deviceId, String accessMode, String hostNonce,
            Set<String> offeredPermissions, CapabilityVerifier verifier,
            CapabilityAuthorizationState authorizationState,
            CapabilityReplayCache replayCache, boolean requireAccessKey,
            String accessPassword, Approval approval,
            String expectedSignalingSessionId) {
        // Null is always rejected; a non-empty binding is accepted only in SAVED_ACCOUNT mode and
        // only as exactly 22 letters, digits, underscores or hyphens, so a valid-looking id paired
        // with GUEST_ATTENDED still throws.
        if (expectedSignalingSessionId == null
                || (!expectedSignalingSessionId.isEmpty()
                        && (!SAVED_ACCOUNT.equals(accessMode)
                                || !expectedSignalingSessionId.matches(
                                        "[A-Za-z0-9_-]{22}")))) {
            throw new IllegalArgumentException(
                    "Invalid direct signaling session binding"
            );
        }
        this.deviceId = deviceId;
        this.accessMode = accessMode;
        this.hostNonce = hostNonce;
        this.expectedSignalingSessionId = expectedSignalingSessionId;
        this.offeredPermissions = offeredPermissions;
        this.verifier = verifier;
        this.authorizationState = authorizationState;
        this.replayCache = replayCache;
        this.requireAccessKey = requireAccessKey;
        // Normalized once here so the guest comparison and the manual password check both see the
        // same normalized form that guestMessage produces.
        this.accessPassword = HostAccessStore.normalizePassword(accessPassword);
        this.approval = approval;
    }

    /**
     * failure holds a reason code on denial and is empty on acceptance; toString is redacted so
     * logging a result never prints leases or receipts.
     */
    final record Result(
            boolean accepted, boolean fileTransferAllowed, String failure,
            LicenseLease licenseLease, SessionSecurityLease securityLease,
            OriginalVerifiedBrowser59 originalBrowser59,
            OriginalManualPassword62 originalManualPassword62
    ) {
        Result(boolean accepted, boolean files, String failure) {
            this(accepted, files, failure, null, null, null, null);
        }
        Result(
                boolean accepted, boolean files, String failure,
                LicenseLease paid, SessionSecurityLease security
        ) {
            this(accepted, files, failure, paid, security, null, null);
        }
        /**
         * A denial never allows file transfer and carries no leases or receipts.
         */
        static Result denied(String reason) { return new Result(false, false, reason); }
        @Override public String toString() {
            return "DirectAuthorizationResult[redacted]";
        }
    }

    /** Original verifier context retained from a directly verified authorization. */
    static final class OriginalVerifiedBrowser59 {
        private final CapabilityVerifier.VerifiedCapability original;

        /**
         * Private and called only from authorizeSaved when a binding is set; it throws unless the
         * capability's session and nonce equal the expected values and both leases, the
         * identifiers and the compact form are present.
         */
        private OriginalVerifiedBrowser59(
                CapabilityVerifier.VerifiedCapability original,
                String expectedSession,
                String expectedNonce
        ) throws GeneralSecurityException {
            if (original == null
                    || !expectedSession.equals(original.signalingSessionId)
                    || !expectedNonce.equals(original.hostNonce)
                    || original.securityLease == null
                    || original.licenseLease == null
                    || original.workspaceId.isEmpty()
                    || original.controllerInstallationId.isEmpty()
                    || original.requestId == null || original.requestId.isEmpty()
                    || original.originalVerifiedCompact59().isEmpty()) {
                throw new GeneralSecurityException(
                        "Original browser verifier binding required"
                );
            }
            this.original = original;
        }
        String compact59() { return original.originalVerifiedCompact59(); }
        String session59() { return original.signalingSessionId; }
        String subject59() { return original.subject; }
        String workspace59() { return original.workspaceId; }
        String installation59() { return original.controllerInstallationId; }
        String device59() { return original.deviceId; }
        String controllerKeyHash59() { return original.controllerKeyHash; }
        String nonce59() { return original.hostNonce; }
        String jti59() { return original.jti; }
        String requestId59() { return original.requestId; }
        long version59() { return original.authorizationVersion; }
        long bootstrapExpiry59() { return original.expiresAtMillis; }
        SessionSecurityLease security59() { return original.securityLease; }
        LicenseLease paid59() { return original.licenseLease; }
        /**
         * Uses reference comparison, so the receipt matches only the exact Result it was placed in
         * and the exact lease objects of its capability, not an equal copy.
         */
        boolean belongsToResult59(Result result) {
            return result != null && result.accepted()
                    && result.originalBrowser59() == this
                    && result.securityLease() == original.securityLease
                    && result.licenseLease() == original.licenseLease;
        }
        @Override public String toString() {
            return "OriginalVerifiedBrowserBootstrap[redacted]";
        }
    }

    /**
     * Opaque receipt that a manual password was verified. The password itself
     * is not retained.
     */
    static final class OriginalManualPassword62 {
        private final CapabilityVerifier.VerifiedCapability original;
        private final String device;
        private final String nonce;
        /**
         * Private, so only authorizeSaved creates one, and only after the supplied manual password
         * matched; device and nonce are this host's values at that moment.
         */
        private OriginalManualPassword62(
                CapabilityVerifier.VerifiedCapability capability,
                String device,
                String nonce
        ) {
            this.original = capability;
            this.device = device;
            this.nonce = nonce;
        }
        /**
         * Same identity checks as belongsToResult59, but against the manual password receipt slot
         * of the result.
         */
        boolean belongsToResult62(Result result) {
            return result != null && result.accepted()
                    && result.originalManualPassword62() == this
                    && result.securityLease() == original.securityLease
                    && result.licenseLease() == original.licenseLease;
        }
        String device62() { return device; }
        String nonce62() { return nonce; }
        @Override public String toString() {
            return "OriginalManualPasswordReceipt[redacted]";
        }
    }

    Result authorize(JSONObject message, long nowMillis) {
        // optString with an empty default turns a missing type or mode into a denial instead of an
        // exception.
        if (message == null || !"p2p_authorize".equals(message.optString("type", ""))) {
            return Result.denied("authorization_required");
        }
        // Checked before any mode-specific work, so a message written for the other mode is denied
        // even if its credentials would be valid.
        if (!accessMode.equals(message.optString("mode", ""))) {
            return Result.denied("access_mode_mismatch");
        }
        if (SAVED_ACCOUNT.equals(accessMode)) {
            return authorizeSaved(message, nowMillis);
        }
        if (GUEST_ATTENDED.equals(accessMode)) {
            return authorizeGuest(message);
        }
        return Result.denied("unsupported_access_mode");
    }

    private Result authorizeSaved(JSONObject message, long nowMillis) {
        // Missing collaborators deny the request instead of failing later with a null dereference.
        if (verifier == null || authorizationState == null
                || replayCache == null || hostNonce == null) {
            return Result.denied("authorization_unavailable");
        }
        try {
            // VIEW and REMOTE_CONTROL are both mandatory; the set is passed to verify and checked
            // again against the capability's permissions below.
            EnumSet<CapabilityVerifier.Permission> required = EnumSet.of(
                    CapabilityVerifier.Permission.VIEW,
                    CapabilityVerifier.Permission.REMOTE_CONTROL
            );
            // The proof is checked for POST on AUTH_PATH for this device; any exception verify
            // throws ends in the catch below as authorization_rejected.
            CapabilityVerifier.VerifiedCapability capability =
                    verifier.verify(
                            message.optString("capability", ""), deviceId,
                            message.optString("controllerKey", ""),
                            message.optString("proof", ""), "POST", AUTH_PATH,
                            required, nowMillis
                    );
            if (capability.securityLease == null) {
                return Result.denied("security_lease_required");
            }
            // Applied only when a binding was configured; otherwise the capability's session id is
            // not compared.
            if (!expectedSignalingSessionId.isEmpty() && !constantTimeEquals(
                    expectedSignalingSessionId, capability.signalingSessionId)) {
                return Result.denied("signaling_session_mismatch");
            }
            OriginalVerifiedBrowser59 originalBrowser =
                    expectedSignalingSessionId.isEmpty()
                            ? null
                            : new OriginalVerifiedBrowser59(
                                    capability,
                                    expectedSignalingSessionId,
                                    hostNonce
                            );
            OriginalManualPassword62 manual = null;
            // Presence of the key alone selects the manual path; without it manual stays null and
            // the remaining checks run as usual.
            if (message.has("manualPassword62")) {
                // The limiter is consulted before the message shape or the password is examined,
                // so even malformed attempts reach it.
                if (!MANUAL_PASSWORD_LIMITER62.allow(
                        deviceId, capability.subject, System.nanoTime())) {
                    return Result.denied("manual_password_rate_limited");
                }
                // Exactly six keys are allowed: type, mode, capability, controllerKey, proof and
                // manualPassword62. The has checks below confirm those are the six, so any extra
                // or substituted key is rejected.
                if (message.length() != 6) {
                    return Result.denied("manual_password_rejected");
                }
                Object raw = message.opt("manualPassword62");
                if (!(raw instanceof String supplied)
                        || !message.has("type") || !message.has("mode")
                        || !message.has("capability")
                        || !message.has("controllerKey")
                        || !message.has("proof")
                        || !ManualPassword62.matches(accessPassword, supplied)) {
                    return Result.denied("manual_password_rejected");
                }
                // Keep only a binding receipt, never the password.
                manual = new OriginalManualPassword62(
                        capability, deviceId, hostNonce
                );
            }
            // The nonce ties the capability to this host's challenge, and the host must itself
            // have offered VIEW and REMOTE_CONTROL, or saved-account access is refused.
            if (!constantTimeEquals(hostNonce, capability.hostNonce)
                    || !offeredPermissions.contains("VIEW")
                    || !offeredPermissions.contains("REMOTE_CONTROL")
                    || !capability.permissions.containsAll(required)) {
                return Result.denied("authorization_rejected");
            }
            // Runs only after the cheaper checks pass and before the replay cache, so a request
            // refused here does not consume its jti.
            if (!authorizationState.accept(capability.authorizationVersion)) {
                return Result.denied("authorization_rejected");
            }
            // Replay is consumed last, after every other check has passed.
            if (!replayCache.consume(
                    capability.jti, capability.expiresAtMillis, nowMillis)) {
                return Result.denied("authorization_rejected");
            }
            // File transfer needs both sides: the host offered FILE_TRANSFER and the capability
            // grants it; otherwise the session connects without files.
            boolean fileAllowed = offeredPermissions.contains("FILE_TRANSFER")
                    && capability.permissions.contains(
                            CapabilityVerifier.Permission.FILE_TRANSFER);
            return new Result(
                    true, fileAllowed, "", capability.licenseLease,
                    capability.securityLease, originalBrowser, manual
            );
        } catch (GeneralSecurityException | RuntimeException ignored) {
            return Result.denied("authorization_rejected");
        }
    }

    private Result authorizeGuest(JSONObject message) {
        // A missing password becomes an empty string before normalization; the validity check then
        // decides whether that value is allowed.
        String supplied = HostAccessStore.normalizePassword(
                message.optString("password", ""));
        if (!HostAccessStore.isValidOptionalConnectionPassword(supplied)) {
            return Result.denied("invalid_access_key");
        }
        // GuestPasswordPolicy63 decides whether a comparison is needed for this requireAccessKey
        // setting and value; when it is, the normalized bytes must match exactly.
        if (GuestPasswordPolicy63.matchRequired(requireAccessKey, supplied)
                && !constantTimeEquals(accessPassword, supplied)) {
            return Result.denied("access_key_rejected");
        }
        // Without a required key the owner must approve interactively; when a key is required no
        // approval is asked.
        if (!requireAccessKey) {
            if (approval == null || !approval.approve()) {
                return Result.denied("owner_approval_rejected");
            }
        }
        if (!offeredPermissions.contains("VIEW")
                || !offeredPermissions.contains("REMOTE_CONTROL")) {
            return Result.denied("permission_rejected");
        }
        // Guest results carry no leases or receipts, and file transfer follows only what the host
        // offered.
        return new Result(true, offeredPermissions.contains("FILE_TRANSFER"), "");
    }

    /**
     * Produces the five keys authorizeSaved reads; the proof is computed for POST on AUTH_PATH
     * over the capability, matching the arguments verify checks. JSON errors surface as
     * GeneralSecurityException.
     */
    static JSONObject savedMessage(
            String capability, DirectSessionProof proof
    ) throws GeneralSecurityException {
        try {
            return new JSONObject()
                    .put("type", "p2p_authorize")
                    .put("mode", SAVED_ACCOUNT)
                    .put("capability", capability)
                    .put("controllerKey", proof.publicKeyHeader())
                    .put("proof", proof.requestProof(
                            "POST", AUTH_PATH, capability
                    ));
        } catch (JSONException error) {
            throw new GeneralSecurityException("Could not create P2P authorization", error);
        }
    }

    /**
     * Normalizes the password the same way the host normalizes both its stored value and the
     * received one, so both sides compare identical text.
     */
    static JSONObject guestMessage(String authenticatedPassword)
            throws GeneralSecurityException {
        try {
            return new JSONObject()
                    .put("type", "p2p_authorize")
                    .put("mode", GUEST_ATTENDED)
                    .put("password", HostAccessStore.normalizePassword(
                            authenticatedPassword));
        } catch (JSONException error) {
            throw new GeneralSecurityException(
                    "Could not create P2P guest authorization", error);
        }
    }

    /**
     * Compares UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend on where
     * the first difference lies; null on either side counts as unequal.
     */
    private static boolean constantTimeEquals(String expected, String actual) {
        return expected != null && actual != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8)
        );
    }
}
