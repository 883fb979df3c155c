/* Stand-in for the LiveKit Android SDK (io.livekit.android), written from this project's calls: no media (its server is MeetingMediaStandIn). */
package io.livekit.android.room.datatrack

/** A data track frame: its payload and the sender's optional timestamp. */
class DataTrackFrame(val payload: ByteArray, val userTimestamp: Long? = null) {
    /** Takes a frame from the bindings; a timestamp past Long.MAX_VALUE is not representable and is dropped. */
    constructor(ffi: io.livekit.uniffi.DataTrackFrame) : this(
        ffi.payload,
        ffi.userTimestamp?.takeIf { it <= Long.MAX_VALUE.toULong() }?.toLong(),
    )
}
