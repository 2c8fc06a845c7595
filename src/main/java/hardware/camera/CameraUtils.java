package hardware.camera;

import android.hardware.Camera;

// 기기에 특정 방향을 향한 카메라가 있는지 확인합니다.
public final class CameraUtils {

    // cameraFace와 같은 방향을 향한 카메라가 하나라도 있으면 true를 반환합니다.
    public static boolean hasCameraFacing(int cameraFace) {
        // Returns false when the device reports no cameras. One CameraInfo is reused for every
        // index, and the search stops at the first match.
        boolean hasCamera = false;
        final int count = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int camId = 0; camId < count; camId++) {
            Camera.getCameraInfo(camId, cameraInfo);
            if (cameraFace == cameraInfo.facing) {
                hasCamera = true;
                break;
            }
        }

        return hasCamera;
    }
}
