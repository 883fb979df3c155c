/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** A video source that a capturer feeds through its observer. */
public class VideoSource extends MediaSource {
    final boolean screencast;
    private final CapturerObserver observer = new CapturerObserver() {
    };

    VideoSource(boolean screencast) {
        this.screencast = screencast;
    }

    public CapturerObserver getCapturerObserver() {
        return observer;
    }
}
