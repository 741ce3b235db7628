/*
 * Serves a fixed list of Fragments as ViewPager pages. instantiateItem adds each fragment to the
 * FragmentManager at most once, without a container, then attaches its view to the pager.
 * destroyItem only detaches that view. The fragment object returned from instantiateItem is what
 * isViewFromObject later matches against the page's view.
 */
package com.galmedex.mkl.voice.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 固定的几个 Fragment 做页面：Fragment 一直保留，移出屏幕时只拿掉它的视图；
 * 页面载入时立即执行添加，onPageSelected 时页面的视图已经建好
 */
public class FragmentViewPagerAdapter extends PagerAdapter {
	private List<Fragment> fragments;
	private FragmentManager fragmentManager;
	// 页面放在这个 ViewPager 里，即 instantiateItem 传入的 container
	private ViewPager viewPager;

	public FragmentViewPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, List<Fragment> fragments) {
		this.fragmentManager = fragmentManager;
		this.viewPager = viewPager;
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page matches only while the fragment's current view is the very same object as the
		// one the pager holds.
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = fragments.get(position);
		if (!fragment.isAdded()) {
			// 不放进容器，视图由下面加入 ViewPager
			fragmentManager.beginTransaction().add(fragment, viewPager.getId() + ":" + position).commitNowAllowingStateLoss();
		}
		View view = fragment.getView();
		// A view that still has a parent is already attached, and ViewGroup.addView would throw
		// for it. A null view means the fragment created none.
		if (view != null && view.getParent() == null) {
			container.addView(view);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// 只移除视图，Fragment 和它的状态保留
		container.removeView(((Fragment) object).getView());
	}
}
