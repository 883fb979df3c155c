/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

public class MediaSource {
    private boolean disposed;

    public synchronized void dispose() {
        if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
        disposed = true;
    }
}
