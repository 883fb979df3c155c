/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    final EglBase.Context eglContext;
    final boolean intelVp8;
    final boolean h264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
        this.eglContext = eglContext;
        this.intelVp8 = enableIntelVp8Encoder;
        this.h264HighProfile = enableH264HighProfile;
    }
}
