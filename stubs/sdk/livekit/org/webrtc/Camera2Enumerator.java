/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/** Lists the cameras that the system's CameraManager reports. */
public class Camera2Enumerator implements CameraEnumerator {
    private final android.hardware.camera2.CameraManager manager;

    public Camera2Enumerator(android.content.Context context) {
        manager = (android.hardware.camera2.CameraManager) context.getSystemService(
                android.content.Context.CAMERA_SERVICE);
    }

    /**
     * Only checks that the camera service exists. WebRTC's version also returns false when any
     * camera reports the legacy hardware level.
     */
    public static boolean isSupported(android.content.Context context) {
        return context.getSystemService(android.content.Context.CAMERA_SERVICE) != null;
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (android.hardware.camera2.CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = manager.getCameraCharacteristics(deviceName)
                    .get(android.hardware.camera2.CameraCharacteristics.LENS_FACING);
            return facing != null && facing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
        } catch (android.hardware.camera2.CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler handler) {
        return java.util.Arrays.asList(getDeviceNames()).contains(deviceName) ? new CameraCapturer(deviceName) : null;
    }
}
