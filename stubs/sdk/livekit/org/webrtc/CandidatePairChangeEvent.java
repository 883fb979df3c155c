/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** Reports the candidate pair that ICE selected. */
public final class CandidatePairChangeEvent {
    final IceCandidate local;
    final IceCandidate remote;

    CandidatePairChangeEvent(IceCandidate local, IceCandidate remote) {
        this.local = local;
        this.remote = remote;
    }
}
