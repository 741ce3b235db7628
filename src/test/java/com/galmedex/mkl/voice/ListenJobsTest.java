/*
 * Drives the listening features end to end against the server that Host runs. Most tests open the
 * first category's book list, go into a book page and act on its chapter list, comments, player
 * controls and play mode. Helpers read state straight from the views, the chapter adapter, the
 * MediaPlayer shared on MyApplication, and Robolectric's shadows of toasts, dialogs and
 * notifications. Waiting goes through Host.waitFor, which also runs the main looper and starts
 * requested services, so replies from background threads reach the UI. Tests that point
 * voice.server at a dead address put it back in a finally.
 */
package com.galmedex.mkl.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galmedex.mkl.voice.adapter.ListenViewAdapter;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.http.HttpUtil;
import com.galmedex.mkl.voice.music.MyNotiofation;
import com.galmedex.mkl.voice.music.PlayingThread;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 从书单播放、详情页、目录页、播放服务（顺序/单集、VIP 章节、自动加载下一页） */
@RunWith(RobolectricTestRunner.class)
public class ListenJobsTest {
	/**
	 * The main activity of the current test. books() sets it, and playing() and Host.next(main)
	 * read it.
	 */
	private Activity main;

	/** 启动应用，打开分类页第一个分类的书单：第 0 行逆天邪帝（4 集），1 行青云修仙录（45 集），2 行万古剑尊（60 集） */
	private ListView books() throws Exception {
		Host.start();
		main = Host.launch();
		((ViewPager) main.findViewById(R.id.id_viewpager)).setCurrentItem(2);
		// Page 2 of the main pager holds the category grid. Tapping its first cell fills
		// container2 with that category's book list.
		final GridView grid = (GridView) main.findViewById(R.id.flgridview);
		Host.waitFor(() -> grid.getChildCount() > 0);
		grid.getChildAt(0).findViewById(R.id.flgridviewll).performClick();
		final View c2 = main.findViewById(R.id.container2);
		// More than two children means rows 0 to 2, the ones the tests use, have been laid out.
		Host.waitFor(() -> c2.findViewById(R.id.listview) != null && ((ListView) c2.findViewById(R.id.listview)).getChildCount() > 2);
		return (ListView) c2.findViewById(R.id.listview);
	}

	/** 点书单一行的文字打开详情页，等目录第一页 */
	private ViewActivity book(ListView books, int row) throws Exception {
		books.getChildAt(row).findViewById(R.id.listviewll).performClick();
		ViewActivity va = Host.next(main);
		final ListView list = (ListView) va.findViewById(R.id.voiceList);
		// The count includes a header and a footer, so a count above two means at least one
		// chapter row has arrived.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return va;
	}

