/*
 * Runs the meeting and call API clients end to end against the test backend, with accounts from
 * BackendFixture. One test follows a waiting-room join from WAITING through the host's admit to a
 * media grant; one checks that a wrong passcode fails with the server's reason and HTTP status;
 * one starts a call between two members of a company, accepts it and passes the caller's offer
 * signal to the callee. Each party uses its own client and token, so every step is checked from
 * the side that would see it.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Meetings and calls through the app's own API clients against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class NativeMeetingsBackendTest {
    @Test
    public void aGuestWaitsUntilTheHostAdmitsThenGetsTheMediaRoom() throws Exception {
        BackendFixture.Account host = BackendFixture.account("Host");
        BackendFixture.Account guest = BackendFixture.account("Guest");
        NativeMeetingApi hostApi = new NativeMeetingApi(BuildConfig.PORTAL_BASE_URL);
        NativeMeetingApi guestApi = new NativeMeetingApi(BuildConfig.PORTAL_BASE_URL);
        // clientMeetingId is a random UUID on each run, so every run creates a new meeting.
        JSONObject created = hostApi.request(host.token(), "create", new JSONObject()
                .put("title", "Standup").put("waitingRoom", true)
                .put("clientMeetingId", UUID.randomUUID().toString()));
        String code = created.getString("code");
        hostApi.request(host.token(), "join", new JSONObject().put("code", code)
                .put("passcode", created.getString("passcode")));

        JSONObject waiting = guestApi.request(guest.token(), "join", new JSONObject()
                .put("code", code).put("passcode", created.getString("passcode")));
        // A waiting join carries no media token; the guest gets one only after the admit.
        assertEquals("WAITING", waiting.getString("state"));
        assertFalse(waiting.has("token"));
        // The admit names the guest by the selfAccountId from the guest's own join reply.
        hostApi.request(host.token(), "admit", new JSONObject().put("code", code)
                .put("accountId", waiting.getString("selfAccountId")));

        // The stand-in names the origin it serves, not the setting of the JVM it runs in (its own
        // process is started without it).
        String origin = System.getProperty("dratara.portal");
        // The property is changed only around the token request and restored in finally, so later
        // tests see its earlier value.
        System.setProperty("dratara.portal", "https://127.0.0.1");
        JSONObject admitted;
        try {
            admitted = guestApi.request(guest.token(), "token", new JSONObject().put("code", code));
        } finally {
            System.setProperty("dratara.portal", origin);
        }
        assertEquals("ADMITTED", admitted.getString("state"));
        // NativeMeetingPolicy.media must turn the granted URL into a wss address on the portal's
        // host with the /meeting-media path.
        assertEquals("wss://" + URI.create(BuildConfig.PORTAL_BASE_URL).getHost() + "/meeting-media",
                NativeMeetingPolicy.media(admitted.getString("url")).toString());
        assertTrue(admitted.getString("token").length() >= 32);
    }

    @Test
    public void aWrongPasscodeIsRefusedWithTheServersReason() throws Exception {
        BackendFixture.Account host = BackendFixture.account("Host");
        NativeMeetingApi api = new NativeMeetingApi(BuildConfig.PORTAL_BASE_URL);
        String code = api.request(host.token(), "create", new JSONObject().put("title", "Review")
                .put("waitingRoom", false).put("clientMeetingId", UUID.randomUUID().toString()))
                .getString("code");
        // Another account with a made-up passcode is refused, and Failure carries the server's
        // reason code and HTTP status.
        NativeMeetingApi.Failure refused = org.junit.Assert.assertThrows(NativeMeetingApi.Failure.class,
                () -> new NativeMeetingApi(BuildConfig.PORTAL_BASE_URL).request(
                        BackendFixture.account("Stranger").token(), "join",
                        new JSONObject().put("code", code).put("passcode", "000000")));
        assertEquals("meeting_access_denied", refused.reason);
        assertEquals(403, refused.httpStatus);
    }

    @Test
    public void aCallRingsTheColleagueAndTheCallersOfferReachesThem() throws Exception {
        BackendFixture.Account caller = BackendFixture.account("Caller");
        BackendFixture.Account callee = BackendFixture.account("Callee");
        // Both accounts are put into one company, whose ID every call request below names.
        String company = BackendFixture.company(caller.token(), "Calls Ltd");
        BackendFixture.join(company, caller, callee);
        NativeCallApi callerApi = new NativeCallApi(BuildConfig.PORTAL_BASE_URL);
        NativeCallApi calleeApi = new NativeCallApi(BuildConfig.PORTAL_BASE_URL);
        // Throughout this test reads pass false as the third argument and writes pass true.
        JSONObject contacts = callerApi.request(caller.token(), "contacts", false,
                new JSONObject().put("companyId", company));
        String self = contacts.getString("selfAccountId");
        String calleeId = contacts.getJSONArray("contacts").getJSONObject(0).getString("accountId");

        callerApi.request(caller.token(), "calls", true, new JSONObject().put("companyId", company)
                .put("action", "start").put("accountId", calleeId)
                .put("clientCallId", UUID.randomUUID().toString()).put("media", "audio"));
        // The callee reads its call list, and NativeCallPolicy.call builds the call from the
        // callee's side, which must then allow it to accept.
        NativeCallPolicy.Call ringing = NativeCallPolicy.call(calleeApi.request(callee.token(), "calls",
                false, new JSONObject().put("companyId", company)).getJSONArray("calls")
                .getJSONObject(0), calleeId);
        assertTrue(NativeCallPolicy.mayAccept(ringing, calleeId));
        calleeApi.request(callee.token(), "calls", true, new JSONObject().put("companyId", company)
                .put("action", "accept").put("callId", ringing.id()));

        // The offer is a minimal JSON description that travels as a string inside the signal's
        // payload.
        String offer = new JSONObject().put("type", "offer").put("sdp", "v=0").toString();
        callerApi.request(caller.token(), "signals", true, new JSONObject().put("companyId", company)
                .put("callId", ringing.id()).put("clientSignalId", UUID.randomUUID().toString())
                .put("type", "offer").put("payload", offer));
        NativeCallPolicy.Call accepted = NativeCallPolicy.call(calleeApi.request(callee.token(),
                "calls", false, new JSONObject().put("companyId", company)).getJSONArray("calls")
                .getJSONObject(0), calleeId);
        // An after value of 0 reads the signals from the start, so the caller's offer is the first
        // one listed.
        JSONObject signals = calleeApi.request(callee.token(), "signals", false, new JSONObject()
                .put("companyId", company).put("callId", ringing.id()).put("after", "0"));
        // received is given the accepted call and the callee's ID along with the signal, and the
        // offer it returns must keep its sdp unchanged.
        assertEquals("v=0", NativeCallPolicy.received(accepted, calleeId,
                signals.getJSONArray("signals").getJSONObject(0)).getString("sdp"));
        // The caller named on the call is the ID the caller saw as its own in the contacts reply.
        assertEquals(self, accepted.caller());
    }
}
