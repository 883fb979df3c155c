/* Stand-in for the LiveKit Android SDK (io.livekit.android), written from this project's calls: no media (its server is MeetingMediaStandIn). */
package io.livekit.android.room.track

import livekit.org.webrtc.VideoSink

/** A participant's media track. */
open class Track internal constructor(val name: String)

/** A video track; renderers are sinks of the WebRTC track under it. */
open class VideoTrack internal constructor(name: String, internal val rtcTrack: livekit.org.webrtc.VideoTrack) : Track(name) {
    open fun addRenderer(renderer: VideoSink) = rtcTrack.addSink(renderer)

    open fun removeRenderer(renderer: VideoSink) = rtcTrack.removeSink(renderer)
}

/** A published track, shared by its publisher and every subscriber; muted while its source is off. */
open class TrackPublication internal constructor(internal val track: Track, internal val source: Source) {
    internal enum class Source { MICROPHONE, CAMERA }

    @Volatile
    open var muted: Boolean = false
}
