/*
 * Checks and compares registration snapshots made of a nine-digit code, four non-nil UUIDs and a
 * positive end time in millis. observedValues validates the formats and builds a Tuple.
 * requireSame and requireServerContext compare later values against that original Tuple. Any
 * mismatch or expiry throws the same IOException.
 */
package com.dratara.app;

import java.io.IOException;

final class DirectMeetingRegistrationTuple63 {
    static final class Tuple {
        final String code; final String meeting; final String actor; final String attendance;
        final String epoch; final long end;
        private Tuple(String code, String meeting, String actor, String attendance,
                String epoch, long end) {
            this.code = code; this.meeting = meeting; this.actor = actor; this.attendance = attendance;
            this.epoch = epoch; this.end = end;
        }
        @Override public String toString() {
            return "DirectRegistrationTuple[DATA_NOT_OPENING_OR_AUTHORITY]";
        }
    }

    private DirectMeetingRegistrationTuple63() { }

    static Tuple observedValues(String code, String meeting, String actor, String attendance,
                                String epoch, long end) throws IOException {
        // end must be positive, and zero is refused.
        if (code == null || !code.matches("[0-9]{9}") || end <= 0L) throw changed();
        id(meeting); id(actor); id(attendance); id(epoch);
        return new Tuple(code, meeting, actor, attendance, epoch, end);
    }

    static void requireSame(Tuple original, Tuple current, long now) throws IOException {
        // Both tuples must match field for field, and now must fall before both end times. With
        // end 1000, now 999 passes while now 1000 fails.
        if (original == null || current == null || now < 0L || now >= original.end || now >= current.end
                || !original.code.equals(current.code) || !original.meeting.equals(current.meeting)
                || !original.actor.equals(current.actor)
                || !original.attendance.equals(current.attendance)
                || !original.epoch.equals(current.epoch) || original.end != current.end) throw changed();
    }

    static void requireServerContext(Tuple original, String serverCode, String meeting,
                                     String actor, String attendance, String epoch,
                                     long expiresAt, long observedAt, long now) throws IOException {
        // The server's expiry must come after both observedAt and now, and must not exceed the
        // original end. Given end 1000, expiresAt 1000 passes but 1001 fails, and expiresAt equal
        // to observedAt fails.
        if (original == null || now < 0L || observedAt < 0L || expiresAt <= observedAt
                || expiresAt <= now || expiresAt > original.end || !original.code.equals(serverCode)
                || !original.meeting.equals(meeting) || !original.actor.equals(actor)
                || !original.attendance.equals(attendance)
                || !original.epoch.equals(epoch)) throw changed();
    }

    private static void id(String value) throws IOException {
        if (value == null || !value.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                || "00000000-0000-0000-0000-000000000000".equals(value)) throw changed();
    }

    private static IOException changed() {
        return new IOException("Original registration tuple was not confirmed");
    }
}
