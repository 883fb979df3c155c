/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc.audio;

/** The audio input and output a peer connection factory plays and records through. */
public interface AudioDeviceModule {
    void release();
}
