// Replacement for the maker's storage library: a volley ImageLoader over one request queue and a memory cache.
package com.sysaren.linkme.lib.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

public class ImageCacheManager {

    /** The memory cache holds up to this many bytes of bitmaps. */
    private static final int MEMORY_CACHE_BYTES = 4 * 1024 * 1024;

    private static final String DISK_CACHE_DIR = "volley";

    private final ImageLoader imageLoader;

    ImageCacheManager(Context appContext) {
        // Built over HurlStack here: Volley.newRequestQueue also names the legacy Apache client,
        // which a plain JVM (the Robolectric runs) cannot load.
        RequestQueue queue = new RequestQueue(
                new DiskBasedCache(new File(appContext.getCacheDir(), DISK_CACHE_DIR)),
                new BasicNetwork(new HurlStack()));
        queue.start();
        imageLoader = new ImageLoader(queue, new MemoryCache(MEMORY_CACHE_BYTES));
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    private static final class MemoryCache implements ImageLoader.ImageCache {

        private final LruCache<String, Bitmap> cache;

        MemoryCache(int maxBytes) {
            cache = new LruCache<String, Bitmap>(maxBytes) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }

        @Override
        public Bitmap getBitmap(String url) {
            return cache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            cache.put(url, bitmap);
        }
    }
}
