/*
 * Checks outgoing call requests and incoming call data with static rules. request gates each
 * outgoing body by endpoint, and call turns a server row into a Call only when the local account
 * is one of two distinct parties. mayAccept, mayStartMedia and received decide what that account
 * may do with a Call, payload bounds offer, answer and ice bodies, and iceUrls accepts only STUN
 * URLs on two hosts. Rule violations throw IllegalArgumentException, while missing or mistyped
 * fields throw JSONException from the org.json getters.
 */
package com.dratara.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validates native call requests, call rows, ICE servers and signals. */
final class NativeCallPolicy {
    /**
     * Only RINGING and ACCEPTED count as live in Call.live.
     */
    static final Set<String> STATES = Set.of("RINGING", "ACCEPTED", "DECLINED", "ENDED", "MISSED");
    private NativeCallPolicy() {}

    /**
     * Accepts only the 8-4-4-4-12 hex form in either case. It returns UUID.toString's lowercase
     * form, so ids compared elsewhere must have passed through here; for example, "ABCDEF01-…"
     * becomes "abcdef01-…".
     */
    static String id(String value) {
        if (value == null || !value.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))
            throw new IllegalArgumentException("Invalid identifier");
        return UUID.fromString(value).toString();
    }

    static Call call(JSONObject source, String self) throws JSONException {
        String account = id(self);
        String caller = id(source.getString("callerAccountId")), callee = id(source.getString("calleeAccountId"));
        String media = source.getString("media"), state = source.getString("state");
        // Because && binds tighter than ||, the middle test means that neither party is the local
        // account.
        if (caller.equals(callee) || !caller.equals(account) && !callee.equals(account)
                || !Set.of("audio", "video").contains(media) || !STATES.contains(state))
            throw new IllegalArgumentException("Invalid call");
        long expires = source.getLong("expiresAt");
        // The expiry is later compared with System.currentTimeMillis in received, so it is read as
        // epoch milliseconds.
        if (expires <= 0) throw new IllegalArgumentException("Invalid expiry");
        return new Call(id(source.getString("callId")), caller, callee, media, state, expires);
    }

    /**
     * self is compared as given, so it must already be in the lowercase form from id, or the check
     * fails.
     */
    static boolean mayAccept(Call call, String self) {
        return call != null && call.state.equals("RINGING") && call.callee.equals(self);
    }

    /**
     * The expiry must be strictly after now; expires == now is refused.
     */
    static boolean mayStartMedia(Call call, String self, long now) {
        return call != null && call.state.equals("ACCEPTED") && call.expires > now
                && (call.caller.equals(self) || call.callee.equals(self));
    }

    /**
     * A missing iceServers field gives an empty list. Otherwise there are at most 4 servers with
     * up to 4 urls each, so 16 URLs at most, and every server must have a urls array.
     */
    static List<String> iceUrls(JSONObject source) throws JSONException {
        JSONArray servers = source.optJSONArray("iceServers");
        if (servers == null) return List.of();
        if (servers.length() > 4) throw new IllegalArgumentException("Too many ICE servers");
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < servers.length(); i++) {
            JSONArray list = servers.getJSONObject(i).optJSONArray("urls");
            if (list == null || list.length() > 4) throw new IllegalArgumentException("Invalid ICE configuration");
            for (int j = 0; j < list.length(); j++) {
                String value = list.getString(j);
                // Only stun: URLs pass, with the host either the portal's host quoted literally or
                // the one fixed host in the pattern, followed by a port of 1–5 digits.
                if (!value.matches("stun:(" + Pattern.quote(URI.create(BuildConfig.PORTAL_BASE_URL).getHost()) + "|cloud\\.brightlane\\.example):[0-9]{1,5}"))
                    throw new IllegalArgumentException("Untrusted ICE server");
                // The pattern still allows ports 0 and 99999, so this range check narrows them to
                // 1–65535; "stun:host:0" is rejected here.
                int port = Integer.parseInt(value.substring(value.lastIndexOf(':') + 1));
                if (port < 1 || port > 65535) throw new IllegalArgumentException("Invalid ICE port");
                urls.add(value);
            }
        }
        return List.copyOf(urls);
    }

    /**
     * The serialized body is capped at 40000 characters, and every endpoint requires a valid
     * companyId.
     */
    static void request(String endpoint, boolean post, JSONObject body) throws JSONException {
        if (body == null || body.toString().length() > 40000) throw new IllegalArgumentException("Invalid request");
        id(body.getString("companyId"));
        // contacts may only be read, and nothing besides companyId is checked.
        if (endpoint.equals("contacts")) { if (post) throw new IllegalArgumentException("Read only"); return; }
        if (endpoint.equals("calls")) {
            // A GET of calls needs only companyId. A POST needs an action: start requires
            // accountId, clientCallId and audio or video media, and the other four actions need
            // only callId.
            if (!post) return;
            String action = body.getString("action");
            if (action.equals("start")) {
                id(body.getString("accountId")); id(body.getString("clientCallId"));
                if (!Set.of("audio", "video").contains(body.getString("media"))) throw new IllegalArgumentException("Invalid media");
            } else if (Set.of("accept", "decline", "end", "heartbeat").contains(action)) {
                id(body.getString("callId"));
            } else throw new IllegalArgumentException("Invalid action");
            return;
        }
        // signals always needs callId. A POST also needs clientSignalId and a valid payload, while
        // a GET checks the optional after cursor, which defaults to "0".
        if (!endpoint.equals("signals")) throw new IllegalArgumentException("Invalid endpoint");
        id(body.getString("callId"));
        if (post) { id(body.getString("clientSignalId")); payload(body.getString("type"), body.getString("payload")); }
        else cursor(body.optString("after", "0"));
    }

    /**
     * The pattern allows 19 digits, which can exceed Long.MAX_VALUE: "9999999999999999999" fails
     * in parseLong and is reported as an invalid cursor. The original string is returned, with any
     * leading zeros kept.
     */
    static String cursor(String value) {
        if (value == null || !value.matches("[0-9]{1,19}")) throw new IllegalArgumentException("Invalid signal cursor");
        try { if (Long.parseLong(value) < 0) throw new IllegalArgumentException(); return value; }
        catch (NumberFormatException e) { throw new IllegalArgumentException("Invalid signal cursor"); }
    }

    static JSONObject payload(String type, String raw) throws JSONException {
        // ice payloads are capped at 8192 characters and offer and answer payloads at 32768. Any
        // NUL character is rejected before parsing.
        if (raw == null || raw.indexOf(0) >= 0 || raw.length() > (type.equals("ice") ? 8192 : 32768))
            throw new IllegalArgumentException("Invalid signal payload");
        JSONObject value = new JSONObject(raw);
        if (Set.of("offer", "answer").contains(type)) {
            // The parsed type must repeat the signal type, and sdp must be a non-blank string.
            if (!type.equals(value.optString("type")) || !(value.opt("sdp") instanceof String sdp) || sdp.isBlank() || sdp.length() > 32768)
                throw new IllegalArgumentException("Invalid SDP");
        } else if (type.equals("ice")) {
            if (!(value.opt("candidate") instanceof String candidate) || candidate.isBlank() || candidate.length() > 8192)
                throw new IllegalArgumentException("Invalid candidate");
            Object mid = value.opt("sdpMid"), line = value.opt("sdpMLineIndex");
            // sdpMid may be absent or JSON null; otherwise it must be a string of at most 64
            // characters.
            if (mid != null && mid != JSONObject.NULL && (!(mid instanceof String m) || m.length() > 64))
                throw new IllegalArgumentException("Invalid candidate mid");
            // sdpMLineIndex is required and must be a whole number from 0 to 16; 1.5 fails because
            // its doubleValue 1.5 differs from its intValue 1.
            if (!(line instanceof Number n) || n.doubleValue() != n.intValue() || n.intValue() < 0 || n.intValue() > 16)
                throw new IllegalArgumentException("Invalid candidate line");
        } else throw new IllegalArgumentException("Invalid signal type");
        return value;
    }

    static JSONObject received(Call call, String self, JSONObject signal) throws JSONException {
        // The media check uses the wall clock, and the sender id is normalized before it is
        // compared with the other party.
        if (!mayStartMedia(call, self, System.currentTimeMillis())
                || !call.other(self).equals(id(signal.getString("senderAccountId"))))
            throw new IllegalArgumentException("Unauthorized signal");
        String type = signal.getString("type");
        // A caller may receive only an answer and a callee only an offer, while ice is accepted
        // from either side; && binds before ||.
        if (type.equals("offer") && call.callerIs(self) || type.equals("answer") && !call.callerIs(self))
            throw new IllegalArgumentException("Wrong signal role");
        return payload(type, signal.getString("payload"));
    }

    /** No response (status 0) and server errors may be retried. */
    static boolean retryStatus(int status) { return status == 0 || status >= 500 && status <= 599; }

    /**
     * When built through call, all ids are in id's lowercase form and expires is in epoch
     * milliseconds.
     */
    record Call(String id, String caller, String callee, String media, String state, long expires) {
        boolean callerIs(String self) { return caller.equals(self); }
        /**
         * This returns caller for any self that is not the caller, so it is only meaningful once
         * self is known to be a party, as received checks first.
         */
        String other(String self) { return callerIs(self) ? callee : caller; }
        boolean live() { return state.equals("RINGING") || state.equals("ACCEPTED"); }
    }
}