	/** 目录第 i 行（第 0 行是头部） */
	private static void tap(Activity va, int i) {
		((ListView) va.findViewById(R.id.voiceList)).performItemClick(null, i, 0);
		Host.idle(100);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ListenViewAdapter chapters(Activity va) {
		return (ListenViewAdapter) ((HeaderViewListAdapter) ((ListView) va.findViewById(R.id.voiceList)).getAdapter()).getWrappedAdapter();
	}

	private static String row(Activity va, int i) {
		// Position i of the list is index i-1 in the wrapped adapter, because position 0 is the
		// header. So chapter n of the first page sits at position n.
		return String.valueOf(chapters(va).getListItems().get(i - 1).get("title"));
	}

	private static int rows(Activity va) {
		// Takes off the header and footer rows. For example, a first page of 20 chapters gives 22
		// - 2 = 20.
		return ((ListView) va.findViewById(R.id.voiceList)).getAdapter().getCount() - 2;
	}

	/** 底部播放条上的章节名 */
	private String playing() {
		return text(main, R.id.list_song_durction);
	}

	/** 播放到本集末尾 */
	private static void end() {
		// Host reports 60 000 ms for every media file. Seeking to 59 900 and then running the
		// looper for 500 ms lets the track finish and the completion handling run.
		MyApplication.mediaPlayer.seekTo(59_900);
		Host.idle(500);
	}

	private static View dialog() {
		return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
	}

	private static void waitToast(String s) throws Exception {
		Host.waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void playFromBookListPlaysFirstChapterOnBarAndNotification() throws Exception {
		ListView books = books();
		String[] names = { "逆天邪帝", "青云修仙录" };
		for (int i = 0; i < 2; i++) {
			final String name = names[i];
			// Tapping listviewrl starts playback from the list itself. listviewll, used by book(),
			// opens the book page instead.
			books.getChildAt(i).findViewById(R.id.listviewrl).performClick();
			Host.idle(1100);
			Host.waitFor(() -> name.equals(text(main, R.id.list_song_name)) && MyApplication.mediaPlayer.isPlaying());
			assertEquals("第001集", playing());
			ImageView play = (ImageView) main.findViewById(R.id.btnPlay_player);
			assertEquals(R.drawable.desktop_pausebt, shadowOf(play.getDrawable()).getCreatedFromResId());
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			// Inflates the notification's RemoteViews into a throwaway parent so its texts can be
			// read.
			View n = shadowOf(nm).getNotification(MyNotiofation.NOTIFICATION_ID).contentView.apply(main, new FrameLayout(main));
			assertTrue(Host.texts(n).contains(name + "_第001集"));
		}
	}

	@Test
	public void bookPageShowsDetailsPagedCommentsLikeAndFavourite() throws Exception {
		ListView books = books();
		ViewActivity va = book(books, 2);
		va.findViewById(R.id.view_xq).performClick();
		final TextView zan = (TextView) va.findViewById(R.id.zannum);
		final ImageView cover = (ImageView) va.findViewById(R.id.voiceviewpic);
		// Details arrive asynchronously. A like count other than 0 together with a loaded cover
		// shows that the reply has been applied.
		Host.waitFor(() -> !zan.getText().toString().equals("0") && cover.getDrawable() != null);
		String shown = Host.texts(va.findViewById(R.id.scroll_view));
		for (String s : new String[] { "北冥", "陈默", "连载中", "集数:60集", "更新:2024-06-01 19:00", "播放:87520次", "重铸剑心" }) {
			assertTrue(s, shown.contains(s));
		}
		final ViewGroup comments = (ViewGroup) va.findViewById(R.id.commentll);
		// Posts eleven comments, one more than the page size of ten, so the reopened page has a
		// second page to load. Each new comment shows first in the list.
		for (int i = 1; i <= 11; i++) {
			va.findViewById(R.id.commentsub).performClick();
			((EditText) dialog().findViewById(R.id.comment_input)).setText("好听" + i);
			dialog().findViewById(R.id.btn_push_comment).performClick();
			final int n = i;
			// The trailing newline keeps 好听1 from also matching 好听10 and 好听11.
			Host.waitFor(() -> comments.getChildCount() == n && Host.texts(comments.getChildAt(0)).contains("好听" + n + "\n"));
		}
		final int likes = Integer.parseInt(zan.getText().toString());
		va.findViewById(R.id.zanrl).performClick();
		Host.waitFor(() -> zan.getText().toString().equals(String.valueOf(likes + 1)));
		va.findViewById(R.id.zanrl).performClick();
		waitToast("您已经赞过了！");
		va.findViewById(R.id.favrl).performClick();
		waitToast("收藏小说成功！");
		va.findViewById(R.id.favrl).performClick();
		waitToast("您已经收藏了该小说！");
		// 再打开：评论十条一页，"加载更多"取下一页，到底时提示
		va.finish();
		final ViewActivity again = book(books, 2);
		final ViewGroup paged = (ViewGroup) again.findViewById(R.id.commentll);
		Host.waitFor(() -> paged.getChildCount() == 10);
		// The newest comment leads the first page of ten.
		assertTrue(Host.texts(paged.getChildAt(0)).contains("好听11\n"));
		// 取下一页时连不上服务器，之后"加载更多"照样能取
		System.setProperty("voice.server", "http://127.0.0.1:9");
		try {
			again.findViewById(R.id.rlmore).performClick();
			// Real time lets the failing request's thread finish, and the looper then delivers its
			// result before the property is put back.
			Thread.sleep(1000);
			Host.idle(100);
		} finally {
			System.setProperty("voice.server", Host.server());
		}
		again.findViewById(R.id.rlmore).performClick();
		// The eleventh and oldest comment, 好听1, arrives as the second page.
		Host.waitFor(() -> paged.getChildCount() == 11);
		assertTrue(Host.texts(paged.getChildAt(10)).contains("好听1\n"));
		again.findViewById(R.id.rlmore).performClick();
		// Only one comment lay past the first page, so a further tap reports the end at once,
		// without waiting.
		assertEquals("已经到底了！", text(again, R.id.loadmoretxt));
		// 另一本：没有评论，不显示"加载更多"
		ViewActivity other = book(books, 0);
		Host.waitFor(() -> text(other, R.id.voicedes).contains("邪帝"));
		assertEquals(0, ((ViewGroup) other.findViewById(R.id.commentll)).getChildCount());
		assertEquals(View.GONE, other.findViewById(R.id.rlmore).getVisibility());
	}

	/** 还在跑的进度线程数 */
	private static long tickers() {
		// Counts the live PlayingThread instances in the whole JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof PlayingThread).count();
	}

	@Test
	public void leavingTheBookPageBeforeTheFavouriteReplyEndsCleanly() throws Exception {
		ListView books = books();
		long tickers = tickers();
		ViewActivity va = book(books, 0);
		va.findViewById(R.id.favrl).performClick();
		// Destroys the book page while its favourite request is still in flight.
		new Instrumentation().callActivityOnDestroy(va);
		Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("收藏"));
		// The 1.5 s of real time leaves room for the late reply's effects. The thread count must
		// still match the one taken before the page opened.
		Thread.sleep(1500);
		assertEquals(tickers, tickers());
	}

	@Test
	public void bookPageOfABookTheServerDoesNotKnowSaysSo() throws Exception {
		Host.start();
		Host.launch();
		// The page receives the book as a raw map holding only an id and a name.
		HashMap map = new HashMap();
		map.put("id", "999");
		map.put("name", "已下架");
		Host.open(new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class).putExtra("map", map));
		waitToast("获取服务器数据出现错误！");
	}

