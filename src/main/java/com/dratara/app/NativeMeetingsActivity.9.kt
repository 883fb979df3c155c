package com.dratara.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.SurfaceViewRenderer

class NativeMeetingsActivity : Activity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var tileJob: Job? = null
    private var room: Room? = null
    private var heldRenderers: List<RendererOwner>? = null
    private var attendance: NativeMeetingPolicy.Attendance? = null
    private lateinit var tiles: LinearLayout
    private lateinit var transcript: TextView

    private val renders = mutableListOf<RendererOwner>()

    private fun scheduleTiles() {
        val captured = captureMeetingScope() ?: return
        // Attendance and epoch are captured before launching so a failure is reported against the
        // meeting that scheduled it, not a later one.
        val expected = attendance
        val current = epoch
        tileJob?.cancel()
        tileJob = scope.launch {
            try {
                // Debounces bursts of participant and track events: each call cancels the pending
                // job, so tiles are rebuilt once, 120 ms after the last call.
                delay(120)
                // The meeting may have ended or been replaced during the delay.
                if (currentMeetingScope(captured)) {
                    renderTiles()
                    updateMediaControls()
                }
            } catch (error: CancellationException) {
                // Cancellation from a newer scheduleTiles call must propagate instead of being
                // reported as a media failure.
                throw error
            } catch (error: Exception) {
                nativeMediaFailure(error, current, expected)
            } catch (error: LinkageError) {
                nativeMediaFailure(error, current, expected)
            }
        }
    }

    private fun allParticipants(): List<Participant> {
        val active = room ?: return emptyList()
        return listOf(active.localParticipant) + active.remoteParticipants.values
    }

    private fun renderTiles() {
        clearRenderers()
        tiles.removeAllViews()
        val active = room ?: return
        // The local participant comes first, and at most 16 tiles are shown.
        allParticipants().take(16).forEach { participant ->
            val tile = column(); tile.setPadding(0, dp(8), 0, dp(8))
            val name = participant.name ?: t(NativeMeetingText.Key.PEOPLE)
            tile.addView(
                text(
                    name.take(120) + if (participant == active.localParticipant) " (${t(NativeMeetingText.Key.YOU)})" else "",
                    15,
                    true
                )
            )
            val video = participant.videoTrackPublications.firstOrNull { !it.first.muted && it.second is VideoTrack }
                ?.second as? VideoTrack
            // At most 4 live video renderers; other participants get a text line instead.
            if (video != null && renders.size < 4) {
                // The owner joins renders before any native call, and each step sets a flag on
                // entry and return, so clearRenderers can undo exactly the steps that were started
                // even if one throws.
                val owner = RendererOwner(video); renders += owner; owner.constructorEntered = true
                val renderer = SurfaceViewRenderer(this)
                owner.view = renderer; owner.constructorReturned = true
                owner.initEntered = true
                active.initVideoRenderer(renderer)
                owner.initReturned = true; owner.addEntered = true; video.addRenderer(renderer)
                owner.addReturned = true
                tile.addView(
                    renderer,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(if (resources.configuration.screenWidthDp < 600) 200 else 280)
                    )
                )
            } else tile.addView(
                text(
                    if (participant.isMicrophoneEnabled) "●" else t(NativeMeetingText.Key.VIEW_ONLY),
                    13
                )
            )
            tiles.addView(tile)
        }
    }

    private fun releaseRenderers(original: List<RendererOwner>, cleanup: NativeMeetingCleanup63) {
        original.forEach { owner ->
            cleanup.attempt {
                owner.view?.let { renderer ->
                    if (owner.addEntered && !owner.removeEntered) {
                        owner.removeEntered = true
                        owner.track.removeRenderer(renderer)
                        owner.removeReturned = true
                    }
                }
            }
            // A separate attempt, so release still runs when remove failed.
            cleanup.attempt {
                owner.view?.let { renderer ->
                    if (!owner.releaseEntered) {
                        owner.releaseEntered = true
                        renderer.release()
                        owner.releaseReturned = true
                    }
                }
            }
        }
    }

    private fun clearRenderers() {
        // renders is copied and emptied before any release call, so a re-entrant render sees no
        // stale owners. Two attempts are counted per owner.
        val original = renders.toList()
        val cleanup = NativeMeetingCleanup63(original.size * 2)
        if (original.isNotEmpty()) heldRenderers = original
        renders.clear()
        releaseRenderers(original, cleanup)
        cleanup.finish()
        // Cleared only if no newer list replaced it during release.
        if (heldRenderers === original) heldRenderers = null
    }

    private fun chatForm() {
        val scope = captureMeetingScope() ?: return
        val active = scope.room() as Room
        val content = dialogContent()
        val messageScroll = ScrollView(this)
        (transcript.parent as? ViewGroup)?.removeView(transcript)
        messageScroll.addView(transcript)
        content.addView(messageScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(200)))
        val input = field(NativeMeetingText.Key.CHAT_HINT, 2000)
        content.addView(input)
        val dialog = AlertDialog.Builder(this).setTitle(t(NativeMeetingText.Key.CHAT)).setView(content)
            .setNegativeButton(t(NativeMeetingText.Key.CLOSE), null)
            .setPositiveButton(t(NativeMeetingText.Key.SEND), null).create()
        dialog.setOnShowListener {
            // Set after show so Send keeps the dialog open instead of using the default button
            // handling.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (!currentMeetingDialog(dialog, scope)) return@setOnClickListener
                val message = input.text.toString().trim()
                if (message.isEmpty()) return@setOnClickListener
                val frame =
                    try {
                        NativeMeetingPolicy.chatFrame(message)
                    } catch (_: Exception) {
                        input.error = t(NativeMeetingText.Key.CHAT_LIMIT)
                        return@setOnClickListener
                    }
                runMeetingAction(scope) {
                    active.localParticipant.publishData(frame)
                    // Re-checked after publishing, because the dialog or meeting may have changed
                    // meanwhile.
                    if (currentMeetingDialog(dialog, scope)) {
                        appendMessage(t(NativeMeetingText.Key.YOU), message)
                        input.text.clear()
                    }
                }
            }
        }
        showMeetingDialog(dialog, scope)
    }

    private fun receiveMessage(data: ByteArray, name: String?) {
        val value = NativeMeetingPolicy.chatText(data) ?: return
        appendMessage(name ?: t(NativeMeetingText.Key.PEOPLE), value)
    }

    private fun appendMessage(name: String, value: String) {
        lines.addLast("$name: $value")
        // Keeps the newest 200 messages.
        while (lines.size > 200) lines.removeFirst()
        transcript.text = lines.joinToString("\n\n")
    }

    private val lines = ArrayDeque<String>()

    private fun participants() {
        // Captured outside the try so the catch can report them.
        val linkageEpoch = epoch
        val linkageAttendance = attendance
        try {
            val scope = captureMeetingScope() ?: return
            val dialog =
                    AlertDialog.Builder(this)
                .setTitle(t(NativeMeetingText.Key.PEOPLE))
                .setMessage(allParticipants().joinToString("\n") { it.name ?: t(NativeMeetingText.Key.PEOPLE) })
                .setPositiveButton(t(NativeMeetingText.Key.CLOSE), null)
                .create()
            showMeetingDialog(dialog, scope)
        } catch (error: Exception) {
            nativeMediaFailure(error, linkageEpoch, linkageAttendance)
        } catch (error: LinkageError) {
            nativeMediaFailure(error, linkageEpoch, linkageAttendance)
        }
    }

}
