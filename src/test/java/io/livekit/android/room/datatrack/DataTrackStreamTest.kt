/*
 * Tests DataTrackStream's flow over a fake DataTrackStreamInterface whose next() takes frames from
 * an unlimited Channel, where a sent null ends the stream. Frames are queued before collection
 * starts, so the results depend on order and completion, not on timing. The cases check delivery
 * in order until close, completion on null, and that a later collection gets only frames arriving
 * after it.
 */
package io.livekit.android.room.datatrack

import io.livekit.uniffi.DataTrackStreamInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

class DataTrackStreamTest {
    /**
     * next() suspends until the test sends either a frame or a null.
     */
    private fun streamOf(frames: Channel<io.livekit.uniffi.DataTrackFrame?>) = DataTrackStream(object : DataTrackStreamInterface {
        override suspend fun next() = frames.receive()
    }, Dispatchers.Default)

    @Test
    fun flowCarriesTheFramesInOrderUntilClosed() = runBlocking {
        val frames = Channel<io.livekit.uniffi.DataTrackFrame?>(Channel.UNLIMITED)
        val stream = DataTrackStream(object : DataTrackStreamInterface {
            override suspend fun next() = frames.receive()
        }, Dispatchers.Default)
        frames.send(io.livekit.uniffi.DataTrackFrame(byteArrayOf(1), 7u))
        frames.send(io.livekit.uniffi.DataTrackFrame(byteArrayOf(2), null))
        val received = mutableListOf<DataTrackFrame>()
        // Closing from inside the collector after the second frame must end the flow, or the join
        // below would time out.
        val collector = launch { stream.flow.collect { received += it; if (received.size == 2) stream.close() } }
        withTimeout(5000) { collector.join() }
        assertEquals(listOf(1, 2), received.map { it.payload[0].toInt() })
        // The user timestamp 7u arrives as 7L, and a missing timestamp stays null.
        assertEquals(listOf(7L, null), received.map { it.userTimestamp })
    }

    @Test
    fun flowCompletesWhenTheStreamEnds() = runBlocking {
        val frames = Channel<io.livekit.uniffi.DataTrackFrame?>(Channel.UNLIMITED)
        val stream = streamOf(frames)
        frames.send(io.livekit.uniffi.DataTrackFrame(byteArrayOf(1), null))
        // A null from next() completes the flow, so toList returns with just the one frame.
        frames.send(null)
        val received = withTimeout(5000) { stream.flow.toList() }
        assertEquals(listOf(1), received.map { it.payload[0].toInt() })
        stream.close()
    }

    @Test
    fun aLaterCollectionDoesNotRepeatTheLastFrame() = runBlocking {
        val frames = Channel<io.livekit.uniffi.DataTrackFrame?>(Channel.UNLIMITED)
        val stream = streamOf(frames)
        frames.send(io.livekit.uniffi.DataTrackFrame(byteArrayOf(1), null))
        val first = withTimeout(5000) { stream.flow.first() }
        // The second collection starts while the channel is empty, and the delay lets it suspend
        // before frame 2 is sent. It must receive 2, not frame 1, which the first collection
        // already took.
        val second = async { withTimeout(5000) { stream.flow.first() } }
        delay(100)
        frames.send(io.livekit.uniffi.DataTrackFrame(byteArrayOf(2), null))
        assertEquals(listOf(1, 2), listOf(first, second.await()).map { it.payload[0].toInt() })
        stream.close()
    }
}
