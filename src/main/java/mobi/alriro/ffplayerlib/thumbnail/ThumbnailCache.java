/*
 * Produces square thumbnails for media paths on a pool of five threads and delivers them through a
 * Handler, optionally keeping them in a map keyed by path. When enabled, a cached, unrecycled
 * bitmap is posted straight back; otherwise a worker creates, scales and posts a new one, storing
 * it only when enabled. getInstance lazily builds the one shared instance.
 */
package mobi.alriro.ffplayerlib.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.alriro.ffplayerlib.player.PlayerConfig;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.bitmap.OnBitmapLoadListener;
import mobi.alriro.lib.sysutillib.ScreenUtil;

public class ThumbnailCache {

	private final LinkedHashMap<String, Bitmap> cache;
	private boolean enabled = true;
	/**
	 * Replaced by 256 in the constructor; the cache is emptied once it holds more entries than
	 * this.
	 */
	private int maxSize = 128;

	private ExecutorService executor;
	private Handler handler;

	private static ThumbnailCache instance;
	private int cacheSize;

	public static ThumbnailCache getInstance() {
		if (instance == null) {
			instance = new ThumbnailCache();
		}
		return instance;
	}

	private ThumbnailCache() {
		cache = new LinkedHashMap<>();
		// new Handler() binds to the Looper of the thread running the constructor, so every
		// callback later runs on that thread; it must have a Looper.
		handler = new Handler();
		cacheSize = computeCacheSize();
		maxSize = 256;
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * Always returns false; the bitmap, possibly null, reaches callBack only later on the
	 * handler's thread, even on a cache hit.
	 */
	public synchronized boolean loadThumbnail(final Context context, final String path,
			final OnBitmapLoadListener callBack) {
		if (enabled) {
			// Beyond maxSize the cache is emptied, without recycling what views may still show,
			// and this request loads anew. Workers write the map under its own lock.
			final Bitmap cachedBitmap;
			synchronized (cache) {
				if(cache.size() > maxSize){
					cache.clear();
				}
				cachedBitmap = cache.get(path);
			}
			if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callBack.onBitmapLoaded(cachedBitmap);

					}
				});

			} else {
				if (executor != null) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
                            Bitmap bitmap;
							int w = 150;
							int h = 150;
							// Screens wider than 540 get a 240×240 source thumbnail, others
							// 150×150 (180 and 100 when disabled); either way it is then rescaled
							// to s×s.
							if(ScreenUtil.getScreenWidth(context)>540){
								w = h = 240;
							}
                            bitmap = VideoThumbnails.createThumbnail(path, w,h);
							if (bitmap != null && !bitmap.isRecycled()) {
								// The screen width is divided by 3 in integer arithmetic before
								// the float multiply: 1080 gives 360×0.7=252, while 1000 gives
								// 333×0.7=233.1, rounded to 233.
								int s =Math.round(ScreenUtil.getScreenWidth(context)/3*0.7f);
								Bitmap tmpBitmap = BitmapUtil.scaleBitmap(bitmap, s, s);
								bitmap.recycle();
								bitmap = tmpBitmap;
							}
							synchronized (cache) {
								// A failed thumbnail is stored as null, which the next request
								// treats as a miss and loads again.
								cache.put(path, bitmap);
							}

							final Bitmap antherBitmap = bitmap;
							handler.post(new Runnable() {
								@Override
								public void run() {
									callBack.onBitmapLoaded(antherBitmap);

								}
							});
						}
					});
				}

			}
		} else {
			if (executor != null) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap;
						int w = 100;
						int h = 100;
						if (ScreenUtil.getScreenWidth(context) > 540) {
							w = h = 180;
						}
						bitmap = VideoThumbnails.createThumbnail(path, w, h);
						if (bitmap != null && !bitmap.isRecycled()) {
							int s = Math.round(ScreenUtil.getScreenWidth(context) / 3 * 0.7f);
							Bitmap tmpBitmap = BitmapUtil.scaleBitmap(bitmap, s, s);
							bitmap.recycle();
							bitmap = tmpBitmap;
						}
						final Bitmap antherBitmap = bitmap;
						handler.post(new Runnable() {
							@Override
							public void run() {
								callBack.onBitmapLoaded(antherBitmap);

							}
						});
					}
				});
			}

		}

		return false;
	}

	public void clear() {
		synchronized (cache) {
			// Recycles every cached bitmap before emptying the map, so callers must drop any of
			// them still on screen.
			for (Bitmap bmp : cache.values()) {
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
			cache.clear();
		}
	}

	private int computeCacheSize() {

		final int memClass = ScreenUtil.getScreenWidth(PlayerConfig.context) / 6;

		return memClass;

	}

}