	@Test
	public void chapterListPagesByFooterPullAndPageGrid() throws Exception {
		ListView books = books();
		ViewActivity va = book(books, 1);
		assertEquals(20, rows(va));
		assertEquals("第001集", row(va, 1));
		// 底部出现时加载下一页
		final ListView list = (ListView) va.findViewById(R.id.voiceList);
		// Selecting position 20 brings the footer into view, which loads the next page of 20 rows.
		list.setSelection(20);
		Host.waitFor(() -> rows(va) == 40);
		assertEquals("第040集", row(va, 40));
		va.findViewById(R.id.showjsrl).performClick();
		Host.idle(100);
		GridView grid = (GridView) va.findViewById(R.id.viewjslistview);
		// 45 chapters in pages of 20 make three ranges, and the last one is 41-45.
		assertEquals("1-20\n21-40\n41-45\n", Host.texts(grid));
		// 选集跳到第三页（正在播的第 2 集不再标出），下拉加载上一页
		tap(va, 2);
		// The third cell jumps to the page that starts at 41, which holds 5 chapters.
		grid.getChildAt(2).findViewById(R.id.jslistviewll).performClick();
		Host.waitFor(() -> rows(va) == 5);
		assertEquals("第041集", row(va, 1));
		assertEquals(-1, chapters(va).getSelectedPosition());
		list.scrollListBy(-500);
		Host.idle(100);
		long t = SystemClock.uptimeMillis();
		// A touch down, a drag of 390 px and a touch up at the list's top make the pull that loads
		// the earlier page.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		}
		// Page 21-40 goes in front of the 5 rows, which gives 25 rows with 第021集 first.
		Host.waitFor(() -> rows(va) == 25);
		assertEquals("第021集", row(va, 1));
		// 只有一页的书
		ViewActivity one = book(books, 0);
		assertEquals(4, rows(one));
		one.findViewById(R.id.showjsrl).performClick();
		Host.idle(100);
		assertEquals("1-4\n", Host.texts(one.findViewById(R.id.viewjslistview)));
		// 服务器不应答
		System.setProperty("voice.server", "http://127.0.0.1:9");
		try {
			books.getChildAt(2).findViewById(R.id.listviewll).performClick();
			final ViewActivity dead = Host.next(main);
			// With no server answering, the page's loading text shows the error.
			Host.waitFor(() -> text(dead, R.id.loadtxt).equals("获取服务器数据出现错误！"));
		} finally {
			System.setProperty("voice.server", Host.server());
		}
	}

