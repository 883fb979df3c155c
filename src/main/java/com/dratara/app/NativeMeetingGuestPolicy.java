/*
 * Checks participant and invitation data before use: moderation builds a body naming one
 * participant by a single UUID, either guest or account, invitationUrl turns a checked invitation
 * reply into a join link with the token in its fragment, and guestLabel picks a localized label
 * for unverified guest names.
 */
package com.dratara.app;

import java.util.Locale;

import org.json.JSONObject;

final class NativeMeetingGuestPolicy {
    private NativeMeetingGuestPolicy() {}

    static boolean guest(JSONObject participant) {
        return participant != null && "guest".equals(participant.opt("principalType"));
    }

    private static String uuid(Object value) {
        if (!(value instanceof String)
            || !((String) value).matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
            throw new IllegalArgumentException("Invalid participant");
        }
        return (String) value;
    }

    static JSONObject moderation(String code, JSONObject participant) throws Exception {
        if (code == null || !code.matches("[0-9]{9}") || participant == null) {
            throw new IllegalArgumentException("Invalid participant");
        }
        // A guest that also carries accountId is rejected, so the body never names both.
        if (guest(participant)) {
            if (participant.has("accountId")) {
                throw new IllegalArgumentException("Ambiguous participant");
            }
            return new JSONObject().put("code", code).put("guestId", uuid(participant.opt("guestId")));
        }
        // Non-guests may not carry guestId, and a principalType, when present, must be account.
        if (participant.has("guestId")
            || (participant.has("principalType") && !"account".equals(participant.opt("principalType")))) {
            throw new IllegalArgumentException("Invalid participant");
        }
        return new JSONObject().put("code", code).put("accountId", uuid(participant.opt("accountId")));
    }

    static String invitationUrl(String code, JSONObject response) {
        if (code == null || !code.matches("[0-9]{9}") || response == null || !code.equals(response.opt("code"))) {
            throw new IllegalArgumentException("Invalid invitation response");
        }
        Object token = response.opt("invitation");
        Object expires = response.opt("expiresAt");
        // The token must be 43 characters of letters, digits, underscore or hyphen with a
        // restricted final character, and replies that also carry token, url or state keys are
        // refused.
        if (!(token instanceof String)
            || !((String) token).matches("[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]")
            || !(expires instanceof String)
            || response.has("token")
            || response.has("url")
            || response.has("state")) {
            throw new IllegalArgumentException("Invalid invitation response");
        }
        // Both calls serve only as checks: they throw on a bad invitationId or expiry, and their
        // results are discarded.
        uuid(response.opt("invitationId"));
        NativeMeetingSchedule.instant((String) expires);
        return MeetingJoinPolicy.joinUrl(code) + "#invite=" + token;
    }

    static String guestLabel(String language) {
        String normalized = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        // Only the part before the first hyphen is used, so zh-TW gets the zh label; null means
        // English.
        switch (normalized.split("-")[0]) {
            case "zh": return "访客（未验证姓名）";
            case "es": return "Invitado (nombre no verificado)";
            case "ko": return "게스트 (확인되지 않은 이름)";
            case "vi": return "Khách (tên chưa xác minh)";
            default: return "Guest (unverified name)";
        }
    }
}
