/*
 * Drives NativeMeetingsActivity under Robolectric against the test backend and LiveKit rooms:
 * creating and joining a meeting, chatting with a second participant, admitting a waiting
 * attendee, scheduling and cancelling, refusing a bad meeting ID, and listing the licence notices.
 * The helpers find buttons and fields by the English text of a NativeMeetingText key, so the
 * lookups follow whatever wording that key has. phone saves a signed-in account and waits for the
 * screen to settle; meetNow and hostInRoom build on it, and otherPhone joins the same meeting
 * straight through the API as the second party. Waits poll through Screens.waitFor because the
 * activity's work has not finished when a click returns.
 */
package com.dratara.app

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The meetings screen's jobs, run through the activity against the stand-in backend and LiveKit. */
@RunWith(RobolectricTestRunner::class)
class NativeMeetingsActivityTest {
    /**
     * The language is fixed to English, so every label and message compared below is the English
     * wording of its key.
     */
    private fun t(key: NativeMeetingText.Key) = NativeMeetingText.text("en", key)

    private fun NativeMeetingsActivity.tap(key: NativeMeetingText.Key) =
        Screens.find(window.decorView, Button::class.java, t(key))!!.performClick()

    /**
     * Finds the dialog's input by its English label; the !! fails the test at once if no such
     * field is shown.
     */
    private fun AlertDialog.field(key: NativeMeetingText.Key) = Screens.find(window!!.decorView, EditText::class.java, t(key))!!

    private fun AlertDialog.shown() = Screens.text(window!!.decorView)

