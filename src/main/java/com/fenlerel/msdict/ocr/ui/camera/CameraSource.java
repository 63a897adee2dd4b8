/*
 * Shows a camera preview and feeds its frames to a text detector. The builder writes its settings
 * straight into the source. start opens the camera, picks the supported preview size and
 * frame-rate range nearest the requested ones, works out the display and frame rotation, and
 * registers this object for preview frames. onPreviewFrame passes at most one frame at a time to a
 * single-thread executor. stop closes the camera so that start can open it again. release also
 * shuts down the executor and the detector, after which no frames are processed.
 */
package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drives the device camera for text recognition: opens it with the requested facing, preview
 * size, frame rate, flash and focus modes, shows the preview on a surface and hands the newest
 * preview frame to the detector on a background thread, dropping frames while it is busy.
 */
@SuppressWarnings("deprecation")
public class CameraSource implements Camera.PreviewCallback {
    private final Detector<?> detector;
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String flashMode;
    private String focusMode;
    private Camera camera;
    private Camera.Size previewSize;
    private int rotation;
    /**
     * Volatile because the camera callback thread sets it and the executor thread clears it; it is
     * true while a frame is waiting for or inside the detector.
     */
    private volatile boolean busy;

    /**
     * Each setter changes the one CameraSource made in the constructor, and build returns that
     * same instance, so a setter called after build still changes it.
     */
    public static class CameraSourceBuilder {
        private final CameraSource source;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            source = new CameraSource(context, detector);
        }

        public CameraSourceBuilder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public CameraSourceBuilder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSourceBuilder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Does nothing when a camera is already open; throws IOException when no camera has the
     * requested facing or opening it fails.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null)
            return;
        int id = CameraUtils.findCameraId(facing);
        if (id == -1)
            throw new IOException("No camera facing " + facing);
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        Camera.Parameters params = camera.getParameters();
        // Keeps the size with the smallest summed width and height difference, and the earlier one
        // on a tie. For 1024x768, 1280x720 scores 256+48=304 and 960x720 scores 64+48=112, so
        // 960x720 wins.
        previewSize = params.getSupportedPreviewSizes().get(0);
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (distance(size) < distance(previewSize))
                previewSize = size;
        }
        params.setPreviewSize(previewSize.width, previewSize.height);
        int[] fps = null;
        for (int[] range : params.getSupportedPreviewFpsRange()) {
            // Ranges are in thousandths of a frame per second, so the range sum is compared with
            // 2000 times the requested rate. For 30 fps the target is 60000: [15000,30000] misses
            // by 15000 and [30000,30000] by 0.
            if (fps == null || Math.abs(range[0] + range[1] - 2000 * requestedFps) < Math.abs(fps[0] + fps[1] - 2000 * requestedFps))
                fps = range;
        }
        params.setPreviewFpsRange(fps[0], fps[1]);
        params.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(params);
        // These run after the size and rate are set and read the parameters back, so they can skip
        // a mode the camera does not support.
        setFocusMode(focusMode);
        setFlashMode(flashMode);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        // getRotation gives quarter turns (0 to 3), so multiplying by 90 gives degrees.
        int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        // A back camera with sensor orientation 90 on a display turned 90 degrees gives
        // (90-90+360)%360 = 0. A front camera adds the angles because its image is mirrored.
        int angle = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        // Quarter turns, as onPreviewFrame passes them to the Frame.
        rotation = angle / 90;
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - angle) % 360 : angle);

        camera.setPreviewCallback(this);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    public synchronized void stop() {
        if (camera != null) {
            // The callback is cleared before release so that no frame reaches this object from a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        executor.shutdown();
        detector.release();
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    public synchronized void setFocusMode(String mode) {
        // The mode is stored even with no open camera, so the next start applies it.
        focusMode = mode;
        if (camera != null && mode != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFocusModes().contains(mode)) {
                params.setFocusMode(mode);
                camera.setParameters(params);
            }
        }
    }

    public synchronized void setFlashMode(String mode) {
        flashMode = mode;
        if (camera != null && mode != null) {
            Camera.Parameters params = camera.getParameters();
            // The list is null when the camera has no flash modes.
            List<String> modes = params.getSupportedFlashModes();
            if (modes != null && modes.contains(mode)) {
                params.setFlashMode(mode);
                camera.setParameters(params);
            }
        }
    }

    /**
     * Scales the zoom by a pinch factor: 2 adds the whole zoom range, 0.5 takes half of it away.
     */
    public synchronized void zoom(float scale) {
        if (camera == null)
            return;
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported())
            return;
        int max = params.getMaxZoom();
        // With max 30 and zoom 10, a scale of 1.5 gives 10+15=25, while 0.5 gives -5, which is
        // clamped to 0.
        int zoom = Math.round(params.getZoom() + (scale - 1.0f) * max);
        params.setZoom(Math.max(0, Math.min(max, zoom)));
        camera.setParameters(params);
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames that arrive while the detector is busy or after release are dropped, not queued.
        if (busy || executor.isShutdown())
            return;
        busy = true;
        // The size is read on the callback thread when the frame arrives, not later on the
        // executor thread.
        final int width = previewSize.width;
        final int height = previewSize.height;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    detector.receiveFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                            .setRotation(rotation)
                            .build());
                } finally {
                    // Cleared in finally, so a detector exception does not block every later
                    // frame.
                    busy = false;
                }
            }
        });
    }
}
