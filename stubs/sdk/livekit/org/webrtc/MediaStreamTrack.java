/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** A local or remote audio or video track: enabled or not, live until disposed. */
public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    final String id;
    final MediaType kind;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id, MediaType kind) {
        this.id = id;
        this.kind = kind;
    }

    public synchronized boolean setEnabled(boolean enable) {
        requireLive();
        enabled = enable;
        return true;
    }

    synchronized boolean live() {
        return !disposed;
    }

    public synchronized void dispose() {
        requireLive();
        disposed = true;
    }

    synchronized void requireLive() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
