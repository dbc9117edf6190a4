/*
 * loadImage records the url for each view and shows a cached bitmap at once. Otherwise it
 * downloads on one of three shared threads, stores the result in the ImageCache and posts it back
 * to the main thread. There the bitmap is set only if the view still maps to the same url, so a
 * recycled row never shows an older image. addImageCache must be called before loadImage, since
 * mImageCache starts null.
 */
package org.fenrivex.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their URLs off the UI thread, decoded down to about the given size, and sets
 * them on ImageViews. List rows are recycled, so a view shows only the image it was last asked
 * for.
 */
public class HttpImageFetcher {

	/**
	 * Shared by all fetchers, so at most three downloads run at once across the process.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/** The url each view was last asked to show; touched on the UI thread only. */
	private static final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mImageSize;
	private boolean mFadeInBitmap = true;
	private ImageCache mImageCache;

	/**
	 * The context is not kept.
	 */
	public HttpImageFetcher(Context context, int imageSize) {
		mImageSize = imageSize;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.findOrCreateCache(cacheParams);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void loadImage(final String url, final ImageView imageView) {
		if (url == null)
			return;
		// Stored before the cache check, so a pending download for an older url finds itself
		// stale.
		String last = requests.put(imageView, url);
		Bitmap cached = mImageCache.getBitmap(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Clears the old image only when the view switches urls; a repeated request for the same
		// url keeps what is shown.
		if (last != null && !last.equals(url))
			imageView.setImageDrawable(null);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = downloadBitmap(url);
				// A failed download is dropped quietly, and the view keeps whatever it shows.
				if (bitmap == null)
					return;
				// Cached even if the view has moved on, so a later request for this url hits the
				// cache.
				mImageCache.addBitmap(url, bitmap);
				mHandler.post(new Runnable() {
					public void run() {
						// For example, a row asked for A and then B: A's download finishing later
						// finds B in the map and is discarded.
						if (!url.equals(requests.get(imageView)))
							return;
						imageView.setImageBitmap(bitmap);
						if (mFadeInBitmap) {
							AlphaAnimation fade = new AlphaAnimation(0f, 1f);
							fade.setDuration(200);
							imageView.startAnimation(fade);
						}
					}
				});
			}
		});
	}

	private Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Any status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			return decode(out.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Decodes with the largest power-of-two subsampling that keeps both sides at least
	 * mImageSize.
	 */
	private Bitmap decode(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads the bounds only, allocating no pixels; undecodable data leaves outWidth at -1, so
		// sample stays 1 and the second decode returns null.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		// For a 1000x600 image with mImageSize 100: 500x300 fits, so 2; 250x150 fits, so 4; 125x75
		// does not, so sample stays 4 and the result is 250x150.
		while (options.outWidth / (sample * 2) >= mImageSize && options.outHeight / (sample * 2) >= mImageSize)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
