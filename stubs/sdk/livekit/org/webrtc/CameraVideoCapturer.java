/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** A capturer bound to one camera device. */
public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera open/close/error callbacks; callers pass null. */
    interface CameraEventsHandler {
    }
}
