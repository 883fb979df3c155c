/*
 * Validates every input to a registration renewal and its acknowledgement, throwing the
 * IllegalArgumentException from invalid() on any failure. The calls run in this order: policyData
 * reads the renewal policy, windowData anchors the deadlines to a paired wall-clock and nanosecond
 * reading, and expectedData fixes the exact identifiers. Next, requestBytes serialises the
 * request, but only inside the renewal window. acknowledgementData then checks the server's reply
 * against ExpectedData, and AckData.compareFreshContextForAdoption derives the next WindowData,
 * whose context budget is capped by what remains of the old one.
 */
package com.dratara.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Validation of Direct63 registration-renewal data. The request is a
 * length-prefixed UTF-8 transcript; any mismatch in the acknowledgement fails.
 */
final class NativeRegistrationRenewalData63 {
    /**
     * Upper bound in milliseconds on the registration window that policyData accepts.
     */
    static final long MAX_WINDOW = 300_000L;
    /**
     * 2^53 − 1, the largest integer a double holds exactly. It is the ceiling for every integer
     * read from a projection.
     */
    static final long SAFE = 9_007_199_254_740_991L;

    private static final String PURPOSE =
            "FRONT-SUPPORT-DIRECT63-REGISTRATION-RENEWAL/1";
    /**
     * Compared with equals against the projection's keySet, so the map must have exactly these
     * four keys, no more and no fewer.
     */
    private static final Set<String> POLICY = keys(
            "protocol",
            "registrationWindowMillis",
            "renewWhenRemainingMillis",
            "meaning"
    );
    /**
     * The exact 21 keys an acknowledgement map must have, compared with equals the same way as
     * POLICY.
     */
    private static final Set<String> ACK = keys(
            "protocol", "purpose", "meaning", "requestId", "selfAccountId",
            "registrationId", "roomId", "generationId", "generationRevision",
            "serverIncarnation", "clientIncarnation", "keyIncarnation",
            "keyHash", "previousSequence", "sequence", "previousExpiresAt",
            "registrationExpiresAt", "issuedAt", "duplicate",
            "frameCapability", "mediaEnabled"
    );

    /** Immutable renewal policy. */
    static final class PolicyData {
        final long windowMillis;
        /**
         * Always exactly half of windowMillis, using integer division, as enforced in policyData.
         */
        final long renewWhenRemainingMillis;

        private PolicyData(long window, long remaining) {
            windowMillis = window;
            renewWhenRemainingMillis = remaining;
        }

        @Override
        public String toString() {
            return "RenewalPolicyData[NOT_SERVER_OR_REGISTRATION_AUTHORITY]";
        }
    }

    /**
     * Immutable deadline scope. The context interval in nanoseconds is capped
     * by the given budget.
     */
    static final class WindowData {
        /**
         * issuedFloor is the earliest acceptable issue time. observedWall and observedNanos are
         * the clock pair read when the window was built, and the two Nanos fields are the
         * remaining time measured from that reading.
         */
        final long issuedFloor;
        final long registrationEnd;
        final long contextEnd;
        final long observedWall;
        final long observedNanos;
        final PolicyData policy;
        final long registrationNanos;
        final long contextNanos;

        private WindowData(
                long issuedFloor,
                long registrationEnd,
                long contextEnd,
                long observedWall,
                long observedNanos,
                PolicyData policy,
                long maximumContextNanos
        ) {
            // Requires a floor between 1 and the observation time, a registration that still ends
            // after the observation, and a context end that is no earlier than the registration
            // end and no later than SAFE.
            if (
                    policy == null
                            || issuedFloor < 1L
                            || issuedFloor > observedWall
                            || registrationEnd <= observedWall
                            || contextEnd < registrationEnd
                            || contextEnd > SAFE
            ) {
                throw invalid();
            }
            this.issuedFloor = issuedFloor;
            this.registrationEnd = registrationEnd;
            this.contextEnd = contextEnd;
            this.observedWall = observedWall;
            this.observedNanos = observedNanos;
            this.policy = policy;
            // multiplyExact throws ArithmeticException on overflow; windowData turns that into
            // invalid().
            registrationNanos = Math.multiplyExact(
                    registrationEnd - observedWall,
                    1_000_000L
            );
            // With observedWall 1000 and contextEnd 61000, this gives 60000 ms, or 60e9 ns, then
            // capped by maximumContextNanos. windowData passes Long.MAX_VALUE, while adoption
            // passes the old window's remaining budget.
            contextNanos = Math.min(
                    Math.multiplyExact(
                            contextEnd - observedWall,
                            1_000_000L
                    ),
                    maximumContextNanos
            );
            // A budget that is zero or negative leaves no usable context, so the window is
            // refused.
            if (contextNanos <= 0L) {
                throw invalid();
            }
        }

