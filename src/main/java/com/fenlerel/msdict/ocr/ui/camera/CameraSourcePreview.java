/*
 * Shows the camera in a child SurfaceView, whose holder reports back to this view, and starts the
 * camera only when two things are both true: start has been called and the surface exists.
 * Whichever happens second triggers the start, through startIfReady. After a start, startRequested
 * is cleared, so a surface that is destroyed and made again does not restart the camera unless
 * start is called again. Once the camera runs, the overlay gets the preview size turned to match
 * the screen orientation, and its graphics are cleared.
 */
package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview on a surface; the camera starts once both a start was asked for and
 * the surface exists, and then tells the overlay the preview size it draws against.
 */
@SuppressWarnings("deprecation")
public class CameraSourcePreview extends ViewGroup implements SurfaceHolder.Callback {
    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared only after a start succeeds.
     */
    private boolean startRequested;
    /**
     * Follows the surface's lifetime through the holder callbacks.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        // The callback is registered before the view is added, so surfaceCreated always reaches
        // this class.
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
    }

    /**
     * This returns without starting when the surface does not exist yet, and IOException comes
     * only from a start made here.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null)
            cameraSource.stop();
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        // A missing request, surface or source all mean there is nothing to start yet.
        if (!startRequested || !surfaceAvailable || cameraSource == null)
            return;
        // If this throws, startRequested stays true, so the next surfaceCreated tries again.
        cameraSource.start(surfaceView.getHolder());
        if (overlay != null) {
            Camera.Size size = cameraSource.getPreviewSize();
            boolean portrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // The preview size is given in camera terms, so the sides are sorted and matched to
            // the screen. In portrait a 1280x720 preview becomes 720 wide and 1280 high; in
            // landscape it stays 1280x720.
            int min = Math.min(size.width, size.height);
            int max = Math.max(size.width, size.height);
            overlay.setCameraInfo(portrait ? min : max, portrait ? max : min, cameraSource.getCameraFacing());
            overlay.clear();
        }
        startRequested = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        try {
            startIfReady();
        } catch (IOException e) {
            // The failure is only logged; the camera stays stopped and the request stays pending.
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not stopped here; a new surface will not restart it unless start is called
        // again.
        surfaceAvailable = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The surface fills the whole view, with the parent's coordinates turned into local ones.
        surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
