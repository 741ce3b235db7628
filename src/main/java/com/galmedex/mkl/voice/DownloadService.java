/*
 * Runs a background download queue for Voice records. Broadcasts caught by the inner receiver load
 * records from the database, start or pause downloading, or swap in the application's list. Each
 * queued Voice is handed to a pool of three worker threads through a handler on its own looper
 * thread. A worker sizes the target file under the app's data folder on external storage, requests
 * the remaining byte range and writes from the saved offset, storing the byte count and percentage
 * after each chunk. Progress and completion messages go to a main-thread handler that rebroadcasts
 * them, while workers read the static MyApplication.isdown flag to stop between chunks.
 */
package com.galmedex.mkl.voice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.vo.Voice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

public class DownloadService extends Service {
	/**
	 * Built with no looper argument inside onCreate, so it runs on the main thread and turns
	 * worker messages into broadcasts.
	 */
	private Handler mHandler;
	/**
	 * Filled by begindownload and initDownList, and each add is paired with one downHandler
	 * message so that one worker takes one Voice from the head.
	 */
	private LinkedBlockingDeque<Voice> mTasks; // 任务队列
	/**
	 * Pool threads add and remove ids concurrently, hence the synchronized set.
	 */
	private Set<String> mRunning; // 正在下载的任务id
	private ExecutorService mThreadPool; // 线程池
	/**
	 * Read only when the pool is built in onCreate, so changing it later has no effect.
	 */
	private int threadCount = 3; // 为线程池指定默认线程数量
	private DbUtil dbutil;
	/**
	 * Mirrored to MyApplication after each change; scans for duplicate ids run while holding this
	 * list's lock.
	 */
	private List<Voice> downloadlist;
	private MyReciever mReceiver;
	/**
	 * Runs on a dedicated HandlerThread; the message content is ignored, and each message submits
	 * exactly one runnable to the pool.
	 */
	private Handler downHandler;

