/*
 * Checks search on the home screen. Each of the four tabs' search bars opens the shared search
 * layout l3, and back closes it again. Then the hot keyword list, tapping a keyword, an empty
 * query, paging and a query with no results are run against the test server. page, list, settle
 * and scrollTo come from HomeJobsTest.
 */
package com.galmedex.mkl.voice;

import static com.galmedex.mkl.voice.HomeJobsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmedex.mkl.voice.base.MyApplication;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search from the home tabs' search bars, with the hot keywords, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
	@Test
	public void searchFromAnyTabWithHotKeywordsPagesNotFoundAndEmptyBox() throws Exception {
		Host.start();
		Activity main = Host.launch();
		View l3 = MyApplication.getInstance().frameUtil.getL3();
		// Index 0 is padding so that tabs[i] lines up with page(main, i) for pages 1 to 4.
		int[] tabs = { 0, R.id.main_tj, R.id.main_fl, R.id.main_ph, R.id.main_zt };
		for (int i = 1; i <= 4; i++) {
			main.findViewById(tabs[i]).performClick();
			page(main, i).findViewById(R.id.searchll).performClick();
			assertEquals(View.VISIBLE, l3.getVisibility());
			assertEquals("l3", MyApplication.getInstance().getCurrentLayout());
			Host.back(main);
			// Back hides l3 again, so each pass starts from the tab page.
			assertEquals(View.GONE, l3.getVisibility());
		}
		page(main, 4).findViewById(R.id.searchll).performClick();
		Host.idle(50);
		final ViewGroup hot = (ViewGroup) l3.findViewById(R.id.searchhotkeyll);
		Host.waitFor(() -> hot.getChildCount() == 2);
		assertTrue(Host.texts(hot).startsWith("热门搜索\n修仙\n盗墓\n穿越\n明朝\n周正"));
		EditText keyword = (EditText) l3.findViewById(R.id.keyword);
		View search = l3.findViewById(R.id.searchbtn);
		// Tapping a hot keyword only fills the search box; the search itself runs when the button
		// is clicked.
		Host.find(hot, "盗墓").performClick();
		assertEquals("盗墓", keyword.getText().toString());
		search.performClick();
		assertEquals(View.GONE, hot.getVisibility());
		final ListView lv = HomeJobsTest.list(l3);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("盗墓手记之昆仑秘境", ((HashMap) lv.getAdapter().getItem(0)).get("name"));
		assertEquals("南海沉船", ((HashMap) lv.getAdapter().getItem(1)).get("name"));
		// 空的搜索框：什么也不做
		keyword.setText("");
		search.performClick();
		HomeJobsTest.settle();
		// An empty box leaves the previous two results and the hidden hot keywords unchanged.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(View.GONE, hot.getVisibility());
		// 分页
		keyword.setText("新书上架");
		search.performClick();
		Host.waitFor(() -> lv.getAdapter().getCount() == 11);
		// Scrolling to rows 21 and then 24 loads further pages, and the first row is still the
		// same book afterwards.
		HomeJobsTest.scrollTo(lv, 21);
		HomeJobsTest.scrollTo(lv, 24);
		assertEquals("重生之都市医神", ((HashMap) lv.getAdapter().getItem(0)).get("name"));
		// 没有结果：提示并重新显示热门关键词
		keyword.setText("不存在的书");
		search.performClick();
		// With no results the adapter becomes null, loadRl shows the message and the hot keywords
		// come back; a later search with results hides the message again.
		Host.waitFor(() -> lv.getAdapter() == null);
		assertEquals("\u672a\u627e\u5230\u60a8\u641c\u7d22\u7684\u5c0f\u8bf4\u4fe1\u606f\uff01", ((TextView) l3.findViewById(R.id.loadtxt)).getText().toString());
		assertEquals(View.VISIBLE, l3.findViewById(R.id.loadRl).getVisibility());
		assertEquals(View.VISIBLE, hot.getVisibility());
		Host.find(hot, "周正").performClick();
		search.performClick();
		Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 6);
		assertEquals(View.GONE, l3.findViewById(R.id.loadRl).getVisibility());
		assertNull(Host.find(l3, "\u672a\u627e\u5230\u60a8\u641c\u7d22\u7684\u5c0f\u8bf4\u4fe1\u606f\uff01"));
	}
}
