/*
 * Keeps up to 30 bitmaps by URL behind soft references, so the garbage collector can reclaim them
 * under memory pressure, after which get returns null. The map keeps insertion order, so the put
 * that makes 31 entries evicts the earliest-inserted URL; reads do not refresh an entry.
 */
package com.peldelia.gamelunesdk.bitmap;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    private final int CACHE_PICTURE_NUMBER = 30;
    private HashMap<String, SoftReference<Bitmap>> cache = new LinkedHashMap<String, SoftReference<Bitmap>>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
            return size() > CACHE_PICTURE_NUMBER;
        }
    };

    /**
     * 返回缓存中的图片
     */
    public synchronized Bitmap get(String url) {
        // Checking the key first keeps a missing URL from dereferencing a null reference.
        if (!cache.containsKey(url))
            return null;

        SoftReference<Bitmap> ref = cache.get(url);
        return ref.get();
    }

    /**
     * 将图片加入缓存
     */
    public synchronized void put(String url, Bitmap bitmap) {
        cache.put(url, new SoftReference<Bitmap>(bitmap));
    }
}
