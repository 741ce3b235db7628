/*
 * Robolectric tests of chapter downloads. They cover the download control on a book's chapter
 * list, batch download gated by login and VIP, the download manager's pause, resume and delete
 * rules, the local playback screen, and pausing mid-transfer. Helpers find views by their joined
 * texts, and only among rows already laid out. Several tests hold the lock of the object
 * FinalDb.create returns for the app database, as their inline comments say, to stall the queue at
 * a stable point while they pause it. The queue counts as finished once MyApplication's download
 * list is empty and isdown is false.
 */
package com.galmedex.mkl.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.music.PlayingThread;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.vo.Voice;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Downloading chapters from the chapter list, the download manager and local playback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	@Before
	public void start() throws Exception {
		Host.start();
	}

	/** The clickable view under root whose texts hold text. */
	static View find(View root, String text) {
		// Children are searched before the node, so the innermost clickable view whose texts hold
		// text wins over clickable ancestors.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return root.hasOnClickListeners() && Host.texts(root).contains(text) ? root : null;
	}

	/** The shown row of the list that starts with title. */
	static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only laid-out rows are searched, so callers scroll with setSelection and idle before
			// looking for later chapters.
			if (Host.texts(list.getChildAt(i)).startsWith(title)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static String tap(ListView list, String title) {
		View r = row(list, title);
		r.findViewById(R.id.listendownll).performClick();
		Host.idle(100);
		// Returns the row's texts after the click so callers can read its new status.
		return Host.texts(r);
	}

	/** From the home page to the chapter list of the book. */
	static Activity book(Activity main, String name) throws Exception {
		ViewGroup home = (ViewGroup) main.findViewById(R.id.maintjll);
		// The home page is filled from the server, so wait for the book to appear.
		Host.waitFor(() -> find(home, name) != null);
		find(home, name).performClick();
		Activity view = Host.next(main);
		ListView list = (ListView) view.findViewById(R.id.voiceList);
		// Wait for the chapter list's first row.
		Host.waitFor(() -> row(list, "第001集") != null);
		return view;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String shown(AlertDialog d) {
		// A dismissed dialog counts as showing nothing, since the latest may be an old one.
		return d.isShowing() ? Host.texts(d.getWindow().getDecorView()) : "";
	}

	static File file(String book, String chapter) {
		// An empty chapter gives the book's directory.
		return new File(Environment.getExternalStorageDirectory(), "voice/data/" + book + "/" + chapter);
	}

	/** Registers in the login dialog shown. */
	static void register(String name) throws Exception {
		// Assumes the latest dialog is the login one; it switches to the registration fields
		// first.
		dialog().findViewById(R.id.registtxt).performClick();
		((EditText) dialog().findViewById(R.id.regname)).setText(name);
		((EditText) dialog().findViewById(R.id.regpwd)).setText("secret1");
		dialog().findViewById(R.id.regbtn).performClick();
		Host.waitFor(() -> "注册成功！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aFreeChapterDownloadsFromTheListAndAVipChapterAsksForVip() throws Exception {
		Activity main = Host.launch();
		// 还没有下载时打开的下载管理，下完后也列出这本书
		main.findViewById(R.id.localvoice).performClick();
		ListView books = (ListView) Host.next(main).findViewById(R.id.downloadlistview);
		Activity view = book(main, "青云修仙录");
		ListView list = (ListView) view.findViewById(R.id.voiceList);
		// A free chapter's row shows 下载中 at once.
		assertTrue(tap(list, "第001集").contains("下载中"));
		DbUtil db = new DbUtil(view);
		// The test takes "2" from isDown as finished.
		Host.waitFor(() -> db.isDown("1001").equals("2"));
		Host.waitFor(() -> row(books, "青云修仙录") != null);
		assertEquals(4 * 8000 + 44, file("青云修仙录", "第001集").length());
		// A second tap on a downloaded chapter opens the download manager with current set to 1
		// instead of downloading again.
		tap(list, "第001集");
		Intent manager = shadowOf(view).getNextStartedActivity();
		assertEquals(DownLoadActivity.class.getName(), manager.getComponent().getClassName());
		assertEquals(1, manager.getIntExtra("current", 0));
		// Scroll so chapter 6 is laid out; without VIP it asks for VIP and its state stays "0".
		list.setSelection(5);
		Host.idle(100);
		tap(list, "第006集");
		assertTrue(shown(dialog()).contains("开通vip会员后可收听、下载本集小说"));
		assertEquals("0", db.isDown("1006"));
		view = book(main, "青云修仙录");
		assertTrue(Host.texts(row((ListView) view.findViewById(R.id.voiceList), "第001集")).contains("已下载"));
	}

	@Test
	public void batchDownloadAsksGuestsToLogInOthersToBuyVipAndQueuesTheLoadedChaptersForVip() throws Exception {
		Activity main = Host.launch();
		// The other book is opened first so one of its chapters can be queued mid-batch.
		Activity other = book(main, "青云修仙录");
		Activity view = book(main, "万古剑尊");
		view.findViewById(R.id.downallrl).performClick();
		// A guest is sent to the login dialog.
		assertTrue(shown(dialog()).contains("没有账号？去注册"));
		register("batch1");
		view.findViewById(R.id.downallrl).performClick();
		// A registered user without VIP is told batch download needs it.
		assertTrue(shown(dialog()).contains("开通vip会员后可批量下载小说"));
		Host.buyVip(main);
		ListView list = (ListView) view.findViewById(R.id.voiceList);
		list.setSelection(5);
		Host.idle(100);
		assertTrue(tap(list, "第006集").contains("下载中"));
		// Scrolling away and back rebinds the row, which must still show 下载中.
		list.setSelection(0);
		Host.idle(100);
		list.setSelection(5);
		Host.idle(100);
		assertTrue(Host.texts(row(list, "第006集")).contains("下载中"));
		view.findViewById(R.id.downallrl).performClick();
		// The prompt names the range of chapters loaded so far, the first twenty.
		assertTrue(shown(dialog()).contains("批量下载列表所有小说？第001集-第020集"));
		dialog().findViewById(R.id.positive_btn_layout).performClick();
		DbUtil db = new DbUtil(view);
		// Wait until the batch is under way on its first chapter.
		Host.waitFor(() -> db.isDown("2001").equals("2") || db.isDown("2001").equals("1"));
		// 队列下载中，另一本书的新任务也下完
		tap((ListView) other.findViewById(R.id.voiceList), "第001集");
		Host.waitFor(() -> MyApplication.getInstance().getDownloadlist().isEmpty() && !MyApplication.isdown);
		// Every one of the twenty files has full length, chapter 6 included though it was also
		// queued on its own, while chapter 21 was never loaded and stays "0".
		for (int i = 1; i <= 20; i++) {
			assertEquals(3 * 8000 + 44, file("万古剑尊", String.format("第%03d集", i)).length());
		}
		assertEquals("2", db.isDown("1001"));
		assertEquals("0", db.isDown("2021"));
	}

	/** A VIP user queues the first page of the book with "download all"; returns once its first chapter comes in. */
	static Activity batch(Activity main, String name, String first, String user) throws Exception {
		Activity view = book(main, name);
		// For a new user the first click opens the login dialog, and after registering and buying
		// VIP the second click opens the confirm prompt. With user null the current user must
		// already be VIP.
		view.findViewById(R.id.downallrl).performClick();
		if (user != null) {
			register(user);
			Host.buyVip(main);
			view.findViewById(R.id.downallrl).performClick();
		}
		dialog().findViewById(R.id.positive_btn_layout).performClick();
		// A broadcast whose id extra is the first chapter marks the batch as begun.
		Host.waitFor(() -> shadowOf(main.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> first.equals(i.getStringExtra("id"))));
		return view;
	}

	@Test
	public void managerShowsTheQueuePausesResumesAndDeletesOneOnlyWhilePaused() throws Exception {
		Activity main = Host.launch();
		Activity view = batch(main, "万古剑尊", "2001", "queue1");
		Activity dl;
		ListView rows;
		Button begin;
		// 占住数据库（像存储很慢时），队列停在中途
		synchronized (FinalDb.create(view, "mhtnewvoice", true)) {
			tap((ListView) view.findViewById(R.id.voiceList), "第001集");
			dl = Host.next(view);
			rows = (ListView) dl.findViewById(R.id.downloadilistview);
			begin = (Button) dl.findViewById(R.id.begindownbtn);
			// Queue rows read book_chapter.
			assertTrue(Host.texts(rows).contains("万古剑尊_第0"));
			assertEquals("暂停", begin.getText());
			rows.getChildAt(0).findViewById(R.id.dilistviewdelll).performClick();
			// Deleting while the queue runs is refused.
			assertEquals("请先暂停下载任务！", ShadowToast.getTextOfLatestToast());
			// Pausing inside the lock keeps the queue from finishing first.
			begin.performClick();
			Host.idle(100);
		}
		assertEquals("下载", begin.getText());
		Thread.sleep(300);
		Host.idle(100);
		int left = rows.getAdapter().getCount();
		Thread.sleep(300);
		// Two counts 300 ms apart must match: the paused queue no longer shrinks.
		assertEquals(left, rows.getAdapter().getCount());
		String title = Host.texts(rows.getChildAt(0).findViewById(R.id.downloadtitle)).trim();
		String chapter = title.substring(title.indexOf('_') + 1);
		rows.getChildAt(0).findViewById(R.id.dilistviewdelll).performClick();
		dialog().findViewById(R.id.positive_btn_layout).performClick();
		Host.idle(100);
		assertEquals(left - 1, rows.getAdapter().getCount());
		assertFalse(Host.texts(rows).contains(title));
		assertFalse(file("万古剑尊", chapter).exists());
		DbUtil db = new DbUtil(view);
		// This book's ids are 2000 plus the chapter number: 第007集 gives "007", so 2007.
		String id = String.valueOf(2000 + Integer.parseInt(chapter.substring(1, 4)));
		// Deleting from the queue puts the state back to "0" and removes any partial file.
		assertEquals("0", db.isDown(id));
		begin.performClick();
		assertEquals("暂停", begin.getText());
		Host.waitFor(() -> MyApplication.getInstance().getDownloadlist().isEmpty() && !MyApplication.isdown);
		for (int i = 1; i <= 20; i++) {
			String c = String.format("第%03d集", i);
			// Every chapter but the deleted one exists and holds exactly the server's bytes.
			assertEquals(c.equals(chapter), !file("万古剑尊", c).exists());
			if (!c.equals(chapter)) {
				try (InputStream in = new URL(Host.server() + "/audio/" + (2000 + i) + ".wav").openStream()) {
					assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file("万古剑尊", c).toPath()));
				}
			}
		}
		assertEquals("0", db.isDown(id));
		tap((ListView) view.findViewById(R.id.voiceList), "第001集");
		dl = Host.next(view);
		// Reopened after the queue empties, the manager shows 下载 and the book lists 19 downloaded.
		assertEquals("下载", ((Button) dl.findViewById(R.id.begindownbtn)).getText());
		View books = dl.findViewById(R.id.downloadlistview);
		Host.waitFor(() -> Host.texts(books).contains("已下载：19"));
	}

	@Test
	public void managerClearsThePausedQueueAndDeletesDownloadedBooksWithTheirFiles() throws Exception {
		Activity main = Host.launch();
		batch(main, "青云修仙录", "1001", "clear1");
		// The first book's batch finishes entirely before the second is queued by the same VIP
		// user.
		Host.waitFor(() -> MyApplication.getInstance().getDownloadlist().isEmpty() && !MyApplication.isdown);
		batch(main, "万古剑尊", "2001", null);
		Activity dl;
		synchronized (FinalDb.create(main, "mhtnewvoice", true)) {
			main.findViewById(R.id.localvoice).performClick();
			dl = Host.next(main);
			((ViewPager) dl.findViewById(R.id.id_viewpager)).setCurrentItem(1);
			// Pausing on the queue tab inside the lock stops the second batch mid-way.
			dl.findViewById(R.id.begindownbtn).performClick();
			Host.idle(100);
		}
		ListView queue = (ListView) dl.findViewById(R.id.downloadilistview);
		Thread.sleep(300);
		Host.idle(100);
		DbUtil db = new DbUtil(main);
		List<String> left = new ArrayList<String>();
		// The ids still queued are kept to check them after clearing.
		for (int i = 0; i < queue.getAdapter().getCount(); i++) {
			left.add(((Voice) queue.getAdapter().getItem(i)).getId());
		}
		assertFalse(left.isEmpty());
		((View) queue.getParent()).findViewById(R.id.delallbtn).performClick();
		// Clearing the paused queue resets each item to "0" and deletes its partial file.
		dialog().findViewById(R.id.positive_btn_layout).performClick();
		Host.waitFor(() -> queue.getAdapter().getCount() == 0);
		for (String id : left) {
			assertEquals("0", db.isDown(id));
			// Ids look like 2007, so substring(2) gives "07" and the file is 第007集.
			assertFalse(file("万古剑尊", "第0" + id.substring(2) + "集").exists());
		}
		((ViewPager) dl.findViewById(R.id.id_viewpager)).setCurrentItem(0);
		ListView books = (ListView) dl.findViewById(R.id.downloadlistview);
		Host.waitFor(() -> row(books, "万古剑尊") != null);
		assertTrue(Host.texts(row(books, "青云修仙录")).contains("已下载：20"));
		row(books, "青云修仙录").findViewById(R.id.dflistviewdelll).performClick();
		dialog().findViewById(R.id.positive_btn_layout).performClick();
		row(books, "万古剑尊").findViewById(R.id.dflistviewdelll).performClick();
		// The second delete is cancelled, so that book must remain.
		dialog().findViewById(R.id.negtive_btn_layout).performClick();
		Host.waitFor(() -> row(books, "青云修仙录") == null);
		// Deleting a book removes its whole directory and resets its chapters.
		assertFalse(file("青云修仙录", "").exists());
		assertEquals("0", db.isDown("1001"));
		assertTrue(file("万古剑尊", "").exists());
		((View) books.getParent()).findViewById(R.id.delallbtn).performClick();
		// Clearing all books empties the list, deletes the remaining directory and leaves no book
		// rows in the database.
		dialog().findViewById(R.id.positive_btn_layout).performClick();
		Host.waitFor(() -> books.getAdapter().getCount() == 0);
		assertFalse(file("万古剑尊", "").exists());
		assertTrue(db.getVoicetype().isEmpty());
	}

	static boolean plays(String chapter) {
		// True only while playing from this chapter's local file of 青云修仙录.
		return MyApplication.mediaPlayer.isPlaying() && DataSource.toDataSource(file("青云修仙录", chapter).getAbsolutePath())
				.equals(shadowOf(MyApplication.mediaPlayer).getDataSource());
	}

	static int icon(Activity local) {
		// The drawable's resource id tells which play-button picture is shown.
		return shadowOf(((ImageView) local.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId();
	}

	/** Opens the downloaded book from the user centre's downloads. */
	static LocalActivity local(Activity main) throws Exception {
		main.findViewById(R.id.localvoice).performClick();
		Activity dl = Host.next(main);
		ListView books = (ListView) dl.findViewById(R.id.downloadlistview);
		Host.waitFor(() -> row(books, "青云修仙录") != null);
		// The book row opens its local playback screen.
		row(books, "青云修仙录").findViewById(R.id.dflistviewll).performClick();
		LocalActivity local = Host.next(dl);
		ListView list = (ListView) local.findViewById(R.id.voiceList);
		Host.waitFor(() -> list.getChildCount() > 0);
		return local;
	}

	static void delete(LocalActivity local, int row) throws Exception {
		ListView list = (ListView) local.findViewById(R.id.voiceList);
		int n = list.getAdapter().getCount();
		list.getChildAt(row).findViewById(R.id.locallistviewdelll).performClick();
		dialog().findViewById(R.id.positive_btn_layout).performClick();
		// 回复到达前又点开下一集的删除，再取消
		list.getChildAt(row + 1).findViewById(R.id.locallistviewdelll).performClick();
		dialog().findViewById(R.id.negtive_btn_layout).performClick();
		// Exactly one row goes, so the cancelled second request deleted nothing.
		Host.waitFor(() -> list.getAdapter().getCount() == n - 1);
	}

	@Test
	public void localScreenPlaysTheDownloadedChaptersAndDeletesThem() throws Exception {
		Activity main = Host.launch();
		Activity view = book(main, "青云修仙录");
		DbUtil db = new DbUtil(view);
		// Chapters 1 to 4 are downloaded one at a time, each waited on until finished.
		for (int i = 1; i <= 4; i++) {
			tap((ListView) view.findViewById(R.id.voiceList), "第00" + i + "集");
			String id = "100" + i;
			Host.waitFor(() -> db.isDown(id).equals("2"));
		}
		LocalActivity local = local(main);
		ListView list = (ListView) local.findViewById(R.id.voiceList);
		assertEquals("青云修仙录", Host.texts(local.findViewById(R.id.title_text)).trim());
		// Each row reads chapter_book followed by its 删除 control.
		assertTrue(Host.texts(list).startsWith("第001集_青云修仙录\n删除\n第002集_青云修仙录\n删除\n第003集"));
		// Position 1 is the second chapter.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Host.idle(200);
		assertTrue(plays("第002集"));
		local.findViewById(R.id.btn_next).performClick();
		Host.idle(200);
		assertTrue(plays("第003集"));
		local.findViewById(R.id.btn_previous).performClick();
		Host.idle(200);
		assertTrue(plays("第002集"));
		local.findViewById(R.id.btn_play).performClick();
		Host.idle(200);
		assertFalse(MyApplication.mediaPlayer.isPlaying());
		local.findViewById(R.id.btn_play).performClick();
		Host.idle(200);
		assertTrue(plays("第002集"));
		SeekBar seek = (SeekBar) local.findViewById(R.id.my_seekbar);
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
		Host.idle(100);
		// Moving the bar to 50 must put playback at 30 s or later.
		assertTrue(MyApplication.mediaPlayer.getCurrentPosition() >= 30000);
		local.findViewById(R.id.btn_clock).performClick();
		assertEquals(TimeCloseActivity.class.getName(), shadowOf(local).getNextStartedActivity().getComponent().getClassName());
		// 最后一集暂停时，下一集不动
		list.performItemClick(list.getChildAt(3), 3, 0);
		Host.idle(200);
		// Pause the fourth, last chapter, then press next.
		local.findViewById(R.id.btn_play).performClick();
		local.findViewById(R.id.btn_next).performClick();
		Host.idle(200);
		assertEquals(R.drawable.desktop_playbt, icon(local));
		assertFalse(MyApplication.mediaPlayer.isPlaying());
		// 删除一集后，点哪集放哪集
		delete(local, 0);
		assertFalse(file("青云修仙录", "第001集").exists());
		assertEquals("0", db.isDown("1001"));
		assertTrue(Host.texts(list).startsWith("第002集_青云修仙录"));
		list.performItemClick(list.getChildAt(1), 1, 0);
		Host.idle(200);
		// With chapter 1 gone, position 1 is chapter 3 and that is what plays: clicks follow the
		// shown list.
		assertTrue(plays("第003集"));
		// 再次打开时接着当前列表，删除也删去文件
		local.finish();
		local = local(main);
		assertTrue(Host.texts((ListView) local.findViewById(R.id.voiceList)).startsWith("第002集_青云修仙录"));
		delete(local, 0);
		assertFalse(file("青云修仙录", "第002集").exists());
		// 关闭界面后，它的进度线程也结束
		List<Thread> before = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
		// A fresh instance is built and destroyed; no PlayingThread started since the snapshot may
		// stay alive.
		Robolectric.buildActivity(LocalActivity.class, local.getIntent()).setup().destroy();
		Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof PlayingThread && !before.contains(t)));
	}

	@Test
	public void pausingAndResumingDuringATransferDoesNotDownloadTheChapterTwice() throws Exception {
		Activity main = Host.launch();
		Activity view = book(main, "青云修仙录");
		View down = row((ListView) view.findViewById(R.id.voiceList), "第001集").findViewById(R.id.listendownll);
		down.performClick();
		// Poll for up to 10 s until isdown turns true, that is, the transfer has begun.
		for (long end = System.currentTimeMillis() + 10_000; !MyApplication.isdown && System.currentTimeMillis() < end;) {
			Host.idle(1);
		}
		// 第一块写完后停在数据库上，这时暂停又接着下载
		synchronized (FinalDb.create(view, "mhtnewvoice", true)) {
			// The second tap opens the manager, where pause and then resume are pressed while the
			// download is held.
			down.performClick();
			Button begin = (Button) Host.next(view).findViewById(R.id.begindownbtn);
			begin.performClick();
			Host.idle(100);
			begin.performClick();
			Host.idle(100);
			Thread.sleep(300);
		}
		Host.waitFor(() -> MyApplication.getInstance().getDownloadlist().isEmpty() && !MyApplication.isdown);
		// Exactly one broadcast for 1001 with progress of at least 100: the chapter was not
		// fetched twice.
		assertEquals(1, shadowOf(main.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "1001".equals(i.getStringExtra("id")) && i.getFloatExtra("progress", 0) >= 100).count());
		assertEquals(4 * 8000 + 44, file("青云修仙录", "第001集").length());
	}
}
