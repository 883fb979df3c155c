/*
 * Stand-in backend, meetings part (/api/v1/meetings/<action>, the 16 actions NativeMeetingApi
 * sends): instant and scheduled meetings with 9-digit codes and 6-digit passcodes, revisions for
 * reschedule and cancel, a waiting room the host admits from, lock, remove, end, leave and guest
 * invitations. Admitted attendees get the media URL on the backend's host and a signed token naming
 * the room and the attendee (the media server itself is MeetingMediaStandIn, which checks it here).
 */
package com.dratara.stub;

import com.dratara.stub.StubAccounts.Account;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches each request under the prefix by method and action in three stages: account-level
 * actions first, then actions on the meeting named by the request's code, then actions only its
 * host may call. Meetings live in an in-memory map keyed by code. Each holds attendees keyed by
 * account id, whose state moves among WAITING, ADMITTED, REMOVED and LEFT. A caller must join
 * before status, token or leave succeed. Reschedule and cancel compare expectedRevision with the
 * revision they then increment. Media tokens are signed with an HMAC secret made once at class
 * load, and mediaClaims verifies them.
 */
final class StubMeetings implements StubBackend.Routes {
    private static final String PREFIX = "/api/v1/meetings/";
    private static final String LEGACY = "LEGACY_UNCHANGED";
    private static final byte[] MEDIA_SECRET = StubBackend.random(32).getBytes(StandardCharsets.US_ASCII);

    static final class Attendee {
        final String attendanceId = UUID.randomUUID().toString();
        String accountId;
        String name;
        String state;
    }

    static final class Meeting {
        String code;
        String passcode = StubBackend.digits(6);
        String title;
        Account host;
        String clientMeetingId;
        boolean waitingRoom;
        boolean scheduled;
        Instant startsAt;
        Instant endsAt;
        String timeZone = "UTC";
        long revision;
        boolean locked;
        boolean ended;
        final Map<String, Attendee> attendees = new LinkedHashMap<>();
        final Map<String, Instant> guestInvitations = new LinkedHashMap<>();
    }

    private final StubBackend backend;
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();

    StubMeetings(StubBackend backend) {
        this.backend = backend;
    }

    @Override
    public Object handle(StubBackend.Call call) throws Exception {
        if (!call.path.startsWith(PREFIX)) return null;
        String action = call.path.substring(PREFIX.length());
        Account me = backend.accounts.require(call);
        switch (call.method + " " + action) {
            case "GET capabilities": return capabilities();
            case "GET list": return list(me);
            case "GET scheduling-context":
                return new JSONObject().put("schemaVersion", 1).put("mode", LEGACY).put("schedulingEnabled", true)
                        .put("runtimeMediaLicensed", false).put("concurrentHostedCapacityEnforced", false)
                        .put("paidActivation", false).put("nextCursor", "").put("workspaces", new JSONArray());
            case "POST create": return create(call, me, false);
            case "POST schedule": return create(call, me, true);
            default: break;
        }
        Meeting meeting = meetings.get(call.text("code"));
        if (meeting == null) throw StubBackend.refuse(404, "meeting_unavailable");
        switch (call.method + " " + action) {
            case "GET status": return status(meeting, attendee(meeting, me));
            case "POST join": return join(call, meeting, me);
            case "POST token": {
                Attendee attendee = attendee(meeting, me);
                if (!attendee.state.equals("ADMITTED")) throw StubBackend.refuse(403, "waiting_for_host");
                return admission(meeting, attendee, me);
            }
            case "POST leave": {
                Attendee attendee = attendee(meeting, me);
                if (!attendee.attendanceId.equals(call.text("attendanceId"))) throw StubBackend.refuse(403, "meeting_access_denied");
                boolean duplicate = attendee.state.equals("LEFT");
                attendee.state = "LEFT";
                return new JSONObject().put("code", meeting.code).put("attendanceId", attendee.attendanceId)
                        .put("left", true).put("duplicate", duplicate).put("mediaDisconnectPending", false);
            }
            default: break;
        }
        if (meeting.host != me) throw StubBackend.refuse(403, "meeting_host_required");
        switch (call.method + " " + action) {
            case "POST admit": case "POST remove": {
                Attendee target = meeting.attendees.get(call.body.has("guestId") ? call.text("guestId") : call.text("accountId"));
                if (target == null || target.accountId.equals(me.id)) throw StubBackend.refuse(404, "meeting_access_denied");
                target.state = action.equals("admit") ? "ADMITTED" : "REMOVED";
                return new JSONObject().put("code", meeting.code).put("state", target.state);
            }
            case "POST lock":
                live(meeting);
                meeting.locked = call.body.getBoolean("locked");
                return new JSONObject().put("code", meeting.code).put("attendanceId", attendee(meeting, me).attendanceId)
                        .put("selfAccountId", me.id).put("host", true).put("locked", meeting.locked);
            case "POST end":
                meeting.ended = true;
                return new JSONObject().put("code", meeting.code).put("ended", true);
            case "POST guest-invite": {
                live(meeting);
                String invitation = StubBackend.random(32);
                Instant expires = Instant.now().plus(Duration.ofHours(24)).truncatedTo(ChronoUnit.SECONDS);
                meeting.guestInvitations.put(invitation, expires);
                return new JSONObject().put("code", meeting.code).put("invitation", invitation)
                        .put("expiresAt", expires.toString()).put("invitationId", UUID.randomUUID().toString());
            }
            case "POST reschedule": return reschedule(call, meeting);
            case "POST cancel": {
                long expected = call.body.getLong("expectedRevision");
                boolean duplicate = meeting.ended && expected + 1 == meeting.revision;
                if (!duplicate) {
                    if (expected != meeting.revision) throw StubBackend.refuse(409, "meeting_schedule_changed");
                    meeting.ended = true;
                    meeting.revision++;
                }
                return new JSONObject().put("cancelled", true).put("duplicate", duplicate)
                        .put("code", meeting.code).put("revision", meeting.revision);
            }
            default: throw StubBackend.refuse(404, "not_found");
        }
    }

