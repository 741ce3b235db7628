/*
 * Drives AutoListView under Robolectric with a three-item adapter and counts onLoad and onRefresh
 * calls in fields that its listeners increment. Tests use only setters, measure-and-layout passes
 * and synthetic touch gestures, then compare the counters, which start at zero because JUnit makes
 * a new instance for each test.
 */
package com.galmedex.mkl.voice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoListViewTest {
	private AutoListView list;
	private int loads, refreshes;

	@Before
	public void setUp() {
		list = new AutoListView(RuntimeEnvironment.getApplication());
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		list.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				loads++;
			}
		});
		list.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}
		});
	}

	// 如同列表数据变化后重新布局
	private void layout() {
		list.requestLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
	}

	/**
	 * Sends one down, move and up gesture at x=10 that shifts by dy pixels, all with the same down
	 * time so the view sees them as a single gesture.
	 */
	private void pull(float dy) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
	}

	@Test
	public void dataRowsSitBetweenOneHeaderAndTheFooter() {
		// With one header ahead of the three rows, "a" sits at position 1, and the count of 5 is
		// one header, three rows and one footer.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("a", list.getItemAtPosition(1));
		assertEquals("c", list.getItemAtPosition(3));
		assertNull(list.getItemAtPosition(4));
		assertEquals(5, list.getCount());
	}

	@Test
	public void reachingTheFooterLoadsTheNextPageOnceWhileOneIsLeft() {
		list.setResultSize(2, 2);
		layout();
		assertEquals(0, loads);
		// Changing the first argument from 2 to 1 makes a layout fire onLoad, and a repeated
		// layout adds no call until onLoadComplete.
		list.setResultSize(1, 2);
		layout();
		layout();
		assertEquals(1, loads);
		list.setResultSize(2, 2);
		list.onLoadComplete();
		layout();
		assertEquals(1, loads);
	}

	@Test
	public void pullingDownAtTheTopLoadsThePreviousPageOnlyWhenOneExists() {
		layout();
		pull(1000);
		assertEquals(0, refreshes);
		list.setIsRecord(2);
		// After setIsRecord(2) a 5-pixel pull still fires nothing, while two 1000-pixel pulls fire
		// only one refresh until onRefreshComplete allows another.
		pull(5);
		assertEquals(0, refreshes);
		pull(1000);
		pull(1000);
		assertEquals(1, refreshes);
		list.onRefreshComplete();
		pull(1000);
		assertEquals(2, refreshes);
	}
}
