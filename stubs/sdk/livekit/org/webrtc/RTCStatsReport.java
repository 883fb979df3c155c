/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

public class RTCStatsReport {
    private final java.util.Map<String, RTCStats> statsMap;

    RTCStatsReport(java.util.Map<String, RTCStats> statsMap) {
        this.statsMap = statsMap;
    }

    public java.util.Map<String, RTCStats> getStatsMap() {
        return statsMap;
    }
}