    private static JSONObject capabilities() throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("schedulingEnabled", true).put("mediaEnabled", true);
    }

    private static void live(Meeting meeting) throws StubBackend.Refusal {
        if (meeting.ended) throw StubBackend.refuse(410, "meeting_ended");
    }

    /** The account's attendance, or 403 when it never joined. */
    private static Attendee attendee(Meeting meeting, Account me) throws StubBackend.Refusal {
        Attendee attendee = meeting.attendees.get(me.id);
        if (attendee == null) throw StubBackend.refuse(403, "meeting_access_denied");
        return attendee;
    }

    private JSONObject list(Account me) throws Exception {
        JSONArray rows = new JSONArray();
        for (Meeting meeting : meetings.values()) {
            if (meeting.ended || meeting.host != me && !meeting.attendees.containsKey(me.id)) continue;
            rows.put(new JSONObject().put("title", meeting.title).put("code", meeting.code)
                    .put("host", meeting.host == me).put("scheduled", meeting.scheduled)
                    .put("startsAt", meeting.startsAt == null ? JSONObject.NULL : meeting.startsAt.toString())
                    .put("endsAt", meeting.endsAt.toString()).put("timeZone", meeting.timeZone)
                    .put("canReschedule", meeting.scheduled && meeting.host == me).put("revision", meeting.revision)
                    .put("hostEntitlementMode", LEGACY).put("workspaceId", JSONObject.NULL)
                    .put("hostPolicyRevision", JSONObject.NULL));
        }
        return new JSONObject().put("capabilities", capabilities()).put("meetings", rows);
    }

    private JSONObject create(StubBackend.Call call, Account me, boolean scheduled) throws Exception {
        for (Meeting held : meetings.values()) {
            if (held.host == me && held.clientMeetingId.equals(call.text("clientMeetingId"))) {
                return new JSONObject().put("code", held.code).put("duplicate", true);
            }
        }
        Meeting meeting = new Meeting();
        do meeting.code = StubBackend.digits(9); while (meetings.containsKey(meeting.code) || meeting.code.startsWith("0"));
        meeting.title = StubAccounts.name(call.text("title"), 120);
        meeting.host = me;
        meeting.clientMeetingId = call.text("clientMeetingId");
        meeting.waitingRoom = call.body.optBoolean("waitingRoom");
        meeting.scheduled = scheduled;
        if (scheduled) {
            schedule(call, meeting);
        } else {
            meeting.endsAt = Instant.now().plus(Duration.ofHours(24)).truncatedTo(ChronoUnit.SECONDS);
        }
        meetings.put(meeting.code, meeting);
        JSONObject reply = new JSONObject().put("code", meeting.code).put("passcode", meeting.passcode)
                .put("title", meeting.title).put("duplicate", false).put("scheduled", scheduled)
                .put("startsAt", scheduled ? call.text("startsAt") : JSONObject.NULL)
                .put("endsAt", scheduled ? call.text("endsAt") : meeting.endsAt.toString())
                .put("timeZone", meeting.timeZone).put("workspaceId", JSONObject.NULL)
                .put("hostEntitlementMode", LEGACY).put("hostPolicyRevision", JSONObject.NULL);
        return reply;
    }

    /** Reads and checks startsAt, endsAt and timeZone into the meeting. */
    private static void schedule(StubBackend.Call call, Meeting meeting) throws StubBackend.Refusal {
        Instant starts;
        Instant ends;
        try {
            starts = Instant.parse(call.text("startsAt"));
        } catch (DateTimeParseException invalid) {
            throw StubBackend.refuse(400, "invalid_startsAt");
        }
        try {
            ends = Instant.parse(call.text("endsAt"));
        } catch (DateTimeParseException invalid) {
            throw StubBackend.refuse(400, "invalid_endsAt");
        }
        try {
            ZoneId.of(call.text("timeZone"));
        } catch (Exception invalid) {
            throw StubBackend.refuse(400, "invalid_time_zone");
        }
        if (starts.isBefore(Instant.now().minus(Duration.ofMinutes(5))) || starts.isAfter(Instant.now().plus(Duration.ofDays(366)))) {
            throw StubBackend.refuse(400, "meeting_start_out_of_range");
        }
        if (!ends.isAfter(starts) || Duration.between(starts, ends).compareTo(Duration.ofHours(24)) > 0) {
            throw StubBackend.refuse(400, "meeting_duration_out_of_range");
        }
        meeting.startsAt = starts;
        meeting.endsAt = ends;
        meeting.timeZone = call.text("timeZone");
    }

    private JSONObject reschedule(StubBackend.Call call, Meeting meeting) throws Exception {
        live(meeting);
        if (!meeting.scheduled) throw StubBackend.refuse(409, "meeting_already_started");
        if (call.body.getLong("expectedRevision") != meeting.revision) throw StubBackend.refuse(409, "meeting_schedule_changed");
        schedule(call, meeting);
        meeting.title = StubAccounts.name(call.text("title"), 120);
        meeting.revision++;
        return new JSONObject().put("code", meeting.code).put("scheduled", true).put("title", meeting.title)
                .put("timeZone", meeting.timeZone).put("startsAt", call.text("startsAt")).put("endsAt", call.text("endsAt"))
                .put("revision", meeting.revision).put("hostEntitlementMode", LEGACY)
                .put("workspaceId", JSONObject.NULL).put("hostPolicyRevision", JSONObject.NULL);
    }

    private JSONObject join(StubBackend.Call call, Meeting meeting, Account me) throws Exception {
        live(meeting);
        boolean host = meeting.host == me;
        if (!host && !meeting.passcode.equals(call.text("passcode"))) throw StubBackend.refuse(403, "meeting_access_denied");
        Attendee attendee = meeting.attendees.get(me.id);
        if (attendee != null && attendee.state.equals("REMOVED")) throw StubBackend.refuse(403, "meeting_access_denied");
        if (attendee == null) {
            if (!host && meeting.locked) throw StubBackend.refuse(403, "meeting_access_denied");
            attendee = new Attendee();
            attendee.accountId = me.id;
            meeting.attendees.put(me.id, attendee);
        }
        attendee.name = me.displayName;
        if (!"ADMITTED".equals(attendee.state)) attendee.state = host || !meeting.waitingRoom ? "ADMITTED" : "WAITING";
        return admission(meeting, attendee, me);
    }

    private JSONObject admission(Meeting meeting, Attendee attendee, Account me) throws Exception {
        JSONObject reply = new JSONObject().put("code", meeting.code).put("attendanceId", attendee.attendanceId)
                .put("selfAccountId", me.id).put("state", attendee.state).put("host", meeting.host == me)
                .put("title", meeting.title);
        if (attendee.state.equals("ADMITTED")) {
            String host = URI.create(backend.origin).getHost();
            reply.put("url", "wss://" + host + "/meeting-media").put("token", mediaToken(meeting, attendee));
        }
        return reply;
    }

    private static JSONObject status(Meeting meeting, Attendee self) throws Exception {
        JSONArray attendees = new JSONArray();
        for (Attendee attendee : meeting.attendees.values()) {
            if (!attendee.state.equals("ADMITTED") && !attendee.state.equals("WAITING")) continue;
            attendees.put(new JSONObject().put("accountId", attendee.accountId).put("principalType", "account")
                    .put("name", attendee.name).put("state", attendee.state));
        }
        return new JSONObject().put("code", meeting.code).put("attendanceId", self.attendanceId)
                .put("selfAccountId", self.accountId).put("state", meeting.ended ? "ENDED" : self.state)
                .put("locked", meeting.locked).put("attendees", attendees);
    }

    /** A LiveKit-style access token (HS256) granting the attendee a join to the meeting's room. */
    private static String mediaToken(Meeting meeting, Attendee attendee) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = b64.encodeToString(new JSONObject().put("sub", attendee.accountId).put("name", attendee.name)
                .put("exp", meeting.endsAt.getEpochSecond())
                .put("video", new JSONObject().put("room", meeting.code).put("roomJoin", true))
                .toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + claims + "." + b64.encodeToString(signature(header + "." + claims));
    }

    /**
     * The claims of a media token signed here, not expired and granting a room join (for the media
     * server stand-in); null for any other token.
     */
    static JSONObject mediaClaims(String token) {
        String[] parts = token.split("\\.", -1);
        try {
            if (parts.length != 3 || !MessageDigest.isEqual(signature(parts[0] + "." + parts[1]),
                    Base64.getUrlDecoder().decode(parts[2]))) return null;
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            boolean live = claims.getLong("exp") > Instant.now().getEpochSecond();
            return live && claims.getJSONObject("video").optBoolean("roomJoin") ? claims : null;
        } catch (Exception malformed) {
            return null;
        }
    }

    private static byte[] signature(String signed) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(MEDIA_SECRET, "HmacSHA256"));
        return mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII));
    }
}
