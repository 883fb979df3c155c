/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** One negotiated media section: its mid, kind, direction, sender and receiver. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final MediaStreamTrack.MediaType kind;
    final RtpSender sender = new RtpSender(this);
    final RtpReceiver receiver;
    RtpTransceiverDirection direction;
    /** Assigned when the transceiver first appears in a description. */
    String mid;
    /** Whether the remote side sends on this section, from the last remote description. */
    boolean remoteSends;

    RtpTransceiver(MediaStreamTrack.MediaType kind, RtpTransceiverDirection direction, String trackId) {
        this.kind = kind;
        this.direction = direction;
        receiver = new RtpReceiver(kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? new AudioTrack(trackId) : new VideoTrack(trackId));
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public RtpSender getSender() {
        return sender;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return kind;
    }

    /** Takes effect in the next description; a stopped transceiver stays stopped. */
    public boolean setDirection(RtpTransceiverDirection next) {
        synchronized (PeerConnection.NETWORK) {
            if (direction == RtpTransceiverDirection.STOPPED || next == null) return false;
            direction = next;
            return true;
        }
    }
}