        /** Both deadlines must hold on the wall clock and the monotonic clock. */
        void requireOldCurrent(long wall, long nanos) {
            // Elapsed time comes from the nanosecond clock, so a wall-clock jump forward cannot
            // stretch a deadline. The wall clock is separately held between observedWall and both
            // end times. For example, observedNanos 5e9 and nanos 6e9 give 1e9 elapsed, which must
            // stay below both nanosecond budgets.
            long elapsed = nanos - observedNanos;
            if (
                    wall < observedWall
                            || wall < issuedFloor
                            || wall >= registrationEnd
                            || wall >= contextEnd
                            || elapsed < 0L
                            || elapsed >= registrationNanos
                            || elapsed >= contextNanos
            ) {
                throw invalid();
            }
        }

        void requireRenewalWindow(long wall, long nanos) {
            requireOldCurrent(wall, nanos);
            // With a window of 60000, renewal opens when 30000 ms or less remain. If
            // registrationEnd is 100000, wall 60000 leaves 40000 and is rejected, while wall 75000
            // leaves 25000 and passes.
            if (registrationEnd - wall > policy.renewWhenRemainingMillis) {
                throw invalid();
            }
        }

        @Override
        public String toString() {
            return "RegistrationWindowData[NOT_AUTHORITY]";
        }
    }

    /** Exact values a renewal acknowledgement must match. */
    static final class ExpectedData {
        final String requestId;
        final String code;
        final String actor;
        final String registration;
        final String room;
        final String generation;
        final long revision;
        final String server;
        final String client;
        final String key;
        final String keyHash;
        final long sequence;
        final WindowData old;

        private ExpectedData(
                String requestId,
                String code,
                String actor,
                String registration,
                String room,
                String generation,
                long revision,
                String server,
                String client,
                String key,
                String keyHash,
                long sequence,
                WindowData old
        ) {
            // Each id is checked by the private uuid helper, which throws instead of returning
            // false.
            uuid(requestId);
            uuid(actor);
            uuid(registration);
            uuid(room);
            uuid(generation);
            uuid(server);
            uuid(client);
            uuid(key);
            // The code must be exactly nine digits and the revision must be in 1..SAFE. The
            // sequence is held below SAFE, so the expected next value, sequence + 1, still fits
            // within SAFE.
            if (
                    code == null
                            || !code.matches("[0-9]{9}")
                            || revision < 1L
                            || revision > SAFE
                            || sequence < 0L
                            || sequence >= SAFE
                            || old == null
            ) {
                throw invalid();
            }
            // keyHash must decode to 32 bytes and encode back to the identical string, so only its
            // canonical encoding is accepted.
            byte[] hashBytes = Base64Url.decode(keyHash);
            if (
                    hashBytes.length != 32
                            || !Base64Url.encode(hashBytes).equals(keyHash)
            ) {
                throw invalid();
            }
            this.requestId = requestId;
            this.code = code;
            this.actor = actor;
            this.registration = registration;
            this.room = room;
            this.generation = generation;
            this.revision = revision;
            this.server = server;
            this.client = client;
            this.key = key;
            this.keyHash = keyHash;
            this.sequence = sequence;
            this.old = old;
        }

        @Override
        public String toString() {
            return "RenewalExpectedData[NOT_KEY_OR_REGISTRATION_AUTHORITY]";
        }
    }

    /** Validated acknowledgement; the returned context is checked separately. */
    static final class AckData {
        final ExpectedData original;
        final long issuedAt;
        /**
         * The new registration expiry from the acknowledgement. sequence is the old sequence plus
         * one.
         */
        final long registrationEnd;
        final long sequence;
        final boolean duplicate;

        private AckData(
                ExpectedData original,
                long issuedAt,
                long registrationEnd,
                long sequence,
                boolean duplicate
        ) {
            this.original = original;
            this.issuedAt = issuedAt;
            this.registrationEnd = registrationEnd;
            this.sequence = sequence;
            this.duplicate = duplicate;
        }

