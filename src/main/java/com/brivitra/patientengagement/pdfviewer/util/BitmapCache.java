package com.brivitra.patientengagement.pdfviewer.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Methods for caching PDF page bitmaps, so pages that were already rendered can be reused.
 *
 */
public class BitmapCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapCache() {
        // LruCache counts entries by default, so at most 4 page bitmaps are held. Adding a fifth
        // evicts the least recently used one.
        cache = new LruCache<>(4);
    }

    public Bitmap get(String pageKey) {
        return cache.get(pageKey);
    }

    public void put(String pageKey, Bitmap bitmap) {
        // Null bitmaps are skipped because LruCache rejects null values. A key already present
        // keeps its existing bitmap.
        if (bitmap == null || get(pageKey) != null) {
            return;
        }

        cache.put(pageKey, bitmap);
    }
}
