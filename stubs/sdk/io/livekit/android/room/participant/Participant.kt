/* Stand-in for the LiveKit Android SDK (io.livekit.android), written from this project's calls: no media (its server is MeetingMediaStandIn). */
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.CopyOnWriteArrayList

/** Someone in a room: a name, an identity and the tracks they publish. */
open class Participant internal constructor(
    @Volatile internal var identity: Identity,
    @Volatile var name: String?,
    internal val publications: MutableList<TrackPublication>,
) {
    @JvmInline
    value class Identity(val value: String)

    val isMicrophoneEnabled: Boolean
        get() = publications.any { it.source == TrackPublication.Source.MICROPHONE && !it.muted }

    val isCameraEnabled: Boolean
        get() = publications.any { it.source == TrackPublication.Source.CAMERA && !it.muted }

    val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = publications.filter { it.track is VideoTrack }.map { it to it.track }
}

/** This device's participant; its sources and data go through its room. */
class LocalParticipant internal constructor(private val room: Room) :
    Participant(Identity(""), null, CopyOnWriteArrayList()) {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = room.setSourceEnabled(TrackPublication.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = room.setSourceEnabled(TrackPublication.Source.CAMERA, enabled)

    suspend fun publishData(data: ByteArray): Result<Unit> = room.publishData(data)
}

/** Someone else in the room as the server tells of them: their identity, name and tracks. */
class RemoteParticipant internal constructor(identity: Identity, name: String?) :
    Participant(identity, name, CopyOnWriteArrayList())
