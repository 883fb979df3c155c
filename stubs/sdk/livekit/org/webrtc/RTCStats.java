/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** One entry of a statistics report: its type and members, as WebRTC names them. */
public class RTCStats {
    private final String type;
    private final java.util.Map<String, Object> members;

    RTCStats(String type, java.util.Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public java.util.Map<String, Object> getMembers() {
        return members;
    }
}
