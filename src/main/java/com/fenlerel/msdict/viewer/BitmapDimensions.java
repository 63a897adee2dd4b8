/*
 * Reports a bitmap's size for layout. When no bitmap is set it falls back to the shared
 * defaultBitmap, and to 0 by 0 when neither exists.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.layout.Dimensioned;

public class BitmapDimensions implements Dimensioned {
    public Bitmap bitmap = null;
    /**
     * Shared by all instances, so setting it changes the reported size of every instance that has
     * no bitmap of its own.
     */
    public static Bitmap defaultBitmap = null;

    public BitmapDimensions(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    public BitmapDimensions() {
    }
    @Override
    public int getWidth() {
        if(bitmap != null) {
            return bitmap.getWidth();
        }
        if(defaultBitmap != null) {
            return defaultBitmap.getWidth();
        }
        return 0;
    }

    @Override
    public int getHeight() {
        if(bitmap != null) {
            return bitmap.getHeight();
        }
        if(defaultBitmap != null) {
            return defaultBitmap.getHeight();
        }
        return 0;
    }
}
