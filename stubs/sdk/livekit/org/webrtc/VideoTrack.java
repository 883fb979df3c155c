/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** A video track and the sinks its frames go to. */
public class VideoTrack extends MediaStreamTrack {
    final java.util.Set<VideoSink> sinks = new java.util.LinkedHashSet<>();

    VideoTrack(String id) {
        super(id, MediaType.MEDIA_TYPE_VIDEO);
    }

    public synchronized void addSink(VideoSink sink) {
        requireLive();
        sinks.add(java.util.Objects.requireNonNull(sink));
    }

    public synchronized void removeSink(VideoSink sink) {
        requireLive();
        sinks.remove(sink);
    }

    @Override
    public synchronized void dispose() {
        super.dispose();
        sinks.clear();
    }
}