        /**
         * Checks that the returned context end lies within the old context and
         * covers the renewed registration, then builds the new window with the
         * remaining context budget.
         */
        WindowData compareFreshContextForAdoption(
                long returnedContextEnd,
                long wall,
                long nanos
        ) {
            // The old window must still be current at adoption time, not only when the
            // acknowledgement was read.
            original.old.requireOldCurrent(wall, nanos);
            // The returned context may not reach past the old context but must cover the new
            // registration. That registration must still lie in the future, and the issue time
            // must not be in the future.
            if (
                    returnedContextEnd > original.old.contextEnd
                            || returnedContextEnd < registrationEnd
                            || registrationEnd <= wall
                            || issuedAt > wall
            ) {
                throw invalid();
            }
            // The old budget minus the nanoseconds spent since the old observation. With 60e9 ns
            // budgeted and 20e9 ns elapsed, the new window is capped at 40e9 ns. requireOldCurrent
            // has already ensured that elapsed < contextNanos, so the result is positive.
            long returnedRemaining =
                    original.old.contextNanos
                            - (nanos - original.old.observedNanos);
            // issuedAt becomes the new floor and the current clock pair becomes the new
            // observation.
            return new WindowData(
                    issuedAt,
                    registrationEnd,
                    returnedContextEnd,
                    wall,
                    nanos,
                    original.old.policy,
                    returnedRemaining
            );
        }

        @Override
        public String toString() {
            return "RenewalAckData[UNTRUSTED_UNTIL_ORIGINAL_HTTPS_AND_RETURN_CUSTODY]";
        }
    }

    static PolicyData policyData(Object projection) {
        if (!(projection instanceof Map) || !((Map<?, ?>) projection).keySet().equals(POLICY)) {
            throw invalid();
        }
        Map<?, ?> source = (Map<?, ?>) projection;
        long window = integer(source.get("registrationWindowMillis"));
        long remaining = integer(source.get("renewWhenRemainingMillis"));
        // The protocol must be 1 and the window must be within 1000..MAX_WINDOW. remaining must
        // equal window / 2 with integer division, so 60000 needs 30000 and 1001 needs 500. meaning
        // must match the fixed string.
        if (
                integer(source.get("protocol")) != 1L
                        || window < 1_000L
                        || window > MAX_WINDOW
                        || remaining != window / 2L
                        || !"SAME_ORIGINAL_LIVE_REGISTRATION_ONLY_NOT_MEDIA_GRANT"
                        .equals(source.get("meaning"))
        ) {
            throw invalid();
        }
        return new PolicyData(window, remaining);
    }

    static WindowData windowData(
            long issuedFloor,
            long registrationEnd,
            long contextEnd,
            long observedWall,
            long observedNanos,
            PolicyData policy
    ) {
        // Long.MAX_VALUE as the budget means the context interval is limited only by contextEnd on
        // the wall clock.
        try {
            return new WindowData(
                    issuedFloor,
                    registrationEnd,
                    contextEnd,
                    observedWall,
                    observedNanos,
                    policy,
                    Long.MAX_VALUE
            );
        } catch (ArithmeticException unsafeDeadline) {
            throw invalid();
        }
    }

    static ExpectedData expectedData(
            String requestId,
            String code,
            String actor,
            String registration,
            String room,
            String generation,
            long revision,
            String server,
            String client,
            String key,
            String keyHash,
            long previousSequence,
            WindowData oldWindow
    ) {
        // previousSequence is stored as ExpectedData.sequence, the value the acknowledgement must
        // echo back as previousSequence.
        return new ExpectedData(
                requestId,
                code,
                actor,
                registration,
                room,
                generation,
                revision,
                server,
                client,
                key,
                keyHash,
                previousSequence,
                oldWindow
        );
    }

