/*
 * Loads bitmaps for ImageViews through one shared loader. loadImage queues a task, and a
 * background looper thread hands one queued task to a fixed thread pool for each message it
 * receives. The pool task reads the image from a folder on external storage, or downloads it and
 * saves it there. It then puts the bitmap in an in-memory LRU cache sized to an eighth of the
 * maximum heap and posts it to a handler bound to the thread of the first loadImage call. Two
 * semaphores coordinate the threads: one holds addTask until the looper's handler exists, and one,
 * starting at the thread count, limits how far the looper dispatches ahead of finished tasks.
 */
package com.galmedex.mkl.voice.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.http.HttpUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class ImageLoader {
	private static ImageLoader mInstance;
	/**
	 * Relative folder under external storage; both the disk lookup and the save after download
	 * build their File from it.
	 */
	private String cachename=MyApplication.TAG+File.separator+"piccache";
	// 图片缓存的核心对象
	private LruCache<String, Bitmap> mLruCache;
	// 线程池
	private ExecutorService mThreadPool;
	private int mThreadCount = 1;
	// 队列的调度方式
	private Type mType = Type.LIFO;

	private Thread mPoolThread;
	// 运行在UI线程的handler，用于给ImageView设置图片
	private Handler mHandler;
	/**
	 * Bound to mPoolThread's looper, so it stays null until that thread has run; addTask waits on
	 * mSemaphore for that reason.
	 */
	private Handler mPoolThreadHander;
	// 任务队列
	private LinkedList<Runnable> mTasks;
	// 引入一个值为0的信号量，mPoolThreadHander初始化完成后才释放，防止其未初始化完成
	private volatile Semaphore mSemaphore = new Semaphore(0);
	// 引入一个值为线程池里可用的线程数量的信号量
	private volatile Semaphore mPoolSemaphore;

	public enum Type {
		FIFO, LIFO;
	}

	private ImageLoader(int threadCount, Type type) {
		init(threadCount, type);
	}

	/**
	 * Only the first call creates the instance, with one thread and LIFO order; later calls to
	 * either overload return that same object.
	 */
	public static ImageLoader getInstance() {
		if (mInstance == null) {
			synchronized (ImageLoader.class) {
				if (mInstance == null) {
					mInstance = new ImageLoader(1, Type.LIFO);
				}
			}
		}
		return mInstance;
	}

	/**
	 * 初始化
	 */
	private void init(int threadCount, Type type) {
		// 后台轮询线程
		mPoolThread = new Thread() {
			@Override
			public void run() {
				// The looper must be prepared before the Handler is built so the handler attaches
				// to this thread's queue.
				Looper.prepare();
				mPoolThreadHander = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// 线程池取出一个进行执行
						mThreadPool.execute(getTask());
						try {
							mPoolSemaphore.acquire();
						} catch (InterruptedException e) {
						}
					}
				};
				// 释放一个信号量
				mSemaphore.release();
				// loop() blocks for the thread's whole life; the release just above it wakes any
				// addTask waiting for the handler.
				Looper.loop();
			}
		};
		mPoolThread.start();
		// 获取我们应用的最大可用内存
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// Cache limit in bytes, matching sizeOf; e.g. a 64 MB max heap gives 8388608 bytes.
		int cacheMemory = maxMemory / 8;
		mLruCache = new LruCache<String, Bitmap>(cacheMemory) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts bytes rather than entries; e.g. a 100x100 RGB_565 bitmap is 200 bytes per
				// row times 100 = 20000.
				return value.getRowBytes() * value.getHeight();
			}
		};
		// 创建线程池
		mThreadPool = Executors.newFixedThreadPool(threadCount);
		mPoolSemaphore = new Semaphore(threadCount);
		mTasks = new LinkedList<Runnable>();
		// A null type falls back to LIFO, which serves the newest request first.
		mType = type == null ? Type.LIFO : type;
	}

	/**
	 * 加载图片
	 */
	public void loadImage(final String path, final ImageView imageView) {
		// Created lazily, so it binds to the looper of whichever thread first calls loadImage.
		if (mHandler == null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						ImgBeanHolder holder = (ImgBeanHolder) msg.obj;
						ImageView imageview = holder.imageView;
						Bitmap bm = holder.bitmap;
						String path = holder.path;
						// Views can be reused for other paths, so a bitmap is set only if the
						// view's tag still names this path; a null tag throws and the catch skips
						// the update.
						if (imageview.getTag().toString().equals(path)) {
							imageview.setImageBitmap(bm);
						}	
			
					} catch (Exception e) {
					}
				}
			};
		}
		// 加入任务队列
		addTask(new Runnable() {
			@Override
			public void run() {
				try {
					// 加载图片
					Bitmap bm = decodeSampledBitmapFromResource(path);
					// 把图片加入到缓存
					addBitmapToLruCache(path, bm);

					ImgBeanHolder holder = new ImgBeanHolder();
					// Reads back from the cache rather than using bm, so if an entry for this path
					// already existed, that earlier bitmap is shown; a failed decode gives null
					// here.
					holder.bitmap = getBitmapFromLruCache(path);
					holder.imageView = imageView;
					holder.path = path;
					Message msg = Message.obtain();
					msg.obj = holder;
					mHandler.sendMessage(msg);

					// Gives back the permit the looper's handler took when it dispatched this
					// task.
					mPoolSemaphore.release();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 根据path在缓存中获取bitmap
	 */
	Bitmap getBitmapFromLruCache(String key) {
		try {
			return mLruCache.get(key);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 往缓存中存入bitmap
	 */
	void addBitmapToLruCache(String path, Bitmap bm) {
		try {
			// Keeps the first bitmap stored for a path; later ones and nulls are not stored.
			if (getBitmapFromLruCache(path) == null) {
				if (bm != null)
					mLruCache.put(path, bm);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 先从本地缓存目录读取图片，没有则从网络下载并存入本地
	 */
	Bitmap decodeSampledBitmapFromResource(String path) {
		try {
			File cacheDir = new File(Environment.getExternalStorageDirectory(),cachename);
			if (cacheDir.exists()) {
				// The file name is the text after the last slash, e.g. "img/a/b.jpg" gives
				// "b.jpg", so different paths ending in the same name share one file.
				String name = path.substring(path.lastIndexOf("/") + 1);
				File files[] = cacheDir.listFiles();
				int i = 0;
				for (; i < files.length; i++) {
					if (name.equals(files[i].getName())) {
						break;
					}

				}
				// i reaching files.length means no match, and control falls through to the
				// download.
				if (i < files.length) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
					options.inInputShareable = true;
					Bitmap bm = null;
					try {
						bm = BitmapFactory.decodeFile(cacheDir.getAbsolutePath()
								+ File.separator + name, options);
					} catch (OutOfMemoryError e) {
						try {
							// Sample size 2 halves each side, e.g. 2000x1000 decodes as 1000x500,
							// a quarter of the memory.
							options.inSampleSize = 2;

							bm = BitmapFactory.decodeFile(cacheDir.getAbsolutePath()
									+ File.separator + name, options);
						} catch (OutOfMemoryError e1) {

							Log.i(MyApplication.TAG, ">>>>>>>>>>>OutOfMemoryError>>>>>>>>>>");
						}
					}
					// A file found on disk is returned even when both decodes gave null; the
					// download step is not tried then.
					return bm;
				}
			}
		} catch (Exception e) {
			Log.i(MyApplication.TAG, ">>>>>>>>>>>loadloacalpicerror>>>>>>>>>>");
		}
		try {
			// Reached when the folder is missing, the name is not found, or the local step threw.
			InputStream is = HttpUtil.getStreamFromURL(path);

			if (is != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				Bitmap bm = null;
				try {
					bm = BitmapFactory.decodeStream(is, null, options);
				} catch (OutOfMemoryError e) {
					// The first decode already consumed the stream, so the retry needs a new one
					// from the same URL.
					options.inSampleSize = 2;
					// 第一次解码已读过流，重新取一次
					is.close();
					is = HttpUtil.getStreamFromURL(path);
					try {
						bm = BitmapFactory.decodeStream(is, null, options);
					} catch (OutOfMemoryError e1) {
						Log.i(MyApplication.TAG, ">>>>>>>>>>>OutOfMemoryError>>>>>>>>>>");
					}
				}
				if (is != null)
					is.close();
				// 解码失败时不留下空的缓存文件，下次重新下载
				if (bm == null)
					return null;
				File cacheDir = new File(Environment.getExternalStorageDirectory(),cachename);
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}
				// The bitmap is re-encoded as JPEG at quality 100 under the path's file name,
				// overwriting any file of that name.
				File cacheFile = new File(cacheDir, path.substring(path.lastIndexOf("/") + 1));
				if (!cacheFile.exists())
					try {
						cacheFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				try {
					FileOutputStream fos = new FileOutputStream(cacheFile);
					bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return bm;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Synchronized with getTask on the instance, so queue changes do not interleave.
	 */
	private synchronized void addTask(Runnable runnable) {
		try {
			// 请求信号量，防止mPoolThreadHander为null
			if (mPoolThreadHander == null)
				mSemaphore.acquire();
		} catch (InterruptedException e) {
		}
		mTasks.add(runnable);
		mPoolThreadHander.sendEmptyMessage(0x110);
	}

	/**
	 * FIFO takes the oldest request and LIFO the newest.
	 */
	private synchronized Runnable getTask() {
		if (mType == Type.FIFO) {
			return mTasks.removeFirst();
		} else if (mType == Type.LIFO) {
			return mTasks.removeLast();
		}
		return null;
	}

	/**
	 * Carries the bitmap, its target view and the requested path to the view-updating handler.
	 */
	private class ImgBeanHolder {
		Bitmap bitmap;
		ImageView imageView;
		String path;
	}

	private class ImageSize {
		int width;
		int height;
	}

	/**
	 * threadCount and type take effect only if this call creates the instance.
	 */
	public static ImageLoader getInstance(int threadCount, Type type) {

		if (mInstance == null) {
			synchronized (ImageLoader.class) {
				if (mInstance == null) {
					mInstance = new ImageLoader(threadCount, type);
				}
			}
		}
		return mInstance;
	}
}
