/*
 * Shows images in an ImageView from a shared 8 MB bitmap cache and starts an ImageTask thread on a
 * miss. The URL is set as the view's tag before any loading, so the tag always names the image
 * most recently requested for that view.
 */
package app.mall.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

// Loads images into views from an 8 MB memory cache, fetching missing ones on a background thread.
public abstract class ImageLoader {
    /**
     * 8388608 bytes is 8 * 1024 * 1024, counted through BitmapLruCache.sizeOf.
     */
    public static final BitmapLruCache bitmapCache = new BitmapLruCache(8388608);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void loadImage(ImageView view, String url) {
        if (url == null || url.length() == 0) {
            view.setImageDrawable(null);
            view.setTag(null);
        } else {
            view.setTag(url);
            Bitmap cached = bitmapCache.get(url);
            if (cached != null) {
                view.setImageBitmap(cached);
            } else {
                // Clear the previous picture while the fetch runs; each miss starts its own
                // thread, even when the same URL is already being fetched.
                view.setImageDrawable(null);
                new Thread(new ImageTask(view, url)).start();
            }
        }
    }
}
