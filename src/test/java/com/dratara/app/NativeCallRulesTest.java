package com.dratara.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The rules an outgoing call rests on: who may answer, and when media may start. */
public class NativeCallRulesTest {
    private static final String CALLER = "1a2b3c4d-5e6f-4708-9a1b-2c3d4e5f6a7b";
    private static final String CALLEE = "0b1c2d3e-4f50-4617-8293-a4b5c6d7e8f9";

    private static JSONObject call(String state, long expiresAt) throws Exception {
        return new JSONObject().put("callId", "9f8e7d6c-5b4a-4392-8170-6f5e4d3c2b1a")
                .put("callerAccountId", CALLER).put("calleeAccountId", CALLEE)
                .put("media", "video").put("state", state).put("expiresAt", expiresAt);
    }

    @Test
    public void outgoingCallStartsMediaOnlyOnceAcceptedAndBeforeExpiry() throws Exception {
        long now = 1_000_000L;
        NativeCallPolicy.Call ringing = NativeCallPolicy.call(call("RINGING", now + 45_000), CALLER);
        // The caller can neither answer its own call nor start media while it rings.
        assertFalse(NativeCallPolicy.mayAccept(ringing, CALLER));
        assertTrue(NativeCallPolicy.mayAccept(NativeCallPolicy.call(call("RINGING", now + 45_000), CALLEE), CALLEE));
        assertFalse(NativeCallPolicy.mayStartMedia(ringing, CALLER, now));
        NativeCallPolicy.Call accepted = NativeCallPolicy.call(call("ACCEPTED", now + 45_000), CALLER);
        assertTrue(NativeCallPolicy.mayStartMedia(accepted, CALLER, now));
        assertFalse(NativeCallPolicy.mayStartMedia(accepted, CALLER, now + 45_000));
        assertFalse(NativeCallPolicy.call(call("ENDED", now + 45_000), CALLER).live());
        // A call this account is no party to is refused outright.
        assertThrows(IllegalArgumentException.class, () -> NativeCallPolicy.call(call("RINGING", now),
                "2b3c4d5e-6f70-4819-8a2b-3c4d5e6f7a8b"));
    }
}
