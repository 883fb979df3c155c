/* Stand-in for the LiveKit Rust SDK's generated bindings (io.livekit.uniffi), written from this project's calls. */
package io.livekit.uniffi

/** One frame of a data track as the bindings hand it over. */
class DataTrackFrame(val payload: ByteArray, val userTimestamp: ULong?)

/** A data track's incoming frames, one at a time; null once the stream has ended. */
interface DataTrackStreamInterface {
    suspend fun next(): DataTrackFrame?
}
