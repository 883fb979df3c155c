/*
 * Shows or hides the video view by whether a track exists, only when valid(stamp) passes.
 */
package com.dratara.app

import android.view.View
import livekit.org.webrtc.VideoTrack

internal fun NativeCallActivity.startMediaVideo(stamp: Long, track: VideoTrack?) {
    // A null track sets INVISIBLE, not GONE, so the view keeps its layout space.
    if (valid(stamp)) video.visibility = if (track != null) View.VISIBLE else View.INVISIBLE
}
