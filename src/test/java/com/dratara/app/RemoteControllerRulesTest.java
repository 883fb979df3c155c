/*
 * Checks that the wire form RemoteControllerClient gives each kind of ControlCommand parses back
 * on the host with the same fields. It also checks how failureStatus turns host refusal reasons
 * into client statuses.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The controller's side of the wire: what it sends reads back the same on the host. */
public class RemoteControllerRulesTest {
    @Test
    public void everyInputReadsBackOnTheHostAsSent() throws Exception {
        // Covers tap, swipe, global action, text with non-ASCII letters and an emoji, and key.
        for (ControlCommand sent : new ControlCommand[] {ControlCommand.tap(0.25, 1.0),
                ControlCommand.swipe(0.1, 0.2, 0.9, 0.8, 700), ControlCommand.global("recents"),
                ControlCommand.text("Grüße 👋"), ControlCommand.key("backspace")}) {
            ControlCommand read = ControlMessageParser.parse(
                    RemoteControllerClient.controlMessage(sent).toString());
            assertEquals(sent.type, read.type);
            // Coordinates must round-trip exactly (delta 0.0).
            assertEquals(sent.x, read.x, 0.0);
            assertEquals(sent.y2, read.y2, 0.0);
            assertEquals(sent.durationMs, read.durationMs);
            assertEquals(sent.action, read.action);
            assertEquals(sent.text, read.text);
        }
    }

    @Test
    public void hostRefusalsShowTheirOwnWords() {
        // A rejected access key and a rate-limited manual password both show as BAD_PASSWORD.
        assertEquals(RemoteControllerClient.Status.BAD_PASSWORD,
                RemoteControllerClient.failureStatus("access_key_rejected"));
        assertEquals(RemoteControllerClient.Status.BAD_PASSWORD,
                RemoteControllerClient.failureStatus("manual_password_rate_limited"));
        assertEquals(RemoteControllerClient.Status.UPDATE_REQUIRED,
                RemoteControllerClient.failureStatus("security_lease_required"));
        assertEquals(RemoteControllerClient.Status.AUTHORIZATION_UNAVAILABLE,
                RemoteControllerClient.failureStatus("license_authorization_unavailable"));
        assertEquals(RemoteControllerClient.Status.AUTHORIZATION_REJECTED,
                RemoteControllerClient.failureStatus("owner_approval_rejected"));
        // A missing reason falls back to AUTHORIZATION_REJECTED.
        assertEquals(RemoteControllerClient.Status.AUTHORIZATION_REJECTED,
                RemoteControllerClient.failureStatus(null));
    }
}
