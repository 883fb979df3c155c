/* Stand-in for the LiveKit Android SDK (io.livekit.android), written from this project's calls: no media server. */
package io.livekit.android.room

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

/**
 * A meeting room. Without a media server, rooms of this process that connect to the same URL with
 * tokens for the same room name meet each other: they see each other as remote participants, with
 * their tracks, mutes and data, and each room emits what happens to its collectors.
 */
class Room internal constructor(private val context: Context, internal val options: RoomOptions) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    private var place: String? = null
    private var released = false
    private val egl: EglBase by lazy { EglBase.create() }
    private val factory: PeerConnectionFactory by lazy { PeerConnectionFactory.builder().createPeerConnectionFactory() }

    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = flow.asSharedFlow()
    }

    val localParticipant: LocalParticipant = LocalParticipant(this)

    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(PLACES) { LinkedHashMap(remotes) }

    /**
     * Joins with an access token: a JWT whose claims give the identity (sub), the name and the room
     * (video.room), with the roomJoin grant and an expiry not yet past. Its signature is the
     * server's to check, and there is no server here.
     */
    suspend fun connect(url: String, token: String) {
        require(Regex("wss?://[^\\s/?#]+(/[^\\s?#]*)?").matches(url)) { "Invalid LiveKit URL" }
        val claims = claims(token)
        val grant = claims.optJSONObject("video") ?: JSONObject()
        val identity = claims.optString("sub")
        if (identity.isEmpty() || !grant.optBoolean("roomJoin")) throw SecurityException("Token grants no room join")
        if (claims.has("exp") && claims.getLong("exp") * 1000 <= System.currentTimeMillis()) throw SecurityException("Token expired")
        synchronized(PLACES) {
            check(!released && place == null) { "Room already connected or released" }
            val key = url + "#" + grant.optString("room")
            val present = PLACES.getOrPut(key) { mutableListOf() }
            if (present.any { it.localParticipant.identity.value == identity }) throw SecurityException("Identity already in the room")
            localParticipant.identity = Participant.Identity(identity)
            localParticipant.name = claims.optString("name").ifEmpty { identity }
            place = key
            for (other in present) {
                meet(other)
                other.meet(this)
                other.emit(RoomEvent.ParticipantConnected(other, other.remoteOf(this)))
            }
            present += this
        }
    }

    private fun claims(token: String): JSONObject {
        val parts = token.split('.')
        if (parts.size != 3) throw SecurityException("Token is not a JWT")
        return try {
            JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
        } catch (e: Exception) {
            throw SecurityException("Token claims unreadable", e)
        }
    }

    private fun meet(other: Room) {
        val remote = RemoteParticipant(other.localParticipant)
        remotes[remote.identity] = remote
    }

    private fun remoteOf(other: Room): RemoteParticipant = remotes.getValue(other.localParticipant.identity)

    private fun peers(): List<Room> = place?.let { key -> PLACES[key].orEmpty().filter { it !== this } }.orEmpty()

    private fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }

    /**
     * The first enable publishes the source's track, later calls mute or unmute it. The camera and
     * microphone need their permission, as the device would.
     */
    internal fun setSourceEnabled(source: TrackPublication.Source, enabled: Boolean): Boolean {
        val permission = if (source == TrackPublication.Source.CAMERA) Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
        if (enabled && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) throw SecurityException("Missing " + permission)
        synchronized(PLACES) {
            if (place == null) return false
            val existing = localParticipant.publications.firstOrNull { it.source == source }
            if (existing == null) {
                if (!enabled) return true
                val name = source.name.lowercase()
                val track = if (source == TrackPublication.Source.CAMERA)
                    VideoTrack(name, factory.createVideoTrack(name, factory.createVideoSource(false)))
                else Track(name)
                val publication = TrackPublication(track, source)
                localParticipant.publications += publication
                for (other in peers()) {
                    val remote = other.remoteOf(this)
                    other.emit(RoomEvent.TrackPublished(other, publication, remote))
                    other.emit(RoomEvent.TrackSubscribed(other, track, publication, remote))
                }
            } else if (existing.muted == enabled) {
                existing.muted = !enabled
                emit(if (enabled) RoomEvent.TrackUnmuted(this, existing, localParticipant) else RoomEvent.TrackMuted(this, existing, localParticipant))
                for (other in peers()) {
                    val remote = other.remoteOf(this)
                    other.emit(if (enabled) RoomEvent.TrackUnmuted(other, existing, remote) else RoomEvent.TrackMuted(other, existing, remote))
                }
            }
            return true
        }
    }

    /** Delivers the bytes to every other participant of the room. */
    internal fun publishData(data: ByteArray): Result<Unit> = synchronized(PLACES) {
        if (place == null) return Result.failure(IllegalStateException("Room is not connected"))
        if (data.size > MAX_DATA) return Result.failure(IllegalArgumentException("Data exceeds " + MAX_DATA + " bytes"))
        for (other in peers()) other.emit(RoomEvent.DataReceived(other, data.copyOf(), other.remoteOf(this)))
        Result.success(Unit)
    }

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {
        viewRenderer.init(egl.eglBaseContext, null)
    }

    /** Leaves the room: the others see this participant's tracks and then the participant go. */
    fun release() {
        synchronized(PLACES) {
            if (released) return
            released = true
            val key = place ?: return
            for (other in peers()) {
                val remote = other.remoteOf(this)
                for (publication in localParticipant.publications) {
                    other.emit(RoomEvent.TrackUnsubscribed(other, publication.track, remote))
                    other.emit(RoomEvent.TrackUnpublished(other, publication, remote))
                }
                other.remotes.remove(remote.identity)
                other.emit(RoomEvent.ParticipantDisconnected(other, remote))
            }
            PLACES[key]?.remove(this)
            place = null
            remotes.clear()
        }
    }

    private companion object {
        /** The largest reliable data packet a LiveKit server relays. */
        const val MAX_DATA = 15 * 1024

        /** The rooms of this process that are connected, by URL and room name. */
        val PLACES = HashMap<String, MutableList<Room>>()
    }
}
