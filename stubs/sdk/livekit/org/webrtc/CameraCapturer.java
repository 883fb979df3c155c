/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/**
 * The capturer both enumerators hand out: it keeps the capture format and state a camera would be
 * driven with, and delivers no frames.
 */
final class CameraCapturer implements CameraVideoCapturer {
    final String deviceName;
    private CapturerObserver observer;
    private SurfaceTextureHelper helper;
    private int[] format;
    private boolean disposed;

    CameraCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper helper, android.content.Context context,
            CapturerObserver observer) {
        requireLive();
        if (helper == null || helper.disposed()) throw new IllegalArgumentException("No texture helper");
        this.helper = helper;
        this.observer = java.util.Objects.requireNonNull(observer);
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        requireLive();
        if (observer == null) throw new IllegalStateException("Capturer not initialized");
        if (width <= 0 || height <= 0 || framerate <= 0) throw new IllegalArgumentException("Bad capture format");
        format = new int[] {width, height, framerate};
    }

    @Override
    public synchronized void stopCapture() {
        format = null;
    }

    @Override
    public synchronized void dispose() {
        format = null;
        disposed = true;
    }

    private void requireLive() {
        if (disposed) throw new IllegalStateException("Capturer disposed");
    }
}
