/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** The streams an added track belongs to, by the msid the remote description gave it. */
public class MediaStream {
    final String id;

    MediaStream(String id) {
        this.id = id;
    }
}
