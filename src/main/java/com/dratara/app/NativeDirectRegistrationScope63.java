/*
 * Checks a registration scope given as a map of exactly seven keys and turns it into an Expected
 * value. requireLifecycleHost checks the actor and host flag against that value, and requireSame
 * parses a second map and requires every field to be equal. Every failure is reported as an
 * IOException with the same message.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class NativeDirectRegistrationScope63 {
    /**
     * 2^53 - 1, the largest integer a double holds exactly.
     */
    private static final long MAX_SAFE = 9_007_199_254_740_991L;
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "actorAccountId", "originMeetingId", "hostAccountId", "scopeKind",
            "scopeId", "storedMode", "hostPolicyRevision"));

    private NativeDirectRegistrationScope63() {
    }

    static Expected expected(Object raw) throws IOException {
        if (!(raw instanceof Map)) {
            throw changed();
        }
        Map<?, ?> value = (Map<?, ?>) raw;
        // Extra or missing keys are rejected. A key with a null value still counts as present,
        // after which the id and text checks reject it; only hostPolicyRevision may be null.
        if (!value.keySet().equals(FIELDS)) {
            throw changed();
        }
        String actor = id(value.get("actorAccountId"));
        String meeting = id(value.get("originMeetingId"));
        String host = id(value.get("hostAccountId"));
        String scope = id(value.get("scopeId"));
        String kind = text(value.get("scopeKind"));
        String mode = text(value.get("storedMode"));
        Long policy = null;
        // For ACCOUNT_OWNED, scopeId must equal hostAccountId, the mode must be LEGACY_UNCHANGED
        // and the revision null, so policy stays null. For COMPANY, the mode must be one of two
        // values and the revision an Integer or Long from 1 to MAX_SAFE. For example Integer 3
        // gives policy 3L, while Double 3.0, 0 or 2^53 is rejected.
        if ("ACCOUNT_OWNED".equals(kind)) {
            if (!scope.equals(host) || !"LEGACY_UNCHANGED".equals(mode)
                    || value.get("hostPolicyRevision") != null) {
                throw changed();
            }
        } else if ("COMPANY".equals(kind)) {
            if (!"DEVELOPMENT_ONLY".equals(mode) && !"DIRECT63_PRODUCTION".equals(mode)) {
                throw changed();
            }
            Object revision = value.get("hostPolicyRevision");
            if (!(revision instanceof Long) && !(revision instanceof Integer)) {
                throw changed();
            }
            long number = ((Number) revision).longValue();
            if (number < 1L || number > MAX_SAFE) {
                throw changed();
            }
            policy = number;
        } else {
            throw changed();
        }
        return new Expected(actor, meeting, host, kind, scope, mode, policy);
    }

    /**
     * The host flag must be true exactly when the actor is the host. For example, an actor
     * different from the host passes only with actualOriginalHost false.
     */
    static void requireLifecycleHost(Expected candidate, String actualOriginalActor,
            boolean actualOriginalHost) throws IOException {
        if (candidate == null || !candidate.actor.equals(id(actualOriginalActor))
                || actualOriginalHost != candidate.actor.equals(candidate.host)) {
            throw changed();
        }
    }

    static void requireSame(Expected original, Object actualExpected) throws IOException {
        if (original == null) {
            throw changed();
        }
        Expected next = expected(actualExpected);
        // Objects.equals handles the null policy of ACCOUNT_OWNED scopes.
        if (!original.actor.equals(next.actor) || !original.meeting.equals(next.meeting)
                || !original.host.equals(next.host) || !original.kind.equals(next.kind)
                || !original.scope.equals(next.scope) || !original.mode.equals(next.mode)
                || !Objects.equals(original.policy, next.policy)) {
            throw changed();
        }
    }

    private static String text(Object raw) throws IOException {
        if (!(raw instanceof String)) {
            throw changed();
        }
        return (String) raw;
    }

    private static String id(Object raw) throws IOException {
        String value = text(raw);
        // Accepts only lowercase hex in the 8-4-4-4-12 layout; uppercase letters or missing
        // hyphens are rejected.
        if (!value.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                || "00000000-0000-0000-0000-000000000000".equals(value)) {
            throw changed();
        }
        return value;
    }

    private static IOException changed() {
        return new IOException("Original direct meeting scope was not confirmed");
    }

    /**
     * Immutable result of expected; toString leaves the field values out.
     */
    static final class Expected {
        final String actor;
        final String meeting;
        final String host;
        final String kind;
        final String scope;
        final String mode;
        final Long policy;

        private Expected(String actor, String meeting, String host, String kind,
                String scope, String mode, Long policy) {
            this.actor = actor;
            this.meeting = meeting;
            this.host = host;
            this.kind = kind;
            this.scope = scope;
            this.mode = mode;
            this.policy = policy;
        }

        @Override
        public String toString() {
            return "OriginalDirectScopeData[NOT_AUTHORITY_NOT_MEDIA]";
        }
    }
}
