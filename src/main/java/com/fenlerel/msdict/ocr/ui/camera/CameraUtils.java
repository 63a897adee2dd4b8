package com.fenlerel.msdict.ocr.ui.camera;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class CameraUtils {

    /**
     * Returns the id of the first camera facing the given way, or -1 when there is none.
     */
    public static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); ++id) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing)
                return id;
        }
        return -1;
    }
}
