/*
 * Exercises DbUtil on a freshly initialised data source: listening history kept per book and state
 * and returned newest first, the single device row holding sbid and userid, and downloaded
 * chapters with their state. listen sets the current book and chapter maps on MyApplication and
 * then calls addUserHistory, which reads them.
 */
package com.galmedex.mkl.voice.util;

import static org.junit.Assert.assertEquals;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.vo.UserHistory;
import com.galmedex.mkl.voice.vo.Voice;
import com.galmedex.mkl.voice.vo.Voicetype;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbUtilTest {
	private DbUtil db;

	@Before
	public void setUp() {
		MyApplication.instance = null;
		db = new DbUtil(RuntimeEnvironment.getApplication());
		db.initDataSource();
	}

	private void listen(String book, String chapter, String state) {
		HashMap cvt = new HashMap();
		cvt.put("id", book);
		cvt.put("name", "书" + book);
		cvt.put("state", state);
		HashMap cv = new HashMap();
		cv.put("id", chapter);
		cv.put("title", "第" + chapter + "集");
		MyApplication.getInstance().setCvt(cvt);
		MyApplication.getInstance().setCv(cv);
		db.addUserHistory();
	}

	@Test
	public void historyKeepsOneRowPerBookAndStateNewestFirst() {
		// Four listens give three rows: book 1 with state 1 moves from chapter 11 to 12, book 1
		// with state 0 is its own row, and so is book 2; newest first, that is state 0, then book
		// 1 chapter 12, then book 2.
		listen("1", "11", "1");
		listen("2", "21", "1");
		listen("1", "12", "1");
		listen("1", "12", "0");
		List<UserHistory> list = db.getUserHistoryList();
		assertEquals(3, list.size());
		assertEquals("0", list.get(0).getState());
		assertEquals("12", list.get(1).getTitleid());
		assertEquals("2", list.get(2).getTypeid());
		// No play position is set through listen, and lasttime reads 00:00.
		assertEquals("00:00", list.get(0).getLasttime());
		db.delUserHistoryAll();
		assertEquals(0, db.getUserHistoryList().size());
	}

	@Test
	public void deviceRowIsCreatedOnceThenUpdated() {
		// Before any edit getMobile returns an empty id; the first edit creates row 1 and later
		// edits update that row.
		assertEquals("", db.getMobile().getId());
		db.editSbid("abc");
		db.editUserid("lisi");
		db.editSbid("def");
		assertEquals("1", db.getMobile().getId());
		assertEquals("def", db.getMobile().getSbid());
		assertEquals("lisi", db.getMobile().getUserid());
	}

	@Test
	public void downloadedChaptersComeBackInOrderWithTheirState() {
		Voicetype book = new Voicetype();
		book.setId("7");
		book.setName("三国");
		db.addVoicetype(book);
		// Adding the same type twice still leaves one row, as the count below checks.
		db.addVoicetype(book);
		// Chapters are inserted out of order and chapter 2 keeps state 0, so getAreadyDown returns
		// only chapters 1 and 3, sorted by zj.
		for (int zj : new int[] { 3, 1, 2 }) {
			Voice v = new Voice();
			v.setId("7-" + zj);
			v.setTypeid("7");
			v.setZj(zj);
			v.setState("0");
			db.addVoice(v);
			if (zj != 2) {
				db.editDownVoiceState(v, "2");
			}
		}
		List<Voice> down = db.getAreadyDown(book);
		assertEquals(2, down.size());
		assertEquals(1, down.get(0).getZj());
		assertEquals(3, down.get(1).getZj());
		assertEquals("2", db.isDown("7-3"));
		assertEquals("0", db.isDown("7-2"));
		// An unknown id reports "0", the same as a chapter that is not downloaded.
		assertEquals("0", db.isDown("none"));
		assertEquals(1, db.getVoicetype().size());
		// getMnum gives 2 for the book, the number of its downloaded chapters.
		assertEquals(2, db.getVoicetype().get(0).getMnum());
	}
}
