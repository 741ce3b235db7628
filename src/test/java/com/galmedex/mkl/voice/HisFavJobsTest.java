/*
 * Exercises the listening-history and favourites layers of the user centre under Robolectric,
 * against the replacement server reached through Host. The helpers make up a shared path. fav
 * seeds favourites on the server for the current user, and open switches the pager to the user
 * centre and clicks an entry to get its overlay. confirm taps a button and returns the dialog it
 * raised. listen plays a favourite from its list and pauses it, so a history row is written. Each
 * test starts the server and launches the main activity first. Later steps rely on app state, such
 * as the current chapter and the shared media player, that earlier steps in the same test left
 * behind.
 */
package com.galmedex.mkl.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.vo.UserHistory;
import com.galmedex.mkl.voice.vo.Voicetype;

import java.util.HashMap;

import net.tsz.afinal.FinalDb;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 收听记录、我的收藏：从用户中心进入，对着替代服务器点按 */
@RunWith(RobolectricTestRunner.class)
public class HisFavJobsTest {
	/**
	 * Each id is posted on its own, keyed by the user id the application holds at that moment.
	 * Tests therefore call this only after Host.launch, and favourites added before a login belong
	 * to whichever user id was current then.
	 */
	static void fav(String... ids) throws Exception {
		for (String id : ids) {
			Host.post("fav", "sbid=" + MyApplication.getInstance().getUserId_2() + "&id=" + id);
		}
	}

	/** 用户中心里点一项，返回其叠放层 */
	static View open(Activity main, int entry, int layer) {
		((ViewPager) main.findViewById(R.id.id_viewpager)).setCurrentItem(0);
		// The pager is moved to page 0 first because the entry is looked up on the activity. The
		// layer is read only after the idle, so callers get the overlay once the click has been
		// handled.
		main.findViewById(entry).performClick();
		Host.idle(100);
		return main.findViewById(layer);
	}

	static String loadtxt(View layer) {
		return ((TextView) layer.findViewById(R.id.loadtxt)).getText().toString();
	}

