package com.dratara.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject

class NativeMeetingsActivity : Activity() {
  /**
   * SupervisorJob keeps one failed meeting action from cancelling the others. Main.immediate runs
   * at once when already on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val meetingDialogs = mutableSetOf<AlertDialog>()
  internal var code = ""
  private var host = false
  internal var attendance: NativeMeetingPolicy.Attendance? = null
  internal var language = "en"

  private fun manageMeeting() {
    val captured = captureMeetingScope(requireHost = true) ?: return
    val snapshot = attendance ?: return
    // Every request below uses this code, so a later change to code cannot redirect the lock,
    // admit, remove or end calls.
    val target = captured.code()
    runMeetingAction(captured) {
      val response = request("status", JSONObject().put("code", target), captured)
      // By the time the status reply arrives, the meeting or attendance may have been replaced. In
      // that case the reply is dropped without building a dialog.
      if (!currentMeetingScope(captured) || attendance !== snapshot) return@runMeetingAction
      // A reply that no longer matches the attendance snapshot fails with 409 instead of showing
      // stale attendees.
      if (!snapshot.matches(response)) throw NativeMeetingApi.Failure("meeting_attendance_changed", 409)
      // The listeners below refer to dialog before it is assigned further down. They only run once
      // it is shown.
      lateinit var dialog: AlertDialog
      val content = dialogContent()
      val lock = CheckBox(this@NativeMeetingsActivity).apply {
        text = t(NativeMeetingText.Key.LOCK)
        isChecked = response.optBoolean("locked")
      }
      content.addView(lock)

      // The lock only counts while its dialog is open, the checkbox is still shown in it
      // and the meeting and attendance are the ones the dialog was built for.
      fun currentLockControl(): Boolean = NativeMeetingLockControl.current(
        dialog,
        lock,
        { dialog.takeIf { it in meetingDialogs && it.isShowing } },
        { lock.takeIf { it.parent === content && it.isAttachedToWindow && it.isShown } },
        { currentMeetingScope(captured) && attendance === snapshot },
      )

      // Removing the dialog from meetingDialogs first makes every later currency check on it fail.
      fun retireOriginalLock() {
        meetingDialogs.remove(dialog)
        dialog.dismiss()
      }

      fun retireLockFailure(error: Exception) {
        NativeMeetingLockControl.retireFailure(
          error,
          dialog,
          lock,
          { dialog.takeIf { it in meetingDialogs && it.isShowing } },
          { lock.takeIf { it.parent === content && it.isAttachedToWindow && it.isShown } },
          { currentMeetingScope(captured) && attendance === snapshot },
        ) { retireOriginalLock() }
      }

      lock.setOnCheckedChangeListener { _, checked ->
        if (!currentLockControl()) return@setOnCheckedChangeListener
        val accepted = try {
          runAction {
            try {
              request("lock", JSONObject().put("code", target).put("locked", checked), captured)
            } catch (cause: CancellationException) {
              throw cause
            } catch (cause: Exception) {
              retireLockFailure(cause)
              throw cause
            }
          }
        } catch (cause: CancellationException) {
          throw cause
        } catch (cause: Exception) {
          retireLockFailure(cause)
          throw cause
        }
        // A request that runAction does not accept also retires the dialog, so the checkbox is not
        // left showing an unconfirmed state.
        if (!accepted) {
          NativeMeetingLockControl.retireRejected(
            dialog,
            lock,
            { dialog.takeIf { it in meetingDialogs && it.isShowing } },
            { lock.takeIf { it.parent === content && it.isAttachedToWindow && it.isShown } },
            { currentMeetingScope(captured) && attendance === snapshot },
          ) { retireOriginalLock() }
        }
      }
      val people = response.optJSONArray("attendees")
      if (people != null) for (index in 0 until people.length()) {
        val person = people.getJSONObject(index)
        // The host's own entry gets no admit or remove button.
        if (person.optString("accountId") == response.optString("selfAccountId")) continue
        content.addView(row().apply {
          addView(text(person.optString("name") + if (NativeMeetingGuestPolicy.guest(person)) " · ${NativeMeetingGuestPolicy.guestLabel(language)}" else "", 15), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
          // Only WAITING attendees can be admitted. Any other state offers removal.
          val allow = person.optString("state") == "WAITING"
          button(this, if (allow) NativeMeetingText.Key.ADMIT else NativeMeetingText.Key.REMOVE) {
            if (currentMeetingDialog(dialog, captured)) {
              dialog.dismiss()
              runMeetingAction(captured) {
                request(if (allow) "admit" else "remove", JSONObject().put("code", target).put("accountId", person.optString("accountId")), captured)
              }
            }
          }
        })
      }
      dialog = AlertDialog.Builder(this)
        .setTitle(t(NativeMeetingText.Key.MANAGE))
        .setView(content)
        .setNegativeButton(t(NativeMeetingText.Key.CLOSE), null)
        .setPositiveButton(t(NativeMeetingText.Key.END), null)
        .create()
      // The click listener is replaced after show so the dialog does not auto-dismiss. The dialog
      // is then dismissed only if it is still current.
      dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        if (!currentMeetingDialog(dialog, captured)) return@setOnClickListener
        dialog.dismiss()
        confirmMeetingAction(captured, NativeMeetingText.Key.END_CONFIRM, NativeMeetingText.Key.END) {
          runMeetingAction(captured) {
            request("end", JSONObject().put("code", target), captured)
          }
        }
      }}
      showMeetingDialog(dialog, captured)
    }
  }

  private fun copyLink() {
    if (code.isEmpty()) return
    if (!host) return showStatus(NativeMeetingText.Key.DENIED)
    val captured = captureMeetingScope(requireHost = true) ?: return
    val target = captured.code()
    runMeetingAction(captured) {
      val link = NativeMeetingGuestPolicy.invitationUrl(target, request("guest-invite", JSONObject().put("code", target), captured))
      // The invitation link is copied only if the meeting scope is still current when the reply
      // arrives.
      if (!currentMeetingScope(captured)) return@runMeetingAction
      (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(t(NativeMeetingText.Key.LINK), link))
      showStatus(NativeMeetingText.Key.COPIED)
    }
  }

}