    /** The dialog on top, once its show listeners have run. */
    private fun dialog(): AlertDialog {
        // Idling first lets posted work and show listeners run, so the latest dialog is the one
        // just opened and its window holds its views.
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = shadowOf(this).message.toString()

    /** The phone of an account that signed in on it; its CPU is a 64-bit Arm, as the media needs. */
    private fun phone(account: BackendFixture.Account): NativeMeetingsActivity {
        AndroidKeyStoreStandIn.install()
        // From here on Robolectric reports arm64-v8a as the only 64-bit ABI.
        ShadowBuild.setSupported64BitAbis(arrayOf("arm64-v8a"))
        // The account is saved before the activity is built, so the screen starts already signed
        // in.
        ControllerAccountStore.save(RuntimeEnvironment.getApplication(), account.email(), account.token())
        val activity = Robolectric.buildActivity(NativeMeetingsActivity::class.java).setup().get()
        val meetNow = Screens.find(activity.window.decorView, Button::class.java, t(NativeMeetingText.Key.MEET_NOW))!!
        // Waiting for an enabled Meet now button and an idle screen keeps the first tap from
        // landing while startup work is still running.
        Screens.waitFor { meetNow.isEnabled && !activity.busy }
        return activity
    }

    /** Meet now: returns the new meeting's ID and passcode from the result dialog. */
    private fun meetNow(activity: NativeMeetingsActivity, title: String, waitingRoom: Boolean): Pair<String, String> {
        activity.tap(NativeMeetingText.Key.MEET_NOW)
        val form = dialog()
        form.field(NativeMeetingText.Key.TITLE).setText(title)
        Screens.find(form.window!!.decorView, CheckBox::class.java, t(NativeMeetingText.Key.WAITING_ROOM))!!.isChecked = waitingRoom
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The list refreshes after the create; Join acts once that is done.
        Screens.waitFor { dialog() !== form && !activity.busy }
        // The first two lines of the result hold the ID and then the passcode as
        // label-colon-value; substringAfter(": ") keeps the value, so a line "X: 123456789" yields
        // "123456789".
        val lines = dialog().message().lines()
        return lines[0].substringAfter(": ") to lines[1].substringAfter(": ")
    }

    /** A host's phone that made a meeting with Meet now and joined it from the result dialog. */
    private fun hostInRoom(title: String, waitingRoom: Boolean): Triple<NativeMeetingsActivity, String, String> {
        val activity = phone(BackendFixture.account("Host"))
        val (code, passcode) = meetNow(activity, title, waitingRoom)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A connected status with an idle screen marks the join as done, and the code the activity
        // holds must then be the one just created.
        Screens.waitFor { activity.status.text == t(NativeMeetingText.Key.CONNECTED) && !activity.busy }
        assertEquals(code, activity.code)
        return Triple(activity, code, passcode)
    }

    /** Another phone in the same meeting: joins through the API and the LiveKit room. */
    private fun otherPhone(account: BackendFixture.Account, code: String, passcode: String): Pair<JSONObject, Room> {
        // The grant comes from the API with the other account's token, bypassing the activity, and
        // its state decides whether there is a room to connect to.
        val grant = NativeMeetingApi(BuildConfig.PORTAL_BASE_URL)
            .request(account.token(), "join", JSONObject().put("code", code).put("passcode", passcode))
        val room = LiveKit.create(RuntimeEnvironment.getApplication())
        // A room is connected only for an ADMITTED grant; a WAITING guest gets back an unconnected
        // room.
        if (grant.getString("state") == "ADMITTED") runBlocking { room.connect(grant.getString("url"), grant.getString("token")) }
        return grant to room
    }

    @Test
    fun createThenJoinAMeetingAndSendAChatLine() {
        val (activity, code, passcode) = hostInRoom("Standup", waitingRoom = false)
        val (_, guest) = otherPhone(BackendFixture.account("Guest"), code, passcode)
        val received = mutableListOf<String>()
        // Unconfined runs the collector on whichever thread emits, so each data message is added
        // as it arrives, and the list is locked because that thread need not be the test thread.
        CoroutineScope(Dispatchers.Unconfined).launch {
            guest.events.events.collect { if (it is RoomEvent.DataReceived) synchronized(received) { received += NativeMeetingPolicy.chatText(it.data) } }
        }
        activity.tap(NativeMeetingText.Key.CHAT)
        val chat = dialog()
        chat.field(NativeMeetingText.Key.CHAT_HINT).setText("Hello team")
        chat.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waiting for exactly one line also proves the chat line was sent only once.
        Screens.waitFor { synchronized(received) { received == listOf("Hello team") } }
        assertTrue(chat.shown().contains("${t(NativeMeetingText.Key.YOU)}: Hello team"))

        // The reverse path: a frame the guest publishes must appear in the host's open chat dialog
        // under the guest's name.
        runBlocking { guest.localParticipant.publishData(NativeMeetingPolicy.chatFrame("Hi host")) }
        Screens.waitFor { chat.shown().contains("Guest: Hi host") }

        // The guest's tile on the host's phone (rebuilt 120 ms after a change) follows its
        // microphone, and goes when it leaves.
        val tiles = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); Screens.text(activity.window.decorView) }
        // Each read advances the main looper by 150 ms, past the 120 ms rebuild delay, so the tile
        // text reflects the latest change.
        Screens.waitFor { tiles().contains("Guest\n${t(NativeMeetingText.Key.VIEW_ONLY)}") }
        // The guest's room runs in the same application, so the microphone permission is granted
        // there before the microphone is enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        runBlocking { guest.localParticipant.setMicrophoneEnabled(true) }
        Screens.waitFor { tiles().contains("Guest\n●") }
        // Releasing the guest's room makes it leave, after which no tile for the guest may remain
        // on the host's screen.
        guest.release()
        Screens.waitFor { !tiles().contains("Guest\n") }
    }

    @Test
    fun aWaitingAttendeeIsAdmittedByTheHost() {
        val (activity, code, passcode) = hostInRoom("Review", waitingRoom = true)
        val guestAccount = BackendFixture.account("Guest")
        val (waiting, _) = otherPhone(guestAccount, code, passcode)
        // With the waiting room on, the guest's join returns WAITING rather than a media grant, so
        // no room is connected for it.
        assertEquals("WAITING", waiting.getString("state"))

        activity.tap(NativeMeetingText.Key.MANAGE)
        // The manage dialog fills in only after its data arrives, so the wait holds until an Admit
        // button is shown.
        Screens.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && dialog().shown().contains(t(NativeMeetingText.Key.ADMIT)) }
        Screens.find(dialog().window!!.decorView, Button::class.java, t(NativeMeetingText.Key.ADMIT))!!.performClick()
        val guestApi = NativeMeetingApi(BuildConfig.PORTAL_BASE_URL)
        // The admit is confirmed from the guest's side, polling status with its own token until it
        // reads ADMITTED.
        Screens.waitFor {
            guestApi.request(guestAccount.token(), "status", JSONObject().put("code", code)).getString("state") == "ADMITTED"
        }
        val admitted = guestApi.request(guestAccount.token(), "token", JSONObject().put("code", code))
        // The media token belongs to the same attendance that waited, not to a new one.
        assertEquals(waiting.getString("attendanceId"), admitted.getString("attendanceId"))
    }

    @Test
    fun scheduleThenCancelAMeeting() {
        val activity = phone(BackendFixture.account("Organiser"))
        activity.tap(NativeMeetingText.Key.SCHEDULE)
        Screens.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val form = dialog()
        form.field(NativeMeetingText.Key.TITLE).setText("Planning")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The result dialog is recognised by the passcode label in its message, and its first line
        // holds the new meeting's ID.
        Screens.waitFor { dialog() !== form && dialog().message().contains(t(NativeMeetingText.Key.PASSCODE)) }
        val code = dialog().message().lines()[0].substringAfter(": ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The meeting's row shows its title on a line of its own, hence the match on "Planning"
        // followed by a newline.
        Screens.waitFor { !activity.busy && Screens.text(activity.window.decorView).contains("Planning\n") }

        // Cancelling first shows a confirmation, whose message must be the cancel-confirm text
        // before anything is sent.
        activity.tap(NativeMeetingText.Key.CANCEL_MEETING)
        val confirm = dialog()
        assertEquals(t(NativeMeetingText.Key.CANCEL_CONFIRM), confirm.message())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.waitFor { !activity.busy && !Screens.text(activity.window.decorView).contains("Planning\n") }
        assertFalse(confirm.isShowing)
        assertEquals(t(NativeMeetingText.Key.CANCELLED), activity.status.text)
        // The backend's own list is read with the saved token, so the meeting is shown to be gone
        // there and not only from the screen.
        val list = NativeMeetingApi(BuildConfig.PORTAL_BASE_URL).request(
            ControllerAccountStore.load(activity)!!.token, "list", JSONObject()).getJSONArray("meetings")
        assertTrue((0 until list.length()).none { list.getJSONObject(it).getString("code") == code })
    }

    @Test
    fun anInvalidMeetingIdIsRefusedBeforeAnyRequest() {
        val activity = phone(BackendFixture.account("Attendee"))
        activity.tap(NativeMeetingText.Key.JOIN)
        val form = dialog()
        // Five digits fail the ID parse, so the ID field shows the invalid error and the form
        // stays open.
        form.field(NativeMeetingText.Key.ID).setText("12345")
        form.field(NativeMeetingText.Key.PASSCODE).setText("123456")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(t(NativeMeetingText.Key.INVALID), form.field(NativeMeetingText.Key.ID).error)
        assertTrue(form.isShowing)
        // No join was started: no meeting code is held and the status never said it was connecting.
        assertEquals("", activity.code)
        assertFalse(activity.busy)
        assertTrue(activity.status.text != t(NativeMeetingText.Key.CONNECTING))
    }

    @Test
    fun licencesListTheShippedNoticesAndShowOne() {
        // This test saves no account before building the screen.
        val activity = Robolectric.buildActivity(NativeMeetingsActivity::class.java).setup().get()
        activity.tap(NativeMeetingText.Key.LICENSES)
        val list = dialog()
        val names = shadowOf(list).items.map { it.toString() }
        // The dialog lists the shipped notice files by file name, exactly these four in this
        // order.
        assertEquals(listOf("Apache-2.0.txt", "jetbrains-annotations.txt", "kotlin-stdlib.txt", "kotlinx-coroutines.txt"), names)
        shadowOf(list).clickOnItem(names.indexOf("kotlin-stdlib.txt"))
        // The kotlin-stdlib notice opens as Apache License 2.0 text.
        assertTrue(dialog().shown().contains("Apache License, Version 2.0"))
    }
}
