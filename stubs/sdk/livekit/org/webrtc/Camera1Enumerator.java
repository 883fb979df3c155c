/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** Lists the cameras of the old android.hardware.Camera API, one name per index. */
@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {
    final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[android.hardware.Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) names[i] = "Camera " + i;
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        int index = index(deviceName);
        if (index < 0) return false;
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(index, info);
        return info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler handler) {
        return index(deviceName) < 0 ? null : new CameraCapturer(deviceName);
    }

    private int index(String deviceName) {
        return java.util.Arrays.asList(getDeviceNames()).indexOf(deviceName);
    }
}
