/*
 * Keeps a list of graphics and the camera's preview size and facing, all guarded by one lock.
 * Changes are followed by postInvalidate, so they can be made off the UI thread. onDraw draws
 * every graphic under the lock, and graphicAt hit-tests them under the same lock. Each Graphic
 * copies the overlay's scale, mirroring and width when updateTransform is called, and maps
 * camera-image points with that copy. A graphic therefore keeps its old mapping until
 * updateTransform runs again.
 */
package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview that holds graphics placed in camera-image coordinates;
 * each graphic maps them to view coordinates with the scale of the current preview size.
 */
@SuppressWarnings("deprecation")
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards the graphics list and the three camera fields.
     */
    private final Object lock = new Object();
    private final List<T> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    /**
     * Back-facing by default, so nothing is mirrored until setCameraInfo reports a front camera.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    public static abstract class Graphic {
        private final GraphicOverlay overlay;
        /**
         * Both scales stay at 1 until updateTransform sees a known preview size.
         */
        private float scaleX = 1.0f;
        private float scaleY = 1.0f;
        private boolean mirrored;
        private int width;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public abstract boolean containsPoint(float x, float y);

        /**
         * Takes the overlay's current scale; call it again after the preview size changed.
         */
        public void updateTransform() {
            // Before setCameraInfo the preview sizes are zero; the earlier scale is kept, which
            // avoids dividing by zero.
            if (overlay.previewWidth > 0 && overlay.previewHeight > 0) {
                // Example: a view 1080 wide over a preview 720 wide gives scaleX 1.5.
                scaleX = (float) overlay.getWidth() / overlay.previewWidth;
                scaleY = (float) overlay.getHeight() / overlay.previewHeight;
            }
            mirrored = overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The view width is stored so that mirroring can flip x around it.
            width = overlay.getWidth();
        }

        public float translateX(float x) {
            // Mirrored, with width 1080 and scale 1.5, x = 100 maps to 1080 - 150 = 930.
            return mirrored ? width - x * scaleX : x * scaleX;
        }

        public float translateY(float y) {
            // Only the horizontal axis is mirrored.
            return y * scaleY;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int dpToPixels(Context context, int dp) {
        // Example: 8 dp at density 2.75 rounds to 22 pixels.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        // The redraw is posted after the lock is released.
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Finds the graphic under a point given in screen coordinates, or null.
     */
    public T graphicAt(float rawX, float rawY) {
        int[] location = new int[2];
        // Screen coordinates become view-local by subtracting this view's position on screen.
        getLocationOnScreen(location);
        synchronized (lock) {
            // Graphics are tested in the order they were added, and the first hit is returned.
            for (T graphic : graphics) {
                if (graphic.containsPoint(rawX - location[0], rawY - location[1]))
                    return graphic;
            }
        }
        return null;
    }

    /**
     * True when the rectangle, in view coordinates, lies wholly inside this view.
     */
    public boolean contains(Rect rect) {
        return new Rect(0, 0, getWidth(), getHeight()).contains(rect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // Graphics are drawn in the order they were added, so later ones paint over earlier
            // ones.
            for (T graphic : graphics)
                graphic.draw(canvas);
        }
    }
}
