/*
 * Unit-checks NativeMeetingPolicy, NativeMeetingApi and NativeMeetingActionGate without any
 * network. It covers meeting-ID parsing and request validation, how a join reply becomes an
 * attendance and when a status counts as admitted or as still a member, the chat frame round trip
 * with its length and blank limits, and the gate that lets one action run at a time. The API is
 * built with an opener that counts each connection and fails it, so a count of zero proves that
 * validation refuses the input before any request goes out.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the meeting jobs rest on: join by ID, the waiting room, chat and one action at a time. */
public class NativeMeetingRulesTest {
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ";
    private static final String ATTENDANCE = "0b1c2d3e-4f50-4617-8293-a4b5c6d7e8f9";
    private static final String SELF = "1a2b3c4d-5e6f-4708-9a1b-2c3d4e5f6a7b";

    @Test
    public void invalidMeetingIdIsRefusedBeforeAnyRequest() {
        AtomicInteger opened = new AtomicInteger();
        // Every open increments the counter and then throws, so any request that reached the
        // opener would show up in opened.
        NativeMeetingApi api = new NativeMeetingApi("https://meetings.example", url -> {
            opened.incrementAndGet();
            throw new IOException("no connection in tests");
        });
        // The join form's parse refuses it, and the API refuses a body that slips past the form.
        assertThrows(IllegalArgumentException.class, () -> NativeMeetingPolicy.code("12345678"));
        // A nine-digit ID is accepted even when pasted as a meeting link, and the parse keeps only
        // the digits, while the eight digits above are refused.
        assertEquals("123456789", NativeMeetingPolicy.code("https://meetings.example/meet/123456789"));
        assertThrows(IllegalArgumentException.class, () -> api.request(TOKEN, "join",
                new JSONObject().put("code", "12345678").put("passcode", "123456")));
        // A status body whose code carries a letter is refused the same way, before the opener is
        // called.
        assertThrows(IllegalArgumentException.class, () -> api.request(TOKEN, "status",
                new JSONObject().put("code", "12345678a")));
        assertEquals(0, opened.get());
    }

    @Test
    public void waitingAttendeeCountsAsMemberUntilTheHostAdmitsIt() throws Exception {
        JSONObject join = new JSONObject().put("code", "123456789").put("attendanceId", ATTENDANCE)
                .put("selfAccountId", SELF).put("state", "WAITING").put("host", false);
        NativeMeetingPolicy.Attendance attendance = NativeMeetingPolicy.attendance("123456789", join);
        // The status reply is modelled as a copy of the join body, so it carries the same
        // attendance ID and the WAITING state.
        JSONObject waiting = new JSONObject(join.toString());
        assertTrue(attendance.matches(waiting));
        // With true as the first argument, a WAITING status keeps the attendee a member, yet
        // admitted is still false for it.
        assertTrue(NativeMeetingPolicy.membershipValid(true, waiting));
        assertFalse(NativeMeetingPolicy.admitted(waiting));
        // Once connected (no longer waiting), a WAITING status means the attendee was moved back.
        assertFalse(NativeMeetingPolicy.membershipValid(false, waiting));
        JSONObject admitted = new JSONObject(join.toString()).put("state", "ADMITTED");
        assertTrue(NativeMeetingPolicy.admitted(admitted));
        // A status for another attendance is not this attendee's admission.
        assertFalse(attendance.matches(new JSONObject(admitted.toString())
                .put("attendanceId", "9f8e7d6c-5b4a-4392-8170-6f5e4d3c2b1a")));
        // A join body in the REMOVED state is refused when the attendance is built, so no
        // attendance ever exists for it.
        assertThrows(IllegalArgumentException.class, () -> NativeMeetingPolicy.attendance("123456789",
                new JSONObject(join.toString()).put("state", "REMOVED")));
    }

    @Test
    public void chatLineTravelsAsAJsonFrameWithinItsLimit() throws Exception {
        byte[] frame = NativeMeetingPolicy.chatFrame("Hello, \"team\"");
        assertEquals("Hello, \"team\"", NativeMeetingPolicy.chatText(frame));
        // Both a line of 2001 characters and a line of only spaces are refused, so neither an
        // overlong nor a blank message becomes a frame.
        assertThrows(IllegalArgumentException.class,
                () -> NativeMeetingPolicy.chatFrame("x".repeat(2001)));
        assertThrows(IllegalArgumentException.class, () -> NativeMeetingPolicy.chatFrame("   "));
    }

    @Test
    public void onlyTheActionStillActiveFinishesIt() {
        NativeMeetingActionGate gate = new NativeMeetingActionGate();
        // begin hands out a positive ticket while the gate is idle and -1 while an action runs, so
        // the second begin is turned away.
        long first = gate.begin();
        assertTrue(first > 0);
        assertEquals(-1, gate.begin());
        // Finishing with the live ticket succeeds and frees the gate, so the next begin gets a new
        // ticket.
        assertTrue(gate.finish(first));
        long second = gate.begin();
        // Leaving the meeting invalidates the running action: its late finish changes nothing.
        gate.invalidate();
        assertFalse(gate.finish(second));
        // invalidate also leaves the gate idle, so a new action could begin at once.
        assertFalse(gate.busy());
    }
}
