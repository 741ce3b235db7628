/*
 * Hosts five tab fragments in a ViewPager, with five text tabs above them and an indicator one
 * fifth of the screen wide. Tapping a tab selects its page. Selecting page 2, 3 or 4 asks that
 * fragment to load its data. While dragging, the indicator's left margin follows the page offset.
 * The pager opens on page 1.
 */
package com.galmedex.mkl.voice.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.adapter.FragmentViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment {

	private View view;
	private ViewPager mViewPager;
	private FragmentViewPagerAdapter mAdapter;
	private List<Fragment> mFragments = new ArrayList<Fragment>();

	private LinearLayout pointlayout;
	// 分辨率屏幕宽度
	private int screenWidth;
	private TextView main_uc, main_tj, main_fl, main_ph, main_zt;
	// 当前textview的位置
	private int currentIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			view = inflater.inflate(R.layout.fragment_main, container, false);

			mViewPager = (ViewPager) view.findViewById(R.id.id_viewpager);

			main_uc = (TextView) view.findViewById(R.id.main_uc);
			main_tj = (TextView) view.findViewById(R.id.main_tj);
			main_fl = (TextView) view.findViewById(R.id.main_fl);
			main_ph = (TextView) view.findViewById(R.id.main_ph);
			main_zt = (TextView) view.findViewById(R.id.main_zt);

			main_uc.setOnClickListener(new txListener(0));
			main_tj.setOnClickListener(new txListener(1));
			main_fl.setOnClickListener(new txListener(2));
			main_ph.setOnClickListener(new txListener(3));
			main_zt.setOnClickListener(new txListener(4));

			MainTjFragment mainTjFragment = new MainTjFragment();
			MainFlFragment mainFlFragment = new MainFlFragment();
			MainPhFragment mainPhFragment = new MainPhFragment();
			MainZtFragment mainZtFragment = new MainZtFragment();
			UcFragment ucFragment = new UcFragment();

			// The add order sets the tab indices 0 to 4. The txListener indices and the casts in
			// onPageSelected depend on it. A view made again gets five new tabs, not five more.
			mFragments.clear();
			mFragments.add(ucFragment);
			mFragments.add(mainTjFragment);
			mFragments.add(mainFlFragment);
			mFragments.add(mainPhFragment);
			mFragments.add(mainZtFragment);

			pointlayout = (LinearLayout) view.findViewById(R.id.pointlayout);
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindow().getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			// 得到分辨率的宽度
			screenWidth = dm.widthPixels;

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pointlayout.getLayoutParams();
			// The indicator is one fifth of the screen wide and starts one slot in, under tab 1,
			// which matches setCurrentItem(1) below. A 1080 px screen gives 216 px for both width
			// and margin.
			layoutParams.width = screenWidth / 5;
			layoutParams.leftMargin = screenWidth / 5;
			pointlayout.setLayoutParams(layoutParams);

			mAdapter = new FragmentViewPagerAdapter(getFragmentManager(),
					mViewPager, mFragments);
			mViewPager.setAdapter(mAdapter);
			// Keeps one page on each side of the current one alive.
			mViewPager.setOffscreenPageLimit(1);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
										   int positionOffsetPixels) {
					try {
						// 滚动的时候，修改指示器
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pointlayout
								.getLayoutParams();
						// When position equals currentIndex, the drag moves toward the next page:
						// with a slot of 216, currentIndex 2 and offset 0.5, the margin is 432 +
						// 108 = 540. Otherwise position is the page to the left: position 1 with
						// offset 0.25 gives 432 - 0.75 * 216 = 270.
						if (currentIndex == position) {
							// 如果是向右滚动
							layoutParams.leftMargin = (int) (currentIndex
									* (screenWidth / 5) + positionOffset
									* (screenWidth * 1.0 / 5));

						} else {
							// 向左
							layoutParams.leftMargin = (int) (currentIndex
									* (screenWidth / 5) + (-(1 - positionOffset))
									* (screenWidth * 1.0 / 5));
						}
						// 开始滚动指示器
						pointlayout.setLayoutParams(layoutParams);
					} catch (Exception e) {
					}
				}

				@Override
				public void onPageSelected(int position) {
					try {
						// Pages 0 and 1 trigger no load here. MainFlFragment guards against repeat
						// calls with its isload flag.
						switch (position) {
							case 0:
								break;
							case 1:
								break;
							case 2:
								((MainFlFragment) mFragments.get(2))
										.loadFragmentData();
								break;
							case 3:
								((MainPhFragment) mFragments.get(3))
										.loadFragmentData();
								break;
							case 4:
								((MainZtFragment) mFragments.get(4))
										.loadFragmentData();
								break;
							default:
								break;
						}
						// Updated after the load so onPageScrolled measures from the newly
						// selected page.
						currentIndex = position;
					} catch (Exception e) {
					}
				}
			});
			mViewPager.setCurrentItem(1);
		} catch (Exception e) {
		}
		return view;
	}

	/**
	 * index is the pager position, in the order the fragments were added to mFragments.
	 */
	public class txListener implements View.OnClickListener {

		private int index = 0;

		public txListener(int i) {
			this.index = i;
		}

		@Override
		public void onClick(View arg0) {
			mViewPager.setCurrentItem(index);
		}

	}
}
