/*
 * Builds a thumbnail image fetcher. It reads the thumbnail size from resources and sets cache
 * parameters under the thumbs directory with a quarter of app memory. It then attaches the cache
 * through the activity's support fragment manager.
 */
package org.fenrivex.utils.image;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import org.fenrivex.eyeicon.R;

public class ImageHelper {

	protected static final String IMAGE_CACHE_DIR = "thumbs";

	public static HttpImageFetcher createImageFetcher(Context context) {
		final int mImageThumbSize = context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(context, 0.25f); // Set memory cache to
														// 25% of app memory
		HttpImageFetcher mImageFetcher = new HttpImageFetcher(context, mImageThumbSize);
		// The cast requires the passed Context to be a FragmentActivity; any other Context throws
		// ClassCastException here.
		mImageFetcher.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
		return mImageFetcher;
	}
}
