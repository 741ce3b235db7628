/*
 * Runs audio playback as a background service that other parts of the app drive with broadcast
 * actions, playing items from a list copied from MyApplication's getCvlist on the shared
 * MyApplication.mediaPlayer. Each play request resets the player and prepares the item's downurl
 * asynchronously; the prepared listener then starts it, sets status to 3 and publishes the item,
 * position and duration through an UPDATE broadcast, the application object and a notification.
 * Reaching the last item broadcasts lastvoice, which this same receiver answers by requesting the
 * next page, and the handler appends that page to the shared list and re-sends LISTCHANGED. A
 * sleep timer thread counts down and broadcasts PAUSE, and a phone-state receiver pauses playback
 * during calls.
 */
package com.galmedex.mkl.voice.music;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.ListThread;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.JsonUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Offers no binding, so callers control it only through the broadcast actions registered in
 * onCreate.
 */
public class MusicPlayerService extends Service {
	
	// 媒体播放器
	public static MediaPlayer mPlayer;
	//  通知管理器
	public static NotificationManager manager;
	/**
	 * Static so other classes can read it; PLAY treats 1 as nothing prepared yet, 2 as paused and
	 * 3 as playing.
	 */
	public static int status = 1;
	Context context;

	// 音乐列表
	private List<HashMap> musicList = new ArrayList<HashMap>();

	// 当前播放的位置标记
	private int current = 0;
	/**
	 * Last seek target in milliseconds, computed by SEEK from a percentage.
	 */
	private int nowcurr = 0;

	/**
	 * Duration in milliseconds read from the player once prepared; SEEK scales its percentage by
	 * this value, so it is 0 until the first item is prepared.
	 */
	private int totalms = 0;
	private int playmode = 0;// 播放模式
	private int change = 0;

	private int isposition = 0; // 0：从头播放 1：跳转到上次的时间
	private int lposition = 0; // 上次的播放时间

	/**
	 * Chooses which MyNotiofation builder updataAllMusicInfo uses; set by maindestroy and cleared
	 * by mainstart.
	 */
	private boolean activityclose = false;

	private volatile boolean isset = false; // 用来标记是否开启线程
	private int closeIndex = -1;
	private volatile int remainTime = -1; // 剩余的时间，单位毫秒
	private volatile TimeCloseThread timeCloseThread; // 正在倒计时的线程
	// 10分钟 20分钟 30分钟 40分钟 50分钟 1小时 1小时半(90分钟) 2小时 2小时半(150分钟) 3小时（180分钟） 3小时半
	// 4小时
	// 单位:分钟
	private int[] closeTime = { 10, 20, 30, 40, 50, 60, 90, 120, 150, 180, 210, 240 };
	/**
	 * Used by the page-load handler to mark each newly loaded item with its isdown flag.
	 */
	private DbUtil dbutil;
	// 广播接收器
	private MyReciever mReceiver;
	private PhoneStatRec phoneStatRec;

	// 当前的音乐对象
	private HashMap nowplaymusic;

	/**
	 * One intent object is reused for every UPDATE broadcast, with its extras overwritten on each
	 * call.
	 */
	private Intent updataintent;

