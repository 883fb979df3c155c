/*
 * Wraps the portal's HTTP JSON API for the Android app: accounts, companies, devices, folders,
 * signaling sessions, leases and Host registration. Most operations check their arguments locally,
 * build a JSONObject, and send it through the private get or post helpers. Those helpers open one
 * HttpURLConnection against baseUrl, record it in inFlight so cancelInFlightRequest can disconnect
 * it, and pass it to response for status and JSON handling. Replies are then checked field by
 * field and turned into records or model objects, and any value out of range becomes an
 * IOException. Many flows take a BooleanSupplier current and recheck it around each network call,
 * so a withdrawn caller or an interrupted thread stops between steps. The only shared mutable
 * state is relaySupported and hostAuthorizationVersion, which signaling calls update and
 * forParticipant copies into a child client.
 */
package com.dratara.app;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.dratara.p2p.ClientServiceStatus;
import com.dratara.p2p.ClientStatusFailurePolicy;
import com.dratara.p2p.CompanyDeletionPolicy;
import com.dratara.p2p.ControllerInstallationClient;
import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.HostEventChannel;
import com.dratara.p2p.LicenseLease;
import com.dratara.p2p.LicenseLeaseGuard;
import com.dratara.p2p.MiniJson;
import com.dratara.p2p.P2pCandidate;
import com.dratara.p2p.PeerPacketTransport;
import com.dratara.p2p.RelayWebSocketTransport;
import com.dratara.p2p.SessionSecurityLease;
import com.dratara.p2p.SessionSecurityLeaseGuard;
import com.dratara.p2p.WebRtcDataDescription;
import com.dratara.p2p.WorkspaceText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortalClient {
    /**
     * Connect timeout in milliseconds. get and post use it as is, and postOwnedAnswer caps it by
     * the caller's remaining budget.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    /**
     * Default read timeout in milliseconds. Long-poll calls pass a larger value to get, and
     * postOwnedAnswer lowers it as its deadline approaches.
     */
    private static final int READ_TIMEOUT_MS = 10000;
    /**
     * Already normalized by validateBaseUrl, with no trailing slash. Every request path starts
     * with "/", so baseUrl + path never produces a double slash.
     */
    private final String baseUrl;
    /**
     * Built in the private constructor with a transport lambda that posts through this same
     * client, so installation requests share inFlight and the error mapping defined there.
     */
    private final ControllerInstallationClient installationClient;
    private final ControllerInstallationClient.KeyProvider installationKeys;
    /**
     * Monotonic nanosecond clock handed to the installation client. The Context constructor uses
     * SystemClock.elapsedRealtimeNanos; the other constructors use System.nanoTime.
     */
    private final LongSupplier installationMonotonic;
    /**
     * Holds the connection currently open by get, post or postOwnedAnswer. Each helper's finally
     * clears it with compareAndSet, so a connection opened later by another call is not erased
     * from the slot.
     */
    private final AtomicReference<HttpURLConnection> inFlight =
            new AtomicReference<>();
    /**
     * Set by signalingConfig only when relayFallbackVersion is exactly 1. openRelay refuses to run
     * until this is true, so signalingConfig must be called first on the same client.
     */
    private volatile boolean relaySupported;
    /**
     * Last Host authorization version taken from a heartbeat or from observeHostEventOffer. It is
     * volatile because writers and readers may run on different threads, and it stays 0 until the
     * first such response.
     */
    private volatile long hostAuthorizationVersion;

    /**
     * IOException that callers receive when the Host assignment path cannot proceed. Its message
     * asks for an update.
     */
    static final class OriginalHostAssignmentRequired extends IOException {
        OriginalHostAssignmentRequired() {
            super("Authenticated original Host assignment/recovery protocol is not available; update required");
        }
    }
    /**
     * Throws on every call. Callers place it at the point where the assignment protocol would be
     * required.
     */
    void requireOriginalHostAssignmentProtocol()
            throws OriginalHostAssignmentRequired {
        throw new OriginalHostAssignmentRequired();
    }
    /**
     * Validates the scope first: session and request must be non-null and the device exactly nine
     * digits. It then returns an adapter whose methods refuse any mutation that does not belong to
     * this client, session, request and device.
     */
    HostAssignmentProcessOwner.BackendAdapter originalAssignmentBackend(
            Object originalAccountSession, Object originalRequest,
            String originalDevice) {
        Objects.requireNonNull(originalAccountSession);
        Objects.requireNonNull(originalRequest);
        if (originalDevice == null || !originalDevice.matches("[0-9]{9}")) {
            throw new IllegalArgumentException("Original Host device required");
        }
        return new HostAssignmentProcessOwner.BackendAdapter() {
            // Portal, session and request are compared by reference with !=, so an equal but
            // different object is still treated as foreign. Only the device string is compared
            // with equals.
            private void requireOriginal(
                    HostAssignmentProcessOwner.Mutation mutation)
                    throws IOException {
                HostAssignmentProcessOwner.Operation original =
                        mutation.originalOperation();
                if (original.originalPortalParticipant
                                != PortalClient.this
                        || original.originalAccountSession
                                != originalAccountSession
                        || original.originalRequest
                                != originalRequest
                        || !originalDevice.equals(original.originalDevice)
                ) throw new IOException("Foreign original Host operation");
            }

            @Override
            public HostAssignmentProcessOwner.BackendPreparation prepareOriginal(
                    HostAssignmentProcessOwner.Mutation mutation)
                    throws Exception {
                // The ownership check runs first, so a mutation from another owner is reported as
                // "Foreign original Host operation" before the update-required refusal is reached.
                requireOriginal(mutation);
                requireOriginalHostAssignmentProtocol();
                throw new OriginalHostAssignmentRequired();
            }

            @Override
            public HostAssignmentProcessOwner.BackendReceipt executeOriginal(
                    HostAssignmentProcessOwner.Mutation mutation,
                    HostAssignmentProcessOwner.PreparedRequest prepared)
                    throws Exception {
                requireOriginal(mutation);
                // Asks the prepared request to confirm it is still in its pre-post state before
                // the protocol requirement is applied.
                prepared.requireOriginalBeforeMutationPost();
                requireOriginalHostAssignmentProtocol();
                throw new OriginalHostAssignmentRequired();
            }
        };
    }
    /**
     * Returns 0 until a heartbeat or Host event offer has supplied a version.
     */
    long hostAuthorizationVersion() { return hostAuthorizationVersion; }
    PortalClient() {
        this(BuildConfig.PORTAL_BASE_URL);
    }
    /**
     * A URL-only client gets a key provider that always throws IOException. Anything needing
     * installation keys, such as capability proofs, fails until the client is built from a
     * Context.
     */
    PortalClient(String baseUrl) {
        this(baseUrl, () -> {
            throw new IOException(
                    "Controller installation storage requires the application context");
        });
    }
    /**
     * Keeps installation keys in ControllerInstallationStore and measures time with
     * elapsedRealtimeNanos, which keeps counting while the device sleeps.
     */
    PortalClient(Context context) {
        this(BuildConfig.PORTAL_BASE_URL, new ControllerInstallationStore(context),
                () -> SystemClock.elapsedRealtimeNanos());
    }
    PortalClient(String baseUrl, ControllerInstallationClient.KeyProvider installationKeys) {
        this(baseUrl, installationKeys, () -> System.nanoTime());
    }
    /**
     * Validates the URL before any field is set, so an invalid URL aborts construction. The
     * installation transport lambda captures this, so its requests use this instance's post and
     * inFlight.
     */
    private PortalClient(String baseUrl, ControllerInstallationClient.KeyProvider installationKeys,
            LongSupplier installationMonotonic) {
        this.baseUrl = validateBaseUrl(baseUrl);
        this.installationKeys = Objects.requireNonNull(installationKeys);
        this.installationMonotonic = Objects.requireNonNull(installationMonotonic);
        this.installationClient = new ControllerInstallationClient(
                installationKeys,
                (path, family, body) -> {
                    // The installation client supplies a Map body. It is wrapped in a JSONObject
                    // for post, and the reply is flattened back into a Map by
                    // installationResponse.
                    try {
                        JSONObject response = post(path, family,
                                new JSONObject(body));
                        return installationResponse(response);
                    } catch (PortalException rejected) {
                        // A 404 or 405 means the server lacks the endpoint or method, and this is
                        // reported as UpdateRequiredException rather than a plain HTTP failure.
                        if (rejected.status == 404 || rejected.status == 405) {
                            throw new ControllerInstallationClient
                                    .UpdateRequiredException();
                        }
                        // Other 4xx statuses, except 408 and 429, mean a denial. For example 403
                        // becomes AuthorizationDeniedException, while 408, 429 and every 5xx are
                        // rethrown as the original PortalException.
                        if (rejected.status >= 400 && rejected.status < 500
                                && rejected.status != 408
                                && rejected.status != 429) {
                            throw new ControllerInstallationClient
                                    .AuthorizationDeniedException();
                        }
                        throw rejected;
                    }
                },
                () -> System.currentTimeMillis(),
                this.installationMonotonic);
    }
    String originalAssignmentBaseUrl59() { return baseUrl; }
    /**
     * Creates a sibling client with the same URL, keys and clock but its own inFlight, so
     * cancelling one never disconnects the other's request. The two volatile fields are copied
     * once; later updates on either client are not seen by the other.
     */
    PortalClient forParticipant() {
        PortalClient child = new PortalClient(
                baseUrl, installationKeys, installationMonotonic);
        child.relaySupported = relaySupported;
        child.hostAuthorizationVersion = hostAuthorizationVersion;
        return child;
    }
    /**
     * Rejects negative builds before any network call. The JSON reply is flattened to a Map and
     * parsed together with the platform and build that were sent, so the parser can match them.
     */
    ClientServiceStatus clientStatus(int build) throws Exception {
        if (build < 0) throw new IllegalArgumentException("A valid client build is required");
        return ClientServiceStatus.parse(installationResponse(get(
                "/api/v1/client-status?platform=ANDROID&build="+build, null)),
                "ANDROID", build);
    }
    void accountRecovery(String action, String email, String code,
            String newPassword) throws Exception {
        post("/api/v1/accounts/recovery", null, new JSONObject()
                .put("action", action).put("email", email).put("code", code)
                .put("password", newPassword));
    }
    /**
     * view must be one of six names. "companies" maps to the base path and any other view is
     * appended as a path segment, and the array is read from a key with the same name. For example
     * view "members" with companyId "c" requests /api/v1/companies/members?companyId=c and returns
     * the "members" array.
     */
    JSONArray companyRows(String token, String view, String companyId)
            throws Exception {
        if (!Set.of(
                "companies", "invitations", "members", "devices",
                "grants", "audit").contains(view)) {
            throw new IllegalArgumentException("Unknown company view");
        }
        String path = "/api/v1/companies"
                + (view.equals("companies") ? "" : "/" + view);
        // A null or empty companyId leaves the query string off entirely. Otherwise it is
        // URL-encoded as UTF-8.
        if (companyId != null && !companyId.isEmpty()) {
            path += "?companyId=" + java.net.URLEncoder.encode(
                    companyId, "UTF-8");
        }
        return get(path, token).getJSONArray(view);
    }
    JSONObject companyWrite(String token, String action, JSONObject request)
            throws Exception {
        // An empty action posts to the base path and returns the reply without a receipt check.
        // "members" and "devices" post to their sub-paths and must pass
        // CompanyTeamMembersModel.receipt first.
        if (!Set.of("", "members", "devices").contains(action)) {
            throw new IllegalArgumentException("Unknown company action");
        }
        JSONObject response = post(
                "/api/v1/companies" + (action.isEmpty() ? "" : "/" + action),
                token, request);
        if (!action.isEmpty()) CompanyTeamMembersModel.receipt(response);
        return response;
    }
    CompanyTeamMembersModel.Snapshot companyTeamMembers(
            String token, String companyId, String role,
            String currentAccountEmail, BooleanSupplier current)
            throws Exception {
        // A 43-character base64url token is the unpadded form of 32 bytes. The company id, manager
        // role and caller email are also checked before any request is made.
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")
                || !CompanyManagerModel.uuid(companyId)
                || !CompanyManagerModel.manager(role)
                || !CompanyTeamMembersModel.email(currentAccountEmail)) {
            throw new IllegalArgumentException(
                    "Original team scope is required");
        }
        // The caller is rechecked before the fetch, after it, and after the manager profile
        // lookup, so a withdrawn screen never receives a snapshot built from a stale step.
        requireCompanyTeamCurrent(current);
        JSONObject response = get("/api/v1/companies/members?companyId="
                + companyId, token);
        requireCompanyTeamCurrent(current);
        boolean ownerTransferReady = false;
        // ownerTransferReady comes from the manager profile. An ADMIN refused with 403
        // company_owner_required keeps it false and continues; any other failure, including that
        // same refusal for an OWNER, propagates.
        try {
            ownerTransferReady = companyManagerProfile(
                    token, companyId, role).managed();
        } catch (PortalException denied) {
            if (!role.equals("ADMIN") || denied.status != 403
                    || !"company_owner_required".equals(denied.code)) {
                throw denied;
            }
        }
        requireCompanyTeamCurrent(current);
        return CompanyTeamMembersModel.members(
                response, companyId, currentAccountEmail, role,
                ownerTransferReady);
    }
    /**
     * Token shape and caller currency are checked around a single fetch; parsing is left to
     * CompanyTeamMembersModel.invitations.
     */
    List<CompanyTeamMembersModel.Invitation> companyTeamInvitations(
            String token, BooleanSupplier current) throws Exception {
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Original account is required");
        }
        requireCompanyTeamCurrent(current);
        JSONObject response = get("/api/v1/companies/invitations", token);
        requireCompanyTeamCurrent(current);
        return CompanyTeamMembersModel.invitations(response);
    }
    void changeCompanyTeamMember(
            String token,
            CompanyTeamMembersModel.Snapshot owner,
            CompanyTeamMembersModel.Member member, String action,
            String inviteEmail, String inviteRole, BooleanSupplier current)
            throws Exception {
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Original account is required");
        }
        // The body is built before the currency check, so invalid member or invite arguments fail
        // even for a withdrawn caller. The caller is rechecked right before the post, and the
        // receipt check then confirms the change.
        JSONObject request = CompanyTeamMembersModel.memberBody(
                owner, member, action, inviteEmail, inviteRole);
        requireCompanyTeamCurrent(current);
        CompanyTeamMembersModel.receipt(post(
                "/api/v1/companies/members", token, request));
    }
    void respondCompanyTeamInvitation(
            String token, CompanyTeamMembersModel.Invitation invitation,
            boolean accept, BooleanSupplier current) throws Exception {
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Original account is required");
        }
        // Same order as changeCompanyTeamMember: build and validate the body, confirm the caller
        // is current, then post and check the receipt.
        JSONObject request = CompanyTeamMembersModel.invitationBody(
                invitation, accept);
        requireCompanyTeamCurrent(current);
        CompanyTeamMembersModel.receipt(post(
                "/api/v1/companies/members", token, request));
    }
    /**
     * A null supplier counts as withdrawn. isInterrupted reads the thread's interrupt flag without
     * clearing it, so the interrupt stays visible to the caller.
     */
    private static void requireCompanyTeamCurrent(BooleanSupplier current)
            throws IOException {
        if (current == null || !current.getAsBoolean()
                || Thread.currentThread().isInterrupted()) {
            throw new IOException("Original company team operation retired");
        }
    }

    /**
     * Fetches the device list, then for manager roles probes the manager profile, then optionally
     * fetches grants. Caller currency is checked after every network step.
     */
    CompanyDevicesModel.Snapshot companyDeviceSnapshot(
            CompanyDevicesModel.Owner owner, BooleanSupplier current)
            throws Exception {
        if (owner == null) {
            throw new IllegalArgumentException("Original company device view required");
        }
        requireCompanyDeviceCurrent(current);
        List<CompanyDevicesModel.Device> devices = CompanyDevicesModel.devices(
                get("/api/v1/companies/devices?companyId="
                        + owner.companyId(), owner.token()));
        requireCompanyDeviceCurrent(current);
        // managementVerified becomes true only when the profile call succeeds.
        // directAccessAvailable is the profile's managed() value, and both stay false for
        // non-manager roles.
        boolean managementVerified = false;
        boolean directAccessAvailable = false;
        if (CompanyManagerModel.manager(owner.role())) {
            try {
                directAccessAvailable = companyManagerProfile(
                        owner.token(), owner.companyId(), owner.role())
                        .managed();
                managementVerified = true;
            } catch (PortalException denied) {
                // Only an ADMIN refused with 403 company_owner_required is absorbed, which leaves
                // both flags false. Everything else propagates.
                if (!owner.role().equals("ADMIN") || denied.status != 403 ||
                        !"company_owner_required".equals(denied.code)) throw denied;
            }
            requireCompanyDeviceCurrent(current);
        }
        List<CompanyDevicesModel.Grant> grants = Collections.emptyList();
        // Grants are fetched only for the "grants" section, for a verified OWNER whose company is
        // not managed. In every other case, for example an ADMIN whose profile was refused, the
        // list stays empty.
        if (owner.section().equals("grants") && managementVerified &&
                !directAccessAvailable && owner.role().equals("OWNER")) {
            grants = CompanyDevicesModel.grants(get(
                    "/api/v1/companies/grants?companyId=" + owner.companyId(),
                    owner.token()));
            requireCompanyDeviceCurrent(current);
        }
        return new CompanyDevicesModel.Snapshot(
                owner.companyId(), owner.role(), managementVerified,
                directAccessAvailable, devices, grants);
    }
    void changeCompanyDevice(
            String token, CompanyDevicesModel.Snapshot owner,
            CompanyDevicesModel.Device device,
            CompanyDevicesModel.Grant grant, String action, String email,
            List<String> permissions, BooleanSupplier current)
            throws Exception {
        // The token shape is checked here; the model's body builder checks the rest of the
        // arguments before the caller's currency is tested.
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Original account required");
        }
        JSONObject request = CompanyDevicesModel.body(
                owner, device, grant, action, email, permissions);
        requireCompanyDeviceCurrent(current);
        CompanyDevicesModel.receipt(post("/api/v1/companies/devices", token,
                request));
    }
    /**
     * Same rule as requireCompanyTeamCurrent, with a device-specific message.
     */
    private static void requireCompanyDeviceCurrent(BooleanSupplier current)
            throws IOException {
        if (current == null || !current.getAsBoolean() ||
                Thread.currentThread().isInterrupted()) {
            throw new IOException("Original company device operation retired");
        }
    }
    CompanyFolderSnapshot companyFolders(
            String token, String companyId, String role,
            List<Map<String, Object>> originalDevices,
            BooleanSupplier current) throws Exception {
        // Token shape, company UUID and role are checked before anything else.
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}") ||
                !CompanyFolderSnapshot.uuid(companyId) ||
                !CompanyFolderSnapshot.validRole(role)) {
            throw new IllegalArgumentException("Original company folder scope required");
        }
        // Called before any request, so whatever deviceIds rejects in the caller's device list
        // fails without network traffic.
        CompanyFolderSnapshot.deviceIds(originalDevices);
        requireCompanyDeviceCurrent(current);
        JSONObject response = get(
                "/api/v1/companies/folders?companyId=" + companyId, token);
        requireCompanyDeviceCurrent(current);
        // The org.json reply is serialized and parsed again with MiniJson, so
        // CompanyFolderSnapshot.parse receives MiniJson's structure together with the caller's
        // scope.
        return CompanyFolderSnapshot.parse(
                MiniJson.parse(response.toString(), 1_048_576),
                companyId, role, originalDevices);
    }
    void changeCompanyFolder(
            String token, CompanyFolderSnapshot.Request request,
            BooleanSupplier current) throws Exception {
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}") ||
                request == null) {
            throw new IllegalArgumentException("Original account required");
        }
        // The caller is checked before and after the post. Only then is the reply compared with
        // the request by CompanyFolderSnapshot.receipt.
        requireCompanyDeviceCurrent(current);
        JSONObject response = post(
                "/api/v1/companies/folders", token,
                new JSONObject(request.body()));
        requireCompanyDeviceCurrent(current);
        CompanyFolderSnapshot.receipt(
                MiniJson.parse(response.toString()), request);
    }
    CompanyManagedCreation.Receipt createManagedCompany(
            String token, String rawName) throws Exception {
        if (CompanyManagedCreation.blank(token)) {
            throw new IllegalArgumentException("An account is required");
        }
        // The name is normalized before sending, and the receipt is checked against that
        // normalized name rather than rawName.
        String name = CompanyManagedCreation.name(rawName);
        JSONObject response = post("/api/v1/companies/onboarding", token,
                new JSONObject().put("action", "create").put("name", name));
        return CompanyManagedCreation.receipt(response, name);
    }
    /**
     * Resolves the approved Host company for an account. A null session fails first,
     * approvedHostCompany raises 409 when a choice is still required, and an empty result is
     * turned into NO_ELIGIBLE_HOST_COMPANY.
     */
    String originalSelectedCompanyForFresh59(AccountSession session)
            throws Exception {
        if (session == null) {
            throw new IOException("Exact original account session required");
        }
        String company = approvedHostCompany(get(
                "/api/v1/companies/onboarding/profile", session.token()));
        if (company.isEmpty()) {
            throw new HostSignInFailure60.Failure(
                    HostSignInFailure60.Code.NO_ELIGIBLE_HOST_COMPANY, 0);
        }
        return company;
    }
    /**
     * Time window that starts when the object is constructed and lasts 60 seconds (60,000,000,000
     * ns). Once require63 has failed, denied stays true, so every later call fails even if the
     * clock would allow it.
     */
    static final class OriginalFreshAdmission63 {
        private final long started=SystemClock.elapsedRealtimeNanos();
        private final IOException expired=new IOException(
                "Original fresh preflight admission deadline elapsed");
        private volatile boolean denied;
        private OriginalFreshAdmission63() {}
        /**
         * Throws the same stored IOException instance each time the window is closed or has been
         * closed before.
         */
        void require63() throws IOException {
            if(denied||HostFreshDeadlineData63.remaining(
                    started,SystemClock.elapsedRealtimeNanos(),
                    60_000_000_000L)==0L) {
                denied=true;
                throw expired;
            }
        }
    }
    /**
     * The 60-second clock starts here, so callers should reserve just before the preflight steps.
     */
    static OriginalFreshAdmission63 reserveOriginalFreshAdmission63() {
        return new OriginalFreshAdmission63();
    }
    /**
     * Refuses to run on the main looper, so every network step of the session runs on a worker
     * thread. The session records the calling thread, and each later step must run on that same
     * thread.
     */
    OriginalFreshSession63 reserveOriginalFreshSession63(
            AccountSession session, OriginalFreshAdmission63 admission)
            throws IOException {
        if(session==null||admission==null||Looper.myLooper()
                ==Looper.getMainLooper()) {
            throw new IOException(
                    "Actual original fresh worker/session required");
        }
        return new OriginalFreshSession63(this,session,admission);
    }
    /**
     * Each step checks that the session belongs to this client and this thread, and the admission
     * window is rechecked around the profile fetch and parse. The preflight is stored in
     * owner.profile last, so only the newest preflight is accepted by requiresSetupFor63 and the
     * logout receipt.
     */
    OriginalFreshCompanyPreflight63 originalFreshCompanyPreflight63(
            OriginalFreshSession63 owner) throws Exception {
        if(owner==null) {
            throw new IOException("Original new Host session required");
        }
        owner.original63(this);
        owner.admission.require63();
        JSONObject profile=get("/api/v1/companies/onboarding/profile",
                owner.session.token());
        owner.admission.require63();
        String company=approvedHostCompany(profile);
        owner.admission.require63();
        OriginalFreshCompanyPreflight63 preflight=
                new OriginalFreshCompanyPreflight63(owner,company);
        owner.admission.require63();
        owner.profile=preflight;
        return preflight;
    }
    /**
     * Ties an account session to one PortalClient, one admission window and one worker thread. It
     * also holds the single logout attempt for that session.
     */
    static final class OriginalFreshSession63 {
        private OriginalFreshCompanyPreflight63 profile;
        private final PortalClient portal;
        private final AccountSession session;
        private final OriginalFreshAdmission63 admission;
        private final Thread worker;
        private final OriginalFreshLogoutHttp63 logout;
        private OriginalFreshSession63(PortalClient portal,
                AccountSession session,OriginalFreshAdmission63 admission) {
            this.portal=portal;
            this.session=session;
            this.admission=admission;
            worker=Thread.currentThread();
            logout=new OriginalFreshLogoutHttp63(this);
        }
        /**
         * Client identity is compared by reference, and the current thread must be the one that
         * created the session.
         */
        private void original63(PortalClient exact) throws IOException {
            if(portal!=exact||Thread.currentThread()!=worker) {
                throw new IOException("Original fresh session worker changed");
            }
        }
        /**
         * Returns a fixed string, so logging the object never prints the session or its token.
         */
        @Override public String toString() {
            return "OriginalFreshSessionCleanup[PRIVATE_REDACTED_NO_GRANT]";
        }
    }
    static final class OriginalFreshCompanyPreflight63 {
        private final OriginalFreshSession63 fresh;
        private final String company;
        private OriginalFreshCompanyPreflight63(OriginalFreshSession63 fresh,
                String company) {
            this.fresh=fresh;
            this.company=company;
        }
        /**
         * Returns true when the account has no approved company. It refuses a different session,
         * another client or thread, and any preflight that a newer one has replaced.
         */
        boolean requiresSetupFor63(PortalClient exact,AccountSession original)
                throws IOException {
            fresh.original63(exact);
            if(original!=fresh.session||fresh.profile!=this) {
                throw new IOException("Foreign original fresh preflight");
            }
            return company.isEmpty();
        }
        @Override public String toString() {
            return "OriginalFreshCompanyPreflight[REDACTED_NOT_AUTHORITY]";
        }
    }
    /**
     * Records one logout request step by step. Each flag marks a step that was entered or
     * completed, and normal63 requires them all.
     */
    private static final class OriginalFreshLogoutHttp63 {
        boolean ackValidated;
        boolean attempted;
        boolean cleanupDenied;
        long cleanupStarted;
        HttpsURLConnection connection;
        boolean disconnectEntered;
        boolean disconnectReturned;
        boolean entered;
        Throwable first;
        boolean headersReturned;
        InputStream input;
        boolean inputCloseEntered;
        boolean inputClosed;
        boolean inputEof;
        OutputStream output;
        boolean outputCloseEntered;
        boolean outputClosed;
        /**
         * The 11 matches the eleven attempt calls made in logoutOriginalFreshSession63.
         */
        final NativeMeetingCleanup63 cleanup=new NativeMeetingCleanup63(11);
        /**
         * One shared exception instance thrown by every deadline failure of this cleanup.
         */
        final IOException expired=new IOException(
                "Original fresh-session cleanup deadline elapsed");
        /**
         * Method references passed to the cleanup helper, so each step runs as a separate attempt.
         */
        final NativeMeetingCleanup63.Action body=this::body63;
        final NativeMeetingCleanup63.Action outputClose=this::closeOutput63;
        final NativeMeetingCleanup63.Action inputClose=this::closeInput63;
        final NativeMeetingCleanup63.Action disconnect=this::disconnect63;
        final NativeMeetingCleanup63.Action deadline=this::requireCleanup63;
        final OriginalFreshSession63 fresh;
        OriginalFreshLogoutHttp63(OriginalFreshSession63 fresh) {
            this.fresh=fresh;
        }
        /**
         * Returns the nanoseconds left in a 30-second budget that starts when body63 sets entered.
         * Before that the remaining time counts as 0, so the check fails. cleanupDenied makes the
         * first failure permanent.
         */
        private long requireCleanup63() throws IOException {
            long remaining=entered?HostFreshDeadlineData63.remaining(
                    cleanupStarted,SystemClock.elapsedRealtimeNanos(),
                    30_000_000_000L):0L;
            if(cleanupDenied||remaining==0L) {
                cleanupDenied=true;
                throw expired;
            }
            return remaining;
        }
        /**
         * Sets the read timeout from the remaining budget through timeoutMillis, with READ_TIMEOUT_MS
         * passed alongside. The budget is checked again afterwards because computing the timeout takes
         * time too.
         */
        private void readTimeout63() throws IOException {
            connection.setReadTimeout(HostFreshDeadlineData63.timeoutMillis(
                    requireCleanup63(),READ_TIMEOUT_MS));
            requireCleanup63();
        }
        // Posts an empty JSON logout for the fresh session over HTTPS,
        // re-checking the cleanup deadline between every step.
        private void body63() throws Exception {
            // Must run on the session's worker thread and against the session's own client.
            fresh.original63(fresh.portal);
            // attempted is set by logoutOriginalFreshSession63 before body63 runs, and entered is
            // still false on the first run. So the body runs once and only after that claim; a
            // second run fails here.
            if(entered||!attempted||fresh.logout!=this) {
                throw new IOException("Original logout owner changed");
            }
            // The 30-second budget starts here. Any requireCleanup63 call before this point fails
            // because entered is false.
            cleanupStarted=SystemClock.elapsedRealtimeNanos();
            entered=true;
            requireCleanup63();
            URI origin=URI.create(fresh.portal.baseUrl);
            requireCleanup63();
            // Requires https and a non-loopback host even though validateBaseUrl accepts http on
            // loopback. A client configured for loopback therefore cannot complete this logout.
            if(!"https".equals(origin.getScheme())||origin.getHost()==null
                    ||PortalClient.isLoopbackHost(origin.getHost())) {
                throw new IOException(
                        "Original fresh-session logout requires its configured HTTPS account transport");
            }
            requireCleanup63();
            connection=(HttpsURLConnection)new URL(
                    fresh.portal.baseUrl+"/api/v1/accounts/logout")
                    .openConnection();
            requireCleanup63();
            // Redirects are not followed, so the first status code is the one validated by the
            // acknowledgement check.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(HostFreshDeadlineData63.timeoutMillis(
                    requireCleanup63(),CONNECT_TIMEOUT_MS));
            readTimeout63();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The declared length of 2 equals the two bytes written below.
            connection.setFixedLengthStreamingMode(2);
            connection.setRequestProperty(
                    "Content-Type","application/json; charset=utf-8");
            connection.setRequestProperty("Accept","application/json");
            connection.setRequestProperty(
                    "Authorization","Bearer "+fresh.session.token());
            requireCleanup63();
            output=connection.getOutputStream();
            requireCleanup63();
            // "{}"
            output.write(new byte[]{123,125});
            requireCleanup63();
            // Closes the output inside the body so the request is complete before the status is
            // read. The later outputClose action then does nothing.
            closeOutput63();
            requireCleanup63();
            readTimeout63();
            int status=connection.getResponseCode();
            // Recorded only after getResponseCode returns, so normal63 can tell that headers
            // arrived.
            headersReturned=true;
            requireCleanup63();
            // A 2xx status reads the normal stream and anything else the error stream. A missing
            // error stream is treated as failure.
            input=status>=200&&status<300?connection.getInputStream()
                    :connection.getErrorStream();
            requireCleanup63();
            if(input==null) {
                throw new IOException("Original logout response absent");
            }
            // Reads in 256-byte chunks into a buffer capped at 1024 bytes. For example, with 900
            // bytes held, a 200-byte read exceeds 1024 - 900 = 124 and fails.
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            byte[] buffer=new byte[256];
            while(true) {
                readTimeout63();
                int count=input.read(buffer);
                requireCleanup63();
                if(count==-1) {
                    inputEof=true;
                    // A strict decoder reports malformed or unmappable input as an exception
                    // instead of substituting characters.
                    String text=StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes.toByteArray()))
                            .toString();
                    requireCleanup63();
                    // ackValidated is set only after the status and text pass
                    // HostFreshLogoutAck63.require and the budget is still open.
                    HostFreshLogoutAck63.require(status,text);
                    requireCleanup63();
                    ackValidated=true;
                    return;
                }
                if(count>1024-bytes.size()) {
                    throw new IOException(
                            "Original logout response exceeds bound");
                }
                bytes.write(buffer,0,count);
                requireCleanup63();
            }
        }
        /**
         * Sets the entered flag before calling close, so a close that throws is never retried.
         * outputClosed is set only after close returns.
         */
        private void closeOutput63() throws IOException {
            if(output!=null&&!outputCloseEntered) {
                outputCloseEntered=true;
                output.close();
                outputClosed=true;
            }
        }
        /**
         * Same pattern as closeOutput63 for the response stream: closed at most once, inputClosed
         * set only on success.
         */
        private void closeInput63() throws IOException {
            if(input!=null&&!inputCloseEntered) {
                inputCloseEntered=true;
                input.close();
                inputClosed=true;
            }
        }
        /**
         * Disconnects at most once. disconnectReturned is recorded after the call returns.
         */
        private void disconnect63() {
            if(connection!=null&&!disconnectEntered) {
                disconnectEntered=true;
                connection.disconnect();
                disconnectReturned=true;
            }
        }
        /**
         * True only when every step finished, no failure was recorded in first, and the deadline
         * never expired.
         */
        boolean normal63() {
            return entered&&!cleanupDenied&&first==null&&outputClosed
                    &&headersReturned&&inputEof&&inputClosed
                    &&disconnectReturned&&ackValidated;
        }
    }
    /**
     * Can only be constructed from a logout attempt that completed normally; the constructor
     * throws otherwise.
     */
    static final class OriginalFreshLogoutReceipt63 {
        private final OriginalFreshLogoutHttp63 owner;
        private OriginalFreshLogoutReceipt63(
                OriginalFreshLogoutHttp63 owner) throws IOException {
            if(!owner.normal63()) {
                throw new IOException(
                        "Original new-session logout is unconfirmed");
            }
            this.owner=owner;
        }
        /**
         * Proves the logout belongs to this client, this session and its latest preflight. It also
         * requires that preflight to have found no approved company, and rechecks normal63.
         */
        boolean normalFor63(PortalClient portal,AccountSession session,
                OriginalFreshCompanyPreflight63 preflight) {
            return preflight!=null
                    &&owner.fresh.portal==portal
                    &&owner.fresh.session==session
                    &&owner.fresh.profile==preflight
                    &&preflight.fresh==owner.fresh
                    &&preflight.company.isEmpty()
                    &&owner.normal63();
        }
        @Override public String toString() {
            return "OriginalFreshSessionRevoked[PRIVATE_NEGATIVE_NOT_HOST_GRANT]";
        }
    }
    /**
     * Runs the single logout for a fresh session and returns a receipt only if every step
     * completed normally.
     */
    OriginalFreshLogoutReceipt63 logoutOriginalFreshSession63(
            OriginalFreshSession63 owner) throws Exception {
        if(owner==null) {
            throw new IOException("Original fresh logout unavailable");
        }
        owner.original63(this);
        OriginalFreshLogoutHttp63 http=owner.logout;
        // The claim is made under the session's monitor, so of two concurrent callers only one
        // proceeds and the other fails here.
        synchronized(owner) {
            if(http.attempted) {
                throw new IOException("Original fresh logout already attempted");
            }
            http.attempted=true;
        }
        // Actions go to the cleanup helper in a fixed order: body, then output close, input close
        // and disconnect, with deadline checks between and after them.
        http.cleanup.attempt(http.body);
        http.cleanup.attempt(http.deadline);
        http.cleanup.attempt(http.outputClose);
        http.cleanup.attempt(http.deadline);
        http.cleanup.attempt(http.deadline);
        http.cleanup.attempt(http.inputClose);
        http.cleanup.attempt(http.deadline);
        http.cleanup.attempt(http.deadline);
        http.cleanup.attempt(http.disconnect);
        http.cleanup.attempt(http.deadline);
        http.cleanup.attempt(http.deadline);
        // finish, receipt construction and a final deadline check must all pass. Any throwable is
        // stored in first, which makes normal63 false for good.
        try {
            http.cleanup.finish();
            OriginalFreshLogoutReceipt63 receipt=
                    new OriginalFreshLogoutReceipt63(http);
            http.requireCleanup63();
            return receipt;
        } catch(Throwable failure) {
            http.first=failure;
            // Errors and Exceptions are rethrown unchanged; any other Throwable is wrapped in an
            // IOException.
            if(failure instanceof Error) throw (Error)failure;
            if(failure instanceof Exception) throw (Exception)failure;
            throw new IOException("Original logout failed",failure);
        }
    }
    CompanyAccountSettingsModel.Profile companyAccountProfile(String token)
            throws Exception {
        if (CompanyManagedCreation.blank(token)) {
            throw new IllegalArgumentException("An account is required");
        }
        // Parses the onboarding profile without the approved-company rules that
        // approvedHostCompany applies.
        return CompanyAccountSettingsModel.profile(
                get("/api/v1/companies/onboarding/profile", token));
    }
    CompanyAccountSettingsModel.JoinReceipt joinCompanyAccount(
            String token, String rawCode) throws Exception {
        if (CompanyManagedCreation.blank(token)) {
            throw new IllegalArgumentException("An account is required");
        }
        // The join code is normalized before sending, and normalizedCode rejects invalid codes
        // before any request is made.
        String code = CompanyAccountSettingsModel.normalizedCode(rawCode);
        return CompanyAccountSettingsModel.joinReceipt(post(
                "/api/v1/companies/onboarding", token,
                new JSONObject().put("action", "join")
                        .put("companyCode", code)));
    }
    CompanyManagerModel.Profile companyManagerProfile(
            String token, String companyId, String role) throws Exception {
        // The company must be a UUID and the role a manager role. Both are sent to the model so
        // the reply can be checked against them.
        if (CompanyManagedCreation.blank(token) ||
                !CompanyManagerModel.uuid(companyId) ||
                !CompanyManagerModel.manager(role)) {
            throw new IllegalArgumentException(
                    "An original company manager is required");
        }
        return CompanyManagerModel.profile(
                get("/api/v1/companies/onboarding?companyId=" + companyId,
                        token), companyId, role);
    }
    void enableManagedCompany(
            String token, String companyId, String requestedRole,
            boolean accessAcknowledged) throws Exception {
        // Only an OWNER who has explicitly acknowledged role access may enable; the
        // acknowledgement is then always sent as true.
        if (CompanyManagedCreation.blank(token) ||
                !CompanyManagerModel.uuid(companyId) ||
                !"OWNER".equals(requestedRole) || !accessAcknowledged) {
            throw new IllegalArgumentException(
                    "The original owner must acknowledge company-wide role access");
        }
        JSONObject request = new JSONObject()
                .put("action", "enable").put("companyId", companyId)
                .put("acknowledgeRoleAccess", true);
        CompanyManagerModel.enableReceipt(
                post("/api/v1/companies/onboarding", token, request),
                companyId);
    }
    void reviewCompanyJoinRequest(
            String token, String companyId, String actorRole,
            String accountId, String role, boolean approve) throws Exception {
        // An approval also requires that the actor may grant the target role. A rejection skips
        // the role check and does not send a role.
        if (CompanyManagedCreation.blank(token) ||
                !CompanyManagerModel.uuid(companyId) ||
                !CompanyManagerModel.uuid(accountId) ||
                !CompanyManagerModel.manager(actorRole) ||
                (approve && !CompanyManagerModel.allowedRole(actorRole, role))) {
            throw new IllegalArgumentException(
                    "Company join-review scope is invalid");
        }
        JSONObject request = new JSONObject()
                .put("action", approve ? "approve" : "reject")
                .put("companyId", companyId).put("accountId", accountId);
        if (approve) request.put("role", role);
        CompanyManagerModel.reviewReceipt(
                post("/api/v1/companies/onboarding", token, request), approve);
    }
    void choosePrimaryCompany(String token, String companyId) throws Exception {
        if (CompanyManagedCreation.blank(token)) {
            throw new IllegalArgumentException("An account is required");
        }
        // null is refused, but an empty id is sent as is and skips the format check that applies
        // to non-empty ids.
        if (companyId == null) {
            throw new IllegalArgumentException("Company selection is required");
        }
        if (!companyId.isEmpty()) CompanyAccountSettingsModel.companyId(companyId);
        CompanyAccountSettingsModel.primaryReceipt(post(
                "/api/v1/companies/onboarding", token,
                new JSONObject().put("action", "primary")
                        .put("companyId", companyId)), companyId);
    }
    void deleteCompany(String token, String companyId, String role,
            String originalCompanyName, String confirmationName,
            boolean explicitConfirmation) throws Exception {
        // CompanyDeletionPolicy builds and validates the request, including the name confirmation,
        // before any request is sent. The receipt is then matched to companyId.
        Map<String, Object> request = CompanyDeletionPolicy.request(
                companyId, role, originalCompanyName,
                confirmationName, explicitConfirmation);
        JSONObject response = post(
                "/api/v1/companies/delete", token, new JSONObject(request));
        CompanyDeletionPolicy.requireReceipt(
                companyId, installationResponse(response));
    }
    JSONObject companyCommercial(String token, String companyId)
            throws Exception {
        // Blank ids are refused, and the id is URL-encoded as UTF-8.
        if (companyId == null || companyId.isBlank()) {
            throw new IllegalArgumentException("Company is required");
        }
        return get("/api/v1/companies/commercial?companyId="
                + java.net.URLEncoder.encode(companyId, "UTF-8"), token);
    }
    JSONObject communications(
            String token, String companyId, String surface, JSONObject request,
            Map<String, String> query) throws Exception {
        // With a request, the call becomes a POST of a copy that has companyId added, so the
        // caller's object is left unchanged. Without one, it becomes a GET whose query values are
        // URL-encoded.
        CommunicationsModel.validateRequest(
                companyId, surface, request, query);
        String path = "/api/v1/companies/communications/" + surface;
        if (request != null) {
            JSONObject scoped = new JSONObject(request.toString())
                    .put("companyId", companyId);
            return post(path, token, scoped);
        }
        StringBuilder query2 = new StringBuilder("?companyId=")
                .append(java.net.URLEncoder.encode(companyId, "UTF-8"));
        for (Map.Entry<String, String> entry : query.entrySet()) {
            query2.append('&').append(entry.getKey()).append('=')
                    .append(java.net.URLEncoder.encode(entry.getValue(),
                            "UTF-8"));
        }
        return get(path + query2, token);
    }

    List<ReceivedInvitation> receivedInvitations(String accountToken) throws Exception {
        JSONArray received = get("/api/v1/invitations", accountToken).getJSONArray("received");
        // A missing alias falls back to deviceId, then to "". A missing scope becomes DEVICE, and
        // the lists returned are unmodifiable copies.
        List<ReceivedInvitation> result = new ArrayList<>();
        for (int i = 0; i < received.length(); i++) {
            JSONObject invitation = received.getJSONObject(i);
            List<String> permissions = new ArrayList<>();
            JSONArray permissionArray = invitation.optJSONArray("permissions");
            if (permissionArray != null) {
                for (int j = 0; j < permissionArray.length(); j++) permissions.add(permissionArray.getString(j));
            }
            result.add(new ReceivedInvitation(invitation.getString("invitationId"), invitation.getString("inviterEmail"),
                    invitation.optString("deviceAlias", invitation.optString("deviceId")), invitation.getString("status"),
                    invitation.optString("scope", "DEVICE"), List.copyOf(permissions)));
        }
        return List.copyOf(result);
    }
    void respondToInvitation(String accountToken, String invitationId, boolean accept) throws Exception {
        post("/api/v1/invitations/respond", accountToken, new JSONObject()
                .put("invitationId", invitationId).put("action", accept ? "accept" : "decline"));
    }
    /**
     * Logs in without a second-factor code.
     */
    AccountSession login(String email, String password) throws Exception {
        return login(email, password, "");
    }

    AccountSession login(String email, String password, String recoveryCode) throws Exception {
        JSONObject body = new JSONObject().put("email", email).put("password", password);
        // mfaCode is sent only for a non-blank code, with surrounding whitespace removed.
        if (recoveryCode != null && !recoveryCode.isBlank()) {
            body.put("mfaCode", recoveryCode.strip());
        }
        return accountSession(post("/api/v1/accounts/login", null, body));
    }
    AccountSession register(String email, String password) throws Exception {
        int at = email == null ? -1 : email.indexOf('@');
        String displayName = at > 0 ? email.substring(0, at) : email;
        return register(email, password, displayName);
    }
    AccountSession register(String email, String password, String displayName)
            throws Exception {
        return accountSession(post("/api/v1/accounts/register", null,
                new JSONObject().put("email", email).put("password", password)
                        .put("displayName", displayName)));
    }
    /**
     * Exchanges the current token for a new session, checked the same way as a login.
     */
    AccountSession refresh(String accountToken) throws Exception {
        return accountSession(post("/api/v1/accounts/refresh", accountToken, new JSONObject()));
    }
    /**
     * Returns the display name the server stored, which may differ from the one sent.
     */
    String updateProfile(String accountToken, String displayName) throws Exception {
        JSONObject response = post("/api/v1/accounts/profile", accountToken,
                new JSONObject().put("displayName", displayName));
        return response.getJSONObject("account").getString("displayName");
    }
    /**
     * The installation registration is cleared in finally, so it is removed even when the logout
     * request fails.
     */
    void logout(String accountToken) throws Exception {
        try {
            post("/api/v1/accounts/logout", accountToken, new JSONObject());
        } finally {
            installationClient.clearRegistration();
        }
    }
    SignalingConfig signalingConfig() throws Exception {
        // relaySupported is assigned before any checks, so even a config rejected below updates
        // relay support.
        JSONObject body = get("/api/v1/signaling/config", null);
        relaySupported = body.optInt("relayFallbackVersion", 0) == 1;
        // Requires protocolVersion 1 and relayEnabled explicitly false; a missing relayEnabled
        // counts as true and is refused.
        if (body.optInt("protocolVersion", -1) != 1 ||
                body.optBoolean("relayEnabled", true)) {
            throw new IOException(
                    "The service does not offer the required relay-free direct protocol");
        }
        // One or two STUN servers are accepted, but only the first is used.
        JSONArray stunServers = body.optJSONArray("stunServers");
        if (stunServers == null || stunServers.length() < 1 ||
                stunServers.length() > 2) {
            throw new IOException(
                    "The direct connection service returned invalid STUN settings");
        }
        JSONObject primary = stunServers.optJSONObject(0);
        String stunHost = primary == null ? "" : primary.optString("host", "");
        int stunPort = primary == null ? -1 : primary.optInt("port", -1);
        int heartbeat = body.optInt("heartbeatIntervalSeconds", -1);
        int onlineTtl = body.optInt("onlineTtlSeconds", -1);
        int sessionTtl = body.optInt("sessionTtlSeconds", -1);
        int directTimeout = body.optInt("directTimeoutMillis", -1);
        int maxDatagram = body.optInt("maxDatagramBytes", -1);
        // Missing numbers default to -1 and fail. onlineTtl must be at least twice the heartbeat,
        // so a 60-second heartbeat allows onlineTtl from 120 to 900.
        if (!stunHost.matches("[A-Za-z0-9.-]{1,253}") || stunPort < 1 ||
                stunPort > 65535 || heartbeat < 15 || heartbeat > 300 ||
                onlineTtl < heartbeat * 2 || onlineTtl > 900 ||
                sessionTtl < 30 || sessionTtl > 300 ||
                directTimeout < 3_000 || directTimeout > 30_000 ||
                maxDatagram < 576 || maxDatagram > 1_400) {
            throw new IOException(
                    "The direct connection service returned unsafe settings");
        }
        return new SignalingConfig(new StunServer(stunHost, stunPort),
                heartbeat, onlineTtl, sessionTtl, directTimeout, maxDatagram);
    }
    PeerPacketTransport openRelay(
            String accountToken, String sessionId,
            DirectP2pSession.Role role, String deviceId, boolean guest)
            throws Exception {
        // relaySupported comes only from a prior signalingConfig on this client or from the parent
        // copied by forParticipant.
        if (!relaySupported) {
            throw new IOException("Relay fallback is not enabled on this server");
        }
        JSONObject request = new JSONObject().put("sessionId", sessionId).put("role", role.name());
        if (deviceId != null) request.put("deviceId", deviceId);
        if (guest) request.put("guest", true);
        JSONObject response = post("/api/v1/relay/ticket", accountToken, request);
        // The relay ticket is used to open the WebSocket transport against the same baseUrl.
        return RelayWebSocketTransport.connect(baseUrl, sessionId, role,
                response.getString("ticket"));
    }
    GuestHostEnrollment enrollGuestHost(String deviceId, String instanceId,
            String signalingVersion, String bootstrapToken,
            String hostIdentityPublicKey, long timestamp, String nonce,
            String proof) throws Exception {
        // The timestamp must be within 120 seconds of the local clock in either direction.
        if (Math.abs(System.currentTimeMillis() - timestamp) > 120_000L) {
            throw new IllegalArgumentException("Guest Host enrollment timestamp is stale");
        }
        // Each credential is checked for shape and decoded size before sending: a 32-byte token, a
        // 16 to 32-byte nonce and a 64 to 80-byte proof.
        hostIdentityPublicKey = requireP256PublicKey(hostIdentityPublicKey);
        bootstrapToken = requireBase64Url(
                bootstrapToken, 32, "guest Host bootstrap token");
        nonce = requireVariableBase64Url(
                nonce, 16, 32, "guest Host enrollment nonce");
        proof = requireVariableBase64Url(
                proof, 64, 80, "guest Host enrollment proof");
        JSONObject response = post("/api/v1/signaling/guest-hosts/enroll", null,
                new JSONObject()
                        .put("deviceId", requireDeviceId(deviceId))
                        .put("instanceId", requireSignalingIdentifier(instanceId))
                        .put("appVersion", signalingVersion == null
                                ? "unknown" : signalingVersion)
                        .put("bootstrapToken", bootstrapToken)
                        .put("hostIdentityPublicKey", hostIdentityPublicKey)
                        .put("timestamp", timestamp)
                        .put("nonce", nonce).put("proof", proof));
        String returnedDeviceId = requireDeviceId(
                response.optString("deviceId", ""));
        String hostToken = requireBase64Url(
                response.optString("deviceToken", ""), 32,
                "guest Host device token");
        String identityKeyHash = requireBase64Url(
                response.optString("identityKeyHash", ""), 32,
                "guest Host identity key hash");
        // The returned device must match the requested one and the token type must be GUEST_HOST,
        // or the enrollment is refused.
        if (!deviceId.equals(returnedDeviceId) ||
                !"GUEST_HOST".equals(response.optString("tokenType", ""))) {
            throw new IOException(
                    "The service returned an invalid guest Host enrollment");
        }
        return new GuestHostEnrollment(
                returnedDeviceId, hostToken, identityKeyHash);
    }
    SignalingOffer signalingHeartbeat(String deviceToken,
            String deviceId, String instanceId, String signalingVersion,
            List<P2pCandidate> candidates, String sessionState) throws Exception {
        // The candidate list and session state are validated while the request is built, and the
        // supported features are listed.
        JSONObject request = new JSONObject()
                .put("deviceId", requireDeviceId(deviceId))
                .put("instanceId", requireSignalingIdentifier(instanceId))
                .put("appVersion", signalingVersion == null
                        ? "unknown" : signalingVersion)
                .put("candidates", candidatesJson(candidates))
                .put("supports", new JSONArray().put("udp-p2p-v1")
                        .put("guest-attended-v1")
                        .put("browser-relay-v1"))
                .put("sessionState", requireSignalingState(sessionState))
                .put("licenseGuardProtocol", 1);
        JSONObject body = post("/api/v1/signaling/hosts/heartbeat", deviceToken, request);
        // When HostAssignmentCallSite59.enabled() is true, the reply is discarded after the post
        // and none of its fields are applied.
        if (HostAssignmentCallSite59.enabled()) {
            throw new IOException("Legacy device-only Host metadata/policy writer is withheld");
        }
        // State is updated before the accepted check, so a refused heartbeat still records its
        // authorization version, license flag and asset request.
        hostAuthorizationVersion = body.optLong("authorizationVersion", 0L);
        Object required = body.opt("licenseRequired");
        if (required instanceof Boolean value) AndroidHostLicensePolicy.update(deviceId, value);
        observeAssetRequest(body, deviceToken, deviceId);
        if (!body.optBoolean("accepted", false)) {
            throw new IOException("The signaling heartbeat was not accepted");
        }
        // Returns null when the reply has no offer.
        return parseOffer(body.optJSONObject("offer"));
    }
    SignalingOffer pollSignalingOffer(
            String deviceToken, String deviceId, int waitSeconds)
            throws Exception {
        // The wait is clamped to 0 through 25 seconds, and the read timeout is max(10000, (wait +
        // 5) * 1000). So 25 gives 30000 ms and 2 gives 10000 ms.
        int clampedWait = Math.max(0, Math.min(25, waitSeconds));
        JSONObject body = get("/api/v1/signaling/hosts/" +
                requireDeviceId(deviceId) + "/offers?waitSeconds=" +
                clampedWait, deviceToken,
                Math.max(10_000, (clampedWait + 5) * 1_000));
        return parseOffer(body.optJSONObject("offer"));
    }
    HostEventOffer signalingEventOffer(
            String originalToken, String originalDevice,
            String originalInstance, long originalGeneration,
            String originalSession) throws Exception {
        // Token and session must be canonical base64url of exactly 32 and 16 bytes, and the
        // listener generation must be at least 1.
        String token=requireExactSignalingBytes(
                originalToken,32,"Host credential");
        String session=requireExactSignalingBytes(
                originalSession,16,"signaling session ID");
        if(originalGeneration<1L) {
            throw new IllegalArgumentException("Original listener required");
        }
        JSONObject body=post("/api/v1/signaling/hosts/"
                +requireDeviceId(originalDevice)+"/offers/"+session,token,
                new JSONObject()
                        .put("instanceId",requireSignalingIdentifier(
                                originalInstance))
                        .put("listenerGeneration",originalGeneration)
                        .put("eventProtocol",1));
        // && binds tighter than ||, so the version test fails only when it is neither Integer nor
        // Long. The reply must also have exactly three keys, including offer and licenseRequired.
        if(body.length()!=3||!body.has("offer")||!(body.opt(
                "authorizationVersion") instanceof Integer)&&!(body.opt(
                "authorizationVersion") instanceof Long)||!(body.opt(
                "licenseRequired") instanceof Boolean)) {
            throw new IOException("Invalid exact Host wake response");
        }
        long authorization=((Number)body.get("authorizationVersion"))
                .longValue();
        if(authorization<0L) {
            throw new IOException("Invalid exact Host authorization version");
        }
        SignalingOffer offer=parseOffer(body.optJSONObject("offer"));
        // An offer for another session is refused.
        if(offer!=null&&!session.equals(offer.sessionId)) {
            throw new IOException("Foreign Host offer returned for original wake");
        }
        // An offer key holding something other than null or an object, such as a string, gives
        // null from parseOffer, so it is caught here.
        if(!body.isNull("offer")&&body.optJSONObject("offer")==null) {
            throw new IOException("Invalid exact Host offer");
        }
        // Fields are only returned here; observeHostEventOffer applies them.
        return new HostEventOffer(offer,authorization,
                (Boolean)body.get("licenseRequired"));
    }
    void observeHostEventOffer(
            String originalDevice,HostEventOffer publicFields) {
        if(HostAssignmentCallSite59.enabled()) {
            throw new IllegalStateException(
                    "Original assignment requires an epoch-bound Host offer effect");
        }
        // Applies the version and license flag from a checked wake response to this client and the
        // policy.
        hostAuthorizationVersion=publicFields.authorizationVersion;
        AndroidHostLicensePolicy.update(originalDevice,
                publicFields.licenseRequired);
    }
    /**
     * Builds an event channel bound to this client's baseUrl; all other arguments are passed
     * through unchanged.
     */
    HostEventChannel hostEventChannel(String token,String device,
            String instance,List<String> physicalInterfaceAddresses)
            throws IOException {
        return new HostEventChannel(baseUrl,token,device,instance,
                physicalInterfaceAddresses);
    }
    CreatedSignalingSession createSignalingSession(
            String accountToken, String deviceId, String controllerInstanceId,
            List<P2pCandidate> candidates, String controllerPublicKey,
            List<String> requestedPermissions) throws Exception {
        JSONObject request = new JSONObject()
                .put("deviceId", requireDeviceId(deviceId))
                .put("controllerInstanceId", requireSignalingIdentifier(controllerInstanceId))
                .put("controllerCandidates", candidatesJson(candidates))
                .put("controllerPublicKey", requireP256PublicKey(controllerPublicKey))
                .put("requestedPermissions", permissionsJson(requestedPermissions));
        JSONObject body = post("/api/v1/signaling/sessions", accountToken, request);
        String sessionId = requireBase64Url(body.optString("sessionId", ""), 16, "signaling session ID");
        String punchToken = requireBase64Url(body.optString("punchToken", ""), 32, "signaling punch token");
        String status = body.optString("status", "");
        long expiresAt = body.optLong("expiresAt", -1L);
        long pollAfter = body.optLong("pollAfterMs", -1L);
        // The new session must be WAITING_FOR_HOST, not yet expired, and request a poll delay of 0
        // to 5000 ms. The account form has no guest token.
        if (!"WAITING_FOR_HOST".equals(status) || expiresAt <= System.currentTimeMillis() ||
                pollAfter < 0L || pollAfter > 5_000L) {
            throw new IOException("The service returned an invalid direct-session response");
        }
        return new CreatedSignalingSession(sessionId, punchToken, null, status, expiresAt, pollAfter);
    }
    CreatedSignalingSession createGuestSignalingSession(
            String deviceId, String controllerInstanceId,
            List<P2pCandidate> candidates, String controllerPublicKey,
            List<String> requestedPermissions) throws Exception {
        JSONObject request = new JSONObject()
                .put("deviceId", requireDeviceId(deviceId))
                .put("controllerInstanceId", requireSignalingIdentifier(controllerInstanceId))
                .put("controllerCandidates", candidatesJson(candidates))
                .put("controllerPublicKey", requireP256PublicKey(controllerPublicKey))
                .put("requestedPermissions", permissionsJson(requestedPermissions));
        // Posts without a bearer token. The reply must add a 32-byte guest token that later guest
        // poll and close calls present.
        JSONObject body = post("/api/v1/signaling/guest-sessions", null, request);
        String sessionId = requireBase64Url(body.optString("sessionId", ""), 16, "signaling session ID");
        String punchToken = requireBase64Url(body.optString("punchToken", ""), 32, "signaling punch token");
        String guestToken = requireBase64Url(body.optString("guestToken", ""), 32, "guest signaling token");
        String status = body.optString("status", "");
        long expiresAt = body.optLong("expiresAt", -1L);
        long pollAfter = body.optLong("pollAfterMs", -1L);
        if (!"WAITING_FOR_HOST".equals(status) || expiresAt <= System.currentTimeMillis() ||
                pollAfter < 0L || pollAfter > 5_000L) {
            throw new IOException("The service returned an invalid guest direct-session response");
        }
        return new CreatedSignalingSession(sessionId, punchToken, guestToken,
                status, expiresAt, pollAfter);
    }

    void answerWebRtcSignalingSession(String token,String deviceId,
            String hostInstance,SignalingOffer exactOffer,String hostPublicKey,
            String hostNonce,String answerSdp,BooleanSupplier current,
            int remainingMillis) throws Exception {
        // Requires a browser WebRTC offer that has not expired, a current caller, and a budget
        // from 1 to 30000 ms before any encoding checks.
        if(exactOffer==null||!exactOffer.browserWebRtc()||current==null||
                !current.getAsBoolean()||
                exactOffer.expiresAtMillis<=System.currentTimeMillis()||
                remainingMillis<1||remainingMillis>30_000) {
            throw new IOException("Original browser direct answer is unavailable");
        }
        token=requireExactSignalingBytes(token,32,"Host credential");
        String session=requireExactSignalingBytes(
                exactOffer.sessionId,16,"signaling session ID");
        WebRtcDataDescription.require(answerSdp,false);
        // The answer carries no host candidates; connectivity comes from the SDP. The public key
        // must decode to exactly 91 bytes.
        JSONObject request=new JSONObject()
                .put("deviceId",requireDeviceId(deviceId))
                .put("hostInstanceId",requireSignalingIdentifier(hostInstance))
                .put("hostCandidates",new JSONArray())
                .put("hostPublicKey",requireExactSignalingBytes(
                        hostPublicKey,91,"Host public key"))
                .put("hostNonce",requireExactSignalingBytes(
                        hostNonce,32,"Host nonce"))
                .put("webrtc",new JSONObject().put("type","answer")
                        .put("sdp",answerSdp));
        JSONObject response=postOwnedAnswer(
                "/api/v1/signaling/sessions/"+session+"/answer",token,request,
                current,remainingMillis);
        // The reply must have exactly four keys, be accepted and ANSWERED, echo the session, and
        // keep the offer's expiry. The caller must still be current afterwards.
        if(!current.getAsBoolean()||response.length()!=4||
                !Boolean.TRUE.equals(response.opt("accepted"))||
                !session.equals(response.opt("sessionId"))||
                !"ANSWERED".equals(response.opt("status"))||
                exactSignalingExpiry(response.opt("expiresAt"))
                        !=exactOffer.expiresAtMillis||
                exactOffer.expiresAtMillis<=System.currentTimeMillis()) {
            throw new IOException("The original browser direct answer was not accepted");
        }
    }
    /**
     * Only Integer or Long values are accepted, so a fractional or string expiry is refused, and
     * the value must be positive.
     */
    private static long exactSignalingExpiry(Object raw) throws IOException {
        if(!(raw instanceof Long)&&!(raw instanceof Integer)) {
            throw new IOException("The signaling expiry must be an exact integer");
        }
        long value=((Number)raw).longValue();
        if(value<=0L) throw new IOException("The signaling expiry is invalid");
        return value;
    }
    /**
     * Checks the decoded length and then re-encodes, so only the one spelling that re-encodes to
     * the same string is accepted.
     */
    private static String requireExactSignalingBytes(
            Object raw,int expected,String fieldName) throws IOException {
        if(!(raw instanceof String)) {
            throw new IOException("Invalid "+fieldName);
        }
        String value=(String)raw;
        requireBase64Url(value,expected,fieldName);
        if(!value.equals(Base64Url.encode(Base64Url.decode(value)))) {
            throw new IOException("Noncanonical "+fieldName);
        }
        return value;
    }
    private JSONObject postOwnedAnswer(
            String path,String token,JSONObject body,BooleanSupplier current,
            int remainingMillis) throws Exception {
        // The deadline is measured on the monotonic clock from remainingMillis.
        long deadline=System.nanoTime()
                +TimeUnit.MILLISECONDS.toNanos(remainingMillis);
        HttpURLConnection connection=
                (HttpURLConnection)new URL(baseUrl+path).openConnection();
        // Claims inFlight only when it is empty. If another request is being tracked, the new
        // connection is disconnected and the call fails.
        if(!inFlight.compareAndSet(null,connection)) {
            connection.disconnect();
            throw new IOException("The original answer client is occupied");
        }
        try {
            // Every budget check also resets the read timeout to min(10000, remaining), so reads
            // never wait past the deadline.
            requireOwnedAnswerBudget(connection,current,deadline);
            connection.setConnectTimeout(Math.min(
                    CONNECT_TIMEOUT_MS,remainingMillis));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization","Bearer "+token);
            connection.setRequestProperty(
                    "Content-Type","application/json; charset=utf-8");
            connection.setRequestProperty("Accept","application/json");
            byte[] bytes=body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output=connection.getOutputStream()) {
                requireOwnedAnswerBudget(connection,current,deadline);
                output.write(bytes);
            }
            requireOwnedAnswerBudget(connection,current,deadline);
            int status=connection.getResponseCode();
            requireOwnedAnswerBudget(connection,current,deadline);
            InputStream stream;
            if(status>=200&&status<300) stream=connection.getInputStream();
            else stream=connection.getErrorStream();
            String text="";
            if(stream!=null) {
                try (stream; ByteArrayOutputStream output2=
                        new ByteArrayOutputStream()) {
                    byte[] buffer=new byte[1024];
                    while(true) {
                        requireOwnedAnswerBudget(connection,current,deadline);
                        int read=stream.read(buffer);
                        requireOwnedAnswerBudget(connection,current,deadline);
                        if(read<0) break;
                        // Caps the reply at 16384 bytes. For example, with 16000 bytes held, a
                        // 1024-byte read exceeds 16384 - 1024 and fails.
                        if(output2.size()>16_384-read) {
                            throw new IOException(
                                    "The answer response is too large");
                        }
                        output2.write(buffer,0,read);
                    }
                    text=output2.toString(StandardCharsets.UTF_8.name());
                }
            }
            JSONObject object;
            try {
                object=text.isEmpty()?new JSONObject():new JSONObject(text);
            } catch(Exception parseExpected) {
                if(status>=200&&status<300) {
                    throw new IOException(
                            "The original answer response is invalid JSON");
                }
                throw new PortalException(
                        status,"Portal answer failed");
            }
            requireOwnedAnswerBudget(connection,current,deadline);
            if(status<200||status>=300) {
                throw new PortalException(status,object.optString(
                        "message","Portal answer failed"),
                        object.optString("error",""));
            }
            return object;
        } catch(IOException expected) {
            throw classifyApiTransport(expected);
        } finally {
            inFlight.compareAndSet(connection,null);
            connection.disconnect();
        }
    }
    private void requireOwnedAnswerBudget(
            HttpURLConnection connection,BooleanSupplier current,
            long deadline) throws IOException {
        long remainingMillis=TimeUnit.NANOSECONDS.toMillis(
                deadline-System.nanoTime());
        // Also fails when inFlight no longer holds this connection, which happens after
        // cancelInFlightRequest or after get or post replace the slot.
        if(Thread.currentThread().isInterrupted()||!current.getAsBoolean()
                ||inFlight.get()!=connection||remainingMillis<1L) {
            throw new IOException(
                    "Original browser direct answer retired or expired");
        }
        connection.setReadTimeout((int)Math.min(
                READ_TIMEOUT_MS,remainingMillis));
    }
    SignalingSessionState pollGuestSignalingSession(
            String guestToken, String sessionId, int waitSeconds)
            throws Exception {
        // The guest token is checked as 32 bytes and sent as the bearer token. Polling uses the
        // same clamp and timeout rule as pollSignalingOffer.
        String checkedSessionId = requireBase64Url(sessionId, 16, "signaling session ID");
        String checkedGuestToken = requireBase64Url(
                guestToken, 32, "guest signaling token");
        int clampedWait = Math.max(0, Math.min(25, waitSeconds));
        JSONObject body = get("/api/v1/signaling/guest-sessions/" +
                checkedSessionId + "?waitSeconds=" + clampedWait,
                checkedGuestToken,
                Math.max(10_000, (clampedWait + 5) * 1_000));
        return parseSignalingSessionState(checkedSessionId, body);
    }
    SignalingSessionState pollSignalingSession(
            String accountToken, String sessionId, int waitSeconds)
            throws Exception {
        // The wait is clamped to 0 through 25 seconds and the read timeout rule matches
        // pollSignalingOffer. The reply must name the same session.
        String checkedSessionId = requireBase64Url(sessionId, 16, "signaling session ID");
        int clampedWait = Math.max(0, Math.min(25, waitSeconds));
        JSONObject body = get("/api/v1/signaling/sessions/" + checkedSessionId +
                "?waitSeconds=" + clampedWait, accountToken,
                Math.max(10_000, (clampedWait + 5) * 1_000));
        return parseSignalingSessionState(checkedSessionId, body);
    }
    void answerSignalingSession(String deviceToken, String sessionId,
            String deviceId, List<P2pCandidate> candidates, String hostPublicKey,
            String hostNonce) throws Exception {
        // The P2P answer posts host candidates, key and a 32-byte nonce. It requires accepted true
        // and status ANSWERED.
        String checkedSessionId = requireBase64Url(sessionId, 16, "signaling session ID");
        JSONObject request = new JSONObject()
                .put("deviceId", requireDeviceId(deviceId))
                .put("hostCandidates", candidatesJson(candidates))
                .put("hostPublicKey", requireP256PublicKey(hostPublicKey))
                .put("hostNonce", requireBase64Url(hostNonce, 32, "host nonce"));
        JSONObject body = post("/api/v1/signaling/sessions/" + checkedSessionId +
                "/answer", deviceToken, request);
        if (!body.optBoolean("accepted", false) ||
                !"ANSWERED".equals(body.optString("status", ""))) {
            throw new IOException("The direct-session answer was not accepted");
        }
    }
    void closeGuestSignalingSession(String guestToken, String sessionId)
            throws Exception {
        // Both session id and guest token are checked before the close request is sent.
        post("/api/v1/signaling/guest-sessions/" +
                requireBase64Url(sessionId, 16, "signaling session ID") +
                "/close", requireBase64Url(
                        guestToken, 32, "guest signaling token"), new JSONObject());
    }
    void closeSignalingSessionAsAccount(String token,String session)
            throws Exception {
        closeSignalingSession(token,session,null);
    }
    void closeSignalingSessionAsDevice(String token,String session,
            String deviceId) throws Exception {
        closeSignalingSession(token,session,requireDeviceId(deviceId));
    }
    /**
     * The account variant sends an empty body; the device variant adds a checked device id.
     */
    private void closeSignalingSession(String token,String session,
            String deviceId) throws Exception {
        JSONObject body=new JSONObject();
        if(deviceId!=null) body.put("deviceId",deviceId);
        post("/api/v1/signaling/sessions/"+requireBase64Url(
                session,16,"signaling session ID")+"/close",token,body);
    }
    DevicePage devicesPage(String accountToken, String cursor) throws Exception {
        return devicesPage(accountToken, cursor, "");
    }
    DevicePage devicesPage(String accountToken, String cursor, String query) throws Exception {
        // Pages hold at most 100 devices. The query is trimmed and sent only if non-empty, and
        // query and cursor are URL-encoded.
        String path = "/api/v1/devices?limit=100";
        if (query != null && !query.trim().isEmpty()) {
            path += "&q=" + java.net.URLEncoder.encode(
                    query.trim(), StandardCharsets.UTF_8.name());
        }
        if (cursor != null && !cursor.isEmpty()) {
            path += "&cursor=" + java.net.URLEncoder.encode(
                    cursor, StandardCharsets.UTF_8.name());
        }
        JSONObject body = get(path, accountToken);
        JSONArray items = body.optJSONArray("devices");
        // A page with more than 100 rows, a null row, or a repeated deviceId is refused as a
        // whole.
        if (items == null || items.length() > 100) {
            throw new IOException("The account service returned an invalid device page");
        }
        List<ControllerDevice> devices = new ArrayList<>();
        Set<String> identifiers = new LinkedHashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                throw new IOException(
                        "The account service returned an invalid saved device");
            }
            ControllerDevice device = parseControllerDevice(item);
            if (!identifiers.add(device.deviceId)) {
                throw new IOException(
                        "The account service returned an invalid saved device");
            }
            devices.add(device);
        }
        // A null or missing nextCursor becomes "", meaning no further page. Cursors longer than
        // 2048 characters or containing CR or LF are refused.
        String cursorValue = body.isNull("nextCursor") ? ""
                : body.optString("nextCursor", "");
        if (cursorValue.length() > 2048 || cursorValue.indexOf('\r') >= 0 ||
                cursorValue.indexOf('\n') >= 0) {
            throw new IOException("The account service returned an invalid device cursor");
        }
        return new DevicePage(Collections.unmodifiableList(devices), cursorValue);
    }
    List<DeviceGroup> deviceGroups(String accountToken) throws Exception {
        JSONArray items = get("/api/v1/device-groups",
                accountToken).optJSONArray("groups");
        // Up to 1000 groups are accepted, and each row must pass parseDeviceGroup.
        if (items == null || items.length() > 1000) {
            throw new IOException("The account service returned an invalid device group list");
        }
        List<DeviceGroup> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                throw new IOException("The account service returned an invalid device group");
            }
            result.add(parseDeviceGroup(item));
        }
        return Collections.unmodifiableList(result);
    }

    void moveDevicesToGroup(String accountToken, List<String> deviceIds,
            String groupId) throws Exception {
        // A null groupId is sent as JSON null. The server's movedCount must equal the list size,
        // or the move is reported as unverified.
        JSONObject response=post("/api/v1/device-groups/move-devices",
                accountToken,new JSONObject()
                        .put("deviceIds",new JSONArray(deviceIds))
                        .put("groupId",groupId==null
                                ?JSONObject.NULL:groupId));
        if(response.optInt("movedCount",-1)!=deviceIds.size()) {
            throw new IOException("Could not verify the full device move");
        }
    }
    DeviceGroup createDeviceGroup(String accountToken,String name) throws Exception{
        // The name is normalized first, and the created group must come back with exactly that
        // name.
        String checked=ControllerFolderWorkflow.normalizeName(name);
        DeviceGroup group=parseDeviceGroup(post("/api/v1/device-groups",accountToken,
                new JSONObject().put("name",checked)).getJSONObject("group"));
        if(!group.name().equals(checked)) {
            throw new IOException("Could not verify folder creation");
        }
        return group;
    }
    DeviceGroup renameDeviceGroup(String accountToken,String groupId,String name) throws Exception{
        // Building the Request validates the id and name; the checked target and name are what get
        // sent and compared.
        ControllerFolderWorkflow.Request checked=new ControllerFolderWorkflow.Request(
                ControllerFolderWorkflow.Kind.RENAME,groupId,name,null);
        DeviceGroup group=parseDeviceGroup(post("/api/v1/device-groups/rename",accountToken,
                new JSONObject().put("groupId",checked.target()).put("name",checked.name()))
                .getJSONObject("group"));
        if(!group.groupId().equals(groupId)||!group.name().equals(checked.name())) {
            throw new IOException("Could not verify folder rename");
        }
        return group;
    }
    void deleteDeviceGroup(String accountToken,String groupId) throws Exception{
        // The Request is built and discarded, so only its constructor's checks take effect. The
        // reply must have exactly two keys, with deleted true and the same groupId.
        new ControllerFolderWorkflow.Request(
                ControllerFolderWorkflow.Kind.DELETE,groupId,null,null);
        JSONObject response=post("/api/v1/device-groups/delete",
                accountToken,new JSONObject().put("groupId",groupId));
        if(response.length()!=2||!Boolean.TRUE.equals(response.opt("deleted"))||
                !groupId.equals(response.opt("groupId"))) {
            throw new IOException("Could not verify folder deletion");
        }
    }
    void moveDeviceToGroup(String accountToken,String deviceId,String groupId) throws Exception{
        // Validated the same way as deletion. The reply must have exactly three keys and echo the
        // device and group, with null for no group.
        new ControllerFolderWorkflow.Request(
                ControllerFolderWorkflow.Kind.MOVE,deviceId,null,groupId);
        JSONObject body=new JSONObject().put("deviceId",deviceId);
        body.put("groupId",groupId==null?JSONObject.NULL:groupId);
        JSONObject response=post("/api/v1/device-groups/move-device", accountToken, body);
        if(response.length()!=3||!Boolean.TRUE.equals(response.opt("moved"))||
                !deviceId.equals(response.opt("deviceId"))||!response.has("groupId")||
                (groupId==null?!response.isNull("groupId")
                        :!groupId.equals(response.opt("groupId")))) {
            throw new IOException("Could not verify device move");
        }
    }
    ControllerCapability capability(String accountToken, String deviceId,
            List<String> permissions, String hostNonce,
            String controllerKeyHash) throws Exception {
        // Non-P2P capability requests are marked LAN in sessionTransport.
        return capability(accountToken, deviceId, permissions, hostNonce,
                controllerKeyHash, false);
    }
    ControllerCapability capabilityP2p(
            String accountToken, String deviceId, List<String> permissions,
            String hostNonce, String controllerKeyHash) throws Exception {
        // Same request as capability, but marked P2P.
        return capability(accountToken, deviceId, permissions, hostNonce,
                controllerKeyHash, true);
    }
    ControllerCapability fileSubstreamCapability(
            String accountToken,String deviceId,String hostNonce,
            String controllerKeyHash,String originalParentId) throws Exception {
        // Always asks for FILE_TRANSFER alone and passes the parent id and FILE_SUBSTREAM mode to
        // the installation proof.
        return capability(accountToken, deviceId,
                Collections.singletonList("FILE_TRANSFER"), hostNonce,
                controllerKeyHash, false, originalParentId, "FILE_SUBSTREAM");
    }

    private ControllerCapability capability(String accountToken, String deviceId,
            List<String> permissions, String hostNonce,
            String controllerKeyHash, boolean p2pBound) throws Exception {
        return capability(accountToken, deviceId, permissions, hostNonce,
                controllerKeyHash, p2pBound, null, null);
    }

    private ControllerCapability capability(String accountToken, String deviceId,
            List<String> permissions, String hostNonce,
            String controllerKeyHash, boolean p2pBound,
            String originalParentId, String requestedMode) throws Exception {
        // The device must be nine digits, with 1 to 4 permissions and a nonce and key hash of 32
        // bytes each. Unlike permissionsJson, repeated permissions are not refused here.
        if (deviceId == null || !deviceId.matches("[0-9]{9}") ||
                permissions == null || permissions.isEmpty() ||
                permissions.size() > 4 || !isBase64UrlBytes(hostNonce, 32) ||
                !isBase64UrlBytes(controllerKeyHash, 32)) {
            throw new IllegalArgumentException("A valid capability request is required");
        }
        JSONArray permissionArray = new JSONArray();
        for (String permission : permissions) {
            if (!"VIEW".equals(permission) && !"REMOTE_CONTROL".equals(permission)
                    && !"FILE_TRANSFER".equals(permission)) {
                throw new IllegalArgumentException("A capability permission is invalid");
            }
            permissionArray.put(permission);
        }
        JSONObject request = new JSONObject()
                .put("requestedPermissions", permissionArray)
                .put("hostNonce", hostNonce)
                .put("controllerKeyHash", controllerKeyHash);
        String sessionTransport=p2pBound?"P2P":"LAN";
        request.put("sessionTransport",sessionTransport);
        // Merge the installation proof fields into the request in their given order.
        for (Map.Entry<String, Object> proof: installationClient.authorize(
                accountToken,deviceId,permissions,controllerKeyHash,
                hostNonce,sessionTransport,originalParentId,requestedMode)
                .entrySet()) {
            // JSONObject.put replaces existing keys, so a proof field with the same name as a
            // request field takes its place.
            request.put(proof.getKey(), proof.getValue());
        }
        JSONObject body;
        try {
            body = post("/api/v1/devices/" + deviceId + "/capabilities", accountToken, request);
        } catch (PortalException rejected) {
            // Same mapping as the installation transport: 404 or 405 means update required, and
            // other 4xx except 408 and 429 means denied.
            if (rejected.status == 404 || rejected.status == 405) {
                throw new ControllerInstallationClient.UpdateRequiredException();
            }
            if (rejected.status >= 400 && rejected.status < 500
                    && rejected.status != 408 && rejected.status != 429) {
                throw new ControllerInstallationClient
                        .AuthorizationDeniedException();
            }
            throw rejected;
        }
        String token = body.optString("capability", "");
        long expiresAt = body.optLong("expiresAt", -1L);
        // The capability must be a non-empty single line of at most 8192 characters with a
        // positive expiry.
        if (token.isEmpty() || token.length() > 8192 ||
                token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0 ||
                expiresAt <= 0L) {
            throw new IOException("The account service returned an invalid capability");
        }
        return new ControllerCapability(token, expiresAt,
                DirectEndpointPolicy.fromJsonArray(
                        body.optJSONArray("endpointCandidates")),
                authorizationId(body.opt("securityAuthorizationId")));
    }

    /**
     * A missing or JSON null id becomes "". Otherwise the string must survive UUID.fromString and
     * toString unchanged, so an upper-case UUID is refused.
     */
    private static String authorizationId(Object value) throws IOException {
        if (value == null || value == JSONObject.NULL) return "";
        if (!(value instanceof String)) {
            throw new IOException("Invalid session allocation response");
        }
        String id = (String) value;
        try {
            if (!java.util.UUID.fromString(id).toString().equals(id)) {
                throw new IOException("Invalid session allocation response");
            }
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid session allocation response");
        }
        return id;
    }

    /**
     * Flattens the top level into an ordered map. JSON null becomes Java null and arrays become
     * Lists of their raw elements, while nested objects remain JSONObject values.
     */
    private static Map<String, Object> installationResponse(JSONObject body)
            throws org.json.JSONException {
        Map<String, Object> response = new LinkedHashMap<>();
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = body.get(key);
            if (value == JSONObject.NULL) value = null;
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Object> list = new ArrayList<>();
                for (int index = 0; index < array.length(); index++) {
                    list.add(array.get(index));
                }
                value = list;
            }
            response.put(key, value);
        }
        return response;
    }

    /**
     * Renews and releases session security leases with the device token.
     */
    SessionSecurityLeaseGuard.Remote securityRemote(String deviceToken) {
        return new SessionSecurityLeaseGuard.Remote() {
            @Override public SessionSecurityLease renew(SessionSecurityLease lease)
                    throws Exception {
                try {
                    JSONObject response = post("/api/v1/session-authorizations/" +
                            lease.id() + "/renew", deviceToken, securityBody(lease));
                    JSONObject signed = response.optJSONObject("securityLease");
                    Map<String, Object> claim = new LinkedHashMap<>();
                    // Copies eight named claim fields. A missing securityLease leaves the claim
                    // empty for parse to judge.
                    if (signed != null) for (String field : new String[] {
                            "protocol", "id", "accountId", "deviceId",
                            "controllerKeyHash", "hostNonce",
                            "authorizationVersion", "expiresAt" }) {
                        claim.put(field, signed.opt(field));
                    }
                    try {
                        // The new lease is checked against the old lease's account, device, key
                        // hash, nonce and authorization version. A signature failure becomes
                        // Denied.
                        return SessionSecurityLease.parse(claim,
                                lease.accountId(), lease.deviceId(),
                                lease.controllerKeyHash(), lease.hostNonce(),
                                lease.authorizationVersion(),
                                System.currentTimeMillis());
                    } catch (java.security.GeneralSecurityException invalid) {
                        throw new SessionSecurityLeaseGuard.Denied();
                    }
                } catch (PortalException rejected) {
                    // 4xx except 408 and 429 means the lease is refused, while other statuses are
                    // rethrown as-is.
                    if (rejected.status >= 400 && rejected.status < 500
                            && rejected.status != 408
                            && rejected.status != 429) {
                        throw new SessionSecurityLeaseGuard.Denied();
                    }
                    throw rejected;
                }
            }
            @Override public void release(SessionSecurityLease lease) throws Exception {
                // Release failures are not mapped and propagate as-is.
                post("/api/v1/session-authorizations/" + lease.id() + "/close",
                        deviceToken, securityBody(lease));
            }
        };
    }

    private static JSONObject securityBody(SessionSecurityLease lease)
            throws org.json.JSONException {
        return new JSONObject().put("deviceId", lease.deviceId())
                .put("controllerKeyHash", lease.controllerKeyHash())
                .put("hostNonce", lease.hostNonce());
    }

    /**
     * Renews and releases license leases with the account token, using the same status mapping as
     * securityRemote.
     */
    LicenseLeaseGuard.Remote licenseRemote(String accountToken) {
        return new LicenseLeaseGuard.Remote() {
            @Override public LicenseLease renew(LicenseLease lease) throws Exception {
                try {
                    JSONObject body = post("/api/v1/licenses/sessions/renew", accountToken,
                            licenseBody(lease)).getJSONObject("lease");
                    Map<String, Object> claim = new LinkedHashMap<>();
                    // Seven claim fields are copied and checked against the old lease's device,
                    // key hash and nonce.
                    for (String field : new String[] {
                            "id", "companyId", "deviceId", "controllerKeyHash",
                            "hostNonce", "expiresAt", "protocol" }) claim.put(field, body.opt(field));
                    return LicenseLease.parse(claim, lease.deviceId(),
                            lease.controllerKeyHash(), lease.hostNonce(),
                            System.currentTimeMillis());
                } catch (PortalException rejected) {
                    if (rejected.status >= 400 && rejected.status < 500
                            && rejected.status != 408 && rejected.status != 429) {
                        throw new LicenseLeaseGuard.Denied();
                    }
                    throw rejected;
                }
            }
            @Override public void release(LicenseLease lease) throws Exception {
                post("/api/v1/licenses/sessions/close", accountToken, licenseBody(lease));
            }
        };
    }
    private static JSONObject licenseBody(LicenseLease lease) throws org.json.JSONException {
        return new JSONObject().put("deviceId", lease.deviceId())
                .put("leaseId", lease.id())
                .put("controllerKeyHash", lease.controllerKeyHash());
    }

    /**
     * Returns the device token from the reply without checking its shape.
     */
    Enrollment enroll(String accountToken, String deviceId, String alias, String appVersion) throws Exception {
        JSONObject request = new JSONObject().put("deviceId", deviceId).put("alias", alias).put("appVersion", appVersion);
        JSONObject body = post("/api/v1/devices/enroll", accountToken, request);
        return new Enrollment(body.getString("deviceToken"));
    }
    static Enrollment existingOwnedEnrollment(String deviceToken,
            String approvedAccountEmail,String signedInAccountEmail)
            throws IOException {
        // A null token means there is no existing enrollment. Otherwise both emails must be
        // present and equal after trimming, compared case-insensitively, or a 409
        // host_already_assigned is raised.
        if(deviceToken==null) return null;
        if(approvedAccountEmail==null||signedInAccountEmail==null||
                approvedAccountEmail.isBlank()||
                !approvedAccountEmail.trim().equalsIgnoreCase(
                        signedInAccountEmail.trim())) {
            throw new PortalException(409,
                    "This Host is already assigned to another account",
                    "host_already_assigned");
        }
        return new Enrollment(requireBase64Url(
                deviceToken,32,"owned Host credential"));
    }
    String bindApprovedCompany(
            String accountToken,String deviceToken,String deviceId,
            String alias,String appVersion) throws Exception {
        // The device id and the 32-byte token are checked before the profile fetch. With no
        // approved company, the method returns "" and registers nothing.
        deviceId=requireDeviceId(deviceId);
        deviceToken=requireBase64Url(
                deviceToken,32,"owned Host credential");
        String company=approvedHostCompany(get(
                "/api/v1/companies/onboarding/profile",accountToken));
        if(company.isEmpty()) return "";
        JSONObject receipt=post("/api/v1/companies/hosts/register",accountToken,
                new JSONObject().put("deviceId",deviceId)
                        .put("alias",alias).put("appVersion",appVersion)
                        .put("deviceToken",deviceToken));
        validateCompanyHostReceipt(receipt,company,deviceId,deviceToken);
        return company;
    }
    /**
     * Checks the onboarding profile's shape and returns the company a Host should register with,
     * or "" when there is none.
     */
    static String approvedHostCompany(JSONObject profile) throws IOException {
        JSONArray rows = profile == null ? null :
                profile.opt("companies") instanceof JSONArray value ? value : null;
        // The negated instanceof patterns bind required, primary and automatic for the code after
        // this block, because the block always throws.
        if (rows == null || rows.length() > 100 ||
                !(profile.opt("selectionRequired") instanceof Boolean required) ||
                !(profile.opt("primaryCompanyId") instanceof String primary) ||
                !(profile.opt("automaticCompanyId") instanceof String automatic)) {
            throw new IOException("Approved company information could not be verified");
        }
        Set<String> approved = new LinkedHashSet<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            // Each row must have a lower-case UUID, a known role, and an id not seen before.
            if (row == null ||
                    !(row.opt("companyId") instanceof String id) ||
                    !id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") ||
                    !Set.of("OWNER", "ADMIN", "TECHNICIAN", "VIEWER")
                            .contains(row.optString("role", "")) ||
                    !approved.add(id)) {
                throw new IOException("Approved company information could not be verified");
            }
        }
        if (!primary.isEmpty() && !approved.contains(primary)) {
            throw new IOException("The selected company is not an approved membership");
        }
        // The expected company is the primary when set, otherwise the only approved company,
        // otherwise "". For example two approvals with no primary expect "" with selectionRequired
        // true, which then raises 409.
        String expected = !primary.isEmpty() ? primary :
                approved.size() == 1 ? approved.iterator().next() : "";
        if (!automatic.equals(expected) || required != (approved.size() > 1
                && primary.isEmpty())) {
            throw new IOException("Automatic company selection could not be verified");
        }
        if (required) {
            throw new PortalException(409,
                    "Choose your approved company in Account Settings before registering this Host",
                    "company_selection_required");
        }
        return automatic;
    }
    static void validateCompanyHostReceipt(
            JSONObject receipt,String companyId,String deviceId,
            String deviceToken) throws IOException {
        // The receipt must echo company, device and token, with registered true and
        // alreadyRegistered present as a Boolean.
        if(receipt==null||!Boolean.TRUE.equals(receipt.opt("registered"))||
                !companyId.equals(receipt.opt("companyId"))||
                !deviceId.equals(receipt.opt("deviceId"))||
                !deviceToken.equals(receipt.opt("deviceToken"))||
                !(receipt.opt("alreadyRegistered") instanceof Boolean)) {
            throw new IOException(
                    "Company Host registration could not be confirmed; refresh before retrying");
        }
    }
    Enrollment claimGuestHost(String accountToken, String deviceId,
            String guestToken, String alias, String appVersion) throws Exception {
        // Exchanges a guest token for an account-owned device token. The returned device must
        // match the requested one.
        JSONObject request = new JSONObject()
                .put("deviceId", requireDeviceId(deviceId))
                .put("guestDeviceToken", requireBase64Url(
                        guestToken, 32, "guest Host device token"))
                .put("alias", alias).put("appVersion", appVersion);
        JSONObject body = post("/api/v1/devices/claim-guest-host",
                accountToken, request);
        String deviceToken = requireBase64Url(body.optString("deviceToken", ""),
                32, "claimed Host device token");
        JSONObject device = body.optJSONObject("device");
        if (device == null || !deviceId.equals(device.optString("deviceId", ""))) {
            throw new IOException("The claimed Host response did not match this device");
        }
        return new Enrollment(deviceToken);
    }

    void heartbeat(String deviceToken, String deviceId, String alias, String appVersion,
            boolean hostActive) throws Exception {
        // The legacy form reports no controllers, no endpoints and the event "legacy".
        heartbeat(deviceToken, deviceId, alias, appVersion, hostActive, 0,
                Collections.emptyList(), "legacy");
    }

    void heartbeat(String deviceToken, String deviceId, String alias, String appVersion,
            boolean hostActive, int connectedControllerCount,
            List<NetworkAddress.DirectEndpoint> endpoints, String event) throws Exception {
        JSONArray endpointArray = new JSONArray();
        Set<String> candidates = new LinkedHashSet<>();
        // Every endpoint is listed with TCP port 8989. The candidate strings go through a
        // LinkedHashSet, so duplicates are dropped while their order is kept.
        for (NetworkAddress.DirectEndpoint endpoint : endpoints) {
            endpointArray.put(new JSONObject()
                    .put("address", endpoint.address())
                    .put("family", endpoint.family())
                    .put("scope", endpoint.scope())
                    .put("transport", "tcp").put("port", LegacyLanListener.PORT));
            candidates.add(endpoint.canonicalCandidate());
        }
        JSONArray candidateArray = new JSONArray();
        for (String candidate : candidates) candidateArray.put(candidate);
        JSONObject request = new JSONObject()
                .put("deviceId", deviceId).put("alias", alias).put("appVersion", appVersion)
                .put("hostActive", hostActive).put("licenseGuardProtocol", 1)
                .put("connectedControllers", Math.max(0, connectedControllerCount))
                .put("endpointSchemaVersion", 1).put("endpointCandidates", candidateArray)
                .put("directEndpoints", endpointArray)
                .put("presenceEvent", normalizePresenceEvent(event));
        // Tries the metadata endpoint first. Only on 404 or 405 is the same request sent to the
        // heartbeat endpoint, and the reply is handled the same way.
        try {
            JSONObject body = post("/api/v1/devices/metadata", deviceToken, request);
            Object required = body.opt("licenseRequired");
            if (required instanceof Boolean value) {
                AndroidHostLicensePolicy.update(deviceId, value);
            }
            observeAssetRequest(body, deviceToken, deviceId);
        } catch (PortalException rejected) {
            if (rejected.status != 404 && rejected.status != 405) throw rejected;
            JSONObject body = post("/api/v1/devices/heartbeat", deviceToken, request);
            Object required = body.opt("licenseRequired");
            if (required instanceof Boolean value) {
                AndroidHostLicensePolicy.update(deviceId, value);
            }
            observeAssetRequest(body, deviceToken, deviceId);
        }
    }

    private void observeAssetRequest(
            JSONObject body,String token,String deviceId) {
        // When HostAssignmentCallSite59.enabled() is true, this throws before any asset work.
        if(HostAssignmentCallSite59.enabled()) {
            throw new IllegalStateException("Legacy device-only Host asset effects are withheld; original epoch adapter required");
        }
        Object requested=body.opt("inventoryIdentifiersRequested");
        if(requested instanceof Boolean value) {
            AndroidHostAssetCollector.observe(deviceId,value,asset->{
                if(HostAssignmentCallSite59.enabled()) {
                    throw new IOException(
                            "Original assignment lane refuses a late legacy asset publisher");
                }
                // The asset publisher posts through a forParticipant child, so its connection uses
                // that child's inFlight and leaves this client's tracked request untouched.
                forParticipant().post("/api/v1/devices/asset",token,
                        new JSONObject().put("deviceId",deviceId)
                                .put("asset",new JSONObject(asset)));
            });
        }
    }

    void unassignSelf(String deviceToken, String deviceId) throws Exception {
        unassignSelf(deviceToken, deviceId, "");
    }

    void unassignSelf(String deviceToken, String deviceId, String ownerPassword) throws Exception {
        // The license policy is set to false only after the post succeeds; a failed post leaves it
        // unchanged.
        post("/api/v1/devices/unassign-self", deviceToken, new JSONObject()
                .put("deviceId", deviceId).put("password", ownerPassword));
        AndroidHostLicensePolicy.update(deviceId, false);
    }

    /**
     * Binds a removal preview to the client and the token that produced it, and allows a single
     * removal attempt.
     */
    static final class RegistrationRemovalPreview62 {
        private final PortalClient originalPortal;
        private final String originalToken;
        private final HostRegistrationRemoval62.Preview checked;
        private final AtomicBoolean attempted=new AtomicBoolean();
        private RegistrationRemovalPreview62(PortalClient portal,String token,
                HostRegistrationRemoval62.Preview preview) {
            originalPortal=portal;originalToken=token;checked=preview;
        }
        boolean allowed() { return checked.allowed(); }
        boolean logical() { return checked.logical(); }
        HostRegistrationRemoval62.Disposition disposition() {
            return checked.disposition();
        }
        @Override public String toString() {
            return "OriginalRegistrationRemovalPreview[redacted]";
        }
    }
    RegistrationRemovalPreview62 previewRegistrationRemoval62(
            String originalToken,String originalDevice,BooleanSupplier current)
            throws Exception {
        // Needs a 43-character account token and a nine-digit device. Currency is checked before
        // and after the fetch.
        if(originalToken==null
                ||!originalToken.matches("[A-Za-z0-9_-]{43}")
                ||originalDevice==null
                ||!originalDevice.matches("[0-9]{9}")) {
            throw new IOException("Exact original account and device required");
        }
        requireRegistrationRemovalCurrent62(current);
        JSONObject response=get("/api/v1/devices/unassign?deviceId="
                +originalDevice,originalToken);
        requireRegistrationRemovalCurrent62(current);
        return new RegistrationRemovalPreview62(this,originalToken,
                HostRegistrationRemoval62.preview(
                        installationResponse(response),originalDevice));
    }
    void removeRegistration62(String originalToken,
            RegistrationRemovalPreview62 original,String ownerPassword,
            BooleanSupplier current) throws Exception {
        // The token is compared by reference, so the caller must pass the same String instance
        // used for the preview.
        if(original==null||original.originalPortal!=this
                ||original.originalToken!=originalToken) {
            throw new IOException(
                    "Exact original removal preview and account required");
        }
        requireRegistrationRemovalCurrent62(current);
        // The body is built before the attempt is claimed, so invalid password input fails without
        // using up the single attempt.
        Map<String,Object> body=HostRegistrationRemoval62.body(
                original.checked,ownerPassword,true);
        if(!original.attempted.compareAndSet(false,true)) {
            throw new IOException("Original removal was already attempted");
        }
        requireRegistrationRemovalCurrent62(current);
        JSONObject response=post("/api/v1/devices/unassign",
                originalToken,new JSONObject(body));
        // The receipt is matched to the preview, and the caller is rechecked after the post.
        HostRegistrationRemoval62.receipt(
                installationResponse(response),original.checked);
        requireRegistrationRemovalCurrent62(current);
    }
    private static void requireRegistrationRemovalCurrent62(
            BooleanSupplier current) throws IOException {
        if(current==null||Thread.currentThread().isInterrupted()
                ||!current.getAsBoolean()) {
            throw new IOException(
                    "Original registration removal withdrawn");
        }
    }
    void deleteDevice(String accountToken, String deviceId) throws Exception {
        deleteDevice(accountToken, deviceId, "");
    }

    void deleteDevice(String accountToken, String deviceId, String ownerPassword) throws Exception {
        // Sends the unassign request with the account token and does not check the reply.
        post("/api/v1/devices/unassign", accountToken, new JSONObject()
                .put("deviceId", deviceId).put("password", ownerPassword));
    }

    private static AccountSession accountSession(JSONObject body) throws Exception {
        String token = body.optString("token", "");
        JSONObject account = body.optJSONObject("account");
        String email = account == null ? "" : account.optString("email", "");
        // The token must be 43 base64url characters and the email 1 to 320 characters, or the
        // session is refused.
        if (!token.matches("[A-Za-z0-9_-]{43}") || email.isEmpty() || email.length() > 320) {
            throw new IOException("The account service returned an invalid account session");
        }
        return new AccountSession(token, email, WorkspaceText.displayName(
                account.optString("displayName", ""), email),
                body.optBoolean("confirmationQueued", false));
    }
    private static Set<String> stringSet(JSONArray array) throws IOException {
        Set<String> values = new LinkedHashSet<>();
        // A missing array or one with more than 8 entries gives an empty set without error.
        // Entries must be strings of up to 40 characters, and duplicates collapse.
        if (array == null || array.length() > 8) return values;
        for (int i=0;i<array.length();i++) {
            Object value = array.opt(i);
            if (!(value instanceof String) || ((String) value).length() > 40) {
                throw new IOException("The account service returned invalid device permissions");
            }
            values.add((String) value);
        }
        return values;
    }
    static ControllerDevice parseControllerDevice(JSONObject item) throws IOException {
        if (item == null) {
            throw new IOException("The account service returned an invalid saved device");
        }
        String deviceId = item.optString("deviceId", "");
        String alias = item.optString("alias", "");
        String groupId = item.optString("groupId", "");
        String groupName = item.optString("groupName", "");
        if (!deviceId.matches("[0-9]{9}") || alias.isEmpty() ||
                alias.length() > 80) {
            throw new IOException("The account service returned an invalid saved device");
        }
        // The group fields must be either both empty, or a 36-character hex and dash id with a 1
        // to 80-character name. A name without an id is refused.
        if (!groupId.isEmpty() && (!groupId.matches("[0-9a-fA-F-]{36}") ||
                groupName.isEmpty() || groupName.length() > 80) ||
                groupId.isEmpty() && !groupName.isEmpty()) {
            throw new IOException("The account service returned an invalid device folder");
        }
        return new ControllerDevice(
                deviceId, alias, item.optBoolean("owned", false),
                stringSet(item.optJSONArray("permissions")),
                DirectEndpointPolicy.fromJsonArray(
                        item.optJSONArray("endpointCandidates")),
                groupId, groupName);
    }
    private static DeviceGroup parseDeviceGroup(JSONObject item) throws IOException {
        // The id must be a lower-case UUID and the name 1 to 80 characters, not blank and free of
        // control characters.
        if (!(item.opt("groupId") instanceof String groupId) ||
                !(item.opt("name") instanceof String name) ||
                !groupId.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") ||
                name.isBlank() || name.length() > 80 ||
                name.chars().anyMatch(Character::isISOControl)) {
            throw new IOException("The account service returned an invalid device group");
        }
        return new DeviceGroup(groupId, name);
    }
    private static boolean isBase64UrlBytes(String value, int expectedBytes) {
        // Padding characters are not accepted, and the decoded length must equal expectedBytes
        // exactly.
        if (value == null || !value.matches("[A-Za-z0-9_-]+")) return false;
        try {
            return Base64Url.decode(value).length == expectedBytes;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static String requireDeviceId(String value) throws IOException {
        if (value == null || !value.matches("[0-9]{9}")) {
            throw new IOException("A valid Front Support device ID is required");
        }
        return value;
    }

    private static String requireSignalingIdentifier(String value) throws IOException {
        // Identifiers must be 8 to 96 characters from letters, digits, dot, underscore and hyphen.
        if (value == null || value.length() < 8 || value.length() > 96 ||
                !value.matches("[A-Za-z0-9._-]+")) {
            throw new IOException("The direct connection instance ID is invalid");
        }
        return value;
    }

    private static String requireSignalingState(String value) throws IOException {
        if (!"IDLE".equals(value) && !"CONNECTING".equals(value) &&
                !"ACTIVE".equals(value)) {
            throw new IOException("The direct connection state is invalid");
        }
        return value;
    }

    private static String requireBase64Url(String value, int expectedBytes, String field)
            throws IOException {
        if (!isBase64UrlBytes(value, expectedBytes)) {
            throw new IOException("The service returned an invalid " + field);
        }
        return value;
    }

    /**
     * Checks the alphabet first, then that the decoded length lies within the inclusive byte
     * range.
     */
    private static String requireVariableBase64Url(
            String value,int minimumBytes,int maximumBytes,String field)
            throws IOException {
        if(value==null||!value.matches("[A-Za-z0-9_-]+")) {
            throw new IOException("The "+field+" is invalid");
        }
        try {
            int length=Base64Url.decode(value).length;
            if(length<minimumBytes||length>maximumBytes) {
                throw new IOException("The "+field+" is invalid");
            }
            return value;
        } catch(IllegalArgumentException invalid) {
            throw new IOException("The "+field+" is invalid",invalid);
        }
    }

    private static String requireP256PublicKey(String value) throws IOException {
        // Accepts 100 to 180 base64url characters that decode to 80 to 140 bytes; for example 91
        // bytes is 122 characters.
        if (value == null || !value.matches("[A-Za-z0-9_-]{100,180}")) {
            throw new IOException("The direct connection public key is invalid");
        }
        try {
            byte[] bytes = Base64Url.decode(value);
            if (bytes.length < 80 || bytes.length > 140) {
                throw new IOException("The direct connection public key is invalid");
            }
            return value;
        } catch (IllegalArgumentException invalid) {
            throw new IOException("The direct connection public key is invalid", invalid);
        }
    }

    private static JSONArray candidatesJson(List<P2pCandidate> candidates)
            throws IOException {
        // At most 8 candidates. Repeats of the same type, address and port are dropped silently
        // rather than refused.
        if (candidates == null || candidates.size() > 8) {
            throw new IOException("Too many direct connection candidates");
        }
        JSONArray result = new JSONArray();
        Set<String> identities = new LinkedHashSet<>();
        for (P2pCandidate candidate : candidates) {
            if (candidate == null) {
                throw new IOException("A direct connection candidate is invalid");
            }
            String identity = candidate.type().wireName() + "|" +
                    candidate.address() + "|" + candidate.port();
            if (!identities.add(identity)) continue;
            result.put(new JSONObject(candidate.toMap()));
        }
        return result;
    }

    private static List<P2pCandidate> candidates(JSONArray array) throws IOException {
        // Parsing is stricter than candidatesJson: each entry must be UDP, and a repeated type,
        // address and port is an error. Every failure is wrapped in one IOException.
        if (array == null || array.length() > 8) {
            throw new IOException("The service returned invalid direct connection candidates");
        }
        List<P2pCandidate> result = new ArrayList<>();
        Set<String> identities = new LinkedHashSet<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) {
                throw new IOException("The service returned an invalid direct connection candidate");
            }
            try {
                P2pCandidate candidate = new P2pCandidate(
                        item.getString("foundation"),
                        P2pCandidate.Type.fromWireName(item.getString("type")),
                        item.getString("address"), item.getInt("port"),
                        item.getLong("priority"));
                if (!"udp".equals(item.optString("transport", ""))) {
                    throw new IllegalArgumentException("UDP is required");
                }
                String identity = candidate.type().wireName() + "|" +
                        candidate.address() + "|" + candidate.port();
                if (!identities.add(identity)) {
                    throw new IllegalArgumentException("Duplicate candidate");
                }
                result.add(candidate);
            } catch (Exception invalid) {
                throw new IOException(
                        "The service returned an invalid direct connection candidate",
                        invalid);
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static JSONArray permissionsJson(List<String> permissions)
            throws IOException {
        // Sends 1 to 4 permissions from the three allowed names, and refuses duplicates.
        if (permissions == null || permissions.isEmpty() ||
                permissions.size() > 4) {
            throw new IOException("The direct connection permissions are invalid");
        }
        JSONArray result = new JSONArray();
        Set<String> unique = new LinkedHashSet<>();
        for (String permission : permissions) {
            if (!("VIEW".equals(permission) ||
                    "REMOTE_CONTROL".equals(permission) ||
                    "FILE_TRANSFER".equals(permission))
                    || !unique.add(permission)) {
                throw new IOException("The direct connection permissions are invalid");
            }
            result.put(permission);
        }
        return result;
    }

    /**
     * Returns null when there is no offer. Otherwise every field is checked, and browser relay and
     * WebRTC offers must meet extra rules.
     */
    static SignalingOffer parseOffer(JSONObject offer) throws IOException {
        if (offer == null) return null;
        String sessionId = requireBase64Url(offer.optString("sessionId", ""),
                16, "signaling session ID");
        String punchToken = requireBase64Url(offer.optString("punchToken", ""),
                32, "signaling punch token");
        String controllerInstanceId = requireSignalingIdentifier(
                offer.optString("controllerInstanceId", ""));
        List<P2pCandidate> controllerCandidates = candidates(
                offer.optJSONArray("controllerCandidates"));
        String controllerPublicKey = requireP256PublicKey(
                offer.optString("controllerPublicKey", ""));
        // An over-long permission array yields an empty set, which is then refused here.
        Set<String> requestedPermissions = stringSet(
                offer.optJSONArray("requestedPermissions"));
        if (requestedPermissions.isEmpty() ||
                requestedPermissions.contains("MANAGE_ACCESS")) {
            throw new IOException("The direct connection permissions are invalid");
        }
        for (String permission : requestedPermissions) {
            if (!"VIEW".equals(permission) && !"REMOTE_CONTROL".equals(permission) &&
                    !"FILE_TRANSFER".equals(permission)) {
                throw new IOException("The direct connection permissions are invalid");
            }
        }
        long expiresAt = offer.optLong("expiresAt", -1L);
        String accessMode = offer.optString("accessMode", "SAVED_ACCOUNT");
        boolean requiresApproval = offer.optBoolean("requiresHostApproval", false);
        if(offer.has("browserRelay")&&!(offer.opt("browserRelay")
                instanceof Boolean)) {
            throw new IOException("The browser relay marker is invalid");
        }
        boolean browserRelay=Boolean.TRUE.equals(
                offer.opt("browserRelay"));
        String browserTransport="",webrtcOfferSdp="";
        // The branch is chosen by the presence of browserTransport, not by its value, so any value
        // other than the exact WebRTC mode is refused.
        boolean browserWebRtc=offer.has("browserTransport");
        if(browserWebRtc) {
            if(offer.opt("browserTransport") instanceof String mode&&
                    "WEBRTC_DIRECT_FIRST_V1".equals(mode)&&!browserRelay&&
                    offer.opt("webrtc") instanceof JSONObject description&&
                    description.length()==2&&
                    description.opt("type") instanceof String type&&
                    "offer".equals(type)&&
                    description.opt("sdp") instanceof String sdp&&
                    controllerCandidates.isEmpty()&&
                    "SAVED_ACCOUNT".equals(offer.opt("accessMode"))&&
                    !requiresApproval&&
                    (!offer.has("requiresHostApproval")||
                     offer.opt("requiresHostApproval")
                             instanceof Boolean)&&
                    offer.optJSONArray("requestedPermissions")
                            .length()==2&&
                    requestedPermissions.equals(Set.of("VIEW",
                            "REMOTE_CONTROL"))) {
                WebRtcDataDescription.require(sdp,true);
                requireExactSignalingBytes(offer.opt("sessionId"),16,
                        "signaling session ID");
                requireExactSignalingBytes(offer.opt("punchToken"),32,
                        "signaling punch token");
                requireExactSignalingBytes(
                        offer.opt("controllerPublicKey"),91,
                        "controller public key");
                // WebRTC offers also need canonical encodings, a 91-byte controller key and an
                // integral expiry.
                expiresAt=exactSignalingExpiry(offer.opt("expiresAt"));
                browserTransport=mode;webrtcOfferSdp=sdp;
            } else {
                throw new IOException("The browser direct offer is invalid");
            }
        } else if(offer.has("webrtc")) {
            throw new IOException(
                    "A WebRTC description requires the explicit direct mode");
        }
        // A browser relay offer must be a saved-account offer without approval and without
        // candidates, and must request exactly VIEW and REMOTE_CONTROL.
        if(browserRelay&&(!controllerCandidates.isEmpty()||
                !"SAVED_ACCOUNT".equals(offer.opt("accessMode"))
                ||requiresApproval||
                (offer.has("requiresHostApproval")&&
                 !(offer.opt("requiresHostApproval")
                        instanceof Boolean))||
                offer.optJSONArray("requestedPermissions")
                        .length()!=2||
                !requestedPermissions.equals(Set.of("VIEW",
                        "REMOTE_CONTROL")))) {
            throw new IOException("The browser relay offer is invalid");
        }
        // Only two mode combinations are allowed: SAVED_ACCOUNT without approval, or
        // GUEST_ATTENDED with approval.
        boolean savedAccount = "SAVED_ACCOUNT".equals(accessMode) && !requiresApproval;
        boolean guestAttended = "GUEST_ATTENDED".equals(accessMode) && requiresApproval;
        if (!savedAccount && !guestAttended) {
            throw new IOException("The direct connection access mode is invalid");
        }
        // Plain P2P offers need at least one candidate. Every offer must expire in the future.
        if ((!browserRelay&&!browserWebRtc&&controllerCandidates.isEmpty())
                || expiresAt <= System.currentTimeMillis()) {
            throw new IOException("The direct connection offer is expired or incomplete");
        }
        return new SignalingOffer(sessionId, punchToken, controllerInstanceId,
                controllerCandidates, controllerPublicKey,
                Collections.unmodifiableSet(requestedPermissions), accessMode,
                requiresApproval, expiresAt,browserRelay,browserTransport,
                webrtcOfferSdp);
    }

    private static SignalingSessionState parseSignalingSessionState(
            String expectedSessionId, JSONObject body) throws IOException {
        String sessionId = requireBase64Url(body.optString("sessionId", ""),
                16, "signaling session ID");
        String deviceId = requireDeviceId(body.optString("deviceId", ""));
        String status = body.optString("status", "");
        long expiresAt = body.optLong("expiresAt", -1L);
        // The reply must name the session that was polled, have one of four statuses, and a
        // positive expiry.
        if (!sessionId.equals(expectedSessionId) ||
                !("WAITING_FOR_HOST".equals(status) ||
                        "ANSWERED".equals(status) || "CLOSED".equals(status) ||
                        "EXPIRED".equals(status)) || expiresAt <= 0L) {
            throw new IOException("The service returned an invalid direct-session state");
        }
        // Non-answered states carry empty host data. An answered state must include a key, a nonce
        // and at least one candidate.
        if (!"ANSWERED".equals(status)) {
            return new SignalingSessionState(sessionId, deviceId, status,
                    Collections.emptyList(), "", "", expiresAt);
        }
        List<P2pCandidate> hostCandidates = candidates(
                body.optJSONArray("hostCandidates"));
        String hostPublicKey = requireP256PublicKey(
                body.optString("hostPublicKey", ""));
        String hostNonce = requireBase64Url(body.optString("hostNonce", ""),
                32, "host nonce");
        if (hostCandidates.isEmpty()) {
            throw new IOException("The remote device did not publish a direct candidate");
        }
        return new SignalingSessionState(sessionId, deviceId, status,
                hostCandidates, hostPublicKey, hostNonce, expiresAt);
    }

    private JSONObject get(String path, String bearerToken) throws Exception {
        return get(path, bearerToken, READ_TIMEOUT_MS);
    }

    /**
     * Replaces inFlight unconditionally, so a request already being tracked is dropped from the
     * slot. The finally clears the slot only if it still holds this connection.
     */
    private JSONObject get(String path, String bearerToken, int readTimeoutMs)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        inFlight.set(connection);
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            if (bearerToken != null) connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            return response(connection);
        } catch (IOException error) {
            throw classifyApiTransport(error);
        } finally {
            inFlight.compareAndSet(connection, null);
            connection.disconnect();
        }
    }
    private JSONObject post(String path, String bearerToken, JSONObject body)
            throws Exception {
        // Same tracking as get. The body is sent as UTF-8 with a fixed length, so it is not
        // chunked.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        inFlight.set(connection);
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (bearerToken != null) connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            return response(connection);
        } catch (IOException error) {
            throw classifyApiTransport(error);
        } finally {
            inFlight.compareAndSet(connection, null);
            connection.disconnect();
        }
    }
    /**
     * getAndSet removes the connection, so only one cancel disconnects it and the owner's finally
     * does not clear a newer one.
     */
    void cancelInFlightRequest() {
        HttpURLConnection active = inFlight.getAndSet(null);
        if (active != null) active.disconnect();
    }
    /**
     * Non-2xx replies become a PortalException carrying the body's message and error code. A body
     * that is not JSON keeps only the status.
     */
    private static JSONObject response(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() :
                connection.getErrorStream();
        String text = stream == null ? "" : readFully(stream);
        JSONObject body;
        try {
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception invalid) {
            if (status >= 200 && status < 300) {
                throw new IOException("The account service returned invalid JSON (HTTP " + status + ")");
            }
            throw new PortalException(status, "Portal request failed (HTTP " + status + ")");
        }
        if (status < 200 || status >= 300) {
            throw new PortalException(status, body.optString("message",
                    "Portal request failed (HTTP " + status + ")"),
                    body.optString("error", ""));
        }
        return body;
    }
    /**
     * Marks connect, timeout and unknown-host failures so callers can tell transport trouble from
     * HTTP replies.
     */
    static final class ApiTransportException extends IOException {
        ApiTransportException(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }
    /**
     * Walks the cause chain up to 16 levels, stopping at the first ApiTransportException or at a
     * PortalException status that ClientStatusFailurePolicy marks for a recheck.
     */
    static boolean serviceStatusRecheckSuggested(Throwable error) {
        for (int depth = 0; error != null && depth < 16;
            error = error.getCause(), depth++) {
            if (error instanceof PortalException rejected &&
                    ClientStatusFailurePolicy.shouldRecheck(
                            rejected.status, false)) return true;
            if (error instanceof ApiTransportException) return true;
        }
        return false;
    }
    private static IOException classifyApiTransport(IOException error) {
        return error instanceof java.net.ConnectException ||
                error instanceof java.net.SocketTimeoutException ||
                error instanceof java.net.UnknownHostException
                ? new ApiTransportException(error) : error;
    }
    private static String readFully(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = source.read(buffer)) >= 0;) {
                // Caps the reply at 2 MiB (2,097,152 bytes), checked before each write.
                if (output.size() > 2 * 1024 * 1024 - read) {
                    throw new IOException("The account service response is too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
    static String validateBaseUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("The account service URL is required");
        }
        String trimmed = value.trim();
        URI uri;
        try {
            uri = URI.create(trimmed);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("The account service URL is invalid", invalid);
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null ||
                (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) ||
                uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("Use an http:// or https:// account service URL without credentials, query, or fragment");
        }
        if ("http".equalsIgnoreCase(scheme) && !isLoopbackHost(host)) {
            throw new IllegalArgumentException("A non-local account service must use https://; plain HTTP is allowed only on loopback");
        }
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }
    static boolean isAccountServiceConfigured() {
        return isProductionAccountServiceUrl(BuildConfig.PORTAL_BASE_URL);
    }
    /**
     * True only for a valid https URL whose host is not loopback.
     */
    static boolean isProductionAccountServiceUrl(String value) {
        try {
            URI uri = URI.create(validateBaseUrl(value));
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                    !isLoopbackHost(uri.getHost());
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
    /**
     * Matches only these literal names. java.net.URI returns IPv6 hosts in brackets, so those are
     * removed first.
     */
    private static boolean isLoopbackHost(String host) {
        if (host == null) return false;
        String unbracketed = host.startsWith("[") && host.endsWith("]")
                ? host.substring(1, host.length() - 1) : host;
        return "127.0.0.1".equals(unbracketed) || "localhost".equalsIgnoreCase(unbracketed)
                || "::1".equals(unbracketed) || "0:0:0:0:0:0:0:1".equals(unbracketed);
    }
    /**
     * Event names must be lower case, start with a letter, and be at most 32 characters. Anything
     * else, such as "Startup", becomes "unspecified".
     */
    private static String normalizePresenceEvent(String value) {
        return value != null && value.matches("[a-z][a-z0-9_]{0,31}")
                ? value : "unspecified";
    }
    /**
     * The shorter constructors use the email as the display name.
     */
    record AccountSession(String token, String email, String displayName,
            boolean confirmationQueued) {
        AccountSession(String token, String email) { this(token, email, email, false); }
        AccountSession(String token, String email, boolean confirmationQueued) {
            this(token, email, email, confirmationQueued);
        }
    }
    record GuestHostEnrollment(String deviceId, String deviceToken,
            String identityKeyHash) {
    }
    record SignalingOffer(String sessionId, String punchToken,
            String controllerInstanceId,
            List<P2pCandidate> controllerCandidates,
            String controllerPublicKey, Set<String> requestedPermissions,
            String accessMode, boolean requiresHostApproval,
            long expiresAtMillis, boolean browserRelay,
            String browserTransport, String webrtcOfferSdp) {

        /**
         * The shorter constructors create a plain P2P offer: no relay, no WebRTC transport, no
         * SDP.
         */
        SignalingOffer(String sessionId, String punchToken,
                String controllerInstanceId,
                List<P2pCandidate> controllerCandidates,
                String controllerPublicKey, Set<String> requestedPermissions,
                String accessMode, boolean requiresHostApproval,
                long expiresAtMillis) {
            this(sessionId,punchToken,controllerInstanceId,
                    controllerCandidates,controllerPublicKey,
                    requestedPermissions,accessMode,requiresHostApproval,
                    expiresAtMillis,false);
        }

        SignalingOffer(String sessionId, String punchToken,
                String controllerInstanceId,
                List<P2pCandidate> controllerCandidates,
                String controllerPublicKey, Set<String> requestedPermissions,
                String accessMode, boolean requiresHostApproval,
                long expiresAtMillis,boolean browserRelay) {
            this(sessionId,punchToken,controllerInstanceId,
                    controllerCandidates,controllerPublicKey,
                    requestedPermissions,accessMode,requiresHostApproval,
                    expiresAtMillis,browserRelay,"","");
        }

        /**
         * Requires both the exact transport name and a non-empty SDP.
         */
        boolean browserWebRtc() {
            return "WEBRTC_DIRECT_FIRST_V1".equals(browserTransport)
                    &&!webrtcOfferSdp.isEmpty();
        }
    }
    record StunServer(String host, int port) {
    }
    record SignalingConfig(StunServer stunServer,
            int heartbeatIntervalSeconds, int onlineTtlSeconds,
            int sessionTtlSeconds, int directTimeoutMillis,
            int maxDatagramBytes) {
    }
    record CreatedSignalingSession(String sessionId, String punchToken,
            String guestToken, String status, long expiresAtMillis,
            long pollAfterMillis) {
    }
    record HostEventOffer(
            SignalingOffer offer, long authorizationVersion,
            boolean licenseRequired) {
    }
    record SignalingSessionState(String sessionId, String deviceId,
            String status, List<P2pCandidate> hostCandidates,
            String hostPublicKey, String hostNonce, long expiresAtMillis) {

        boolean answered() {
            return "ANSWERED".equals(status);
        }
    }
    /**
     * Copies permissions and endpoints into unmodifiable collections. A null group id or name
     * becomes "".
     */
    static final class ControllerDevice {
        final String deviceId, alias;
        final boolean owned;
        final Set<String> permissions;
        final List<DirectEndpointPolicy.Endpoint> endpointCandidates;
        final String groupId;
        final String groupName;
        ControllerDevice(
                String deviceId, String alias, boolean owned,
                Set<String> permissions,
                List<DirectEndpointPolicy.Endpoint> endpointCandidates,
                String groupId, String groupName) {
            this.deviceId = deviceId; this.alias = alias; this.owned = owned;
            this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
            this.endpointCandidates = Collections.unmodifiableList(
                    new ArrayList<>(endpointCandidates));
            this.groupId = groupId == null ? "" : groupId;
            this.groupName = groupName == null ? "" : groupName;
        }
        /**
         * The owner can do everything. Other users need the named permission, and only the owner
         * may delete.
         */
        boolean can(String permission) { return owned || permissions.contains(permission); }
        boolean canDelete() { return owned; }
    }

    record DeviceGroup(String groupId, String name) {
    }

    record DevicePage(List<ControllerDevice> devices, String nextCursor) {
    }

    record ReceivedInvitation(String id, String sender, String device, String status, String scope,
            List<String> permissions) {
    }
    record Enrollment(String deviceToken) {
    }
    record ControllerCapability(String token, long expiresAtMillis,
            List<DirectEndpointPolicy.Endpoint> endpointCandidates,
            String securityAuthorizationId) {
        /**
         * Without a security authorization, the id is "".
         */
        ControllerCapability(String token, long expiresAtMillis,
                List<DirectEndpointPolicy.Endpoint> endpointCandidates) {
            this(token, expiresAtMillis, endpointCandidates, "");
        }
    }
    /**
     * status is the HTTP status. code is the reply's error field, or "" when it is absent or the
     * body was not JSON.
     */
    static final class PortalException extends IOException {
        final int status;
        final String code;
        private PortalException(int status, String message) {
            this(status, message, "");
        }
        private PortalException(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
