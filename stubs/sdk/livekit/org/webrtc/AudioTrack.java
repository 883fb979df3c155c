/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, MediaType.MEDIA_TYPE_AUDIO);
    }
}
