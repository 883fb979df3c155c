package io.livekit.android.room.datatrack

import io.livekit.android.util.CloseableCoroutineScope
import io.livekit.uniffi.DataTrackStreamInterface
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.withIndex

/**
 * Exposes impl's frames as a Flow that ends once close() is called.
 */
class DataTrackStream(
    private val impl: DataTrackStreamInterface,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : AutoCloseable {
    private val coroutineScope = CloseableCoroutineScope(dispatcher + SupervisorJob())
    private val closed = MutableStateFlow(false)

    private sealed interface DrainItem {
        object Started : DrainItem
        class Frame(val frame: DataTrackFrame) : DrainItem
        object Ended : DrainItem
    }

    // Shared drain of the underlying stream, bracketed by Started/Ended markers.
    // The 1-item replay lets a late collector receive the most recent item.
    private val drainItems: SharedFlow<DrainItem> =
        flow {
                emit(DrainItem.Started)
                while (true) {
                    // A null from impl marks the end of the stream.
                    val frame = next() ?: break
                    emit(DrainItem.Frame(frame))
                }
                emit(DrainItem.Ended)
            }.shareIn(coroutineScope, SharingStarted.WhileSubscribed(), replay = 1)

    // The frame last handed to a collector of flow; a replay of it would repeat it.
    @Volatile
    private var delivered: DataTrackFrame? = null

    /**
     * The flow stops at the first null, from closed or the end of the drain. filterNotNull then only narrows the element type.
     */
    val flow: Flow<DataTrackFrame> =
        merge(
            // Only frames are forwarded, except a replayed one at index 0 already delivered; Started is dropped and Ended becomes null
            drainItems
                .withIndex()
                .transform<_, DataTrackFrame?> {
                    val item = it.value
                    if (item is DrainItem.Frame && (it.index > 0 || item.frame !== delivered)) emit(item.frame)
                    if (item is DrainItem.Ended) emit(null)
                },
            // Emit 'null' to end takeWhile below
            closed.filter { it }.map { null },
        ).takeWhile { it != null }
            .filterNotNull()
            .onEach { delivered = it }

    /**
     * This pulls straight from impl, so frames taken here never reach drain collectors.
     */
    suspend fun next(): DataTrackFrame? = impl.next()?.let { frame -> DataTrackFrame(frame) }

    override fun close() {
        // Set first so collectors of flow finish before the scope and impl are closed.
        closed.value = true
        coroutineScope.close()
        (impl as? AutoCloseable)?.close()
    }
}
