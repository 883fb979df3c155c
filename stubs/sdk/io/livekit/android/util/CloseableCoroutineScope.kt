/* Stand-in for the LiveKit Android SDK (io.livekit.android), written from this project's calls: no media (its server is MeetingMediaStandIn). */
package io.livekit.android.util

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** A coroutine scope that close() cancels. */
class CloseableCoroutineScope(context: CoroutineContext) : Closeable, CoroutineScope {
    override val coroutineContext: CoroutineContext = context

    override fun close() {
        coroutineContext.cancel()
    }
}