	@Test
	public void chapterTapFollowsVipRuleAndControlsActOnService() throws Exception {
		ViewActivity va = book(books(), 1);
		// Chapter 6 of this book is its first VIP chapter, so a guest gets the login dialog.
		tap(va, 6);
		assertTrue(Host.texts(dialog()).contains("用户登录"));
		View d = dialog();
		// Switches the dialog to registration. The name built from nanoTime keeps each run's user
		// new on the shared server.
		d.findViewById(R.id.registtxt).performClick();
		((EditText) d.findViewById(R.id.regname)).setText("u" + System.nanoTime());
		((EditText) d.findViewById(R.id.regpwd)).setText("123456");
		d.findViewById(R.id.regbtn).performClick();
		waitToast("注册成功！");
		tap(va, 6);
		// Once logged in as a plain user, the same chapter asks for VIP and does not play.
		assertTrue(Host.texts(dialog()).contains("开通vip会员后可收听、下载本集小说"));
		assertFalse(MyApplication.mediaPlayer.isPlaying());
		tap(va, 2);
		Host.waitFor(() -> "第002集".equals(playing()) && MyApplication.mediaPlayer.isPlaying());
		// The 60 000 ms that Host reports for every file shows as 01:00.
		assertEquals("01:00", text(va, R.id.tv_durrction));
		Host.idle(3000);
		// Three seconds of app time pass before the elapsed label is expected to leave 00:00.
		Host.waitFor(() -> !text(va, R.id.tv_current_time).equals("00:00"));
		va.findViewById(R.id.btn_play).performClick();
		Host.idle(100);
		assertFalse(MyApplication.mediaPlayer.isPlaying());
		va.findViewById(R.id.btn_play).performClick();
		Host.idle(100);
		assertTrue(MyApplication.mediaPlayer.isPlaying());
		va.findViewById(R.id.btn_next).performClick();
		Host.idle(100);
		assertEquals("第003集", playing());
		va.findViewById(R.id.btn_previous).performClick();
		Host.idle(100);
		assertEquals("第002集", playing());
		SeekBar seek = (SeekBar) va.findViewById(R.id.my_seekbar);
		long t = SystemClock.uptimeMillis();
		// A tap at half the bar's width seeks to about half of 60 000 ms, which is why the check
		// is 30 000 give or take 2 000.
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() / 2, 5, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, seek.getWidth() / 2, 5, 0));
		Host.idle(100);
		assertTrue(Math.abs(MyApplication.mediaPlayer.getCurrentPosition() - 30_000) < 2_000);
		// 下一集是 VIP：不播，弹开通提示
		tap(va, 5);
		Host.waitFor(() -> "第005集".equals(playing()));
		ShadowAlertDialog.reset();
		// Next from chapter 5 would reach VIP chapter 6. The reset makes getLatestAlertDialog
		// return only a dialog that this tap raises.
		va.findViewById(R.id.btn_next).performClick();
		Host.idle(100);
		assertEquals("第005集", playing());
		assertTrue(Host.texts(dialog()).contains("开通vip会员"));
	}

	@Test
	public void serviceAdvancesInSequentialModeToFreeChaptersOnlyAndStopsInSingleMode() throws Exception {
		ViewActivity va = book(books(), 1);
		tap(va, 4);
		Host.waitFor(() -> "第004集".equals(playing()));
		end();
		assertEquals("第005集", playing());
		assertTrue(MyApplication.mediaPlayer.isPlaying());
		// In sequential mode, when free chapter 5 ends the player does not move on to VIP chapter
		// 6. It stays on 5 and stops.
		end();
		assertEquals("第005集", playing());
		assertFalse(MyApplication.mediaPlayer.isPlaying());
		// The mode button toggles between single and sequential play, as the second press below
		// shows.
		va.findViewById(R.id.btnplay_mode).performClick();
		assertEquals("已设置为单集播放模式", ShadowToast.getTextOfLatestToast());
		tap(va, 1);
		Host.waitFor(() -> "第001集".equals(playing()));
		end();
		assertEquals("第001集", playing());
		assertFalse(MyApplication.mediaPlayer.isPlaying());
		va.findViewById(R.id.btnplay_mode).performClick();
		assertEquals("已设置为自动播放下一集模式", ShadowToast.getTextOfLatestToast());
		tap(va, 1);
		end();
		assertEquals("第002集", playing());
	}

	@Test
	public void vipUserAdvancesOntoVipChapterAndLastLoadedChapterLoadsNextPage() throws Exception {
		Host.start();
		// 服务器上注册，在应用里登录，再在应用里买会员
		String user = "v" + System.nanoTime();
		// Registers directly on the server, so the app only sees the login. Host.start has already
		// pointed voice.server at the server.
		HttpUtil.post(5000, "register", null, "userid", user, "userpwd", "123456");
		ViewActivity va = book(books(), 1);
		tap(va, 6);
		View d = dialog();
		((EditText) d.findViewById(R.id.loginname)).setText(user);
		((EditText) d.findViewById(R.id.loginpwd)).setText("123456");
		d.findViewById(R.id.loginbtn).performClick();
		waitToast("登录成功！");
		// Once buyVip returns the user is paid, so the end of chapter 5 now moves on to VIP
		// chapter 6.
		Host.buyVip(main);
		tap(va, 5);
		Host.waitFor(() -> "第005集".equals(playing()));
		end();
		assertEquals("第006集", playing());
		tap(va, 20);
		// Tapping row 20, the last one loaded, loads page two. The wait checks both the list and
		// MyApplication's chapter list for 40 entries.
		Host.waitFor(() -> rows(va) == 40 && MyApplication.getInstance().getCvlist().size() == 40);
		end();
		// When chapter 20 ends, playback continues with 21 from the page that was just loaded.
		assertEquals("第021集", playing());
		tap(va, 40);
		// Tapping row 40 loads the last page of 5, for 45 in all.
		Host.waitFor(() -> rows(va) == 45);
	}

	@Test
	public void localScreenPlayModeReachesTheService() throws Exception {
		ViewActivity va = book(books(), 1);
		HashMap map = new HashMap();
		map.put("id", "1");
		map.put("name", "青云修仙录");
		// The play mode set on the local screen must carry over to playback started from the book
		// page.
		Activity local = Host.open(new Intent(va, LocalActivity.class).putExtra("map", map));
		local.findViewById(R.id.btnplay_mode).performClick();
		assertEquals("已设置为单集播放模式", ShadowToast.getTextOfLatestToast());
		local.finish();
		tap(va, 1);
		Host.waitFor(() -> "第001集".equals(playing()));
		end();
		// Still on chapter 1 and stopped, so the single mode set on the other screen took effect.
		assertEquals("第001集", playing());
		assertFalse(MyApplication.mediaPlayer.isPlaying());
	}
}
