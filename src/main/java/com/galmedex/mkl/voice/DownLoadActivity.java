/*
 * Shows a two-page download screen: a ViewPager holding df and di in list order, with two text
 * tabs above it and an indicator line under them that follows the pager as it scrolls. The
 * starting page comes from the "current" intent extra, defaulting to 0. The selected tab gets the
 * highlight color and the other is reset to black. di is given df before both go to the adapter,
 * and the receiver di exposes is unregistered when the activity is destroyed.
 */
package com.galmedex.mkl.voice;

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
import com.galmedex.mkl.voice.fragment.DownLoadfFragment;
import com.galmedex.mkl.voice.fragment.DownLoadiFragment;
import com.galmedex.mkl.voice.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class DownLoadActivity extends FragmentActivity {

	private ViewPager 					mViewPager;
	private FragmentViewPagerAdapter 	mAdapter;
	private TextView 					title_text;
	private int 						screenWidth;
	private LinearLayout 				layout;
	private ImageView 					mTabLine;
	private DownLoadiFragment 			di;
	private DownLoadfFragment 			df;
	/**
	 * Page the indicator line is anchored to; onPageSelected updates it and onPageScrolled
	 * measures offsets from it.
	 */
	private int 						currentIndex;
	private TextView 					yxztxt;
	private TextView 					xzztxt;
	private List<Fragment> 				mFragments = new ArrayList<Fragment>();


	@Override
	protected void onCreate(Bundle arg0) {
		try{
			super.onCreate(arg0);
			this.setContentView(R.layout.activity_download);
			currentIndex = getIntent().getExtras().getInt("current",0);
			title_text = (TextView) findViewById(R.id.title_text);
			title_text.setText("我的下载");
			layout = (LinearLayout) findViewById(R.id.title_back);
			layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			
			mViewPager = (ViewPager) findViewById(R.id.id_viewpager);
			yxztxt = (TextView) findViewById(R.id.yxztxt);
			xzztxt = (TextView) findViewById(R.id.xzztxt);
			yxztxt.setOnClickListener(new txListener(0));
			xzztxt.setOnClickListener(new txListener(1));
			df = new DownLoadfFragment();
			di = new DownLoadiFragment();
			// di receives its df reference before either fragment is added to the pager.
			di.setDf(df);
			mFragments.add(df);
			mFragments.add(di);
			mTabLine = (ImageView) findViewById(R.id.id_tab_line);// 动画图片
			screenWidth = AppUtil.getWidth(this);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLine.getLayoutParams();
			// Each tab takes half the screen, so the line is sized to cover exactly one tab.
			lp.width = screenWidth / 2;
			mTabLine.setLayoutParams(lp);
			mAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), mViewPager, mFragments);
			mViewPager.setAdapter(mAdapter);
			mViewPager.setOffscreenPageLimit(1);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {// 设置相应的联动主要是这里
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					try{
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTabLine.getLayoutParams();
						if (currentIndex == position) {
							// Dragging forward from the anchored page: with screenWidth 1080,
							// currentIndex 0, position 0 and offset 0.5, the margin is 0.5 * 540 +
							// 0 = 270, halfway toward tab 1.
							layoutParams.leftMargin = (int) (positionOffset * (screenWidth * 1.0 / 2) + currentIndex * (screenWidth / 2));// 需要提前定义两者的位置
						} else {
							// Dragging back from page 1 reports position 0, so the line is placed
							// from the anchor minus the remaining fraction: with offset 0.25, the
							// margin is -0.75 * 540 + 540 = 135.
							layoutParams.leftMargin = (int) (-(1 - positionOffset) * (screenWidth * 1.0 / 2) + currentIndex
									* (screenWidth / 2));// 滑动时候定义线移动的距离
						}
						mTabLine.setLayoutParams(layoutParams);
					}catch(Exception ex){}
				}

				@Override
				public void onPageSelected(int arg0) {
					try{
						resetTextView();
						switch (arg0) {
						case 0:
							yxztxt.setTextColor(Color.parseColor("#25BFA0"));
							break;
						case 1:
							xzztxt.setTextColor(Color.parseColor("#25BFA0"));
							break;
						default:
							break;
						}
						// Updated only after highlighting, so later scroll callbacks anchor to the
						// newly selected page.
						currentIndex = arg0;
					}catch(Exception ex){}
				}
			});
			// Applies the same highlighting as onPageSelected to the starting page before the
			// pager is moved to it.
			resetTextView();
			switch (currentIndex) {
			case 0:
				yxztxt.setTextColor(Color.parseColor("#25BFA0"));
				break;
			case 1:
				xzztxt.setTextColor(Color.parseColor("#25BFA0"));
				break;
			default:
				break;
			}
			mViewPager.setCurrentItem(currentIndex);
		}catch(Exception ex){}
	}

	protected void resetTextView() {
		yxztxt.setTextColor(Color.parseColor("#ff000000"));
		xzztxt.setTextColor(Color.parseColor("#ff000000"));
	}
	
	/**
	 * Jumps the pager to a fixed page on tap; yxztxt maps to page 0 and xzztxt to page 1.
	 */
	public class txListener implements View.OnClickListener{
		private int index = 0;
		public txListener(int i) {
			index = i;
		}
		@Override
		public void onClick(View v) {
			mViewPager.setCurrentItem(index);
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver obtained from di, so di must still be set when the activity is
		// destroyed.
		unregisterReceiver(di.getDownLoadListChangeReciever());
	}

}
