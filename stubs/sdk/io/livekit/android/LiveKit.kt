/* Stand-in for the LiveKit Android SDK (io.livekit.android), written from this project's calls: no media (its server is MeetingMediaStandIn). */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

/** Entry point of the SDK: keeps the application context and creates rooms. */
object LiveKit {
    @Volatile
    private var application: Context? = null

    fun init(appContext: Context) {
        application = appContext.applicationContext ?: appContext
    }

    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room {
        init(appContext)
        return Room(application!!, options)
    }
}

/** How a room adapts its video: kept with the room, there being no video to adapt here. */
data class RoomOptions(val adaptiveStream: Boolean = false, val dynacast: Boolean = false)
