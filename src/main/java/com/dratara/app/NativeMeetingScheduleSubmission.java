/*
 * Keeps one appointment submission stable across retries: the first prepare copies the draft, adds
 * workspace scope for DEVELOPMENT_ONLY and a random clientMeetingId, then stores the encoded body
 * with its scope; later prepare calls return that same body only if the draft and scope are
 * unchanged, and retry resends it.
 */
package com.dratara.app;

import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

final class NativeMeetingScheduleSubmission {
    private String encoded;
    private NativeMeetingSchedulingContext.Scope scope;

    boolean bound() {
        return encoded != null;
    }

    JSONObject retry() throws Exception {
        if (encoded == null) throw new IllegalStateException("No appointment submitted");
        return new JSONObject(encoded);
    }

    JSONObject prepare(JSONObject draft, NativeMeetingSchedulingContext.Scope selected)
        throws Exception {
        // Callers may not supply the fields this class owns, so the stored body's identifiers and
        // scope always come from here.
        if (selected == null
            || draft == null
            || draft.has("clientMeetingId")
            || draft.has("code")
            || draft.has("workspaceId")
            || draft.has("expectedHostPolicyRevision")) {
            throw new IllegalArgumentException("Invalid scheduling context");
        }
        JSONObject body = new JSONObject(draft.toString());
        if (selected.mode.equals("DEVELOPMENT_ONLY")) {
            body.put("workspaceId", selected.workspaceId)
                .put("expectedHostPolicyRevision", selected.policyRevision);
        }
        JSONObject intent = new JSONObject(body.toString());
        if (encoded != null) {
            JSONObject submitted = new JSONObject(encoded);
            // The stored body has exactly one key more than a fresh intent, the clientMeetingId,
            // and every intent key must compare equal, so a changed draft or scope is rejected
            // instead of reusing or replacing the stored body.
            if (!scope.mode.equals(selected.mode)
                || !Objects.equals(scope.workspaceId, selected.workspaceId)
                || !Objects.equals(scope.policyRevision, selected.policyRevision)
                || submitted.length() != intent.length() + 1) {
                throw new IllegalArgumentException("Original appointment must be retried");
            }
            Iterator<String> names = intent.keys();
            while (names.hasNext()) {
                String name = names.next();
                if (!Objects.equals(intent.opt(name), submitted.opt(name))) {
                    throw new IllegalArgumentException("Original appointment must be retried");
                }
            }
            return submitted;
        }
        intent.put("clientMeetingId", UUID.randomUUID().toString());
        scope = selected;
        encoded = intent.toString();
        return new JSONObject(encoded);
    }

    /**
     * Delegates to the stored scope; before any prepare it is false.
     */
    boolean resultMatches(JSONObject response) {
        return scope != null && scope.matches(response);
    }
}
