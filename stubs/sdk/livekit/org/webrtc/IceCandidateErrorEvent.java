/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** A failed STUN exchange with one of the configured ICE servers. */
public final class IceCandidateErrorEvent {
    final String url;

    IceCandidateErrorEvent(String url) {
        this.url = url;
    }
}
