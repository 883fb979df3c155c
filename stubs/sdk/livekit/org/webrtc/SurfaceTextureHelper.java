/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** The texture and thread a capturer renders camera frames into. */
public class SurfaceTextureHelper {
    final String threadName;
    final EglBase.Context eglContext;
    private boolean disposed;

    private SurfaceTextureHelper(String threadName, EglBase.Context eglContext) {
        this.threadName = threadName;
        this.eglContext = eglContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, java.util.Objects.requireNonNull(sharedContext));
    }

    public synchronized void dispose() {
        disposed = true;
    }

    synchronized boolean disposed() {
        return disposed;
    }
}
