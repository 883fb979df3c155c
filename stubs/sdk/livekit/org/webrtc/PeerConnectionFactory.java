/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** Builds peer connections, sources and tracks; disposing it refuses further peers. */
public class PeerConnectionFactory {
    final livekit.org.webrtc.audio.AudioDeviceModule audioDeviceModule;
    final VideoEncoderFactory encoderFactory;
    final VideoDecoderFactory decoderFactory;
    private boolean disposed;

    private PeerConnectionFactory(Builder builder) {
        audioDeviceModule = builder.audioDeviceModule;
        encoderFactory = builder.encoderFactory;
        decoderFactory = builder.decoderFactory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private livekit.org.webrtc.audio.AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory encoderFactory;
        private VideoDecoderFactory decoderFactory;

        private Builder() {
        }

        public Builder setAudioDeviceModule(livekit.org.webrtc.audio.AudioDeviceModule module) {
            audioDeviceModule = module;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            encoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            decoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(this);
        }
    }

    /** Null, as WebRTC gives, for a disposed factory or an ICE server URL it cannot parse. */
    public synchronized PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
            PeerConnection.Observer observer) {
        if (disposed || observer == null || configuration.iceServers == null) return null;
        for (PeerConnection.IceServer server : configuration.iceServers)
            for (String url : server.urls)
                if (url == null || !url.matches("(stuns?|turns?):[^\\s]+")) return null;
        return new PeerConnection(configuration, observer);
    }

    public synchronized AudioSource createAudioSource(MediaConstraints constraints) {
        requireLive();
        // The constraints argument is ignored in this stub, unlike WebRTC, which applies them to
        // the new audio source.
        return new AudioSource();
    }

    public synchronized AudioTrack createAudioTrack(String id, AudioSource source) {
        requireLive();
        // The source argument is ignored in this stub, so the track is bound to no source, unlike
        // WebRTC, which feeds the track from that source.
        return new AudioTrack(java.util.Objects.requireNonNull(id));
    }

    public synchronized VideoSource createVideoSource(boolean isScreencast) {
        requireLive();
        return new VideoSource(isScreencast);
    }

    public synchronized VideoTrack createVideoTrack(String id, VideoSource source) {
        requireLive();
        return new VideoTrack(java.util.Objects.requireNonNull(id));
    }

    public synchronized void dispose() {
        // Only sets a flag in this stub; WebRTC also frees its native factory.
        disposed = true;
    }

    private void requireLive() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
}
