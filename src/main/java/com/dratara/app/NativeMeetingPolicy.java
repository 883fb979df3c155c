/*
 * Checks meeting requests and replies for the native client: request screens an allowed action and
 * its JSON body, api and media accept only HTTPS or WSS endpoints on two fixed hosts at the
 * default port, and attendance receipts become Attendance values used to match later replies and
 * to build and confirm leave calls.
 */
package com.dratara.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONObject;

final class NativeMeetingPolicy {
    static final Set<String> ACTIONS = NativeMeetingSet25.of(
        "create", "schedule", "reschedule", "cancel", "capabilities",
        "scheduling-context",
        "list", "join", "status", "token", "admit", "remove", "lock", "leave",
        "end", "guest-invite"
    );

    static final class Attendance {
        private final String code;
        private final String id;
        private final String account;
        private Attendance(String code, String id, String account) {
            this.code = code;
            this.id = id;
            this.account = account;
        }
        String code() { return code; }
        String id() { return id; }
        JSONObject leaveBody() throws Exception {
            return new JSONObject().put("code", code).put("attendanceId", id);
        }
        /**
         * Matches only a reply for the same meeting, attendance and own account, comparing the
         * stored strings with the reply values exactly.
         */
        boolean matches(JSONObject value) {
            return value != null
                && code.equals(value.opt("code"))
                && id.equals(value.opt("attendanceId"))
                && account.equals(value.opt("selfAccountId"));
        }
        /**
         * A leave reply must have exactly five keys: code, attendanceId, left set to true, and the
         * two boolean flags.
         */
        boolean left(JSONObject value) {
            return value != null && value.length() == 5
                && code.equals(value.opt("code"))
                && id.equals(value.opt("attendanceId"))
                && Boolean.TRUE.equals(value.opt("left"))
                && value.opt("duplicate") instanceof Boolean
                && value.opt("mediaDisconnectPending") instanceof Boolean;
        }
    }

    private NativeMeetingPolicy() {}

    static boolean attendanceId(Object value) {
        return value instanceof String
            && ((String) value).matches(
                "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"
            );
    }

    static Attendance attendance(String code, JSONObject value) {
        // Both identifiers must be lowercase UUIDs and the state WAITING or ADMITTED, so a receipt
        // in any other state never yields an Attendance.
        if (code == null || !code.matches("[0-9]{9}") || value == null
            || !code.equals(value.opt("code"))
            || !attendanceId(value.opt("attendanceId"))
            || !attendanceId(value.opt("selfAccountId"))
            || (!"WAITING".equals(value.opt("state")) && !"ADMITTED".equals(value.opt("state")))) {
            throw new IllegalArgumentException("Invalid attendance receipt");
        }
        return new Attendance(code, (String) value.opt("attendanceId"),
            (String) value.opt("selfAccountId"));
    }

    static String code(String candidate) {
        String join = MeetingJoinPolicy.joinUrl(candidate);
        return join.substring(join.lastIndexOf('/') + 1);
    }

    static URI api(String base) {
        URI value = URI.create(base);
        String host = value.getHost();
        if (!"https".equals(value.getScheme())
            || !NativeMeetingSet25.of(URI.create(BuildConfig.PORTAL_BASE_URL).getHost(), "meetings.example").contains(host)
            || value.getUserInfo() != null || value.getQuery() != null || value.getFragment() != null
            || (!value.getPath().isEmpty() && !value.getPath().equals("/"))
            || value.getPort() != -1
            && value.getPort() != 443) {
            throw new IllegalArgumentException("Untrusted meeting API");
        }
        return URI.create("https://" + host);
    }

    static URI media(String candidate) {
        URI value = URI.create(candidate);
        // Unlike api, the path must be exactly /meeting-media and the URI is returned as given
        // rather than rebuilt.
        if (!"wss".equals(value.getScheme())
            || !NativeMeetingSet25.of(URI.create(BuildConfig.PORTAL_BASE_URL).getHost(), "meetings.example").contains(value.getHost())
            || value.getUserInfo() != null || value.getQuery() != null || value.getFragment() != null
            || (value.getPort() != -1 && value.getPort() != 443) || !value.getPath().equals("/meeting-media")) {
            throw new IllegalArgumentException("Untrusted meeting media");
        }
        return value;
    }

    static void request(String action, JSONObject body) {
        if (!ACTIONS.contains(action) || body == null || body.toString().length() > 4096) {
            throw new IllegalArgumentException("Invalid meeting request");
        }
        if (action.equals("scheduling-context")) {
            // scheduling-context takes an empty body or one holding only a cursor that passes the
            // UUID check, and returns early, skipping the code check below.
            if (body.length() > (body.has("cursor") ? 1 : 0)
                || body.has("cursor")
                && !NativeMeetingSchedulingContext.uuid(body.opt("cursor"))) {
                throw new IllegalArgumentException("Invalid scheduling cursor");
            }
            return;
        }
        // Every other action except create, schedule, list and capabilities needs a nine-digit
        // code; optString turns a missing code into an empty string, which fails the match.
        if (!NativeMeetingSet25.of("create", "schedule", "list", "capabilities", "scheduling-context").contains(action)
            && !body.optString("code").matches("[0-9]{9}")) {
            throw new IllegalArgumentException("Invalid meeting ID");
        }
        // Leave bodies must be exactly code plus a UUID attendanceId, the same shape
        // Attendance.leaveBody builds.
        if (action.equals("leave")
            && (body.length() != 2
            || !(body.opt("code") instanceof String)
            || !attendanceId(body.opt("attendanceId")))) {
            throw new IllegalArgumentException("Invalid attendance request");
        }
    }

    static boolean admitted(JSONObject response) {
        return "ADMITTED".equals(response.optString("state"));
    }

    /**
     * ADMITTED always counts; WAITING counts only when the caller allows waiting, so a WAITING
     * reply with waiting false is invalid.
     */
    static boolean membershipValid(boolean waiting, JSONObject response) {
        return response != null
            && (admitted(response)
            || waiting && "WAITING".equals(response.optString("state")));
    }

    static byte[] chatFrame(String text) throws Exception {
        if (text == null || text.trim().isEmpty() || text.length() > 2000) {
            throw new IllegalArgumentException("Invalid chat message");
        }
        // The 2000-character limit alone does not bound the UTF-8 size, since one char can take up
        // to three bytes and JSON escaping adds more, hence the separate 8192-byte check.
        byte[] bytes = new JSONObject().put("type", "chat").put("text", text)
            .toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 8192) throw new IllegalArgumentException("Chat frame too large");
        return bytes;
    }

    static String chatText(byte[] bytes) {
        if (bytes == null || bytes.length > 8192) return null;
        try {
            JSONObject value = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            Object text = value.opt("text");
            // Malformed JSON, a wrong type, a non-string text or text over 2000 characters all
            // yield null rather than an exception.
            return value.optString("type").equals("chat") && text instanceof String
                && ((String) text).length() <= 2000
                ? (String) text
                : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
