/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** A rendering context shared by renderers, codecs and texture helpers. */
public interface EglBase {
    /** The shareable part of an EglBase. */
    interface Context {
    }

    /** A context that refuses use once released. */
    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            private boolean released;

            @Override
            public Context getEglBaseContext() {
                if (released) throw new IllegalStateException("EglBase released");
                return context;
            }

            @Override
            public void release() {
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
