/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** A real view that would draw the frames of the tracks it is added to. */
public class SurfaceViewRenderer extends android.view.SurfaceView implements VideoSink {
    private EglBase.Context eglContext;

    public SurfaceViewRenderer(android.content.Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (eglContext != null) throw new IllegalStateException("Already initialized");
        eglContext = java.util.Objects.requireNonNull(sharedContext);
    }

    public void release() {
        eglContext = null;
    }
}
