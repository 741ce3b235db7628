/*
 * Checks FragmentViewPagerAdapter with four Page fragments and an offscreen limit of 1. Jumping to
 * page 3 and back to 0 must find each selected fragment's view already attached to the pager. Page
 * 3 must still be added, and page 0 must keep its first view rather than get a new one. The page
 * change listener records each selected position together with whether its view's parent is the
 * pager.
 */
package com.galmedex.mkl.voice.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentViewPagerAdapterTest {
	/**
	 * Minimal fragment whose view is a bare TextView, enough for the pager to attach.
	 */
	public static class Page extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new TextView(getActivity());
		}
	}

	@Test
	public void pagesStayAliveAndTheirViewsAreInThePagerWhenSelected() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final ViewPager pager = new ViewPager(activity);
		// The fragment manager places pages into the pager by its id, so the pager gets a
		// generated one.
		pager.setId(View.generateViewId());
		activity.setContentView(pager);
		final List<Fragment> pages = new ArrayList<Fragment>();
		for (int i = 0; i < 4; i++) {
			pages.add(new Page());
		}
		pager.setAdapter(new FragmentViewPagerAdapter(activity.getSupportFragmentManager(), pager, pages));
		pager.setOffscreenPageLimit(1);
		final StringBuilder seen = new StringBuilder();
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				View view = pages.get(position).getView();
				seen.append(position).append(view != null && view.getParent() == pager).append(' ');
			}
		});
		// Runs pending fragment transactions so page 0 has a view before it is captured.
		shadowOf(Looper.getMainLooper()).idle();
		View first = pages.get(0).getView();
		// With smooth scrolling off, each jump selects its page at once and fires onPageSelected
		// once, giving "3true 0true ".
		pager.setCurrentItem(3, false);
		pager.setCurrentItem(0, false);
		assertEquals("3true 0true ", seen.toString());
		assertTrue(pages.get(3).isAdded());
		assertSame(first, pages.get(0).getView());
	}
}
