/*
 * Drives the whole app under Robolectric through the Host helper to check the features around the
 * player: the sleep timer, the bottom player bar after a process restart, previous and next with
 * the VIP rule, the notification's buttons and close button, and pausing on phone state. Each test
 * calls Host.start. play() then launches the home screen, opens a book and starts a chapter, and
 * waitChapter blocks until the shared MyApplication.mediaPlayer is playing that chapter. The main
 * field holds the current launcher activity, which bar and the bar button taps read and restart
 * replaces to simulate a new process. Listening history is read back from the database through
 * DbUtil.
 */
package com.galmedex.mkl.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.music.MusicPlayerService;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.vo.UserHistory;
import com.galmedex.mkl.voice.vo.Voice;
import com.galmedex.mkl.voice.vo.Voicetype;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Sleep timer, bottom player bar, notification, phone call. */
@RunWith(RobolectricTestRunner.class)
public class PlayerBarJobsTest {
	/**
	 * Launcher activity of the current simulated process; play and restart set it, and bar and the
	 * bar button taps read it.
	 */
	private Activity main;

	/** Starts the app, opens the book from the home page and plays chapter zj from its list. */
	private ViewActivity play(String book, final int zj) throws Exception {
		main = Host.launch();
		final ViewGroup home = (ViewGroup) main.findViewById(R.id.maintjll);
		Host.waitFor(() -> home.getChildCount() > 0);
		Host.tap(home, book);
		ViewActivity view = Host.next(main);
		final ListView list = (ListView) view.findViewById(R.id.voiceList);
		// The chapter list loads asynchronously, so the test waits until it has more than zj rows
		// before clicking position zj, which is then expected to play chapter zj.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > zj);
		list.performItemClick(null, zj, 0);
		waitChapter(zj);
		return view;
	}

	/**
	 * Waits until the shared player is playing and the current chapter map's title equals the
	 * zero-padded label, so zj 3 must match 第003集; every chapter change in these tests goes
	 * through it to avoid racing the service.
	 */
	private static void waitChapter(int zj) throws Exception {
		final String title = String.format("第%03d集", zj);
		Host.waitFor(() -> MyApplication.mediaPlayer.isPlaying() && MyApplication.getInstance().getCv() != null
				&& title.equals(MyApplication.getInstance().getCv().get("title")));
	}

	private String bar() {
		return Host.texts(main.findViewById(R.id.bottomView));
	}

