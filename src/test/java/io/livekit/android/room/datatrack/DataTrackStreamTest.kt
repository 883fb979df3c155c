package io.livekit.android.room.datatrack

import io.livekit.uniffi.DataTrackStreamInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

class DataTrackStreamTest {
    @Test
    fun flowCarriesTheFramesInOrderUntilClosed() = runBlocking {
        val frames = Channel<io.livekit.uniffi.DataTrackFrame?>(Channel.UNLIMITED)
        val stream = DataTrackStream(object : DataTrackStreamInterface {
            override suspend fun next() = frames.receive()
        }, Dispatchers.Default)
        frames.send(io.livekit.uniffi.DataTrackFrame(byteArrayOf(1), 7u))
        frames.send(io.livekit.uniffi.DataTrackFrame(byteArrayOf(2), null))
        val received = mutableListOf<DataTrackFrame>()
        val collector = launch { stream.flow.collect { received += it; if (received.size == 2) stream.close() } }
        withTimeout(5000) { collector.join() }
        assertEquals(listOf(1, 2), received.map { it.payload[0].toInt() })
        assertEquals(listOf(7L, null), received.map { it.userTimestamp })
    }
}