	@Override
	public void onCreate() {
		try {
			System.out.println("DownloadService服务onCreate");
			super.onCreate();
			mReceiver = new MyReciever();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.voice.action.DOWNLOADFILE_CHANGE");
			filter.addAction("com.voice.action.DOWNLOAD_BEGIN");
			filter.addAction("com.voice.action.DOWNLOAD_STOP");
			filter.addAction("com.voice.action.DOWNLOAD_DEL");
			registerReceiver(mReceiver, filter);
			mTasks = new LinkedBlockingDeque<Voice>();
			mRunning = Collections.synchronizedSet(new HashSet<String>());
			mThreadPool = Executors.newFixedThreadPool(threadCount);
			downloadlist = Collections.synchronizedList(new ArrayList<Voice>());
			dbutil = new DbUtil(DownloadService.this);
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						Bundle b = msg.getData();
						float progress = b.getFloat("progress");
						String id = b.getString("id");
						// 发送广播进行通知
						Intent intent = new Intent(
								"com.voice.action.DOWNLOADLIST_CHANGE");
						// 封装downfile
						intent.putExtra("id", id);
						intent.putExtra("progress", progress);
						// 发送广播
						sendBroadcast(intent);
					}
					// The flag is cleared only once no Voice is left in the list, so finishing one
					// of several keeps the queue marked as downloading.
					if (msg.what == 1) {
						// 队列下完即不在下载中
						if (downloadlist.isEmpty())
							MyApplication.isdown = false;
						Intent intent = new Intent(
								"com.voice.action.DOWNLOAD_FINISH");
						// 发送广播
						sendBroadcast(intent);
					}
				}
			};
			HandlerThread handlerThread = new HandlerThread(
					"com.galmedex.mkl.voice.downservicethread");
			handlerThread.start();
			downHandler = new Handler(handlerThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					mThreadPool.execute(new Runnable() {
						public void run() {
							if (mTasks != null && mTasks.size() > 0) {
								Voice voice = null;
								boolean running = false;
								try {
									// If another worker emptied the deque after the size check,
									// removeFirst throws; the outer catch absorbs it, and since
									// running is still false, nothing is removed from mRunning.
									voice = mTasks.removeFirst(); // 取出任务
									// A Voice taken while paused is dropped rather than put back;
									// begindownload requeues the whole list later.
									if (!MyApplication.isdown)
										return;
									// A task still being downloaded by another thread (a begin that
									// came before that thread saw the pause) is not started twice.
									running = mRunning.add(voice.getId());
									// Set.add returns false when the id is already present.
									if (!running)
										return;
									// The stored completed size is the resume offset for both the
									// Range header and the file seek.
									int downloaded = voice.getCompeleteSize();
									String filedirpath = MyApplication.TAG
											+ File.separator + "data"
											+ File.separator + voice.getName();
									File filedir = new File(
											Environment
													.getExternalStorageDirectory(),
											filedirpath);
									File datadir = new File(
											Environment
													.getExternalStorageDirectory(),
											MyApplication.TAG
													+ File.separator + "data");
									// Canonical paths resolve ".." and links, so a name like
									// "../x" gives ".../x", which does not start with ".../data/",
									// and the task is skipped.
									if (!isInsideDir(datadir, filedir))
										return;
									if (!filedir.exists()) {
										filedir.mkdirs();
									}
									String savefilepath = MyApplication.TAG
											+ File.separator + "data"
											+ File.separator + voice.getName()
											+ File.separator + voice.getTitle();
									// The same containment check for the title inside this Voice's
									// folder.
									if (!isInsideDir(filedir, new File(
											Environment
													.getExternalStorageDirectory(),
											savefilepath)))
										return;
									// 创建要下载的文件对象
									File saveFile = null;
									int fileSize = 0;
									try {
										// 得到要下载的文件大小
										URL url = new URL(voice.getDownurl());
										// 打开url
										HttpURLConnection conn = (HttpURLConnection) url
												.openConnection();
										// 设置连接超时时间为5秒
										conn.setConnectTimeout(5000);
										// 设置请求方式
										conn.setRequestMethod("GET");
										// getContentLength gives -1 when the length is unknown, in
										// which case no file is created and the check below
										// returns.
										fileSize = conn.getContentLength();
										if (fileSize > 0) {
											saveFile = new File(
													Environment
															.getExternalStorageDirectory(),
													savefilepath);
											if (!saveFile.exists()) {
												saveFile.createNewFile();
											}
											RandomAccessFile raf = new RandomAccessFile(
													saveFile, "rwd");
											// Preallocating to the full length lets later writes
											// land at any offset, and an existing partial file of
											// the same size keeps its bytes.
											raf.setLength(fileSize);
											// 关闭资源
											raf.close();
											conn.disconnect();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

									// Covers both an unknown length and any exception while
									// probing.
									if (fileSize <= 0)
										return;

									// Already complete, for example 10000 of 10000 bytes: the
									// record is marked "2" and finished without opening a second
									// connection.
									if (downloaded >= fileSize) {
										// The record's download url is overwritten with the local
										// absolute path before the state is saved.
										voice.setDownurl(saveFile
												.getAbsolutePath());
										dbutil.editDownVoiceState(voice, "2");
										// Removed before the message is sent, so the main-thread
										// handler can see an empty list and clear isdown.
										downloadlist.remove(voice);
										MyApplication.getInstance()
												.setDownloadlist(downloadlist);
										Message msg = new Message();
										Bundle b = new Bundle();
										b.putString("typeid", voice.getTypeid());
										msg.setData(b);
										msg.what = 1;
										mHandler.sendMessage(msg);
										return;
									}

									HttpURLConnection conn = null;
									RandomAccessFile raf = null;
									InputStream is = null;
									try {
										URL url = new URL(
												voice.getDownurl());
										// 打开url
										conn = (HttpURLConnection) url
												.openConnection();
										// 设置连接超时时间为5秒
										conn.setConnectTimeout(5000);
										// 设置请求方式
										conn.setRequestMethod("GET");
										// 设置下载位置
										System.out.println("bytes="
												+ downloaded + "-"
												+ fileSize);
										// Requests from the saved offset, for example downloaded
										// 4096 and fileSize 10000 give "bytes=4096-10000".
										conn.setRequestProperty("Range",
												"bytes=" + downloaded + "-"
														+ fileSize);
										raf = new RandomAccessFile(
												saveFile, "rwd");
										// Seeking to the offset appends after the part already on
										// disk instead of overwriting it.
										raf.seek(downloaded);
										is = conn.getInputStream();
										byte[] buffer = new byte[4096];
										int length = -1;
										while ((length = is.read(buffer)) != -1) {
											// 写入到文件中
											raf.write(buffer, 0, length);
											downloaded += length;
											// For example 5000 of 10000 bytes gives 50.0, which is
											// stored in the database as the int 50.
											final float progress = downloaded
													/ (float) fileSize
													* 100f;
											// Saved after every chunk of up to 4096 bytes, so a
											// later resume starts right after the last chunk
											// written.
											dbutil.editDownVoiceSize(voice,
													downloaded, (int) progress);
											Message msg = new Message();
											Bundle b = new Bundle();
											b.putFloat("progress", progress);
											b.putString("id", voice.getId());
											msg.setData(b);
											msg.what = 0;
											mHandler.sendMessage(msg);
											// Checked only after the chunk is written and
											// recorded, so the saved offset always matches the
											// file contents.
											if (!MyApplication.isdown)
												break;
										}
										// 只有读到流末尾才判断是否下载完成
										if (length == -1 && downloaded >= fileSize) {
											voice.setDownurl(saveFile
													.getAbsolutePath());
											dbutil.editDownVoiceState(
													voice, "2");
											downloadlist.remove(voice);
											MyApplication.getInstance()
													.setDownloadlist(
															downloadlist);
											Message msg = new Message();
											Bundle b = new Bundle();
											b.putString("typeid", voice.getTypeid());
											msg.setData(b);
											msg.what = 1;
											mHandler.sendMessage(msg);
										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										// 关闭资源
										try {
											if (is != null)
												is.close();
											if (raf != null)
												raf.close();
											if (conn != null)
												conn.disconnect();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} catch (Exception e) {
									// 线程异常
									e.printStackTrace();
								} finally {
									// Only the worker whose add succeeded removes the id; a
									// rejected duplicate leaves the other worker's entry in place.
									if (running)
										mRunning.remove(voice.getId());
								}
							}
						}
					});
				}
			};
		} catch (Exception e) {
		}
	}

	/**
	 * The appended separator keeps a sibling such as "/sd/app/data2/x" from matching
	 * "/sd/app/data", and the directory itself does not count as inside.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/*
	 * 在服务启动后调用该方法
	 */
	public void onStart(Intent intent, int startId) {
		try {
			System.out.println("DownloadService服务onStart");
			super.onStart(intent, startId);
			// Each start command reloads in-progress records into the list without queueing them
			// or changing isdown.
			initDowningList();
		} catch (Exception e) {
		}
	}

	/* 初始化正在下载列表 */
	private void initDowningList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Voice> downinglist = dbutil.getDowningVoice();
					if (downinglist != null) {
						for (Voice voice : downinglist) {
							boolean iscontiue = false;
							synchronized (downloadlist) {
								// Linear scan by id under the list lock, so initDownList running
								// at the same time cannot insert the same id twice.
								for (int i = 0; i < downloadlist.size(); i++) {
									if (downloadlist.get(i).getId()
											.equals(voice.getId())) {
										iscontiue = true;
									}
								}
								if (iscontiue == false) {
									downloadlist.add(voice);
								}
							}
						}
						MyApplication.getInstance().setDownloadlist(
								downloadlist);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/* 初始化等待队伍 */
	private void initDownList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Voice> downlist = dbutil.getDownVoice();
					if (downlist != null) {
						for (Voice voice : downlist) {
							// Each loaded record is marked "1" before it is listed, whether or not
							// it is already present.
							dbutil.editDownVoiceState(voice, "1");
							boolean iscontiue = false;
							synchronized (downloadlist) {
								for (int i = 0; i < downloadlist.size(); i++) {
									if (downloadlist.get(i).getId()
											.equals(voice.getId())) {
										iscontiue = true;
									}
								}
								if (iscontiue == false) {
									downloadlist.add(voice);
									// 下载中只排入新任务，正在下载的不再重复排队
									if (MyApplication.isdown) {
										mTasks.add(voice);
										downHandler.sendEmptyMessage(0);
									}
								}
							}
						}
						MyApplication.getInstance().setDownloadlist(
								downloadlist);
					}
					// When paused, begindownload sets the flag and queues the whole list, new
					// entries included; when already downloading, only the new entries were queued
					// above.
					if (!MyApplication.isdown)
						begindownload();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/* 开始下载 */
	private void begindownload() {
		try {
			MyApplication.isdown = true;
			// One task and one handler message per entry, so N entries give N runnables; entries a
			// worker already holds are rejected by the mRunning check.
			synchronized (downloadlist) {
				for (int i = 0; i < downloadlist.size(); i++) {
					mTasks.add(downloadlist.get(i));
					downHandler.sendEmptyMessage(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 暂停下载 */
	private void stopdownload() {
		try {
			// Queued tasks are dropped, and running workers stop after their current chunk once
			// they see the cleared flag.
			mTasks.clear();
			MyApplication.isdown = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 重置下载列表 */
	private void resetdownlist() {
		try {
			// Replaces the reference, so later locking and scans use the application's list
			// object.
			downloadlist = MyApplication.getInstance().getDownloadlist();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		System.out.println("DownloadService服务onDestroy");
		unregisterReceiver(mReceiver);
		// Shutdown lets running workers finish, and quitting the looper stops further submissions.
		mThreadPool.shutdown();
		downHandler.getLooper().quit();
		super.onDestroy();
	}

	/**
	 * onReceive runs on the main thread; each action is tested separately and starts its own
	 * handler.
	 */
	private class MyReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.voice.action.DOWNLOADFILE_CHANGE".equals(intent.getAction())) {
				initDownList();
			}
			if ("com.voice.action.DOWNLOAD_BEGIN".equals(intent.getAction())) {
				begindownload();
			}
			if ("com.voice.action.DOWNLOAD_STOP".equals(intent.getAction())) {
				stopdownload();
			}
			if ("com.voice.action.DOWNLOAD_DEL".equals(intent.getAction())) {
				resetdownlist();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

}
