/*
 * Shows a two-tab detail screen for one voice item whose data arrives as a HashMap in the
 * launching intent's extras under "map". Both fragments get that same map, and the second one is
 * also handed to a broadcast receiver for update and load-finished actions, which onDestroy
 * removes. A ViewPager holds the tabs, the two title labels switch pages on click, and an
 * underline half the screen wide follows the drag offset. On creation it opens on the second tab
 * and starts the download and music player services.
 */
package com.galmedex.mkl.voice;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.adapter.FragmentViewPagerAdapter;
import com.galmedex.mkl.voice.fragment.VoiceListenFragment;
import com.galmedex.mkl.voice.fragment.VoiceViewFragment;
import com.galmedex.mkl.voice.music.MusicPlayerService;
import com.galmedex.mkl.voice.music.PlayerListReciver;
import com.galmedex.mkl.voice.util.AppUtil;
import com.galmedex.mkl.voice.util.WebTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewActivity extends FragmentActivity {
	/**
	 * Replaced in onCreate by the map taken from the intent extras.
	 */
	private HashMap map = new HashMap();
	private TextView title_text ,view_xq,view_ml;
	private LinearLayout layout;
	private ImageView mTabLine;// 动画图片
	private int screenWidth;// 屏幕宽度
	// 当前页卡编号
	private int currentIndex;
	private ViewPager mViewPager;// 页卡内容
	private FragmentViewPagerAdapter mAdapter;
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private VoiceListenFragment tab02;
	/**
	 * Registered in onCreate; onDestroy unregisters this same instance.
	 */
	private PlayerListReciver playerListReciver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_view);
			map = (HashMap) getIntent().getExtras().get("map");
			title_text = (TextView) findViewById(R.id.title_text);
			title_text.setText(WebTools.show(map.get("name")));
			layout = (LinearLayout) findViewById(R.id.title_back);
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			mViewPager = (ViewPager) findViewById(R.id.id_viewpager);
			view_xq = (TextView) findViewById(R.id.view_xq);
			view_ml = (TextView) findViewById(R.id.view_ml);
			view_xq.setOnClickListener(new txListener(0));
			view_ml.setOnClickListener(new txListener(1));
			VoiceViewFragment tab01 = new VoiceViewFragment();
			tab01.setVoiceMap(map);
			tab02 = new VoiceListenFragment();
			tab02.setVoiceMap(map);
			mFragments.add(tab01);
			mFragments.add(tab02);
			// The receiver gets the listen fragment itself, so broadcasts for
			// "com.voice.action.UPDATE" and "com.voice.lastvoiceloadfinish" reach that fragment
			// while this activity lives.
			playerListReciver = new PlayerListReciver(tab02);
			IntentFilter sf = new IntentFilter();
			sf.addAction("com.voice.action.UPDATE");
			sf.addAction("com.voice.lastvoiceloadfinish");
			registerReceiver(playerListReciver, sf);
			mTabLine = (ImageView) findViewById(R.id.id_tab_line);
			screenWidth = AppUtil.getWidth(ViewActivity.this);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLine
					.getLayoutParams();
			// With two tabs the underline spans one tab, so a 1080-pixel-wide screen gives a
			// 540-pixel line.
			lp.width = screenWidth / 2;
			mTabLine.setLayoutParams(lp);
			mAdapter = new FragmentViewPagerAdapter(
					getSupportFragmentManager(), mViewPager, mFragments);
			mViewPager.setAdapter(mAdapter);
			// A limit of one keeps the neighbouring page alive, which with only two pages means
			// neither fragment is torn down when switching.
			mViewPager.setOffscreenPageLimit(1);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {

				}

				@Override
				public void onPageScrolled(int position, float arg1, int arg2) {
					try {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLine
								.getLayoutParams();
						// 根据滑动偏移量移动下划线
						if (currentIndex == position) {
							// Dragging forward from the current tab: the offset grows from 0
							// toward 1, so with currentIndex 0, a width of 1080 and an offset of
							// 0.5 the leftMargin is 270.
							lp.leftMargin = (int) (arg1 * (screenWidth * 1.0 / 2) + currentIndex
									* (screenWidth / 2));
						} else {
							// Dragging back to the previous tab: position is one less than
							// currentIndex, so with currentIndex 1, a width of 1080 and an offset
							// of 0.25 the margin is -(0.75)*540 + 540 = 135, moving left as the
							// offset falls.
							lp.leftMargin = (int) (-(1 - arg1)
									* (screenWidth * 1.0 / 2) + currentIndex
									* (screenWidth / 2));
						}
						mTabLine.setLayoutParams(lp);
					} catch (Exception e) {
					}
				}

				@Override
				public void onPageSelected(int position) {
					try {
						// Both labels go black first, so only the selected tab's label ends up in
						// the highlight colour.
						resetTextView();
						switch (position) {
						case 0:
							view_xq.setTextColor(Color.parseColor("#25BFA0"));
							break;

						case 1:
							view_ml.setTextColor(Color.parseColor("#25BFA0"));
							break;

						}
						// onPageScrolled reads currentIndex as the base of its underline formula,
						// so it must follow the settled page.
						currentIndex = position;
						
					} catch (Exception e) {
					}
				
				}
			});
			// This is set after the listener is attached, so selecting page 1 highlights the
			// second label and sets currentIndex to 1.
			mViewPager.setCurrentItem(1);
			Intent intent = new Intent(ViewActivity.this, DownloadService.class);
			startService(intent);
			Intent intent2 = new Intent(ViewActivity.this, MusicPlayerService.class);
			startService(intent2);
		} catch (Exception e) {
		}
	}

	protected void resetTextView() {
		view_xq.setTextColor(Color.parseColor("#ff000000"));
		view_ml.setTextColor(Color.parseColor("#ff000000"));

	}

	/**
	 * Each instance holds a fixed page index; the first label gets 0 and the second gets 1, so a
	 * tap jumps the pager to that tab.
	 */
	public class txListener implements View.OnClickListener {
		private int index = 0;

		public txListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mViewPager.setCurrentItem(index);

		}
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onResume() {

		super.onResume();
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(playerListReciver);
	}

}
