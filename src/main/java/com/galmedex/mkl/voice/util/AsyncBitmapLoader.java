/*
 * Returns a bitmap from ImageLoader's memory cache at once when cached. Otherwise it loads on a
 * new background thread that decodes through ImageLoader and stores the result in the cache. The
 * callback variant then posts the bitmap to the main thread. A null return means the caller waits
 * for the callback, while the single-argument variant only fills the cache for later calls.
 */
package com.galmedex.mkl.voice.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * 异步加载图片：有缓存时直接返回，否则返回 null，在后台经 ImageLoader 的本地缓存或网络取得后在主线程回调
 */
public class AsyncBitmapLoader {
	/**
	 * The handler is bound to the main looper, so callbacks run on the UI thread whichever thread
	 * started the load.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallBack {
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	public Bitmap loadBitmap(ImageView imageView, String imageURL, ImageCallBack imageCallBack) {
		return loadBitmap(imageView, imageURL, imageCallBack, 0);
	}

	/**
	 * size 大于 0 时按该宽度等比缩放
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String imageURL,
			final ImageCallBack imageCallBack, final int size) {
		Bitmap bitmap = ImageLoader.getInstance().getBitmapFromLruCache(imageURL);
		if (bitmap != null) {
			return scale(bitmap, size);
		}
		// Each cache miss starts its own thread, so two calls for one URL before the first
		// finishes both load it.
		new Thread() {
			@Override
			public void run() {
				final Bitmap bm = load(imageURL);
				// Nothing is posted when loading yields null, so that call never gets a callback.
				if (bm != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageCallBack.imageLoad(imageView, scale(bm, size));
						}
					});
				}
			}
		}.start();
		return null;
	}

	/**
	 * 只取缓存，不在调用的线程上访问网络；没有时在后台加载，供下次使用
	 */
	public Bitmap loadBitmap(final String imageURL) {
		Bitmap bitmap = ImageLoader.getInstance().getBitmapFromLruCache(imageURL);
		if (bitmap == null) {
			new Thread() {
				@Override
				public void run() {
					load(imageURL);
				}
			}.start();
		}
		return bitmap;
	}

	private static Bitmap load(String imageURL) {
		ImageLoader loader = ImageLoader.getInstance();
		// The bitmap is read back from the cache after storing it, so the result is whatever the
		// cache then holds for the URL.
		loader.addBitmapToLruCache(imageURL, loader.decodeSampledBitmapFromResource(imageURL));
		return loader.getBitmapFromLruCache(imageURL);
	}

	private static Bitmap scale(Bitmap bitmap, int size) {
		if (size <= 0) {
			return bitmap;
		}
		// The height keeps the aspect ratio, so 400x300 scaled to size 200 gives 200x150.
		return BitmapUtils.zoomImage(bitmap, size, (double) size * bitmap.getHeight() / bitmap.getWidth());
	}
}
