/*
 * Hands out one SizedItem per image URL at once, as a placeholder, and queues a single ImageTask
 * the first time each URL is asked for. The task decodes the data, shrinks it to the display width
 * if it is wider, then stores the size and the bitmap in the item. drawImage draws an item only
 * once it holds a Bitmap.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Display;

import com.fenlerel.layout.Dimensioned;
import com.fenlerel.document.ImageLoader;
import com.fenlerel.msdict.viewer.dictionary.CacheProgressTask;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads the images of a document from the dictionary, at most as wide as the display, and
 * draws them. An image is empty until its data arrives.
 */
public class ArticleImageLoader implements ImageLoader, ArticleView.ImageDrawer {
    private final Activity activity;
    private final Display display;
    /**
     * Items live as long as the loader does, so a repeated URL shares its item and is fetched
     * once.
     */
    private final HashMap<String, SizedItem> images = new HashMap<String, SizedItem>();

    public ArticleImageLoader(Activity activity, Display display) {
        this.activity = activity;
        this.display = display;
    }

    @Override
    public Dimensioned getImage(String url) {
        SizedItem item = images.get(url);
        if (item == null) {
            item = new SizedItem(url);
            images.put(url, item);
            // Like the article's images, the url is requested as it stands in the document.
            DictionaryManager.getInstance(activity).enqueue(new ImageTask(url, item));
        }
        // The item is returned before its data arrives.
        return item;
    }

    @Override
    public void drawImage(Canvas c, Paint p, int x, int y, Dimensioned image) {
        Object bitmap = ((SizedItem) image).getTarget();
        // An item that is still loading, or never loaded, draws nothing.
        if (bitmap instanceof Bitmap)
            c.drawBitmap((Bitmap) bitmap, x, y, p);
    }

    private class ImageTask extends CacheProgressTask {
        private final SizedItem item;

        ImageTask(String url, SizedItem item) {
            super(url);
            this.item = item;
        }

        @Override
        protected Context getContext() {
            return activity;
        }

        @Override
        public void onDataLoaded(String url, int type, InputStream stream) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            // Undecodable data leaves the item without a bitmap; the URL stays in the map and is
            // not requested again.
            if (bitmap == null)
                return;
            Point size = new Point();
            display.getSize(size);
            // Example: a 2000x1000 image on a display 1080 wide becomes 1080 by 1000*1080/2000 =
            // 540. Multiplying before dividing keeps the integer height exact here.
            if (bitmap.getWidth() > size.x)
                bitmap = Bitmap.createScaledBitmap(bitmap, size.x,
                        bitmap.getHeight() * size.x / bitmap.getWidth(), true);
            // The size is taken from the bitmap after any scaling, so layout uses the size that is
            // drawn.
            item.setWidth(bitmap.getWidth());
            item.setHeight(bitmap.getHeight());
            item.toggleTarget(bitmap);
            item.setHasTarget(true);
        }
    }
}
