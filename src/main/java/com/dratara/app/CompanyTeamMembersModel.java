/*
 * Parses a company's team-member and invitation payloads into immutable records, decides what the
 * current actor may do to other members, and builds the JSON request bodies for member and
 * invitation actions. members() finds the actor in the parsed list by normalized email and then
 * builds a Snapshot, whose constructor checks the same invariants again. memberBody() relies on
 * the Snapshot's permission checks before writing a request, and receipt() accepts only a reply
 * whose sole key is "updated" set to true. Custody ties one Owner view to a revision counter so
 * that only the newest Scope can start or settle a mutation.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CompanyTeamMembersModel {
    /**
     * Caps both the parsed JSON array and the Snapshot's list; an int size is compared against
     * this long.
     */
    static final long MAXIMUM_TEAM_MEMBERS = 10_000;

    private CompanyTeamMembersModel() {}

    /**
     * The canonical constructor accepts only an OWNER or ADMIN actor who appears exactly once in
     * the list as an ACTIVE member with matching id, email and role.
     */
    record Snapshot(
        String companyId,
        String actorId,
        String actorEmail,
        String actorRole,
        boolean managed,
        List<Member> members
    ) {
        Snapshot {
            if (!uuid(companyId)
                || !uuid(actorId)
                || !email(actorEmail)
                || !oneOf(actorRole, "OWNER", "ADMIN")
                || members == null
                || members.size() > MAXIMUM_TEAM_MEMBERS
            ) throw new IllegalArgumentException("Invalid current team snapshot");
            // Copying first means the checks and the stored list see the same elements even if the
            // caller later changes its own list.
            List<Member> copy = Collections.unmodifiableList(new ArrayList<>(members));
            Set<String> ids = new HashSet<>();
            Set<String> emails = new HashSet<>();
            int verifiedActors = 0;
            for (Member value : copy) {
                if (value == null || !ids.add(value.accountId()) || !emails.add(value.email())) {
                    throw new IllegalArgumentException("Duplicate or missing member");
                }
                if (
                    value.accountId().equals(actorId)
                    && value.email().equals(actorEmail)
                    && value.role().equals(actorRole)
                    && value.status().equals("ACTIVE")
                ) verifiedActors++;
            }
            // Account ids are unique, so at most one member can match; this rejects the case where
            // none does, such as an actor who is only INVITED.
            if (verifiedActors != 1) {
                throw new IllegalArgumentException("Current actor must be verified");
            }
            members = copy;
        }

        /**
         * OWNER can always invite; ADMIN can invite only when the company is managed.
         */
        boolean canInvite() {
            return manager(actorRole, managed);
        }

        /**
         * Linear search by account id; returns null when no member has it.
         */
        Member member(String accountId) {
            for (Member value : members) {
                if (value.accountId().equals(accountId)) {
                    return value;
                }
            }
            return null;
        }

        boolean containsEmail(String value) {
            String normalized = normalizeEmail(value);
            for (Member member : members) {
                if (member.email().equals(normalized)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Record equality lets a fresh Member with identical fields count as contained. The target
         * must not be the actor, must be ACTIVE or INVITED, and must be ADMIN, TECHNICIAN or
         * VIEWER. An ADMIN actor in a managed company may edit a TECHNICIAN but not another ADMIN.
         */
        boolean canEdit(Member target) {
            return target != null
                && members.contains(target)
                && !actorId.equals(target.accountId())
                && oneOf(target.status(), "ACTIVE", "INVITED")
                && oneOf(target.role(), "ADMIN", "TECHNICIAN", "VIEWER")
                && manager(actorRole, managed)
                && !(actorRole.equals("ADMIN") && target.role().equals("ADMIN"));
        }
    }

    record Scope(Owner owner, long revision) {
        Scope {
            if (owner == null || revision < 0) {
                throw new IllegalArgumentException("Original operation scope required");
            }
        }
    }

    record Owner(
        String token,
        String email,
        String companyId,
        String section,
        String role,
        long generation
    ) {
        Owner {
            // The token must be exactly 43 characters of letters, digits, underscore or hyphen.
            // companyId may be empty only for the "invitations" section, and the "members" section
            // requires an OWNER or ADMIN role.
            if (
                token == null
                || !token.matches("[A-Za-z0-9_-]{43}")
                || !CompanyTeamMembersModel.email(email)
                || generation < 0
                || !oneOf(section, "members", "invitations")
                || companyId == null
                || !(uuid(companyId)
                    || section.equals("invitations") && companyId.isEmpty())
                || role == null
                || section.equals("members") && !oneOf(role, "OWNER", "ADMIN")
            ) throw new IllegalArgumentException("Invalid original team view");
            // Validation already required a trimmed address, so this only lowercases it before it
            // is stored.
            email = normalizeEmail(email);
        }

        boolean current(
            String expectedToken,
            String expectedEmail,
            String expectedCompanyId,
            String expectedSection,
            String expectedRole,
            long expectedGeneration,
            boolean foreground
        ) {
            // A view that is not in the foreground is never current; the expected email is
            // normalized before comparison, so a case difference alone does not fail.
            return foreground
                && token.equals(expectedToken)
                && email.equals(normalizeEmail(expectedEmail))
                && companyId.equals(expectedCompanyId)
                && section.equals(expectedSection)
                && role.equals(expectedRole)
                && generation == expectedGeneration;
        }
    }

    // Allows one mutation at a time per scope; an unconfirmed result blocks further mutations.
    static final class Custody {
        private final Owner owner;
        /**
         * Bumped by each accepted submit and by retire, which makes every earlier Scope stale.
         */
        private long revision;
        private boolean busy;
        /**
         * Once set it stays set: settled runs only after a submit, and submit refuses while this
         * is true.
         */
        private boolean uncertain;
        private boolean retired;

        Custody(Owner owner) {
            if (owner == null) throw new IllegalArgumentException("Original view required");
            this.owner = owner;
        }

        synchronized Scope scope() {
            return new Scope(owner, revision);
        }

        synchronized boolean ready() {
            return !retired && !busy && !uncertain;
        }

        synchronized boolean current(Scope value) {
            return value != null
                && !retired
                && owner.equals(value.owner())
                && revision == value.revision();
        }

        /**
         * Returns the new Scope, or null when busy, uncertain, retired or stale. Example: scope()
         * gives revision 0; submit with it yields revision 1, and later calls must pass that
         * returned Scope, because the old one no longer matches.
         */
        synchronized Scope submit(Scope value) {
            if (!ready() || !current(value)) return null;
            busy = true;
            revision += 1;
            return new Scope(owner, revision);
        }

        synchronized boolean dispatched(Scope value) {
            return busy && current(value);
        }

        /**
         * Ignored for a stale Scope or after retire. Passing certain=false leaves the custody
         * blocked for good.
         */
        synchronized void settled(Scope value, boolean certain) {
            if (!dispatched(value)) return;
            busy = false;
            uncertain = !certain;
        }

        /**
         * Retirement is permanent: afterwards ready and current are false for every Scope.
         */
        synchronized void retire() {
            retired = true;
            busy = false;
            // Invalidate every scope handed out so far.
            revision += 1;
        }

        synchronized boolean uncertain() {
            return uncertain;
        }
    }

    record Member(String accountId, String email, String role, String status) {
        /**
         * Emails must arrive already normalized. MEMBER and BILLING are valid roles here even
         * though canEdit never allows editing them.
         */
        Member {
            if (
                !uuid(accountId)
                || !CompanyTeamMembersModel.email(email)
                || !email.equals(normalizeEmail(email))
                || !oneOf(role, "OWNER", "ADMIN", "TECHNICIAN", "VIEWER", "MEMBER", "BILLING")
                || !oneOf(status, "ACTIVE", "INVITED", "SUSPENDED")
            ) throw new IllegalArgumentException("Invalid immutable member");
        }
    }

    /**
     * Has no constructor checks; invitationBody validates the fields before use.
     */
    record Invitation(String companyId, String name, String role) {}

    static Snapshot members(
        JSONObject payload,
        String companyId,
        String actorEmail,
        String actorRole,
        boolean managed
    ) throws IOException {
        // The payload must contain exactly one key, "members", holding an array.
        if (
            !uuid(companyId)
            || !email(actorEmail)
            || !oneOf(actorRole, "OWNER", "ADMIN")
            || !keys(payload, "members")
            || !(payload.opt("members") instanceof JSONArray values)
            || values.length() > MAXIMUM_TEAM_MEMBERS
        ) throw invalid();
        List<Member> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<String> emails = new HashSet<>();
        Member currentActor = null;
        String normalizedActorEmail = normalizeEmail(actorEmail);
        for (int index = 0; index < values.length(); index++) {
            // A non-object entry yields null, which keys() rejects.
            JSONObject item = values.optJSONObject(index);
            if (!keys(item, "accountId", "email", "role", "status")
                || !(item.opt("accountId") instanceof String id)
                || !uuid(id)
                || !(item.opt("email") instanceof String accountEmail)
                || !email(accountEmail)
                || !ids.add(id)
                || !emails.add(normalizeEmail(accountEmail))
                || !(item.opt("role") instanceof String role)
                || !oneOf(role, "OWNER", "ADMIN", "TECHNICIAN", "VIEWER", "MEMBER", "BILLING")
                || !(item.opt("status") instanceof String status)
                || !oneOf(status, "ACTIVE", "INVITED", "SUSPENDED")
            ) throw invalid();
            Member member = new Member(id, normalizeEmail(accountEmail), role, status);
            result.add(member);
            // The actor is found by email, not by id; unique emails mean at most one match.
            if (member.email().equals(normalizedActorEmail)) currentActor = member;
        }
        // Example: if the caller passes ADMIN but the payload lists the actor as OWNER, the
        // payload is rejected.
        if (
            currentActor == null
            || !currentActor.status().equals("ACTIVE")
            || !currentActor.role().equals(actorRole)
        ) throw invalid();
        return new Snapshot(
            companyId,
            currentActor.accountId(),
            currentActor.email(),
            currentActor.role(),
            managed,
            Collections.unmodifiableList(result)
        );
    }

    /**
     * Accepts at most 1,000 invitations and at most one per company; the roles exclude OWNER.
     */
    static List<Invitation> invitations(JSONObject payload) throws IOException {
        if (!keys(payload, "invitations")
            || !(payload.opt("invitations") instanceof JSONArray values)
            || values.length() > 1_000
        ) throw invalid();
        List<Invitation> result = new ArrayList<>();
        Set<String> companies = new HashSet<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.optJSONObject(index);
            if (!keys(item, "companyId", "name", "role")
                || !(item.opt("companyId") instanceof String companyId)
                || !uuid(companyId)
                || !companies.add(companyId)
                || !(item.opt("name") instanceof String name)
                || !text(name, 120)
                || !(item.opt("role") instanceof String role)
                || !oneOf(role, "ADMIN", "TECHNICIAN", "VIEWER", "MEMBER", "BILLING")
            ) throw invalid();
            result.add(new Invitation(companyId, name, role));
        }
        return Collections.unmodifiableList(result);
    }

    static JSONObject memberBody(
        Snapshot snapshot,
        Member target,
        String action,
        String inviteEmail,
        String role
    ) throws IOException {
        if (
            snapshot == null
            || !snapshot.canInvite()
            || !oneOf(action, "invite", "role", "remove")
        ) throw invalid();
        String inviteAddress;
        if (action.equals("invite")) {
            // The actor cannot invite their own address. snapshot.actorEmail() is already
            // normalized, so only the argument needs normalizing.
            if (!email(inviteEmail) || snapshot.actorEmail().equals(normalizeEmail(inviteEmail))) {
                throw invalid();
            }
            inviteAddress = normalizeEmail(inviteEmail);
            if (snapshot.containsEmail(inviteAddress)) throw invalid();
            if (!allowedRole(snapshot.actorRole(), role)) throw invalid();
        } else {
            // For "role" and "remove", the address is taken from the verified target rather than
            // from inviteEmail.
            if (!snapshot.canEdit(target)) throw invalid();
            inviteAddress = target.email();
            if (action.equals("role") && !allowedRole(snapshot.actorRole(), role)) {
                throw invalid();
            }
        }
        try {
            JSONObject value = new JSONObject()
                .put("companyId", snapshot.companyId())
                .put("email", inviteAddress)
                .put("action", action);
            // A remove request carries no role, so the role argument is neither checked nor sent
            // in that case.
            if (!action.equals("remove")) value.put("role", role);
            return value;
        } catch (JSONException exception) {
            throw invalid();
        }
    }

    static JSONObject invitationBody(Invitation invitation, boolean accept) throws IOException {
        if (
            invitation == null
            || !uuid(invitation.companyId())
            || !text(invitation.name(), 120)
            || !oneOf(invitation.role(), "ADMIN", "TECHNICIAN", "VIEWER", "MEMBER", "BILLING")
        ) throw invalid();
        try {
            // Only the company id and the accept or decline action are sent; the name and role are
            // checked but not sent.
            return new JSONObject()
                .put("companyId", invitation.companyId())
                .put("action", accept ? "accept" : "decline");
        } catch (JSONException exception) {
            throw invalid();
        }
    }

    static void receipt(JSONObject payload) throws IOException {
        // The string "true" fails; only a JSON boolean true under the single key "updated" is
        // accepted.
        if (!keys(payload, "updated") || !Boolean.TRUE.equals(payload.opt("updated"))) throw invalid();
    }

    static boolean manager(String role, boolean managed) {
        // Example: ("ADMIN", false) gives false, and ("ADMIN", true) and ("OWNER", false) give
        // true.
        return "OWNER".equals(role) || managed && "ADMIN".equals(role);
    }

    static boolean allowedRole(String actorRole, String requestedRole) {
        // OWNER may assign ADMIN, TECHNICIAN or VIEWER; ADMIN may assign only TECHNICIAN or
        // VIEWER; OWNER, MEMBER and BILLING are never assignable here.
        return oneOf(requestedRole, "TECHNICIAN", "VIEWER") && oneOf(actorRole, "OWNER", "ADMIN")
            || "OWNER".equals(actorRole) && "ADMIN".equals(requestedRole);
    }

    static String normalizeEmail(String value) {
        // Null becomes an empty string, which email() rejects because text() rejects it as blank.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    static boolean email(String value) {
        // Requires exactly one '@' that is neither first nor last, plus no spaces or surrounding
        // whitespace. "a@b" passes, while "@b", "a@" and "a@@b" fail; no dot is required.
        return text(value, 254)
            && value.equals(value.trim())
            && value.indexOf('@') > 0
            && value.indexOf('@') == value.lastIndexOf('@')
            && value.indexOf('@') < value.length() - 1
            && !value.contains(" ");
    }

    private static boolean uuid(String value) {
        return CompanyManagerModel.uuid(value);
    }

    private static boolean text(String value, int maximum) {
        if (CompanyManagedCreation.blank(value) || value.length() > maximum) return false;
        // Length counts UTF-16 units, and any ISO control character, such as a newline, rejects
        // the value.
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) return false;
        }
        return true;
    }

    private static boolean oneOf(String value, String... allowed) {
        for (String candidate : allowed) {
            // A null value never matches, because candidate.equals(null) is false.
            if (candidate.equals(value)) return true;
        }
        return false;
    }

    private static boolean keys(JSONObject value, String... expected) {
        // Equal key counts plus each expected key being present mean the object has no extra keys.
        if (value == null || value.length() != expected.length) return false;
        for (String key : expected) {
            if (!value.has(key)) return false;
        }
        return true;
    }

    private static IOException invalid() {
        // All failures reported here share one message, so the exception does not say which check
        // failed.
        return new IOException("Current company team could not be verified");
    }
}
