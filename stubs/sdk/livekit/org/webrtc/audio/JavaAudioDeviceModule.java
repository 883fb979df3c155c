/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc.audio;

/** Audio device module state: recording, microphone and speaker mutes. Nothing is played or recorded. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    final boolean stopRecordingOnMute;
    private boolean recordEnabled = true;
    private boolean recording;
    private boolean microphoneMute;
    private boolean speakerMute;
    private boolean released;

    private JavaAudioDeviceModule(boolean stopRecordingOnMute) {
        this.stopRecordingOnMute = stopRecordingOnMute;
    }

    public static Builder builder(android.content.Context context) {
        return new Builder(java.util.Objects.requireNonNull(context));
    }

    public static final class Builder {
        private final android.content.Context context;
        private boolean stopRecordingOnMute;

        private Builder(android.content.Context context) {
            this.context = context;
        }

        public Builder setStopRecordingOnMute(boolean stop) {
            stopRecordingOnMute = stop;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(stopRecordingOnMute);
        }
    }

    /** While disabled, recording never starts. */
    public synchronized void setAudioRecordEnabled(boolean enabled) {
        recordEnabled = enabled;
        if (!enabled) recording = false;
    }

    public synchronized void requestStopRecording() {
        recording = false;
    }

    /** Unmuting starts recording when it is enabled; muting stops it when the module was built so. */
    public synchronized void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
        if (mute && stopRecordingOnMute) recording = false;
        if (!mute && recordEnabled && !released) recording = true;
    }

    public synchronized void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    @Override
    public synchronized void release() {
        recording = false;
        released = true;
    }
}