    /** Builds the renewal transcript; allowed only inside the renewal window. */
    static byte[] requestBytes(
            ExpectedData expected,
            long currentWall,
            long currentNanos
    ) {
        if (expected == null) throw invalid();
        // Outside the renewal window this throws before any bytes are built.
        expected.old.requireRenewalWindow(currentWall, currentNanos);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(out);
            // Fifteen fields are written in fixed order, each as a 4-byte big-endian length
            // followed by its UTF-8 bytes. The prefix keeps field boundaries unambiguous, so
            // "ab","c" and "a","bc" produce different transcripts. Numbers are written as decimal
            // strings.
            for (String value : Arrays.asList(
                    PURPOSE,
                    "RENEW",
                    expected.requestId,
                    expected.code,
                    expected.actor,
                    expected.registration,
                    expected.room,
                    expected.generation,
                    Long.toString(expected.revision),
                    expected.server,
                    expected.client,
                    expected.key,
                    expected.keyHash,
                    Long.toString(expected.sequence),
                    Long.toString(expected.old.registrationEnd)
            )) {
                byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
                stream.writeInt(encoded.length);
                stream.write(encoded);
            }
            stream.flush();
            return out.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException("In-memory renewal transcript failed", impossible);
        }
    }

    /**
     * Rechecks both clocks after the response, then compares every expected
     * value exactly.
     */
    static AckData acknowledgementData(
            Object projection,
            ExpectedData expected,
            long nowWall,
            long nowNanos
    ) {
        if (expected == null) throw invalid();
        // Clocks are rechecked before the map is read, so a reply that arrives after either
        // deadline fails regardless of its content.
        expected.old.requireOldCurrent(nowWall, nowNanos);
        if (
                !(projection instanceof Map)
                        || !((Map<?, ?>) projection).keySet().equals(ACK)
        ) {
            throw invalid();
        }
        Map<?, ?> source = (Map<?, ?>) projection;
        // The fixed protocol, purpose, meaning and capability values must match exactly, media
        // must be Boolean false, and duplicate must be a Boolean.
        if (
                integer(source.get("protocol")) != 1L
                        || !"DIRECT63_CURRENT_REGISTRATION_RENEWAL_METADATA"
                        .equals(source.get("purpose"))
                        || !"SAME_ORIGINAL_REGISTERED_KEY_NOT_PAIR_OR_MEDIA_GRANT"
                        .equals(source.get("meaning"))
                        || !"UNAVAILABLE"
                        .equals(source.get("frameCapability"))
                        || !Boolean.FALSE.equals(source.get("mediaEnabled"))
                        || !(source.get("duplicate") instanceof Boolean)
        ) {
            throw invalid();
        }
        // This array and expectedValues are paired by index. Each comparison calls equals on the
        // expected value, so a missing field (null) fails.
        String[] fieldNames = {
                "requestId", "selfAccountId", "registrationId", "roomId",
                "generationId", "serverIncarnation", "clientIncarnation",
                "keyIncarnation", "keyHash"
        };
        String[] expectedValues = {
                expected.requestId, expected.actor, expected.registration,
                expected.room, expected.generation, expected.server,
                expected.client, expected.key, expected.keyHash
        };
        for (int index = 0; index < fieldNames.length; index++) {
            if (!expectedValues[index].equals(source.get(fieldNames[index]))) throw invalid();
        }
        // Each read throws if the value is not an Integer or Long within 0..SAFE.
        long revision = integer(source.get("generationRevision"));
        long previous = integer(source.get("previousSequence"));
        long sequence = integer(source.get("sequence"));
        long previousExpiry = integer(source.get("previousExpiresAt"));
        long nextExpiry = integer(source.get("registrationExpiresAt"));
        long issuedAt = integer(source.get("issuedAt"));
        // The sequence must advance by exactly one, and previousExpiresAt must equal the old
        // registration end. issuedAt must lie between issuedFloor and both nowWall and the old end
        // minus one. The new expiry must be later than the old one, no later than the context end,
        // at most windowMillis after issuedAt, and still in the future. For example, with a window
        // of 60000 and issuedAt 70000, the new expiry may be at most 130000.
        if (
                revision != expected.revision
                        || previous != expected.sequence
                        || sequence != expected.sequence + 1L
                        || previousExpiry != expected.old.registrationEnd
                        || issuedAt < expected.old.issuedFloor
                        || issuedAt > nowWall
                        || issuedAt >= expected.old.registrationEnd
                        || nextExpiry <= expected.old.registrationEnd
                        || nextExpiry > expected.old.contextEnd
                        || nextExpiry - issuedAt > expected.old.policy.windowMillis
                        || nextExpiry <= nowWall
        ) {
            throw invalid();
        }
        return new AckData(
                expected,
                issuedAt,
                nextExpiry,
                sequence,
                (Boolean) source.get("duplicate")
        );
    }

    /**
     * Only Integer or Long pass, so a Double such as 1.0 or any other Number type is rejected.
     * Negative values and values above SAFE also fail.
     */
    private static long integer(Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)) throw invalid();
        long result = ((Number) value).longValue();
        if (result < 0L || result > SAFE) throw invalid();
        return result;
    }

    /**
     * Throws unless the value is lowercase hex in 8-4-4-4-12 form; one all-zero value is also
     * refused.
     */
    private static void uuid(String value) {
        if (
                value == null
                        || !value.matches(
                        "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"
                )
                        || value.equals("00000000-0000-0000-0000-000000000000")
        ) {
            throw invalid();
        }
    }

    /**
     * Returns a mutable HashSet, used only for equals against projection key sets.
     */
    private static Set<String> keys(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Returns rather than throws the exception, so callers write throw invalid(). Every failure
     * carries the same message.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException(
                "Original renewal data changed or deadline expired"
        );
    }
}
