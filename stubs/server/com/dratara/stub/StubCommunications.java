/*
 * Stand-in backend, communications part (/api/v1/companies/communications/*): contacts (the
 * company's other active members), TEAM and DIRECT conversations, messages deduplicated by the
 * sender's clientMessageId, and one-to-one calls with their ringing, acceptance, heartbeat and
 * expiry, and the offer/answer/ICE signals relayed between the two parties. In memory.
 */
package com.dratara.stub;

import com.dratara.stub.StubAccounts.Account;
import com.dratara.stub.StubCompanies.Company;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubCommunications implements StubBackend.Routes {
    private static final String PREFIX = "/api/v1/companies/communications/";
    private static final long RING_MILLIS = 45_000;
    private static final long LIVE_MILLIS = 60_000;

    static final class Conversation {
        final String id = UUID.randomUUID().toString();
        String companyId;
        String kind;
        /** Both account ids of a DIRECT conversation, sorted; empty for TEAM. */
        Set<String> participants = new TreeSet<>();
        final List<JSONObject> messages = new ArrayList<>();
    }

    static final class Call {
        final String id = UUID.randomUUID().toString();
        String companyId;
        String caller;
        String callee;
        String clientCallId;
        String media;
        String state = "RINGING";
        long expiresAt = System.currentTimeMillis() + RING_MILLIS;
        /** Signals in order; a signal's cursor is its position + 1. */
        final List<JSONObject> signals = new ArrayList<>();

        JSONObject json() throws Exception {
            return new JSONObject().put("callId", id).put("callerAccountId", caller).put("calleeAccountId", callee)
                    .put("media", media).put("state", state).put("expiresAt", expiresAt);
        }
    }

    private final StubBackend backend;
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();

    StubCommunications(StubBackend backend) {
        this.backend = backend;
    }

    @Override
    public Object handle(StubBackend.Call call) throws Exception {
        if (!call.path.startsWith(PREFIX)) return null;
        Account me = backend.accounts.require(call);
        Company company = backend.companies.member(call, me);
        expire();
        switch (call.method + " " + call.path.substring(PREFIX.length())) {
            case "GET contacts": return contacts(me, company);
            case "POST conversations": return new JSONObject().put("conversation", conversation(call, me, company));
            case "GET messages": return messages(chat(call, me));
            case "POST messages": return send(call, me, chat(call, me));
            case "GET calls": {
                JSONArray rows = new JSONArray();
                for (Call held : calls.values()) {
                    if (held.companyId.equals(company.id) && party(held, me)) rows.put(held.json());
                }
                return new JSONObject().put("calls", rows);
            }
            case "POST calls": return new JSONObject().put("call", changeCall(call, me, company).json());
            case "GET signals": return signals(call, me);
            case "POST signals": return signal(call, me);
            default: return null;
        }
    }

    private JSONObject contacts(Account me, Company company) throws Exception {
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, StubCompanies.Membership> member : company.members.entrySet()) {
            String id = member.getKey();
            if (id.equals(me.id) || !member.getValue().status.equals("ACTIVE")) continue;
            Account account = backend.accounts.byId(id);
            rows.put(new JSONObject().put("accountId", id).put("email", account.email)
                    .put("displayName", account.displayName));
        }
        return new JSONObject().put("selfAccountId", me.id).put("contacts", rows);
    }

    private JSONObject conversation(StubBackend.Call call, Account me, Company company) throws Exception {
        String kind = call.text("kind");
        Set<String> participants = new TreeSet<>();
        if (kind.equals("DIRECT")) {
            Account other = backend.accounts.byId(call.text("accountId"));
            if (other == null || other == me || company.active(other) == null) throw StubBackend.refuse(404, "contact_not_found");
            participants.add(me.id);
            participants.add(other.id);
        } else if (!kind.equals("TEAM")) {
            throw StubBackend.refuse(400, "invalid_conversation_kind");
        }
        for (Conversation held : conversations.values()) {
            if (held.companyId.equals(company.id) && held.kind.equals(kind) && held.participants.equals(participants)) {
                return json(held);
            }
        }
        Conversation created = new Conversation();
        created.companyId = company.id;
        created.kind = kind;
        created.participants = participants;
        conversations.put(created.id, created);
        return json(created);
    }

    private static JSONObject json(Conversation conversation) throws Exception {
        return new JSONObject().put("conversationId", conversation.id).put("kind", conversation.kind);
    }

    /** The conversation named in the call, when the caller may read it. */
    private Conversation chat(StubBackend.Call call, Account me) throws StubBackend.Refusal {
        Conversation conversation = conversations.get(call.text("conversationId"));
        if (conversation == null || !conversation.companyId.equals(call.text("companyId"))
                || conversation.kind.equals("DIRECT") && !conversation.participants.contains(me.id)) {
            throw StubBackend.refuse(404, "conversation_not_found");
        }
        return conversation;
    }

    private JSONObject messages(Conversation conversation) throws Exception {
        List<JSONObject> all = conversation.messages;
        JSONArray rows = new JSONArray();
        for (JSONObject message : all.subList(Math.max(0, all.size() - 200), all.size())) {
            rows.put(new JSONObject().put("messageId", message.getString("messageId"))
                    .put("displayName", backend.accounts.byId(message.getString("sender")).displayName)
                    .put("body", message.getString("body")).put("createdAt", message.getString("createdAt")));
        }
        return new JSONObject().put("messages", rows);
    }

    private JSONObject send(StubBackend.Call call, Account me, Conversation conversation) throws Exception {
        String body = call.text("body");
        if (body.isBlank() || body.length() > 4000) throw StubBackend.refuse(400, "invalid_message");
        for (JSONObject held : conversation.messages) {
            if (held.getString("sender").equals(me.id) && held.getString("clientMessageId").equals(call.text("clientMessageId"))) {
                return new JSONObject().put("messageId", held.getString("messageId")).put("duplicate", true);
            }
        }
        JSONObject message = new JSONObject().put("messageId", UUID.randomUUID().toString()).put("sender", me.id)
                .put("clientMessageId", call.text("clientMessageId")).put("body", body)
                .put("createdAt", java.time.Instant.now().toString());
        conversation.messages.add(message);
        return new JSONObject().put("messageId", message.getString("messageId")).put("duplicate", false);
    }

    private static boolean party(Call call, Account account) {
        return call.caller.equals(account.id) || call.callee.equals(account.id);
    }

    private static boolean live(Call call) {
        return call.state.equals("RINGING") || call.state.equals("ACCEPTED");
    }

    /** Unanswered rings become MISSED, accepted calls without heartbeats ENDED. */
    private void expire() {
        long now = System.currentTimeMillis();
        for (Call call : calls.values()) {
            if (live(call) && call.expiresAt <= now) call.state = call.state.equals("RINGING") ? "MISSED" : "ENDED";
        }
    }

    private Call changeCall(StubBackend.Call request, Account me, Company company) throws Exception {
        String action = request.text("action");
        if (action.equals("start")) {
            for (Call held : calls.values()) {
                if (held.caller.equals(me.id) && held.clientCallId.equals(request.text("clientCallId"))) return held;
            }
            Account callee = backend.accounts.byId(request.text("accountId"));
            if (callee == null || callee == me || company.active(callee) == null) throw StubBackend.refuse(404, "contact_not_found");
            for (Call held : calls.values()) {
                if (live(held) && (party(held, callee) || party(held, me))) throw StubBackend.refuse(409, "participant_busy");
            }
            Call call = new Call();
            call.companyId = company.id;
            call.caller = me.id;
            call.callee = callee.id;
            call.clientCallId = request.text("clientCallId");
            call.media = request.text("media");
            calls.put(call.id, call);
            return call;
        }
        Call call = calls.get(request.text("callId"));
        if (call == null || !call.companyId.equals(company.id) || !party(call, me)) throw StubBackend.refuse(404, "call_not_found");
        switch (action) {
            case "accept":
                if (!call.state.equals("RINGING") || !call.callee.equals(me.id)) throw StubBackend.refuse(409, "call_not_ringing");
                call.state = "ACCEPTED";
                call.expiresAt = System.currentTimeMillis() + LIVE_MILLIS;
                break;
            case "decline":
                if (call.state.equals("RINGING")) call.state = "DECLINED";
                break;
            case "end":
                if (live(call)) call.state = "ENDED";
                break;
            case "heartbeat":
                if (!call.state.equals("ACCEPTED")) throw StubBackend.refuse(409, "call_not_active");
                call.expiresAt = System.currentTimeMillis() + LIVE_MILLIS;
                break;
            default:
                throw StubBackend.refuse(400, "invalid_call_action");
        }
        return call;
    }

    private Call activeCall(StubBackend.Call request, Account me) throws StubBackend.Refusal {
        Call call = calls.get(request.text("callId"));
        if (call == null || !call.companyId.equals(request.text("companyId")) || !party(call, me)) {
            throw StubBackend.refuse(404, "call_not_found");
        }
        return call;
    }

    private JSONObject signals(StubBackend.Call request, Account me) throws Exception {
        Call call = activeCall(request, me);
        long after = Long.parseLong(request.query.getOrDefault("after", "0"));
        JSONArray rows = new JSONArray();
        long next = after;
        for (int i = (int) Math.min(after, call.signals.size()); i < call.signals.size() && rows.length() < 100; i++) {
            JSONObject signal = call.signals.get(i);
            next = i + 1;
            if (signal.getString("senderAccountId").equals(me.id)) continue;
            rows.put(new JSONObject().put("senderAccountId", signal.getString("senderAccountId"))
                    .put("type", signal.getString("type")).put("payload", signal.getString("payload")));
        }
        return new JSONObject().put("signals", rows).put("nextAfter", String.valueOf(next));
    }

    private JSONObject signal(StubBackend.Call request, Account me) throws Exception {
        Call call = activeCall(request, me);
        if (!call.state.equals("ACCEPTED")) throw StubBackend.refuse(409, "call_not_active");
        for (JSONObject held : call.signals) {
            if (held.getString("senderAccountId").equals(me.id) && held.getString("clientSignalId").equals(request.text("clientSignalId"))) {
                return new JSONObject().put("accepted", true).put("duplicate", true);
            }
        }
        if (call.signals.size() >= 220) throw StubBackend.refuse(429, "signal_limit");
        call.signals.add(new JSONObject().put("senderAccountId", me.id).put("clientSignalId", request.text("clientSignalId"))
                .put("type", request.text("type")).put("payload", request.text("payload")));
        return new JSONObject().put("accepted", true).put("duplicate", false);
    }
}
