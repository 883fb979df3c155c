/* Stand-in for the LiveKit Android SDK (io.livekit.android), written from this project's calls: no media (its server is MeetingMediaStandIn). */
package io.livekit.android.room

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.future.await
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

/**
 * A meeting room. Connecting opens the URL's WebSocket with the access token; the server, having
 * checked the token, tells who is in the room and passes on their joins, leaves, track publishes and
 * mutes and data. The room turns these into remote participants with their tracks, and emits them
 * to its collectors; its own tracks, mutes and data go to the server the same way.
 */
class Room internal constructor(private val context: Context, internal val options: RoomOptions) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    private val joined = CompletableDeferred<Unit>()
    private var socket: WebSocket? = null
    private var sending: CompletableFuture<WebSocket?> = CompletableFuture.completedFuture(null)
    private var connecting = false
    private var released = false
    private val egl: EglBase by lazy { EglBase.create() }
    private val factory: PeerConnectionFactory by lazy { PeerConnectionFactory.builder().createPeerConnectionFactory() }

    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = flow.asSharedFlow()
    }

    val localParticipant: LocalParticipant = LocalParticipant(this)

    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(this) { LinkedHashMap(remotes) }

    /** Joins with an access token, which the server checks; returns once the server has said who is in the room. */
    suspend fun connect(url: String, token: String) {
        require(Regex("wss?://[^\\s/?#]+(/[^\\s?#]*)?").matches(url)) { "Invalid LiveKit URL" }
        synchronized(this) {
            check(!released && !connecting) { "Room already connected or released" }
            connecting = true
        }
        CLIENT.newWebSocketBuilder().header("Authorization", "Bearer $token").buildAsync(URI.create(url), Link()).await()
        joined.await()
    }

    /** What the server passes on, as a remote participant's change and its event. */
    private fun receive(message: JSONObject) = synchronized(this) {
        val identity = Participant.Identity(message.getString("identity"))
        val remote = remotes[identity]
        when (message.getString("type")) {
            "joined" -> {
                localParticipant.identity = identity
                localParticipant.name = message.getString("name")
                joined.complete(Unit)
            }
            "join" -> RemoteParticipant(identity, message.getString("name")).let {
                remotes[identity] = it
                emit(RoomEvent.ParticipantConnected(this, it))
            }
            "leave" -> if (remote != null) {
                for (publication in remote.publications) {
                    emit(RoomEvent.TrackUnsubscribed(this, publication.track, remote))
                    emit(RoomEvent.TrackUnpublished(this, publication, remote))
                }
                remotes.remove(identity)
                emit(RoomEvent.ParticipantDisconnected(this, remote))
            }
            "track" -> if (remote != null) {
                val source = TrackPublication.Source.valueOf(message.getString("source"))
                val muted = message.getBoolean("muted")
                val existing = remote.publications.firstOrNull { it.source == source }
                if (existing == null) {
                    val publication = TrackPublication(track(source), source).also { it.muted = muted }
                    remote.publications += publication
                    emit(RoomEvent.TrackPublished(this, publication, remote))
                    emit(RoomEvent.TrackSubscribed(this, publication.track, publication, remote))
                } else if (existing.muted != muted) {
                    existing.muted = muted
                    emit(if (muted) RoomEvent.TrackMuted(this, existing, remote) else RoomEvent.TrackUnmuted(this, existing, remote))
                }
            }
            "data" -> if (remote != null) emit(RoomEvent.DataReceived(this, Base64.getDecoder().decode(message.getString("data")), remote))
        }
    }

    /** The server's messages, one whole text message at a time; a close the room did not ask for disconnects it. */
    private inner class Link : WebSocket.Listener {
        private val text = StringBuilder()

        override fun onOpen(webSocket: WebSocket) {
            synchronized(this@Room) {
                socket = webSocket
                if (released) webSocket.abort() else webSocket.request(1)
            }
        }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                receive(JSONObject(text.toString()))
                text.setLength(0)
            }
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            closed(null)
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) = closed(error as? Exception)
    }

    private fun closed(error: Exception?) {
        synchronized(this) {
            if (released) return
            released = true
            remotes.clear()
        }
        if (!joined.completeExceptionally(error ?: IllegalStateException("Media server closed the connection"))) {
            emit(RoomEvent.Disconnected(this, error))
        }
    }

    private fun send(message: JSONObject) {
        val open = socket ?: return
        sending = sending.thenCompose { open.sendText(message.toString(), true) }
    }

    private fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }

    private fun track(source: TrackPublication.Source): Track {
        val name = source.name.lowercase()
        return if (source == TrackPublication.Source.CAMERA)
            VideoTrack(name, factory.createVideoTrack(name, factory.createVideoSource(false)))
        else Track(name)
    }

    /**
     * The first enable publishes the source's track, later calls mute or unmute it. The camera and
     * microphone need their permission, as the device would.
     */
    internal fun setSourceEnabled(source: TrackPublication.Source, enabled: Boolean): Boolean {
        val permission = if (source == TrackPublication.Source.CAMERA) Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
        if (enabled && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) throw SecurityException("Missing " + permission)
        synchronized(this) {
            if (released || !joined.isCompleted) return false
            val existing = localParticipant.publications.firstOrNull { it.source == source }
            if (existing == null) {
                if (!enabled) return true
                localParticipant.publications += TrackPublication(track(source), source)
            } else if (existing.muted == enabled) {
                existing.muted = !enabled
                emit(if (enabled) RoomEvent.TrackUnmuted(this, existing, localParticipant) else RoomEvent.TrackMuted(this, existing, localParticipant))
            } else return true
            send(JSONObject().put("type", "track").put("source", source.name).put("muted", !enabled))
            return true
        }
    }

    /** Sends the bytes to every other participant of the room. */
    internal fun publishData(data: ByteArray): Result<Unit> = synchronized(this) {
        if (released || !joined.isCompleted) return Result.failure(IllegalStateException("Room is not connected"))
        if (data.size > MAX_DATA) return Result.failure(IllegalArgumentException("Data exceeds " + MAX_DATA + " bytes"))
        send(JSONObject().put("type", "data").put("data", Base64.getEncoder().encodeToString(data)))
        Result.success(Unit)
    }

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {
        viewRenderer.init(egl.eglBaseContext, null)
    }

    /** Leaves the room: the server tells the others that this participant and its tracks went. */
    fun release() {
        synchronized(this) {
            if (released) return
            released = true
            remotes.clear()
            val open = socket
            if (open != null) sending = sending.handle { _, _ -> null }.thenCompose { open.sendClose(WebSocket.NORMAL_CLOSURE, "") }
        }
        joined.completeExceptionally(IllegalStateException("Room released"))
    }

    private companion object {
        /** The largest reliable data packet a LiveKit server relays. */
        const val MAX_DATA = 15 * 1024

        val CLIENT: HttpClient by lazy { HttpClient.newHttpClient() }
    }
}
