/*
 * Drives the home pager of the main activity under Robolectric against the replacement server. It
 * covers switching tabs by tap and swipe, the moving indicator, and the lazy first load of each
 * list tab. It also covers the recommendation and ranking sections that load one category at a
 * time, and the paged lists opened in the L2 and L4 overlay frames. Helpers fetch a tab's fragment
 * by the tag made of the pager id, a colon and the index. They also wait for an overlay list's
 * first page and scroll to its footer to ask for more. Some tests send hand-built replies straight
 * to a tab's Handler.Callback. Server failures set the "voice.server" property to an unusable
 * port, restored in finally.
 */
package com.galmedex.mkl.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmedex.mkl.voice.base.MyApplication;

import java.net.ServerSocket;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home pager and its tabs (推荐, 分类, 排行, 专题) with the lists they open, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * The text every tab and list shows in its loading area when a request fails.
	 */
	static final String ERROR = "获取服务器数据出现错误！";

	/** The fragment of home tab i. */
	static Fragment tab(int i) {
		// Looked up in the fragment manager that frameUtil holds; the tag for tab 2 is the pager
		// id followed by ":2".
		return MyApplication.getInstance().frameUtil.getManager().findFragmentByTag(R.id.id_viewpager + ":" + i);
	}

	/** The view of home tab i. */
	static View page(Activity main, int i) {
		return tab(i).getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Lets an app thread that may have been started talk to the server. */
	static void settle() throws Exception {
		// The real sleep gives a background request wall-clock time to reach the server. The idle
		// then lets the UI handle whatever came back, so a following assertion sees the settled
		// state.
		Thread.sleep(400);
		Host.idle(200);
	}

	/** The list of the overlay frame, once its fragment has shown its first page. */
	static ListView list(View frame) throws Exception {
		// The adapter check comes before the row count, because the list may still have no adapter
		// until its first reply is bound.
		Host.idle(50);
		final ListView lv = (ListView) frame.findViewById(R.id.listview);
		Host.waitFor(() -> lv.getAdapter() != null && lv.getChildCount() > 0);
		return lv;
	}

	/** Scrolls to the last row (the footer binds and asks for the next page) until the list has n rows. */
	static void scrollTo(final ListView lv, final int n) throws Exception {
		// n counts every adapter row, including a footer when one is present. In the recommended
		// "more" list, the first page gives 11, one scroll gives 21 and the next gives 24.
		lv.setSelection(lv.getAdapter().getCount() - 1);
		Host.waitFor(() -> lv.getAdapter().getCount() == n);
	}

	@Test
	public void tabsSwitchByTapAndSwipeTheIndicatorFollowsAndEachListTabLoadsWhenShown() throws Exception {
		Host.start();
		Activity main = Host.launch();
		ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
		View point = main.findViewById(R.id.pointlayout);
		// The indicator is one fifth of the pager wide, and its left margin is the page index
		// times that width. At launch the margin equals one width, so page 1 is shown; after
		// moving to page 3 it is three widths.
		int fifth = point.getLayoutParams().width;
		assertEquals(pager.getWidth() / 5, fifth);
		assertEquals(fifth, ((ViewGroup.MarginLayoutParams) point.getLayoutParams()).leftMargin);
		final GridView fl = (GridView) page(main, 2).findViewById(R.id.flgridview);
		// The categories grid has no adapter until its tab is shown.
		assertNull(fl.getAdapter());
		main.findViewById(R.id.main_fl).performClick();
		assertEquals(2, pager.getCurrentItem());
		Host.waitFor(() -> fl.getChildCount() == 4);
		pager.setCurrentItem(3, false);
		assertEquals(3 * fifth, ((ViewGroup.MarginLayoutParams) point.getLayoutParams()).leftMargin);
		final View ph = page(main, 3);
		Host.waitFor(() -> Host.find(ph, "玄幻修仙排行") != null);
		main.findViewById(R.id.main_zt).performClick();
		final GridView zt = (GridView) page(main, 4).findViewById(R.id.flgridview);
		Host.waitFor(() -> zt.getChildCount() == 4);
		assertTrue(Host.texts(zt).startsWith("热血修仙\n穿越时空"));
		main.findViewById(R.id.main_uc).performClick();
		assertEquals(0, pager.getCurrentItem());
		pager.setCurrentItem(1, false);
		assertEquals(fifth, ((ViewGroup.MarginLayoutParams) point.getLayoutParams()).leftMargin);
	}

	/** A reply of the action holding the categories of two indices, as a server with two per group answers. */
	static Message twoCategories(int what, String action, String key, int a, int b) throws Exception {
		// Asks for category a, then appends the first entry of category b's array under the same
		// key. The message carries the combined JSON in its data as "json", with the given what.
		JSONObject r = new JSONObject(Host.post(action, "categoryindex=" + a));
		r.getJSONArray(key).put(new JSONObject(Host.post(action, "categoryindex=" + b)).getJSONArray(key).get(0));
		Message m = Message.obtain();
		m.what = what;
		m.getData().putString("json", r.toString());
		return m;
	}

	@Test
	public void theHomePagerHasItsFiveTabsAgainWhenItsViewIsMadeAgain() throws Exception {
		Host.start();
		Activity main = Host.launch();
		FragmentManager fm = MyApplication.getInstance().frameUtil.getManager();
		Fragment home = fm.findFragmentByTag("mainfragment");
		// 首页的视图重建，如从返回栈回来
		fm.beginTransaction().detach(home).commitNow();
		fm.beginTransaction().attach(home).commitNow();
		Host.idle(100);
		ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
		assertEquals(5, pager.getAdapter().getCount());
		main.findViewById(R.id.main_fl).performClick();
		final GridView fl = (GridView) page(main, 2).findViewById(R.id.flgridview);
		Host.waitFor(() -> fl.isShown() && fl.getChildCount() == 4);
	}

	@Test
	public void recommendedAndRankingsShowEveryCategoryOfAReplyAndAskAgainAfterAFailedOne() throws Exception {
		Host.start();
		Activity main = Host.launch();
		final View tj = page(main, 1);
		final ViewGroup sections = (ViewGroup) tj.findViewById(R.id.maintjll);
		Host.waitFor(() -> sections.getChildCount() == 1);
		// 一个分类没有回答：再点“更多”重新请求
		ServerSocket s = new ServerSocket(0);
		System.setProperty("voice.server", "http://127.0.0.1:" + s.getLocalPort());
		s.close();
		try {
			// The "more" tap fails while the server is unreachable. The next tap, after restoring
			// it, still adds the second section, so the failed request did not skip that category.
			tj.findViewById(R.id.rlmore).performClick();
			settle();
		} finally {
			System.setProperty("voice.server", Host.server());
		}
		tj.findViewById(R.id.rlmore).performClick();
		Host.waitFor(() -> sections.getChildCount() == 2);
		// 一次回复两个分类：两个都显示
		new Handler((Handler.Callback) tab(1)).sendMessage(twoCategories(1, "mainvoice", "tj", 2, 3));
		Host.waitFor(() -> sections.getChildCount() == 3);
		assertTrue(Host.texts(sections).contains("悬疑推理推荐"));
		assertTrue(Host.texts(sections).contains("历史军事推荐"));
		main.findViewById(R.id.main_ph).performClick();
		final ViewGroup groups = (ViewGroup) page(main, 3).findViewById(R.id.mainphll);
		Host.waitFor(() -> groups.getChildCount() == 1);
		new Handler((Handler.Callback) tab(3)).sendMessage(twoCategories(0, "mainph", "categoryphlist", 2, 3));
		Host.waitFor(() -> groups.getChildCount() == 2);
		assertTrue(Host.texts(groups).contains("悬疑推理排行"));
		assertTrue(Host.texts(groups).contains("历史军事排行"));
	}

	@Test
	public void recommendedTabLoadsTheNextCategoryAtTheBottomUntilCategorysize() throws Exception {
		Host.start();
		Activity main = Host.launch();
		final View tj = page(main, 1);
		final ViewGroup sections = (ViewGroup) tj.findViewById(R.id.maintjll);
		Host.waitFor(() -> sections.getChildCount() == 1);
		assertEquals(View.VISIBLE, tj.findViewById(R.id.rlmore).getVisibility());
		for (int i = 2; i <= 4; i++) {
			final int n = i;
			// Each scroll to the bottom loads one more category; the idle separates the scrolls so
			// each is handled on its own.
			tj.findViewById(R.id.scroll_view).scrollTo(0, 100000);
			Host.waitFor(() -> sections.getChildCount() == n);
			Host.idle(100);
		}
		// After four sections, "more" loads the fifth. A further scroll shows the end text and,
		// even after settling, loads nothing more.
		tj.findViewById(R.id.rlmore).performClick();
		Host.waitFor(() -> sections.getChildCount() == 5);
		assertTrue(Host.texts(sections).contains("玄幻修仙推荐\n更多\n万古剑尊"));
		assertTrue(Host.texts(sections).contains("都市言情推荐\n更多\n繁星落满城"));
		tj.findViewById(R.id.scroll_view).scrollTo(0, 100000);
		assertEquals("已经到底了！", text(tj, R.id.loadmoretxt));
		settle();
		assertEquals(5, sections.getChildCount());
		// 分类推荐的标题打开该分类的列表
		Host.tap(sections, "悬疑推理推荐");
		View l2 = MyApplication.getInstance().frameUtil.getL2();
		ListView lv = list(l2);
		assertEquals("悬疑推理", text(l2, R.id.title_text));
		assertEquals(5, lv.getAdapter().getCount());
	}

	@Test
	public void recommendedTapsOpenTheAdTheBookAndTheKeywordListsPageByPage() throws Exception {
		Host.start();
		Activity main = Host.launch();
		final ViewGroup sections = (ViewGroup) page(main, 1).findViewById(R.id.maintjll);
		Host.waitFor(() -> sections.getChildCount() == 1);
		// The ad view is the last child of the grandparent of the "应用推荐" label. Clicking it starts
		// WebViewActivity with the server's ad page and its title.
		ViewGroup ad = (ViewGroup) Host.find(sections, "应用推荐").getParent().getParent();
		ad.getChildAt(ad.getChildCount() - 1).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(Host.server() + "/ad/1.html", web.getStringExtra("url"));
		assertEquals("夏日会员特惠", web.getStringExtra("name"));
		Host.tap(sections, "万古剑尊");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("2", ((HashMap) view.getSerializableExtra("map")).get("id"));
		assertEquals("60", ((HashMap) view.getSerializableExtra("map")).get("js"));
		// "更多"：该栏目的全部小说，分页
		Host.tap(sections, "热门推荐");
		View l4 = MyApplication.getInstance().frameUtil.getL4();
		ListView lv = list(l4);
		assertEquals("热门推荐", text(l4, R.id.title_text));
		assertEquals(11, lv.getAdapter().getCount());
		scrollTo(lv, 21);
		scrollTo(lv, 24);
		Host.back(main);
		assertEquals(View.GONE, l4.getVisibility());
		// 播音和专题：按关键字
		Host.tap(sections, "林小雨");
		Host.waitFor(() -> "林小雨".equals(text(l4, R.id.title_text)) && lv.getAdapter().getCount() == 6);
		assertEquals(View.VISIBLE, l4.getVisibility());
		Host.back(main);
		ViewGroup zt = (ViewGroup) ((ViewGroup) sections.getChildAt(0)).getChildAt(2);
		((ViewGroup) zt.getChildAt(1)).getChildAt(1).performClick();
		Host.waitFor(() -> "梦回大明".equals(text(l4, R.id.title_text)) && lv.getAdapter().getCount() == 2);
		assertTrue(Host.texts(lv).startsWith("重返明朝做锦衣卫"));
	}

	@Test
	public void categoriesOpenTheirListsPageByPageWithFilterSortAndBack() throws Exception {
		Host.start();
		Activity main = Host.launch();
		main.findViewById(R.id.main_fl).performClick();
		final GridView grid = (GridView) page(main, 2).findViewById(R.id.flgridview);
		Host.waitFor(() -> grid.getChildCount() == 4);
		Host.tap(grid, "玄幻修仙");
		View l2 = MyApplication.getInstance().frameUtil.getL2();
		ListView lv = list(l2);
		assertEquals("玄幻修仙", text(l2, R.id.title_text));
		// The first page is ten books plus the footer row, and one scroll brings the count to 12.
		assertEquals(11, lv.getAdapter().getCount());
		assertEquals("逆天邪帝", ((HashMap) lv.getAdapter().getItem(0)).get("name"));
		scrollTo(lv, 12);
		// 完结，再按人气：从第一页重新载入
		l2.findViewById(R.id.filterbtnll).performClick();
		l2.findViewById(R.id.zttxtwj).performClick();
		assertEquals(View.GONE, l2.findViewById(R.id.filterll).getVisibility());
		Host.waitFor(() -> lv.getAdapter().getCount() == 6);
		assertEquals("穿越之灵田农女", ((HashMap) lv.getAdapter().getItem(0)).get("name"));
		l2.findViewById(R.id.filterbtnll).performClick();
		l2.findViewById(R.id.pxtxtrq).performClick();
		Host.waitFor(() -> "九霄神帝".equals(((HashMap) lv.getAdapter().getItem(1)).get("name")));
		for (int i = 0; i < 6; i++) {
			assertEquals("完结", ((HashMap) lv.getAdapter().getItem(i)).get("zt"));
		}
		Host.back(main);
		assertEquals(View.GONE, l2.getVisibility());
		// 另一个分类：筛选和排序复原
		Host.tap(grid, "悬疑推理");
		Host.waitFor(() -> lv.getAdapter().getCount() == 5);
		assertEquals(View.VISIBLE, l2.getVisibility());
		assertEquals("悬疑推理", text(l2, R.id.title_text));
		assertEquals("盗墓手记之昆仑秘境", ((HashMap) lv.getAdapter().getItem(0)).get("name"));
		// 这个分类没有完结的书：书单拿掉，显示提示
		l2.findViewById(R.id.filterbtnll).performClick();
		l2.findViewById(R.id.zttxtwj).performClick();
		// With no finished books in this category the adapter is removed, and the loading area
		// shows the error text.
		Host.waitFor(() -> lv.getAdapter() == null);
		assertTrue(l2.findViewById(R.id.loadRl).isShown());
		assertEquals("获取服务器数据出现错误！", text(l2, R.id.loadtxt));
		// The title back button hides L2 and makes "l1" the current layout again.
		l2.findViewById(R.id.title_back).performClick();
		assertEquals(View.GONE, l2.getVisibility());
		assertEquals("l1", MyApplication.getInstance().getCurrentLayout());
	}

	@Test
	public void rankingsLoadOneGroupPerCategoryUntilTheServerHasNoneAndOpenTheirLists() throws Exception {
		Host.start();
		Activity main = Host.launch();
		main.findViewById(R.id.main_ph).performClick();
		final View ph = page(main, 3);
		final ViewGroup groups = (ViewGroup) ph.findViewById(R.id.mainphll);
		// Each bottom scroll adds one ranking group until there are four. The "more" tap then
		// finds nothing, and the count stays at four.
		Host.waitFor(() -> groups.getChildCount() == 1);
		for (int i = 2; i <= 4; i++) {
			final int n = i;
			ph.findViewById(R.id.scroll_view).scrollTo(0, 100000);
			Host.waitFor(() -> groups.getChildCount() == n);
			Host.idle(100);
		}
		ph.findViewById(R.id.rlmore).performClick();
		settle();
		assertEquals(4, groups.getChildCount());
		// A group title opens that category's list in L2; going back and tapping another reuses
		// the same frame and list.
		Host.tap(groups, "历史军事排行");
		View l2 = MyApplication.getInstance().frameUtil.getL2();
		ListView lv = list(l2);
		assertEquals("历史军事", text(l2, R.id.title_text));
		assertEquals("重返明朝做锦衣卫", ((HashMap) lv.getAdapter().getItem(0)).get("name"));
		Host.back(main);
		Host.tap(groups, "都市言情排行");
		Host.waitFor(() -> "都市言情".equals(text(l2, R.id.title_text)) && lv.getAdapter().getCount() == 3);
	}

	@Test
	public void topicsOpenTheirKeywordListsWithPicturesFromTheAppsImageLoader() throws Exception {
		Host.start();
		Activity main = Host.launch();
		main.findViewById(R.id.main_zt).performClick();
		final GridView grid = (GridView) page(main, 4).findViewById(R.id.flgridview);
		Host.waitFor(() -> grid.getChildCount() == 4);
		Host.tap(grid, "热血修仙");
		View l4 = MyApplication.getInstance().frameUtil.getL4();
		final ListView lv = list(l4);
		assertEquals("热血修仙", text(l4, R.id.title_text));
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals("青云修仙录", ((HashMap) lv.getAdapter().getItem(0)).get("name"));
		final ImageView pic = (ImageView) lv.getChildAt(0).findViewById(R.id.listviewpic);
		// The picture's tag holds its server URL. The wait passes once the drawable is no longer
		// the placeholder, showing that the app's image loader fetched it.
		assertEquals(Host.server() + "/pic/book_1.png", pic.getTag());
		final Drawable.ConstantState none = main.getResources().getDrawable(R.drawable.friends_sends_pictures_no).getConstantState();
		Host.waitFor(() -> !pic.getDrawable().getConstantState().equals(none));
		Host.back(main);
		Host.tap(grid, "盗墓探险");
		Host.waitFor(() -> "盗墓探险".equals(text(l4, R.id.title_text)) && lv.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, l4.getVisibility());
		assertEquals("盗墓手记之昆仑秘境", ((HashMap) lv.getAdapter().getItem(0)).get("name"));
	}

	@Test
	public void everyTabShowsTheErrorWhenTheServerDoesNotAnswer() throws Exception {
		Host.start();
		ServerSocket s = new ServerSocket(0);
		System.setProperty("voice.server", "http://127.0.0.1:" + s.getLocalPort());
		s.close();
		try {
			Activity main = Host.launch();
			final View[] tab = new View[5];
			// Index 0 is a placeholder, so tab ids and the views array line up with pager pages 1
			// to 4. Each tab must show the error text with its progress bar gone.
			int[] tabs = { 0, R.id.main_tj, R.id.main_fl, R.id.main_ph, R.id.main_zt };
			for (int i = 1; i <= 4; i++) {
				main.findViewById(tabs[i]).performClick();
				tab[i] = page(main, i);
				final int n = i;
				Host.waitFor(() -> ERROR.equals(text(tab[n], R.id.loadtxt)));
				assertEquals(View.GONE, tab[i].findViewById(R.id.loadpb).getVisibility());
			}
		} finally {
			System.setProperty("voice.server", Host.server());
		}
	}
}