	// 更新当前播放的音乐的信息
	private void updataAllMusicInfo(HashMap adpmap) {
		// The broadcast is sent before nowplaymusic is touched, so with a null nowplaymusic the
		// UPDATE still goes out, but the put throws and the catch skips the application-state and
		// notification updates.
		try {
			if (updataintent == null) {
				updataintent = new Intent("com.voice.action.UPDATE");
			}
			updataintent.putExtra("status", status);
			updataintent.putExtra("music", nowplaymusic);
			updataintent.putExtra("position", current);
			updataintent.putExtra("totalms", totalms);
			sendBroadcast(updataintent);
			// The duration is stored in the item map as well, so the copy held by the application
			// carries it.
			nowplaymusic.put("totalms", totalms);
			MyApplication.getInstance().setCv(nowplaymusic);
			MyApplication.getInstance().getCvt().put("position", current);

			if (activityclose) {
				MyNotiofation.getNotifWithClose(this, MyApplication
						.getInstance().getCvt(), nowplaymusic, manager);
			} else {
				MyNotiofation.getNotif(this, MyApplication.getInstance()
						.getCvt(), nowplaymusic, manager);
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate() {
		try {
			System.out.println("MusicPlayerService服务onCreate");
			super.onCreate();
			mReceiver = new MyReciever(); // 广播接收器
			phoneStatRec = new PhoneStatRec();// 电话接听广播
			updataintent = new Intent("com.voice.action.UPDATE");
			context = this;
			// 通知管理器
			manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The service shares the application's player instance, so these listeners replace any
			// set earlier on that same object.
			mPlayer = MyApplication.mediaPlayer;

			// 音频播放完成时的事件监听器
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						// Auto-advance on completion happens only in mode 0; when the list state
						// is not 0, it also needs a next item, and that item must have vid 0 or
						// ishy must return 1.
						if (playmode == 0) {

							if (WebTools.show(
									MyApplication.getInstance().getCvt()
											.get("state")).equals("0")) {
								next();
							} else {
								if (current != musicList.size() - 1) {
									if (musicList.get(current + 1).get("vid")
											.equals("0")) {
										next();
									} else {
										if (ishy().equals("1")) {
											next();
										}
									}

								}
							}

						}

					} catch (Exception e) {
					}

				}
			});

			// 音频播放异常时的事件监听器
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					try {
						// Reports the failing item with a voiceerror request only in mode 0 and
						// when the list state is not 0; the item's typeid goes into the page type
						// and its id into the title.
						if (playmode == 0) {
							if (!WebTools
									.show(MyApplication.getInstance().getCvt()
											.get("state")).equals("0")) {
								Page pager = new Page();
								pager.setTypeId(WebTools.show(nowplaymusic
										.get("typeid")));
								pager.setTitle(WebTools.show(nowplaymusic
										.get("id")));
								new ListThread(myHandler, "voiceerror", pager)
										.start();
							}

						}

					} catch (Exception ex) {
					}
					// Returning false tells MediaPlayer the error was not handled, so it calls the
					// completion listener next and the same auto-advance rules apply.
					return false;
				}
			});

			// 音频准备时间监听
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						// isposition 0 starts from the beginning; 1 seeks to lposition before
						// starting, as set by the play(int) overload.
						if (isposition == 0) {
							mPlayer.start();
							status = 3;
							// Read after start so SEEK and the UPDATE broadcast both have the
							// prepared item's length.
							totalms = mPlayer.getDuration();
							updataAllMusicInfo(nowplaymusic);
						}
						if (isposition == 1) {
							mPlayer.seekTo(lposition);
							mPlayer.start();
							status = 3;
							totalms = mPlayer.getDuration();
							updataAllMusicInfo(nowplaymusic);
						}
					} catch (Exception ex) {
					}

				}
			});

			// 注册广播接收器
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.voice.action.LISTCHANGED");
			filter.addAction("com.voice.action.PLAY");
			filter.addAction("com.voice.action.PAUSE");
			filter.addAction("com.voice.action.PREVIOUS");
			filter.addAction("com.voice.action.NEXT");
			filter.addAction("com.voice.action.SEEK");
			filter.addAction("com.voice.action.STOP");
			filter.addAction("com.voice.action.JUMP");
			filter.addAction("com.voice.action.JUMP_TIME");
			filter.addAction("com.voice.action.JUMP_OTHER");
			filter.addAction("com.voice.action.UPDATE_ALL");
			filter.addAction("com.voice.action.FIND");
			filter.addAction("com.voice.action.NET_PLAY");
			filter.addAction("com.voice.action.PALY_MODE");
			filter.addAction("com.voice.action.STAR_THREA");
			filter.addAction("com.voice.action.CLOSE");
			filter.addAction("com.voice.action.maindestroy");
			filter.addAction("com.voice.action.mainstart");
			filter.addAction("com.voice.lastvoice");

			filter.addAction("com.voice.action.TIMECLOSE_CHANGE");
			filter.addAction("com.voice.action.TIMECLOSE_STOP");

			// On API 33 and above the control receiver is registered as not exported, so only
			// broadcasts from within the app reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mReceiver, filter);
			}

			IntentFilter filter1 = new IntentFilter();
			filter1.addAction("android.intent.action.PHONE_STATE");
			registerReceiver(phoneStatRec, filter1);

			// 缓存历史信息数据库
			dbutil = new DbUtil(this);

			// Created with no looper argument, so it binds to the thread running onCreate, and
			// ListThread results are handled there.
			myHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					// Only what 1 with non-empty json is handled: the voicelist items are appended
					// to the shared getCvlist, and the receiver later copies that list into
					// musicList when LISTCHANGED arrives.
					if (msg.what == 1) {
						System.out.println(" load data ");

						String result = WebTools.show(msg.getData().getString(
								"json"));
						if (!result.equals("")) {

							// Built before the append, with current taken from the cvt position so
							// playback keeps its place in the longer list.
							Intent changeintent = new Intent(
									"com.voice.action.LISTCHANGED");
							changeintent.putExtra("change", 0);
							changeintent.putExtra(
									"current",
									WebTools.paserInt(WebTools.show(MyApplication
											.getInstance().getCvt()
											.get("position"))));
							List<HashMap> tmplist = JsonUtil.getJsonListByKey(result,
									"voicelist");
							for (int i = 0; i < tmplist.size(); i++) {
								tmplist.get(i).put("isdown",
										dbutil.isDown(WebTools.show(tmplist.get(i).get("id"))));
								MyApplication.getInstance().getCvlist()
										.add(tmplist.get(i));
							}

							HashMap cvt = MyApplication.getInstance().getCvt();
							// 加载页面记录
							int pagenum = WebTools.paserInt(WebTools.show(cvt
									.get("pagenum")));
							// 下一页
							int nextpage = WebTools.paserInt(WebTools.show(cvt
									.get("nextpage")));
							// 总页数
							int totalpage = WebTools.paserInt(WebTools
									.show(cvt.get("totalpage")));

							// Advances both counters by one page; for example nextpage 3 with
							// totalpage 3 becomes 4, so the next lastVoiceLoadData call skips the
							// request.
							cvt.put("nextpage", nextpage + 1);
							cvt.put("pagenum", pagenum + 1);
							cvt.put("totalpage", totalpage);

							// 发送信号
							sendBroadcast(changeintent);
							sendBroadcast(new Intent("com.voice.lastvoiceloadfinish"));
						}
					}

				}
			};

		} catch (Exception ex) {
		}
	}

	private Handler myHandler;

	@Override
	public void onStart(Intent intent, int startId) {
		System.out.println("MusicPlayerService服务onStart");
		try {
			super.onStart(intent, startId);
			// Fetches the player again only when the static reference is null.
			if (mPlayer == null) {
				mPlayer = MyApplication.mediaPlayer;
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("MusicPlayerService服务onStartCommand");

		// Returns the base class's default start mode; start intents carry no commands here.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Drops foreground status and removes its notification, ignoring any failure.
	 */
	private void huifu() {

		try {
			stopForeground(true);
		} catch (Exception ex) {

		}

	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onDestroy() {
		try {
			isset = false; // 结束定时线程
			unregisterReceiver(mReceiver); // 注销广播接收器
			unregisterReceiver(phoneStatRec);
			// Removes all of this app's notifications, including the player notification built by
			// MyNotiofation.
			manager.cancelAll();
			super.onDestroy();
		} catch (Exception e) {
		}

	}

	private boolean isjump = false;

	// 播放音频
	private void play() {
		try {
			if (musicList != null && musicList.size() > 0) {
				isposition = 0;
				nowplaymusic = musicList.get(current);
				isjump = false;
				try {
					mPlayer.reset();
					mPlayer.setDataSource(WebTools
							.show(nowplaymusic.get("downurl")));
					// Preparation is asynchronous, so status and totalms change only later in
					// onPrepared.
					mPlayer.prepareAsync();
					// Checked right after preparing, so reaching the last item starts loading the
					// next page while it plays.
					islastvoice();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
		}
	}
	//时间 跳转
		private void play(int lposition) {
			try {
				if (musicList != null && musicList.size() > 0) {
					isposition = 1;
					this.lposition = lposition;
					nowplaymusic = musicList.get(current);
					isjump = false;
					try {
						mPlayer.reset();
						mPlayer.setDataSource(WebTools
								.show(nowplaymusic.get("downurl")));
						mPlayer.prepareAsync();
						islastvoice();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception ex) {
			}
		}

	/**
	 * The lastvoice broadcast is also in this service's own filter, which leads to
	 * lastVoiceLoadData.
	 */
	private void islastvoice() {
		try {
			if (current == musicList.size() - 1) {
				sendBroadcast(new Intent("com.voice.lastvoice"));
			}
		} catch (Exception ex) {
		}
	}

	// 上一个音频
	private void previous() {
		try {
			// Does nothing at index 0; the gating by vid and membership is done by the PREVIOUS
			// handler.
			if (musicList != null && musicList.size() > 0 && current != 0) {
				current--;
				play();
			}
		} catch (Exception ex) {
		}
	}

	// 下一个音频
	private void next() {
		try {
			if (musicList != null && musicList.size() > 0
					&& current != musicList.size() - 1) {
				current++;
				play();
			}
		} catch (Exception ex) {
		}

	}

	// 跳转到指定音频变量
	private void jump(int current) {
		try {
			if (musicList != null && musicList.size() > 0) {
				this.current = current;
				isjump = true;
				play();
			}
		} catch (Exception exx) {
		}

	}
	
	// 跳转到指定音频变量
	private void jump(int current,int lastposition) {
		try {
			if (musicList != null && musicList.size() > 0) {
				this.current = current;
				isjump = true;
				play(lastposition);
			}
		} catch (Exception exx) {
		}

	}

	// 判断是否为会员
	public String ishy() {
		try {
			if (!MyApplication.getInstance().getUser_2().getState()
					.equals("1")) {
				return "0";
			} else {
				return "1";
			}
		} catch (Exception ex) {
		}
		return "0";
	}

	// 加载下一页数据
	// 发送一个请求，取得网络数据
	public void lastVoiceLoadData() {
		try {
			if (!WebTools.show(MyApplication.getInstance().getCvt().get("state")).equals("0")) {
				HashMap cvt = MyApplication.getInstance().getCvt();
				Page pager = new Page();
				pager.setTypeId(WebTools.show(cvt.get("id")));
				pager.setOrdercolumn("1");

				int nextpage = WebTools.paserInt(WebTools.show(cvt.get("nextpage")));
				int totalpage = WebTools.paserInt(WebTools.show(cvt.get("totalpage")));

				if (nextpage <= totalpage) {
					pager.setPageNum(nextpage);
					new ListThread(myHandler, "voicelist", pager).start();
				}

			}
		} catch (Exception ex) {
		}
		
	}

	/**
	 * Runs at most one live countdown; each tick subtracts 1000 ms and broadcasts the remaining
	 * time, and once it reaches 0 the next tick clears the timer fields and sends PAUSE, which
	 * MyReciever handles.
	 */
	class TimeCloseThread extends Thread {
		public void run() {
			// Ticks once per second while isset is true and this is the current timer thread.
			// Clearing isset, here, by TIMECLOSE_STOP or at destroy, or starting a newer thread,
			// ends the loop within one tick.
			while (isset && timeCloseThread == this) {
				System.out.println("TimeCloseThread ");
				try {
					if (remainTime != -1 && remainTime > 0) {
						System.out.println("TimeCloseThread remainTime>0 ");
						remainTime -= 1000;

						Intent intent = new Intent();
						intent.putExtra("remainTime", remainTime);
						intent.setAction("com.voice.action.TIMECLOSE_TIMECHANGE");
						sendBroadcast(intent);
					} else {
						// 初始化一些变量
						isset = false;
						closeIndex = -1;
						remainTime = -1;
						Intent intent = new Intent();
						intent.setAction("com.voice.action.PAUSE");
						sendBroadcast(intent);
					}
					Thread.sleep(1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}

	private class MyReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if ("com.voice.action.PLAY".equals(intent.getAction())) {
					// The first PLAY, with status 1, prepares the current item; status 2 resumes;
					// status 3 toggles to pause and returns before the playing broadcasts.
					switch (status) {
					case 1:
						play();
						break;
					case 2:

						mPlayer.start();
						break;
					case 3:
						mPlayer.pause();
						sendBroadcast(new Intent("com.voice.ispause"));
						status = 2;
						updataAllMusicInfo(nowplaymusic);
						return;
					}
					// Runs after cases 1 and 2, so status is 3 once playback starts again.
					status = 3;
					updataAllMusicInfo(nowplaymusic);
					sendBroadcast(new Intent("com.voice.isplay"));

				}

				else if ("com.voice.action.PAUSE".equals(intent.getAction())) {
					mPlayer.pause();
					status = 2;

					// A fresh DbUtil on the receiver's context records history, and a failure
					// there does not stop the pause from being published.
					try {
						DbUtil dbUtil = new DbUtil(context);
						dbUtil.addUserHistory();

					} catch (Exception ex) {
					}

					updataAllMusicInfo(nowplaymusic);
					sendBroadcast(new Intent("com.voice.ispause"));

				}

				else if ("com.voice.action.STOP".equals(intent.getAction())) {
					// Releases the shared application player, then ends the service.
					mPlayer.stop();
					mPlayer.release();

					stopSelf();
				}

				else if ("com.voice.action.PREVIOUS".equals(intent.getAction())) { // 上一个
					// With list state 0 any previous item may play; otherwise the previous item
					// needs vid 0 or ishy must return 1.
					if (WebTools.show(
							MyApplication.getInstance().getCvt().get("state"))
							.equals("0")) {

						previous();
						// Set right after the call, before preparation finishes; onPrepared sets
						// it again once playback starts.
						status = 3;

					} else {

						if (current != 0) {
							if (musicList.get(current - 1).get("vid")
									.equals("0")) {

								previous();
								status = 3;
							} else {

								if (ishy().equals("1")) {

									previous();
									status = 3;

								}
							}

						}
					}

				} else if ("com.voice.action.NEXT".equals(intent.getAction())) { // 下一个

					// Same gating as PREVIOUS, checked against the item after current.
					if (WebTools.show(
							MyApplication.getInstance().getCvt().get("state"))
							.equals("0")) {

						next();
						status = 3;

					} else {

						if (current != musicList.size() - 1) {
							if (musicList.get(current + 1).get("vid")
									.equals("0")) {
								next();
								status = 3;
							} else {

								if (ishy().equals("1")) {
									next();
									status = 3;

								}
							}

						}
					}

				}

				else if ("com.voice.action.JUMP".equals(intent.getAction())) { // 跳转到指定音频

					change = 0;
					int tmpposition = intent.getIntExtra("position", 0);
					// Negative positions are ignored; a missing extra defaults to index 0.
					if (tmpposition >= 0) {
						jump(tmpposition);
					}

				} else if ("com.voice.action.JUMP_TIME".equals(intent
						.getAction())) { // 跳转到指定音频

					change = 0;
					int tmpposition = intent.getIntExtra("position", 0);
					// lastposition is a time in milliseconds that onPrepared seeks to, not a list
					// index.
					int tmplastposition = intent.getIntExtra("lastposition", 0); 
					if (tmpposition >= 0) {
						jump(tmpposition,tmplastposition);
					}

				}

				else if ("com.voice.action.SEEK".equals(intent.getAction())) { // 跳转

					try {
						// seekcurr is a percentage of the duration, for example 25 of 200000 ms
						// gives 50000 ms; a paused player is restarted there without status
						// changing.
						nowcurr = (intent.getIntExtra("seekcurr", 0) * totalms / 100);
						mPlayer.seekTo(nowcurr);
						if (status == 2) {
							mPlayer.start();
						}

					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				else if ("com.voice.action.UPDATE_ALL".equals(intent
						.getAction())) {
					updataAllMusicInfo(nowplaymusic);
				}

				else if ("com.voice.action.PALY_MODE".equals(intent
						.getAction())) {
					// A missing extra gives -1; any mode other than 0 turns off auto-advance on
					// completion and error reporting.
					playmode = intent.getIntExtra("play_mode", -1);
				}

				else if ("com.voice.action.LISTCHANGED"
						.equals(intent.getAction())) {
					change = intent.getIntExtra("change", 0);
					current = intent.getIntExtra("current", 0);
					// Replaces the service's copy with the current contents of getCvlist, so items
					// appended later do not play until the next LISTCHANGED.
					musicList.clear();
					for (int i = 0; i < MyApplication.getInstance().getCvlist()
							.size(); i++) {

						musicList.add(MyApplication.getInstance().getCvlist()
								.get(i));

					}
				}

				else if (intent.getAction().equals("com.voice.action.CLOSE")) {

					// History is saved only when the shared player is playing at that moment.
					if (MyApplication.mediaPlayer != null
							&& MyApplication.mediaPlayer.isPlaying()) {
						try {
							DbUtil dbUtil = new DbUtil(context);
							dbUtil.addUserHistory();

						} catch (Exception ex) {
						}
					}
					stopSelf();
					// Ends the whole app process right after stopping the service.
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(10);

				} else if (intent.getAction().equals("com.voice.action.maindestroy")) {

					// Later updates also use the variant with a close control, and the
					// notification is rebuilt now with the current item.
					activityclose = true;
					MyNotiofation.getNotifWithClose(MusicPlayerService.this,
							MyApplication.getInstance().getCvt(), nowplaymusic,
							manager);
				} else if (intent.getAction().equals("com.voice.action.mainstart")) {
					System.out
							.println("**************************************************************************************com.voice.action.mainstart");
					activityclose = false;
					updataAllMusicInfo(nowplaymusic);
				}

				else if (intent.getAction().equals("com.voice.lastvoice")) {
					lastVoiceLoadData();
				}

				else if ("com.voice.action.TIMECLOSE_CHANGE".equals(intent.getAction())) {
					// Indexes closeTime, so 2 gives 30 minutes, or 1800000 ms, about 1800
					// one-second ticks; an index outside 0 to 11 throws after closeIndex is
					// stored, leaving remainTime and the timer as they were.
					closeIndex = intent.getIntExtra("closeIndex", 0);
					// 时间单位是分钟，转换成毫秒
					remainTime = closeTime[closeIndex] * 60000;
					// Only one timer thread runs at a time. A later TIMECLOSE_CHANGE just
					// overwrites remainTime, and the running thread counts down from the new
					// value; a thread left from before a TIMECLOSE_STOP ends.
					if (!isset) {
						isset = true;
						timeCloseThread = new TimeCloseThread();
						timeCloseThread.start();
					}

				} else if ("com.voice.action.TIMECLOSE_STOP".equals(intent.getAction())) {

					// Clearing isset stops the running thread at its next check, and the reset
					// fields make a later TIMECLOSE_CHANGE start a fresh thread.
					isset = false;
					closeIndex = -1;
					remainTime = -1;
				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Registered for PHONE_STATE in onCreate; it reads the call state from TelephonyManager
	 * instead of the intent's extras.
	 */
	public class PhoneStatRec extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// 获取系统电话管理器服务对象
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);
				// Ringing and off-hook pause and publish state 2. Idle does nothing, so playback
				// is never resumed after a call.
				switch (telephonyManager.getCallState()) {
				case TelephonyManager.CALL_STATE_RINGING: // 响铃
					if (mPlayer != null && mPlayer.isPlaying()) {
						mPlayer.pause();
						status = 2;
						updataAllMusicInfo(nowplaymusic);
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE: // 挂机
					if (mPlayer != null) {
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK: // 接听
					if (mPlayer != null && mPlayer.isPlaying()) {
						mPlayer.pause();
						status = 2;
						updataAllMusicInfo(nowplaymusic);
					}
					break;

				}
			} catch (Exception ex) {
			}

		}
	}

}