	/**
	 * Relies on ShadowAlertDialog's latest dialog, so the clicked view must open a new
	 * AlertDialog. The isShowing check fails the test if that dialog is not on screen.
	 */
	static AlertDialog confirm(View row, int button) {
		row.findViewById(button).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	static void playing(final String chapter) throws Exception {
		// Both conditions are needed. The application's current chapter map can already name the
		// chapter before the shared media player has started playing it.
		Host.waitFor(() -> MyApplication.getInstance().getCv() != null && chapter.equals(MyApplication.getInstance().getCv().get("id"))
				&& MyApplication.mediaPlayer.isPlaying());
	}

	/** 收藏列表的图片播放，停在 ms 处暂停（暂停时记下收听记录） */
	static void listen(Activity main, int row, String chapter, long ms) throws Exception {
		View fav = open(main, R.id.favvoice, R.id.container5);
		final ListView fl = (ListView) fav.findViewById(R.id.favlistview);
		Host.waitFor(() -> fl.getChildCount() > row);
		fl.getChildAt(row).findViewById(R.id.listviewrl).performClick();
		// Tapping the picture of a favourite row starts that book at its first chapter, so the
		// wait is on the id with its last character replaced by "1". For "1002" it waits on
		// "1001", then one Next tap moves to "1002". For "2001" no Next is tapped. Only one Next
		// is ever made, so the chapter must be the first or the second.
		playing(chapter.substring(0, chapter.length() - 1) + "1");
		if (!chapter.endsWith("1")) {
			main.findViewById(R.id.btnNext_player).performClick();
			playing(chapter);
		}
		Host.idle(ms);
		// The play button now pauses after ms of playback, so the saved position is about ms: 5000
		// later shows as 00:05 and 3000 as 00:03.
		main.findViewById(R.id.btnPlay_player).performClick();
		Host.idle(100);
		// Backing out closes the favourites layer, so the next open starts again from the
		// user-centre entry.
		fav.findViewById(R.id.title_back).performClick();
	}

	@Test
	public void historyListsNewestFirstResumesWhereItStoppedDeletesAndClears() throws Exception {
		Host.start();
		Activity main = Host.launch();
		fav("1", "2");
		View his;
		// 记录还在读库时就点清空并确认：只说没有记录
		synchronized (FinalDb.class) {
			// The open and the confirmed clear both happen while this thread holds the FinalDb
			// class lock, and the toast is checked before the lock is released.
			his = open(main, R.id.hisvoice, R.id.container6);
			confirm(his, R.id.clearallbtnll).findViewById(R.id.positive_btn_layout).performClick();
			assertEquals("暂无收听历史！", ShadowToast.getTextOfLatestToast());
		}
		// Once the block exits, the history load is expected to finish and show the empty-list
		// text in the layer's loading area.
		Host.waitFor(() -> "无收听记录！".equals(loadtxt(his)));
		his.findViewById(R.id.title_back).performClick();
		// Chapter 1002 of favourite row 1 is paused at 5 s, then 2001 of row 0 at 3 s. The later
		// play is listed first.
		listen(main, 1, "1002", 5000);
		listen(main, 0, "2001", 3000);
		open(main, R.id.hisvoice, R.id.container6);
		// Reuses the layer view captured before backing out; the return value of this second open
		// is ignored.
		final ListView hl = (ListView) his.findViewById(R.id.hislistview);
		Host.waitFor(() -> hl.getChildCount() == 2);
		assertEquals("万古剑尊\n北冥   陈默\n上次听到：第001集   00:03\n收听方式：在线\n删除\n" + "青云修仙录\n云中客   周正\n上次听到：第002集   00:05\n收听方式：在线\n删除\n", Host.texts(hl));
		hl.getChildAt(1).findViewById(R.id.listviewrl).performClick();
		playing("1002");
		// Row 1 is the 1002 entry, so resuming must seek to at least its saved 5000 ms and show
		// its book title in the player.
		assertTrue(MyApplication.mediaPlayer.getCurrentPosition() >= 5000);
		assertEquals("青云修仙录", ((TextView) main.findViewById(R.id.list_song_name)).getText().toString());
		main.findViewById(R.id.btnPlay_player).performClick();
		Host.idle(100);

		// Row 0 is the newest entry (2001). After the confirmed delete, the only record left in
		// the database belongs to book type "1".
		confirm(hl.getChildAt(0), R.id.favlistviewdelll).findViewById(R.id.positive_btn_layout).performClick();
		Host.waitFor(() -> hl.getCount() == 1);
		assertEquals("1", new DbUtil(main).getUserHistoryList().get(0).getTypeid());
		AlertDialog clear = confirm(his, R.id.clearallbtnll);
		assertTrue(Host.texts(clear.getWindow().getDecorView()).contains("清空所有收听记录？"));
		clear.findViewById(R.id.positive_btn_layout).performClick();
		Host.waitFor(() -> hl.getCount() == 0);
		assertEquals(0, new DbUtil(main).getUserHistoryList().size());
		// Clearing once the list is already empty only raises the no-history toast.
		confirm(his, R.id.clearallbtnll).findViewById(R.id.positive_btn_layout).performClick();
		assertEquals("暂无收听历史！", ShadowToast.getTextOfLatestToast());
		// 暂停记下过记录，清空后再打开时重新载入：显示无收听记录
		his.findViewById(R.id.title_back).performClick();
		// Reopening reloads from the database. After the clear, the loading area is shown again
		// with the empty-list text.
		open(main, R.id.hisvoice, R.id.container6);
		Host.waitFor(() -> his.findViewById(R.id.loadRl).isShown());
		assertEquals("无收听记录！", loadtxt(his));
	}

	@Test
	public void historyRowWithoutStateShowsAndPlaysOnline() throws Exception {
		Host.start();
		Activity main = Host.launch();
		UserHistory uh = new UserHistory();
		uh.setTypeid("1");
		uh.setTitleid("1002");
		uh.setTitle("第002集");
		uh.setName("青云修仙录");
		uh.setState(null);
		// Saves straight into the "mhtnewvoice" database through FinalDb, bypassing playback, so
		// the row has no listening state at all.
		FinalDb.create(main, "mhtnewvoice", true).save(uh);
		final ListView hl = (ListView) open(main, R.id.hisvoice, R.id.container6).findViewById(R.id.hislistview);
		Host.waitFor(() -> hl.getChildCount() == 1);
		assertTrue(Host.texts(hl).contains("收听方式：在线"));
		hl.getChildAt(0).findViewById(R.id.listviewrl).performClick();
		playing("1002");
	}

	@Test
	public void downloadedHistoryResumesTheLocalFile() throws Exception {
		Host.start();
		Activity main = Host.launch();
		HashMap<String, String> book = new HashMap<String, String>();
		book.put("id", "1");
		book.put("name", "青云修仙录");
		book.put("zz", "云中客");
		book.put("by", "周正");
		Activity view = Host.open(new Intent(main, ViewActivity.class).putExtra("map", new HashMap<String, String>(book)));
		final ListView vl = (ListView) view.findViewById(R.id.voiceList);
		Host.waitFor(() -> vl.getChildCount() > 2);
		// The download control of row 2 is tapped, then the test waits until DbUtil reports one
		// downloaded chapter for book "1" before playing that row online.
		vl.getChildAt(2).findViewById(R.id.listendownll).performClick();
		final Voicetype vt = new Voicetype();
		vt.setId("1");
		Host.waitFor(() -> new DbUtil(main).getAreadyDown(vt).size() == 1);
		vl.performItemClick(vl.getChildAt(2), 2, 0);
		playing("1002");
		Host.idle(3000);
		view.findViewById(R.id.btn_play).performClick();
		// The same chapter is then played from LocalActivity for 7 s, so it has an online history
		// row at 3 s and a local one at 7 s.
		Activity local = Host.open(new Intent(main, LocalActivity.class).putExtra("map", new HashMap<String, String>(book)));
		final ListView ll = (ListView) local.findViewById(R.id.voiceList);
		Host.waitFor(() -> ll.getChildCount() == 1);
		ll.performItemClick(ll.getChildAt(0), 0, 0);
		playing("1002");
		Host.idle(7000);
		local.findViewById(R.id.btn_play).performClick();

		View his = open(main, R.id.hisvoice, R.id.container6);
		final ListView hl = (ListView) his.findViewById(R.id.hislistview);
		Host.waitFor(() -> hl.getChildCount() == 2);
		// The local entry is newest, so it lists first with 00:07 and "本地"; the online one follows
		// with 00:03.
		assertTrue(Host.texts(hl).startsWith("青云修仙录\n云中客   周正\n上次听到：第002集   00:07\n收听方式：本地\n删除\n青云修仙录"));
		assertTrue(Host.texts(hl).endsWith("上次听到：第002集   00:03\n收听方式：在线\n删除\n"));
		hl.getChildAt(1).findViewById(R.id.listviewrl).performClick();
		// Resuming the online row plays from an http URL below 7000 ms. Resuming the local row
		// switches to a path starting with "/" at 7000 ms or later, with state "0" in the chapter
		// type map.
		Host.waitFor(() -> MyApplication.getInstance().getCv().get("downurl").toString().startsWith("http"));
		assertTrue(MyApplication.mediaPlayer.getCurrentPosition() < 7000);
		hl.getChildAt(0).findViewById(R.id.listviewrl).performClick();
		Host.waitFor(() -> MyApplication.getInstance().getCv().get("downurl").toString().startsWith("/"));
		playing("1002");
		assertTrue(MyApplication.mediaPlayer.getCurrentPosition() >= 7000);
		assertEquals("0", MyApplication.getInstance().getCvt().get("state"));
	}

	@Test
	public void favouritesPageByPageOpenPlayDeleteAndClearAfterConfirming() throws Exception {
		Host.start();
		Activity main = Host.launch();
		fav("2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12");
		View favs = open(main, R.id.favvoice, R.id.container5);
		final ListView fl = (ListView) favs.findViewById(R.id.favlistview);
		// Eleven favourites arrive as a first page of ten plus a null footer item at position 10.
		// Selecting position 10 loads the next page, which replaces the footer with the eleventh
		// book, so the count stays 11.
		Host.waitFor(() -> fl.getCount() == 11 && fl.getItemAtPosition(10) == null);
		assertTrue(Host.texts(fl.getChildAt(0)).startsWith("剑来风雪\n星落   苏晴\n收听："));
		fl.setSelection(10);
		Host.waitFor(() -> fl.getCount() == 11 && fl.getItemAtPosition(10) != null);
		assertEquals("万古剑尊", ((HashMap) fl.getItemAtPosition(10)).get("name"));
		fl.setSelection(0);
		Host.idle(100);

		// listviewll opens the book's detail screen; listviewrl plays the book from its first
		// chapter, 11001 for row 1.
		fl.getChildAt(0).findViewById(R.id.listviewll).performClick();
		assertEquals("剑来风雪", Host.texts(Host.next(main).findViewById(R.id.title_text)).trim());
		fl.getChildAt(1).findViewById(R.id.listviewrl).performClick();
		playing("11001");

		AlertDialog del = confirm(fl.getChildAt(0), R.id.favlistviewdelll);
		assertTrue(Host.texts(del.getWindow().getDecorView()).contains("删除本小说收藏信息？"));
		// Cancelling leaves all eleven rows in place.
		del.findViewById(R.id.negtive_btn_layout).performClick();
		assertEquals(11, fl.getCount());
		// Two dialogs are answered in turn: delete on row 0, cancel on row 1. Only one row goes,
		// and the former row 1 item, the same object, moves to position 0.
		Object second = fl.getItemAtPosition(1);
		confirm(fl.getChildAt(0), R.id.favlistviewdelll).findViewById(R.id.positive_btn_layout).performClick();
		confirm(fl.getChildAt(1), R.id.favlistviewdelll).findViewById(R.id.negtive_btn_layout).performClick();
		Host.waitFor(() -> fl.getCount() == 10);
		assertSame(second, fl.getItemAtPosition(0));
		String sb = "sbid=" + MyApplication.getInstance().getUserId_2();
		// The favlist reply from the server confirms that the delete also reached the server, not
		// just the list.
		assertFalse(Host.post("favlist", sb).contains("剑来风雪"));
		AlertDialog clear = confirm(favs, R.id.clearallbtnll);
		assertTrue(Host.texts(clear.getWindow().getDecorView()).contains("清空所有收藏信息？"));
		clear.findViewById(R.id.positive_btn_layout).performClick();
		Host.waitFor(() -> fl.getCount() == 0);
		// After clearing, the server returns an empty favlist array for this user.
		assertTrue(Host.post("favlist", sb).contains("\"favlist\":[]"));
	}

	@Test
	public void favouritesAreTheUsersOnceLoggedInSayWhenThereAreNoneAndWhenTheServerFails() throws Exception {
		Host.start();
		Activity main = Host.launch();
		View favs = open(main, R.id.favvoice, R.id.container5);
		Host.waitFor(() -> "您还没有收藏小说！".equals(loadtxt(favs)));
		confirm(favs, R.id.clearallbtnll).findViewById(R.id.positive_btn_layout).performClick();
		assertEquals("暂无收藏信息！", ShadowToast.getTextOfLatestToast());

		// An account is registered with one favourite directly on the server. After the relaunch,
		// another favourite is added under the new session's user id before logging in.
		Host.post("register", "userid=ucfay&userpwd=secret1");
		Host.post("fav", "userid=ucfay&id=3");
		Host.start();
		main = Host.launch();
		fav("4");
		((ViewPager) main.findViewById(R.id.id_viewpager)).setCurrentItem(0);
		main.findViewById(R.id.btn_login).performClick();
		AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((TextView) login.findViewById(R.id.loginname)).setText("ucfay");
		((TextView) login.findViewById(R.id.loginpwd)).setText("secret1");
		login.findViewById(R.id.loginbtn).performClick();
		Host.waitFor(() -> !login.isShowing());
		final ListView fl = (ListView) open(main, R.id.favvoice, R.id.container5).findViewById(R.id.favlistview);
		// After login, the favourites list shows exactly one row.
		Host.waitFor(() -> fl.getChildCount() == 1);
		assertTrue(Host.texts(fl).startsWith("穿越之灵田农女\n"));
		// Pointing the server property at port 9 on localhost makes the delete fail with the error
		// toast. The finally block restores the real server for later tests, and the row stays.
		System.setProperty("voice.server", "http://127.0.0.1:9");
		try {
			confirm(fl.getChildAt(0), R.id.favlistviewdelll).findViewById(R.id.positive_btn_layout).performClick();
			Host.waitFor(() -> "获取服务器数据出现错误！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("voice.server", Host.server());
		}
		assertEquals(1, fl.getCount());
	}
}
