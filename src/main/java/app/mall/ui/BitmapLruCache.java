/*
 * Memory cache of Bitmaps keyed by URL whose limit counts bytes, because sizeOf reports each
 * bitmap's byte count rather than one per entry.
 */
package app.mall.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

// Bitmap cache sized by byte count.
public final class BitmapLruCache extends LruCache<String, Bitmap> {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
