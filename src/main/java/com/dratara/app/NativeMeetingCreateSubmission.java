package com.dratara.app;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONObject;

final class NativeMeetingCreateSubmission {
    static final class Result {
        private final String code;
        private final String passcode;
        private final boolean duplicate;
        private Result(String code, String passcode, boolean duplicate) {
            this.code = code;
            this.passcode = passcode;
            this.duplicate = duplicate;
        }
        String code() { return code; }
        String passcode() { return passcode; }
        boolean duplicate() { return duplicate; }
    }

    private final Supplier<String> nonces;
    private String title;
    private boolean waiting;
    private String encoded;
    private boolean retired;

    NativeMeetingCreateSubmission() {
        this(() -> UUID.randomUUID().toString());
    }

    NativeMeetingCreateSubmission(Supplier<String> nonces) {
        this.nonces = Objects.requireNonNull(nonces);
    }

    boolean bound() {
        return encoded != null;
    }

    JSONObject prepare(String value, boolean waitingRoom) throws Exception {
        if (retired) throw new IllegalStateException("Retired meeting draft");
        if (value == null || value.trim().isEmpty() || value.trim().length() > 120 || value.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("Invalid meeting title");
        }
        String normalized = value.trim();
        if (encoded != null) {
            if (!title.equals(normalized) || waiting != waitingRoom) {
                throw new IllegalArgumentException("Original meeting intent must be retried");
            }
            return retry();
        }
        String nonce = nonces.get();
        if (retired) throw new IllegalStateException("Retired meeting draft");
        if (nonce == null || !nonce.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
            throw new IllegalArgumentException("Invalid meeting nonce");
        }
        String request = new JSONObject()
            .put("title", normalized)
            .put("waitingRoom", waitingRoom)
            .put("clientMeetingId", nonce)
            .toString();
        title = normalized;
        waiting = waitingRoom;
        encoded = request;
        return new JSONObject(encoded);
    }

    JSONObject retry() throws Exception {
        if (retired || encoded == null) throw new IllegalStateException("No current meeting intent");
        return new JSONObject(encoded);
    }

    Result verify(JSONObject reply) {
        return verify(reply, System.currentTimeMillis());
    }

    Result verify(JSONObject reply, long nowMillis) {
        if (retired || encoded == null) throw new IllegalStateException("No current meeting intent");
        Object codeValue = reply == null ? null : reply.opt("code");
        if (!(codeValue instanceof String)) throw new IllegalArgumentException("Invalid meeting result");
        String code = (String) codeValue;
        if (!code.matches("[0-9]{9}")) throw new IllegalArgumentException("Invalid meeting result");
        Object duplicateValue = reply == null ? null : reply.opt("duplicate");
        if (!(duplicateValue instanceof Boolean)) throw new IllegalArgumentException("Invalid meeting result");
        boolean duplicate = (Boolean) duplicateValue;
        if (duplicate) {
            if (reply.length() != 2) throw new IllegalArgumentException("Invalid duplicate meeting result");
            return new Result(code, null, true);
        }
        String[] required = {
            "code", "passcode", "title", "duplicate", "scheduled", "startsAt",
            "endsAt", "timeZone", "workspaceId", "hostEntitlementMode",
            "hostPolicyRevision"
        };
        if (reply == null || reply.length() != required.length) {
            throw new IllegalArgumentException("Invalid fresh meeting result");
        }
        for (String key : required) {
            if (!reply.has(key)) throw new IllegalArgumentException("Invalid fresh meeting result");
        }
        Object titleValue = reply.opt("title");
        Object passcodeValue = reply.opt("passcode");
        if (!title.equals(titleValue) || !(passcodeValue instanceof String)
            || !((String) passcodeValue).matches("[0-9]{6}")
            || !Boolean.FALSE.equals(reply.opt("scheduled"))
            || reply.opt("startsAt") != JSONObject.NULL
            || !"UTC".equals(reply.opt("timeZone"))
            || reply.opt("workspaceId") != JSONObject.NULL
            || !"LEGACY_UNCHANGED".equals(reply.opt("hostEntitlementMode"))
            || reply.opt("hostPolicyRevision") != JSONObject.NULL) {
            throw new IllegalArgumentException("Invalid fresh meeting result");
        }
        String passcode = (String) passcodeValue;
        Object endsValue = reply.opt("endsAt");
        if (!(endsValue instanceof String)) {
            throw new IllegalArgumentException("Invalid fresh meeting result");
        }
        String ends = (String) endsValue;
        if (!ends.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T"
            + "(?:[01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]"
            + "(?:\\.[0-9]{1,9})?Z")) {
            throw new IllegalArgumentException("Invalid meeting deadline");
        }
        long deadline = NativeMeetingSchedule.instant(ends);
        int fraction = ends.indexOf('.');
        if (fraction >= 0) {
            String digits = ends.substring(fraction + 1, ends.length() - 1);
            deadline += Integer.parseInt((digits + "000").substring(0, 3));
        }
        if (deadline <= nowMillis) {
            throw new IllegalArgumentException("Expired meeting result");
        }
        return new Result(code, passcode, false);
    }

    void retire() {
        retired = true;
        encoded = null;
        title = null;
        waiting = false;
    }
}
