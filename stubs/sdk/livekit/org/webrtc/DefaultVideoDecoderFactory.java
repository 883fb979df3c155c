/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
