/*
 * Shows a placeholder in an ImageView at once, then downloads and decodes the image on the app's
 * thread pool and sets it through a main-thread Handler. The static soft-reference map answers
 * repeat requests without a download, and every manager writes to it. The per-manager weak map
 * records the key each view last asked for, and a finished download lands only in a view whose
 * recorded key still matches. Requests are made from the main thread, since the placeholder or
 * cached bitmap is set directly on the view.
 */
package com.zalravio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.zalravio.ExamApplication;
import com.zalravio.http.ThreadPoolWrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads images from URLs into ImageViews. The default bitmap shows at once; the image is fetched
 * on the thread pool, kept in a memory cache shared by all managers, and set on the main thread.
 */
public class BitmapManager {
	private static final String TAG = BitmapManager.class.getSimpleName();

	/**
	 * Keyed by URL, or by URL and size ("1/2") for scaled images.
	 */
	private static final Map<String, SoftReference<Bitmap>> sCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

	private final Bitmap mDefaultBitmap;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The URL each ImageView waits for, so a late image never replaces a newer request's one.
	 */
	private final Map<ImageView, String> mImageViews = new WeakHashMap<ImageView, String>();

	public BitmapManager(Bitmap defaultBitmap) {
		mDefaultBitmap = defaultBitmap;
	}

	public void loadBitmap(String url, ImageView imageView) {
		loadBitmap(url, imageView, null);
	}

	/**
	 * @param size "1/2" scales the image to half of ExamApplication.screenWidth, keeping its
	 *             aspect ratio; null keeps the image's own size
	 */
	public void loadBitmap(final String url, final ImageView imageView, final String size) {
		// The size is part of the key, so a scaled copy and a full-size copy of one URL are cached
		// apart; for example, url "u" with size "1/2" gives the key "u#1/2".
		final String key = size == null ? url : url + "#" + size;
		// Recorded before the cache check, so even a cache hit makes an older pending download for
		// this view drop its result.
		mImageViews.put(imageView, key);

		SoftReference<Bitmap> ref = sCache.get(key);
		// The collector may have cleared the soft reference, which counts as a miss and leads to a
		// fresh download.
		Bitmap cached = ref != null ? ref.get() : null;
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}

		// The placeholder replaces whatever the view showed, such as a reused row's earlier image,
		// while the download runs.
		imageView.setImageBitmap(mDefaultBitmap);
		ThreadPoolWrap.getThreadPool().executeTask(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = downloadBitmap(url, size);
				// A failed download or decode leaves the placeholder in place and caches nothing,
				// so the next request tries again.
				if (bitmap == null) {
					return;
				}
				sCache.put(key, new SoftReference<Bitmap>(bitmap));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Compared on the main thread: if the view was asked for another key in
						// the meantime, this bitmap is not shown, though it stays cached.
						if (key.equals(mImageViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap downloadBitmap(String url, String size) {
		Bitmap bitmap = null;
		try {
			InputStream in = new URL(url).openStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "load " + url + " failed: " + e);
		}
		// Scaling keeps the aspect ratio: with screenWidth 1080 and a 400×300 image, the width is
		// 540 and the height is 300*540/400 = 405.
		if (bitmap != null && "1/2".equals(size)) {
			int width = ExamApplication.screenWidth / 2;
			int height = bitmap.getHeight() * width / bitmap.getWidth();
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return bitmap;
	}
}