	/**
	 * Fails unless exactly one notification is posted, then inflates its RemoteViews content so
	 * the tests can read its text and click its buttons as ordinary views.
	 */
	private static View notif() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0).contentView.apply(RuntimeEnvironment.getApplication(), null);
	}

	private static String notifText() {
		return ((TextView) notif().findViewById(R.id.no_musicname)).getText().toString();
	}

	/**
	 * Clicks a notification button by id, then lets Host idle 100 ms so the service has reacted
	 * before the caller asserts.
	 */
	private static void press(int id) throws Exception {
		notif().findViewById(id).performClick();
		Host.idle(100);
	}

	/**
	 * Reads the history table fresh on each call; the tests treat index 0 as the newest entry.
	 */
	private static List<UserHistory> history() {
		return new DbUtil(RuntimeEnvironment.getApplication()).getUserHistoryList();
	}

	/** The process ends: the screen and the service go, a new process starts the launcher again. */
	private void restart() throws Exception {
		// Runs the activity's and the service's destroy callbacks directly before Host.start and a
		// new launch, so the bar after the relaunch can only show what was kept in storage.
		new Instrumentation().callActivityOnDestroy(main);
		Host.service(MusicPlayerService.class).onDestroy();
		Host.start();
		main = Host.launch();
	}

	@Test
	public void sleepTimerCountsDownPausesAtZeroAndCancels() throws Exception {
		Host.start();
		ViewActivity view = play("青云修仙录", 2);
		view.findViewById(R.id.btn_clock).performClick();
		TimeCloseActivity timer = Host.next(view);
		final TextView left = (TextView) timer.findViewById(R.id.timesettxt);
		ViewGroup cells = (ViewGroup) timer.findViewById(R.id.timeclosell);
		// Choosing 1.5 hours starts the countdown; the label shows hours, minutes and seconds, so
		// during its first ten seconds it starts with 01:29:5.
		Host.tap(cells, "1.5小时");
		Host.waitFor(() -> left.getText().toString().startsWith("01:29:5"));
		// Cancelling resets the label to ----; reading it again after 1.5 s proves the countdown
		// stopped instead of the label being reset only once.
		Host.tap(timer.getWindow().getDecorView(), "取消定时");
		assertEquals("----", left.getText().toString());
		Host.idle(100);
		String shown = left.getText().toString();
		Thread.sleep(1500);
		Host.idle(100);
		assertEquals(shown, left.getText().toString());
		Host.tap(cells, "10分钟");
		Host.waitFor(() -> left.getText().toString().startsWith("09:5"));
		// 十分钟不等：把服务线程的剩余时间拨到两秒
		Field remain = MusicPlayerService.class.getDeclaredField("remainTime");
		remain.setAccessible(true);
		remain.setInt(Host.service(MusicPlayerService.class), 2000);
		// When the countdown reaches zero the player pauses: the label shows 00:00, the status is
		// 2, chapter 1002 is the newest history row and remainTime is -1.
		Host.waitFor(() -> !MyApplication.mediaPlayer.isPlaying());
		assertEquals("00:00", left.getText().toString());
		assertEquals(2, MusicPlayerService.status);
		assertEquals("1002", history().get(0).getTitleid());
		assertEquals(-1, remain.getInt(Host.service(MusicPlayerService.class)));
		// 取消后一秒内又定时：只有一个线程在倒数
		Host.tap(cells, "20分钟");
		Host.waitFor(() -> left.getText().toString().startsWith("19:5"));
		Host.tap(timer.getWindow().getDecorView(), "取消定时");
		Host.tap(cells, "10分钟");
		Thread.sleep(1500);
		// Counts live threads whose class name ends in the service's TimeCloseThread; cancelling
		// and starting a new timer within 1.5 s must leave exactly one.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("MusicPlayerService$TimeCloseThread")).count());
		// Cancels the last timer so no countdown thread keeps running into later tests.
		Host.tap(timer.getWindow().getDecorView(), "取消定时");
	}

	@Test
	public void barShowsTheLastListenedAndResumesItOnlineAtTheSavedPosition() throws Exception {
		Host.start();
		play("青云修仙录", 3);
		// Idles 20 s of playback so the position at the pause is at least 20000 ms, then pauses
		// from the bar before the restart.
		Host.idle(20000);
		main.findViewById(R.id.btnPlay_player).performClick();
		Host.idle(100);
		assertFalse(MyApplication.mediaPlayer.isPlaying());
		restart();
		// After the restart the bar is filled from saved history, so the test waits for the
		// chapter label and then checks the book name.
		Host.waitFor(() -> bar().contains("第003集"));
		assertTrue(bar().contains("青云修仙录"));
		main.findViewById(R.id.btnPlay_player).performClick();
		waitChapter(3);
		// Resuming plays the same chapter again and seeks to the saved position, at or beyond
		// 20000 ms.
		assertTrue(MyApplication.mediaPlayer.getCurrentPosition() >= 20000);
		main.findViewById(R.id.list_show_album).performClick();
		ViewActivity view = Host.next(main);
		assertEquals("青云修仙录", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
		assertEquals("更新:2024-06-02 20:10", ((TextView) view.findViewById(R.id.voiceviewgxrq)).getText().toString());
		// Tapping the bar body also opens ViewActivity; the test checks the started intent instead
		// of running that screen.
		main.findViewById(R.id.bottomlinearLayout).performClick();
		assertEquals(ViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void barResumesADownloadedBookFromTheDatabaseAndOpensTheLocalScreen() throws Exception {
		Host.start();
		// Seeds a downloaded book: type 13 with chapters 13001 to 13003, each pointing at a local
		// wav path and set to state 2 after insertion.
		DbUtil db = new DbUtil(RuntimeEnvironment.getApplication());
		Voicetype vt = new Voicetype();
		vt.setId("13");
		vt.setName("盗墓手记之昆仑秘境");
		db.addVoicetype(vt);
		for (int zj = 1; zj <= 3; zj++) {
			Voice v = new Voice();
			v.setId("1300" + zj);
			v.setTitle(String.format("第%03d集", zj));
			v.setZj(zj);
			v.setTypeid("13");
			v.setDownurl("/sdcard/voice/data/1300" + zj + ".wav");
			v.setState("0");
			db.addVoice(v);
			db.editDownVoiceState(v, "2");
		}
		main = Host.launch();
		HashMap book = new HashMap();
		book.put("id", "13");
		book.put("name", "盗墓手记之昆仑秘境");
		LocalActivity local = Host.open(new Intent(main, LocalActivity.class).putExtra("map", book));
		final ListView list = (ListView) local.findViewById(R.id.voiceList);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Position 1 is chapter 2, since the three local rows come back in chapter order.
		list.performItemClick(null, 1, 0);
		waitChapter(2);
		Host.idle(15000);
		main.findViewById(R.id.btnPlay_player).performClick();
		Host.idle(100);
		// A listen from the local list leaves a history row with state 0; after the restart the
		// bar resumes it from the database and its album button opens LocalActivity.
		assertEquals("0", history().get(0).getState());
		restart();
		Host.waitFor(() -> bar().contains("第002集") && bar().contains("盗墓手记之昆仑秘境"));
		main.findViewById(R.id.btnPlay_player).performClick();
		waitChapter(2);
		assertTrue(MyApplication.mediaPlayer.getCurrentPosition() >= 15000);
		// The resumed chapter map carries the stored local path of chapter 13002.
		assertEquals("/sdcard/voice/data/13002.wav", MyApplication.getInstance().getCv().get("downurl"));
		main.findViewById(R.id.list_show_album).performClick();
		assertEquals(LocalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void barPreviousAndNextKeepTheVipRule() throws Exception {
		Host.start();
		play("青云修仙录", 5);
		main.findViewById(R.id.btnNext_player).performClick();
		Host.idle(100);
		// Without a signed-in user, moving past chapter 5 shows a dialog containing the login
		// prompt.
		assertTrue(Host.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("登录"));
		// With a user id set, the next tap shows the VIP dialog and the current chapter stays
		// 1005, while previous still moves to chapter 4.
		MyApplication.getInstance().getUser_2().setUserid("reader");
		main.findViewById(R.id.btnNext_player).performClick();
		Host.idle(100);
		AlertDialog vip = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(vip.isShowing() && Host.texts(vip.getWindow().getDecorView()).contains("开通vip会员后可收听本集小说"));
		assertEquals("1005", MyApplication.getInstance().getCv().get("id"));
		main.findViewById(R.id.btnPrevious_player).performClick();
		waitChapter(4);
	}

	@Test
	public void notificationShowsTheChapterItsButtonsActAndCloseEndsAfterTheMainScreen() throws Exception {
		Host.start();
		play("青云修仙录", 2);
		// The notification text is the book name and the chapter title joined by an underscore.
		assertEquals("青云修仙录_第002集", notifText());
		// The close button stays hidden while the main screen exists and becomes visible once it
		// is destroyed.
		assertEquals(View.GONE, notif().findViewById(R.id.btn_close).getVisibility());
		press(R.id.btnNext_player);
		waitChapter(3);
		assertEquals("青云修仙录_第003集", notifText());
		press(R.id.btnPlay_player);
		assertFalse(MyApplication.mediaPlayer.isPlaying());
		assertEquals(2, MusicPlayerService.status);
		press(R.id.btnPlay_player);
		assertTrue(MyApplication.mediaPlayer.isPlaying());
		press(R.id.btnPrevious_player);
		waitChapter(2);
		new Instrumentation().callActivityOnDestroy(main);
		Host.idle(100);
		assertEquals(View.VISIBLE, notif().findViewById(R.id.btn_close).getVisibility());
		press(R.id.btnNext_player);
		waitChapter(3);
		// Host.exits counts app exits; close must add exactly one, stop the service by itself,
		// kill the process and leave chapter 1003 as the newest history row.
		int exits = Host.exits;
		press(R.id.btn_close);
		assertEquals(exits + 1, Host.exits);
		assertTrue(shadowOf(Host.service(MusicPlayerService.class)).isStoppedBySelf());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals("1003", history().get(0).getTitleid());
	}

	@Test
	public void phoneCallPausesAndPlayTogglesPlayback() throws Exception {
		Host.start();
		play("盗墓手记之昆仑秘境", 1);
		// Grants the phone-state permission before the shadow call state is changed and broadcast.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing pauses playback with status 2; going back to idle does not resume it, so
		// playback stays paused until play is pressed.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		Host.idle(100);
		assertFalse(MyApplication.mediaPlayer.isPlaying());
		assertEquals(2, MusicPlayerService.status);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		Host.idle(100);
		assertFalse(MyApplication.mediaPlayer.isPlaying());
		// 接听也暂停，通知栏的播放键接着放
		press(R.id.btnPlay_player);
		assertTrue(MyApplication.mediaPlayer.isPlaying());
		// Off-hook (a call in progress) also pauses with status 2.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		Host.idle(100);
		assertEquals(2, MusicPlayerService.status);
		press(R.id.btnPlay_player);
		assertTrue(MyApplication.mediaPlayer.isPlaying());
		// 播放中收到播放：暂停，再收到接着放
		main.sendBroadcast(new Intent("com.voice.action.PLAY"));
		Host.idle(100);
		assertFalse(MyApplication.mediaPlayer.isPlaying());
		assertEquals(2, MusicPlayerService.status);
		main.sendBroadcast(new Intent("com.voice.action.PLAY"));
		Host.idle(100);
		assertTrue(MyApplication.mediaPlayer.isPlaying());
	}
}
