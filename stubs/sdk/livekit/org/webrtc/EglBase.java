/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** A rendering context shared by renderers, codecs and texture helpers. */
public interface EglBase {
    /** The shareable part of an EglBase. */
    interface Context {
    }

    static EglBase create() {
        return new Plain();
    }

    Context getEglBaseContext();

    void release();

    final class Plain implements EglBase {
        private final Context context = new Context() {
        };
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
    }
}
