/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** Receives a video track's frames; this stand-in carries none, so the type has no members. */
public interface VideoSink {
}
