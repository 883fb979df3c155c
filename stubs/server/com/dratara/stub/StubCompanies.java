/*
 * Stand-in backend, companies part: companies with their memberships (invitations are INVITED
 * memberships), managed mode and company codes, join requests, the primary company of each account,
 * company devices with grants, folders and placements, the audit log, deletion and the commercial
 * summary (billing never configured). Kept in memory; every reply is built from that state.
 */
package com.dratara.stub;

import com.dratara.stub.StubAccounts.Account;
import com.dratara.stub.StubDevices.Device;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubCompanies implements StubBackend.Routes {
    private static final List<String> ALL = List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER", "MANAGE_ACCESS");
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** One account's place in a company. */
    static final class Membership {
        String role;
        String status;

        Membership(String role, String status) {
            this.role = role;
            this.status = status;
        }
    }

    static final class JoinRequest {
        String status = "PENDING";
        final String requestedAt = Instant.now().toString();
    }

    static final class Company {
        final String id = UUID.randomUUID().toString();
        String name;
        boolean managed;
        String code = "";
        boolean closed;
        /** Revision of the company's intent for new Hosts; a new one whenever its Host policy changes. */
        String intentRevision = UUID.randomUUID().toString();
        final Map<String, Membership> members = new LinkedHashMap<>();
        final Map<String, JoinRequest> requests = new LinkedHashMap<>();
        final Map<String, String> folders = new LinkedHashMap<>();
        /** deviceId to folderId (null = unfiled) for every device of the company. */
        final Map<String, String> placements = new LinkedHashMap<>();
        /** deviceId to e-mail to permissions. */
        final Map<String, Map<String, List<String>>> grants = new LinkedHashMap<>();
        final List<JSONObject> audit = new ArrayList<>();

        Membership active(Account account) {
            Membership membership = members.get(account.id);
            return membership != null && membership.status.equals("ACTIVE") ? membership : null;
        }
    }

    private final StubBackend backend;
    final Map<String, Company> companies = new LinkedHashMap<>();
    private final Map<String, String> primary = new HashMap<>();

    StubCompanies(StubBackend backend) {
        this.backend = backend;
    }

    @Override
    public Object handle(StubBackend.Call call) throws Exception {
        if (!call.path.startsWith("/api/v1/companies") || call.path.startsWith("/api/v1/companies/communications")) {
            return null;
        }
        Account me = backend.accounts.require(call);
        switch (call.method + " " + call.path) {
            case "GET /api/v1/companies": return new JSONObject().put("companies", list(me, false));
            case "GET /api/v1/companies/invitations": return invitations(me);
            case "GET /api/v1/companies/members": return members(me, manager(call, me));
            case "POST /api/v1/companies/members": return changeMember(call, me);
            case "GET /api/v1/companies/devices": return new JSONObject().put("devices", devices(me, company(call, me)));
            case "GET /api/v1/companies/grants": return grants(owner(call, me));
            case "POST /api/v1/companies/devices": return changeDevice(call, me);
            case "GET /api/v1/companies/audit": return new JSONObject().put("audit", new JSONArray(owner(call, me).audit));
            case "GET /api/v1/companies/folders": return folders(me, company(call, me));
            case "POST /api/v1/companies/folders": return changeFolder(call, me);
            case "GET /api/v1/companies/onboarding/profile": return profile(me);
            case "GET /api/v1/companies/onboarding": return managerProfile(me, manager(call, me));
            case "POST /api/v1/companies/onboarding": return onboarding(call, me);
            case "POST /api/v1/companies/delete": return delete(call, me);
            case "GET /api/v1/companies/commercial": return commercial(company(call, me));
            case "POST /api/v1/companies/hosts/register": return registerHost(call, me);
            default: return null;
        }
    }

    /** Open companies where the account is an active member, as {companyId, name, role}. */
    private JSONArray list(Account me, boolean approvedRolesOnly) throws Exception {
        JSONArray rows = new JSONArray();
        for (Company company : companies.values()) {
            Membership membership = company.closed ? null : company.active(me);
            if (membership == null || approvedRolesOnly
                    && !Set.of("OWNER", "ADMIN", "TECHNICIAN", "VIEWER").contains(membership.role)) continue;
            rows.put(new JSONObject().put("companyId", company.id).put("name", company.name)
                    .put("role", membership.role));
        }
        return rows;
    }

    /** The company named by companyId where the caller is an active member, else 403/404. */
    private Company company(StubBackend.Call call, Account me) throws StubBackend.Refusal {
        Company company = companies.get(call.text("companyId"));
        if (company == null || company.closed) throw StubBackend.refuse(404, "company_not_found");
        if (company.active(me) == null) throw StubBackend.refuse(403, "company_access_denied");
        return company;
    }

    private static boolean manages(Company company, Membership membership) {
        return membership.role.equals("OWNER") || company.managed && membership.role.equals("ADMIN");
    }

    private Company manager(StubBackend.Call call, Account me) throws StubBackend.Refusal {
        Company company = company(call, me);
        Membership membership = company.active(me);
        if (!manages(company, membership)) {
            throw StubBackend.refuse(403, membership.role.equals("ADMIN") ? "company_owner_required" : "company_manager_required");
        }
        return company;
    }

    private Company owner(StubBackend.Call call, Account me) throws StubBackend.Refusal {
        Company company = company(call, me);
        if (!company.active(me).role.equals("OWNER")) throw StubBackend.refuse(403, "company_owner_required");
        return company;
    }

    private void audit(Company company, Account actor, String action, String target, String deviceId) throws Exception {
        company.audit.add(new JSONObject().put("action", action).put("actor", actor.email)
                .put("createdAt", System.currentTimeMillis()).put("target", target).put("deviceId", deviceId));
    }

    private JSONObject invitations(Account me) throws Exception {
        JSONArray rows = new JSONArray();
        for (Company company : companies.values()) {
            Membership membership = company.members.get(me.id);
            if (company.closed || membership == null || !membership.status.equals("INVITED")) continue;
            rows.put(new JSONObject().put("companyId", company.id).put("name", company.name).put("role", membership.role));
        }
        return new JSONObject().put("invitations", rows);
    }

    private JSONObject members(Account me, Company company) throws Exception {
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, Membership> member : company.members.entrySet()) {
            Membership membership = member.getValue();
            if (membership.status.equals("REMOVED")) continue;
            rows.put(new JSONObject().put("accountId", member.getKey())
                    .put("email", backend.accounts.byId(member.getKey()).email)
                    .put("role", membership.role).put("status", membership.status));
        }
        return new JSONObject().put("members", rows);
    }

    private static boolean grantable(Membership actor, String role) {
        return Set.of("TECHNICIAN", "VIEWER").contains(role) || actor.role.equals("OWNER") && "ADMIN".equals(role);
    }

    private JSONObject changeMember(StubBackend.Call call, Account me) throws Exception {
        String action = call.text("action");
        if (action.equals("accept") || action.equals("decline")) {
            Company company = companies.get(call.text("companyId"));
            Membership membership = company == null || company.closed ? null : company.members.get(me.id);
            if (membership == null || !membership.status.equals("INVITED")) {
                throw StubBackend.refuse(404, "invitation_unavailable");
            }
            membership.status = action.equals("accept") ? "ACTIVE" : "REMOVED";
            audit(company, me, "MEMBER_INVITATION_" + action.toUpperCase(), me.email, "");
            return new JSONObject().put("updated", true);
        }
        Company company = manager(call, me);
        Membership actor = company.active(me);
        String email = StubAccounts.email(call.text("email"));
        Account target = backend.accounts.byEmail.get(email);
        Membership membership = target == null ? null : company.members.get(target.id);
        boolean listed = membership != null && !membership.status.equals("REMOVED");
        switch (action) {
            case "invite":
                if (!grantable(actor, call.text("role"))) throw StubBackend.refuse(400, "invalid_company_role");
                if (target == null) throw StubBackend.refuse(404, "invitee_account_required");
                if (listed) throw StubBackend.refuse(409, "membership_already_exists");
                company.members.put(target.id, new Membership(call.text("role"), "INVITED"));
                break;
            case "role":
                if (!listed || membership.role.equals("OWNER")) throw StubBackend.refuse(404, "member_not_found");
                if (!grantable(actor, call.text("role"))) throw StubBackend.refuse(400, "invalid_company_role");
                membership.role = call.text("role");
                break;
            case "remove":
                if (!listed || membership.role.equals("OWNER")) throw StubBackend.refuse(404, "member_not_found");
                membership.status = "REMOVED";
                for (Map<String, List<String>> byEmail : company.grants.values()) byEmail.remove(email);
                break;
            default:
                throw StubBackend.refuse(400, "invalid_company_action");
        }
        audit(company, me, "MEMBER_" + action.toUpperCase(), email, "");
        return new JSONObject().put("updated", true);
    }

    /** What the caller may do on one company device: managers all, others by role or grant. */
    private List<String> permissions(Company company, Account me, String deviceId) {
        Membership membership = company.active(me);
        if (manages(company, membership)) return ALL;
        if (company.managed) {
            return membership.role.equals("VIEWER") ? List.of("VIEW") : List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER");
        }
        return company.grants.getOrDefault(deviceId, Map.of()).get(me.email);
    }

    private JSONArray devices(Account me, Company company) throws Exception {
        JSONArray rows = new JSONArray();
        for (String deviceId : company.placements.keySet()) {
            List<String> permissions = permissions(company, me, deviceId);
            if (permissions == null) continue;
            rows.put(new JSONObject().put("deviceId", deviceId).put("alias", backend.devices.alias(deviceId))
                    .put("permissions", new JSONArray(permissions)));
        }
        return rows;
    }

    private JSONObject grants(Company company) throws Exception {
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, Map<String, List<String>>> device : company.grants.entrySet()) {
            for (Map.Entry<String, List<String>> grant : device.getValue().entrySet()) {
                rows.put(new JSONObject().put("deviceId", device.getKey()).put("email", grant.getKey())
                        .put("permissions", new JSONArray(grant.getValue())));
            }
        }
        return new JSONObject().put("grants", rows);
    }

    private JSONObject changeDevice(StubBackend.Call call, Account me) throws Exception {
        Company company = manager(call, me);
        String deviceId = call.text("deviceId");
        if (!deviceId.matches("[0-9]{9}")) throw StubBackend.refuse(400, "invalid_device_id");
        String action = call.text("action");
        if (action.equals("assign")) {
            Device device = backend.devices.byId(deviceId);
            if (device == null || device.owner != me) throw StubBackend.refuse(404, "invalid_device_id");
            if (device.companyId != null) throw StubBackend.refuse(409, "host_belongs_to_other_company");
            device.companyId = company.id;
            company.placements.put(deviceId, null);
        } else {
            if (!company.placements.containsKey(deviceId)) throw StubBackend.refuse(404, "host_not_in_company");
            if (action.equals("unassign")) {
                company.placements.remove(deviceId);
                company.grants.remove(deviceId);
                backend.devices.byId(deviceId).companyId = null;
            } else if (action.equals("grant")) {
                String email = StubAccounts.email(call.text("email"));
                Account target = backend.accounts.byEmail.get(email);
                if (target == null || company.active(target) == null) throw StubBackend.refuse(409, "active_member_required");
                List<String> permissions = new ArrayList<>();
                JSONArray requested = call.body.optJSONArray("permissions");
                for (int i = 0; requested != null && i < requested.length(); i++) permissions.add(requested.getString(i));
                if (!permissions.contains("VIEW") || !ALL.containsAll(permissions)
                        || new LinkedHashSet<>(permissions).size() != permissions.size()) {
                    throw StubBackend.refuse(400, "invalid_company_permissions");
                }
                company.grants.computeIfAbsent(deviceId, id -> new LinkedHashMap<>()).put(email, permissions);
            } else if (action.equals("revoke")) {
                if (company.grants.getOrDefault(deviceId, new HashMap<>()).remove(call.text("email")) == null) {
                    throw StubBackend.refuse(404, "member_not_found");
                }
            } else {
                throw StubBackend.refuse(400, "invalid_company_action");
            }
        }
        audit(company, me, "DEVICE_" + action.toUpperCase(), call.text("email"), deviceId);
        return new JSONObject().put("updated", true);
    }

    private JSONObject folders(Account me, Company company) throws Exception {
        boolean manager = Set.of("OWNER", "ADMIN").contains(company.active(me).role);
        JSONArray placements = new JSONArray();
        Set<String> used = new LinkedHashSet<>();
        JSONArray visible = devices(me, company);
        for (int i = 0; i < visible.length(); i++) {
            String deviceId = visible.getJSONObject(i).getString("deviceId");
            String folderId = company.placements.get(deviceId);
            if (folderId != null) used.add(folderId);
            placements.put(new JSONObject().put("deviceId", deviceId)
                    .put("folderId", folderId == null ? JSONObject.NULL : folderId).put("movable", manager));
        }
        JSONArray folders = new JSONArray();
        for (Map.Entry<String, String> folder : company.folders.entrySet()) {
            if (manager || used.contains(folder.getKey())) {
                folders.put(new JSONObject().put("folderId", folder.getKey()).put("name", folder.getValue()));
            }
        }
        return new JSONObject().put("companyId", company.id).put("role", company.active(me).role)
                .put("folders", folders).put("placements", placements);
    }

    private JSONObject changeFolder(StubBackend.Call call, Account me) throws Exception {
        Company company = company(call, me);
        if (!Set.of("OWNER", "ADMIN").contains(company.active(me).role)) throw StubBackend.refuse(403, "company_manager_required");
        String action = call.text("action");
        Object folderId = call.body.opt("folderId");
        if (folderId instanceof String && !company.folders.containsKey(folderId)) throw StubBackend.refuse(404, "folder_not_found");
        int moved = 0;
        switch (action) {
            case "create":
                folderId = UUID.randomUUID().toString();
                company.folders.put((String) folderId, StubAccounts.name(call.text("name"), 80));
                break;
            case "rename":
                company.folders.put((String) folderId, StubAccounts.name(call.text("name"), 80));
                break;
            case "delete":
                company.folders.remove(folderId);
                for (Map.Entry<String, String> placement : company.placements.entrySet()) {
                    if (folderId.equals(placement.getValue())) placement.setValue(null);
                }
                break;
            case "move":
                JSONArray ids = call.body.getJSONArray("deviceIds");
                if (ids.length() < 1 || ids.length() > 100) throw StubBackend.refuse(400, "invalid_request");
                for (int i = 0; i < ids.length(); i++) {
                    if (!company.placements.containsKey(ids.getString(i))) throw StubBackend.refuse(404, "host_not_in_company");
                }
                for (int i = 0; i < ids.length(); i++) {
                    company.placements.put(ids.getString(i), folderId instanceof String ? (String) folderId : null);
                }
                moved = ids.length();
                break;
            default:
                throw StubBackend.refuse(400, "invalid_company_action");
        }
        audit(company, me, "FOLDER_" + action.toUpperCase(), String.valueOf(folderId), "");
        return new JSONObject().put("updated", true).put("companyId", company.id).put("action", action)
                .put("folderId", folderId == null ? JSONObject.NULL : folderId).put("moved", moved);
    }

    private JSONObject profile(Account me) throws Exception {
        JSONArray approved = list(me, true);
        String chosen = primary.getOrDefault(me.id, "");
        boolean listed = false;
        for (int i = 0; i < approved.length(); i++) listed |= approved.getJSONObject(i).getString("companyId").equals(chosen);
        if (!listed) chosen = "";
        JSONArray requests = new JSONArray();
        for (Company company : companies.values()) {
            JoinRequest request = company.requests.get(me.id);
            if (request == null || company.closed) continue;
            Membership membership = company.members.get(me.id);
            String status = membership == null ? "NONE" : membership.status;
            requests.put(new JSONObject().put("companyId", company.id).put("name", company.name)
                    .put("status", request.status).put("membershipStatus", status)
                    .put("approvalActive", status.equals("ACTIVE")));
        }
        return new JSONObject().put("companies", approved).put("primaryCompanyId", chosen)
                .put("automaticCompanyId", !chosen.isEmpty() ? chosen
                        : approved.length() == 1 ? approved.getJSONObject(0).getString("companyId") : "")
                .put("selectionRequired", approved.length() > 1 && chosen.isEmpty())
                .put("joinRequests", requests);
    }

    private JSONObject managerProfile(Account me, Company company) throws Exception {
        String role = company.active(me).role;
        JSONArray requests = new JSONArray();
        for (Map.Entry<String, JoinRequest> entry : company.requests.entrySet()) {
            String id = entry.getKey();
            JoinRequest request = entry.getValue();
            if (!request.status.equals("PENDING")) continue;
            Account account = backend.accounts.byId(id);
            requests.put(new JSONObject().put("accountId", id).put("email", account.email)
                    .put("displayName", account.displayName).put("status", "PENDING")
                    .put("requestedAt", request.requestedAt));
        }
        return new JSONObject().put("companyId", company.id).put("role", role).put("managed", company.managed)
                .put("companyCode", company.code).put("canEnableManaged", role.equals("OWNER"))
                .put("canApproveAdmin", role.equals("OWNER")).put("requests", requests);
    }

    /** A fresh company code of 8 characters without I, O, 0 and 1. */
    private String newCode() {
        StringBuilder code = new StringBuilder();
        while (code.length() < 8) code.append(CODE_LETTERS.charAt(Integer.parseInt(StubBackend.digits(2)) % 32));
        for (Company company : companies.values()) if (company.code.equals(code.toString())) return newCode();
        return code.toString();
    }

    private JSONObject onboarding(StubBackend.Call call, Account me) throws Exception {
        switch (call.text("action")) {
            case "create": {
                Company company = new Company();
                company.name = StubAccounts.name(call.text("name"), 120);
                company.managed = true;
                company.code = newCode();
                company.members.put(me.id, new Membership("OWNER", "ACTIVE"));
                companies.put(company.id, company);
                audit(company, me, "COMPANY_CREATE", company.name, "");
                return new JSONObject().put("companyId", company.id).put("name", company.name)
                        .put("role", "OWNER").put("managed", true);
            }
            case "join": {
                Company company = null;
                for (Company candidate : companies.values()) {
                    if (!candidate.closed && candidate.managed && candidate.code.equals(call.text("companyCode"))) company = candidate;
                }
                if (company == null) throw StubBackend.refuse(404, "invalid_company_code");
                Membership membership = company.members.get(me.id);
                String status = membership != null && Set.of("ACTIVE", "INVITED").contains(membership.status)
                        ? membership.status : "PENDING";
                if (status.equals("PENDING")) company.requests.put(me.id, new JoinRequest());
                return new JSONObject().put("companyId", company.id).put("status", status)
                        .put("membershipApproved", status.equals("ACTIVE"));
            }
            case "enable": {
                Company company = owner(call, me);
                boolean changed = !company.managed;
                company.managed = true;
                if (company.code.isEmpty()) company.code = newCode();
                return new JSONObject().put("companyId", company.id).put("companyCode", company.code)
                        .put("managed", true).put("changed", changed)
                        .put("accessPolicy", "APPROVED_ROLE_COMPANY_WIDE");
            }
            case "approve": case "reject": {
                Company company = manager(call, me);
                boolean approve = call.text("action").equals("approve");
                JoinRequest request = company.requests.get(call.text("accountId"));
                if (request == null) throw StubBackend.refuse(404, "join_request_not_found");
                if (approve && !grantable(company.active(me), call.text("role"))) {
                    throw StubBackend.refuse(400, "invalid_company_role");
                }
                boolean updated = request.status.equals("PENDING");
                if (updated) {
                    request.status = approve ? "APPROVED" : "REJECTED";
                    if (approve) company.members.put(call.text("accountId"), new Membership(call.text("role"), "ACTIVE"));
                    audit(company, me, "JOIN_" + request.status, backend.accounts.byId(call.text("accountId")).email, "");
                }
                return new JSONObject().put("updated", updated).put("status", request.status);
            }
            case "primary": {
                String companyId = call.text("companyId");
                if (!companyId.isEmpty()) company(call, me);
                primary.put(me.id, companyId);
                return new JSONObject().put("primaryCompanyId", companyId);
            }
            default:
                throw StubBackend.refuse(400, "invalid_company_action");
        }
    }

    /** The account's own Host joins the company new Hosts go to (primary, else the only one). */
    private JSONObject registerHost(StubBackend.Call call, Account me) throws Exception {
        String companyId = profile(me).getString("automaticCompanyId");
        Device device = backend.devices.byId(call.text("deviceId"));
        if (companyId.isEmpty()) throw StubBackend.refuse(409, "company_selection_required");
        if (device == null || device.owner != me || !device.token.equals(call.text("deviceToken"))) {
            throw StubBackend.refuse(403, "invalid_device_id");
        }
        if (device.companyId != null && !device.companyId.equals(companyId)) throw StubBackend.refuse(409, "host_belongs_to_other_company");
        boolean already = companyId.equals(device.companyId);
        device.companyId = companyId;
        companies.get(companyId).placements.putIfAbsent(device.id, null);
        return new JSONObject().put("registered", true).put("companyId", companyId).put("deviceId", device.id)
                .put("deviceToken", device.token).put("alreadyRegistered", already);
    }

    private JSONObject delete(StubBackend.Call call, Account me) throws Exception {
        Company company = owner(call, me);
        if (!company.name.equals(call.text("confirmName")) || !call.body.optBoolean("acknowledgeWorkspaceDeletion")) {
            throw StubBackend.refuse(400, "company_confirmation_required");
        }
        if (!company.placements.isEmpty()) throw StubBackend.refuse(409, "company_devices_must_be_unassigned");
        company.closed = true;
        return new JSONObject().put("companyId", company.id).put("status", "CLOSED").put("deleted", true)
                .put("accountsDeleted", false).put("devicesDeleted", false);
    }

    private JSONObject commercial(Company company) throws Exception {
        int active = 0;
        int pending = 0;
        for (Membership membership : company.members.values()) {
            if (membership.status.equals("ACTIVE")) active++;
            if (membership.status.equals("INVITED")) pending++;
        }
        return new JSONObject().put("schemaVersion", 1).put("companyId", company.id)
                .put("billingEnabled", false).put("enforcementEnabled", false)
                .put("provider", "UNCONFIGURED").put("status", "NOT_CONFIGURED")
                .put("concurrencyMeasured", false).put("currentPlan", JSONObject.NULL)
                .put("usage", new JSONObject().put("activeMembers", active).put("pendingInvitations", pending)
                        .put("activeSupportUsers", 0).put("registeredHostDevices", company.placements.size()));
    }

    /** The company the account's new Hosts go to: its primary, else its only one, else "". */
    String automaticCompany(Account account) throws Exception {
        return profile(account).getString("automaticCompanyId");
    }

    Company member(StubBackend.Call call, Account me) throws StubBackend.Refusal {
        return company(call, me);
    }
}
