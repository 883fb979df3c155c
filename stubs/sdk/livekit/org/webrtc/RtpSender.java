/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** The sending half of a transceiver: the local track it sends, if any. */
public class RtpSender {
    private final RtpTransceiver owner;
    MediaStreamTrack track;

    RtpSender(RtpTransceiver owner) {
        this.owner = owner;
    }

    /** Refuses a track of the other media kind, a disposed track, or a stopped transceiver. */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        synchronized (PeerConnection.NETWORK) {
            if (owner.direction == RtpTransceiver.RtpTransceiverDirection.STOPPED) return false;
            if (track != null && (track.kind != owner.kind || !track.live())) return false;
            this.track = track;
            return true;
        }
    }
}
