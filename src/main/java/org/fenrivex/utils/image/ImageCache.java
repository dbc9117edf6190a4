/*
 * Holds one LruCache of bitmaps per uniqueName in a static map, so fetchers that pass the same
 * name share entries and one budget. Entries are weighed in bytes, so memCacheSize is a byte
 * budget, and the least recently used bitmaps are evicted once the total passes it.
 */
package org.fenrivex.utils.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;

/**
 * A memory cache of decoded images, one per cache name, kept for the life of the process so it
 * outlives the screens that fill it.
 */
public class ImageCache {

	private static final HashMap<String, ImageCache> caches = new HashMap<String, ImageCache>();

	private LruCache<String, Bitmap> mMemoryCache;

	private ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Bytes per row times rows; for example, a 100x100 ARGB_8888 bitmap weighs 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Params for a name that already exists are ignored, so the first caller's size stays.
	 */
	static synchronized ImageCache findOrCreateCache(ImageCacheParams params) {
		ImageCache cache = caches.get(params.uniqueName);
		if (cache == null) {
			cache = new ImageCache(params);
			caches.put(params.uniqueName, cache);
		}
		return cache;
	}

	Bitmap getBitmap(String url) {
		return mMemoryCache.get(url);
	}

	void addBitmap(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

	public static class ImageCacheParams {
		String uniqueName;
		/**
		 * Default budget of 4 MB, counted in bytes.
		 */
		int memCacheSize = 4 * 1024 * 1024;

		public ImageCacheParams(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
		}

		/**
		 * Sizes the memory cache as this fraction of the app's memory class.
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// For example, percent 0.25 with a memory class of 32 gives 8388608 bytes.
			memCacheSize = Math.round(percent * memClass * 1024 * 1024);
		}
	}
}
