/*
 * Sleep-timer screen that builds a grid of twelve duration choices in code. Tapping a choice
 * broadcasts TIMECLOSE_CHANGE with its index 0 to 11, and the cancel row broadcasts
 * TIMECLOSE_STOP. While the screen is resumed, an inner receiver takes TIMECLOSE_TIMECHANGE
 * broadcasts carrying the remaining time, formats it with StrTime.gettim and passes it through a
 * Handler as message what 1, which writes it into timesettxt.
 */
package com.galmedex.mkl.voice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmedex.mkl.voice.music.StrTime;
import com.galmedex.mkl.voice.util.DipPixUtil;
import com.galmedex.mkl.voice.util.WebTools;

import java.util.ArrayList;
import java.util.List;

public class TimeCloseActivity extends Activity implements Handler.Callback{
	private LinearLayout layout;
	private TextView title_text;
	
	private LinearLayout timeclosell;
	
	private LinearLayout timelayoutpanel;
	
	private Handler handler;
	
	private MyReciever myReciever;
	
	/**
	 * Shows the formatted remaining time, or "----" after cancelling.
	 */
	private TextView timesettxt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_timeclose);
			title_text = (TextView) this.findViewById(R.id.title_text);
			title_text.setText("睡眠设置");
			layout = (LinearLayout) this.findViewById(R.id.title_back);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			timesettxt = (TextView) this.findViewById(R.id.timesettxt);
			timeclosell =(LinearLayout) this.findViewById(R.id.timeclosell);
			// The grid only broadcasts on click, so it can be built before the handler and
			// receiver below exist.
			this.loadTime();
			handler = new Handler(this); 
			// Created here but only registered in onResume, which always runs after onCreate.
			myReciever = new MyReciever();
			LinearLayout cancelset = (LinearLayout) findViewById(R.id.cancesetll);
			cancelset.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// The text is reset at once, without waiting for any broadcast back.
						timesettxt.setText("----");
						Intent intent = new Intent();
						intent.setAction("com.voice.action.TIMECLOSE_STOP");
						sendBroadcast(intent);
					} catch (Exception e) {
					}
				}
				
			});
		} catch (Exception e) {
		
		}
	}
	/**
	 * Builds a white vertical panel holding a 1dp divider, a title row, another divider, and then
	 * rows of four equally weighted cells, one per duration label. The panel is added to
	 * timeclosell at the end.
	 */
	private void loadTime(){
		try {
			List<String> itemList = new ArrayList<String>();
			itemList.add("10分钟") ; 
			itemList.add("20分钟") ; 
			itemList.add("30分钟") ; 
			itemList.add("40分钟") ; 
			itemList.add("50分钟") ; 
			itemList.add("1小时") ; 
			itemList.add("1.5小时") ; 
			itemList.add("2小时") ; 
			itemList.add("2.5小时") ; 
			itemList.add("3小时") ; 
			itemList.add("3.5小时") ; 
			itemList.add("4小时") ; 
			// Sizes are converted from dp to pixels: 1dp for dividers, 5dp for the title margin,
			// and a 20dp base that is doubled to make 40dp rows.
			final int timecloseinterval= DipPixUtil.dip2px(this.getApplicationContext(), 1); 
			final int listtitlemarginleft = DipPixUtil.dip2px(this.getApplicationContext(), 5); 
			final int tophit = DipPixUtil.dip2px(this.getApplicationContext(), 20);
			if(itemList.size()>0){
				timelayoutpanel = new LinearLayout(this.getApplicationContext());
				android.widget.LinearLayout.LayoutParams panelparam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				timelayoutpanel.setGravity(Gravity.CENTER_VERTICAL);
				timelayoutpanel.setOrientation(LinearLayout.VERTICAL);
				timelayoutpanel.setBackgroundColor(Color.WHITE); 
				timelayoutpanel.setLayoutParams(panelparam);
				LinearLayout.LayoutParams interval = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,timecloseinterval);
				ImageView margin = new ImageView(this.getApplicationContext());
				margin.setBackgroundColor(Color.parseColor("#F7F7F7"));
				margin.setLayoutParams(interval);
				timelayoutpanel.addView(margin);
				
				//定时停止播放标题
				RelativeLayout.LayoutParams lin1param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						tophit*2);
				RelativeLayout lin1 = new RelativeLayout(this.getApplicationContext());
				lin1.setLayoutParams(lin1param);
				
				RelativeLayout.LayoutParams titleparm = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				titleparm.addRule(RelativeLayout.CENTER_VERTICAL);
				titleparm.setMargins(listtitlemarginleft,0,0,0);
				TextView listtitle = new TextView(this.getApplicationContext());
				listtitle.setText("定时停止播放");
				listtitle.setTextColor(Color.parseColor("#ff000000")); 
                listtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                listtitle.setLayoutParams(titleparm);
				lin1.addView(listtitle); 
				timelayoutpanel.addView(lin1);
				
				LinearLayout.LayoutParams interval2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, timecloseinterval);
				ImageView margin2 = new ImageView(this.getApplicationContext());
				margin2.setBackgroundColor(Color.parseColor("#F7F7F7"));
				margin2.setLayoutParams(interval2);
				timelayoutpanel.addView(margin2);
				LinearLayout lineparentup = null;
				for (int timeindex =0;timeindex<itemList.size();timeindex++){
					 LinearLayout.LayoutParams timetitleparam = new LinearLayout.LayoutParams(
		                        LinearLayout.LayoutParams.MATCH_PARENT,
		                        tophit*2, 1);
					 // 每行四个选项
					 if(timeindex%4==0){
						 // A new row starts at indices 0, 4 and 8, so the twelve labels make three
						 // full rows.
						 lineparentup= new LinearLayout(this.getApplicationContext());
						 lineparentup.setGravity(Gravity.CENTER_VERTICAL);
						 lineparentup.setOrientation(LinearLayout.HORIZONTAL);
						 lineparentup.setLayoutParams(timetitleparam);
					 }
	                LinearLayout linetitle= new LinearLayout(this.getApplicationContext());
	                android.widget.LinearLayout.LayoutParams timetitlechildparam = new LinearLayout.LayoutParams(
	                        LinearLayout.LayoutParams.MATCH_PARENT,
	                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
	                linetitle.setGravity(Gravity.CENTER_VERTICAL);
	                linetitle.setOrientation(LinearLayout.VERTICAL);
	                // Weight 1 on each cell makes the four cells in a row share its width equally.
	                linetitle.setLayoutParams(timetitlechildparam);
	                linetitle.setBackgroundResource(R.drawable.listbgborder); 
	                if(timeindex<itemList.size()){
	                	 LinearLayout.LayoutParams detailparm = new LinearLayout.LayoutParams(
	                             LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	                     TextView detailtxt = new TextView(this.getApplicationContext());
	                     linetitle.setGravity(Gravity.CENTER);
	                     detailtxt.setText( WebTools.show(itemList.get(timeindex))); 
	                     detailtxt.setTextColor(Color.parseColor("#ff000000"));
	                     detailtxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
	                     detailtxt.setLayoutParams(detailparm);
	                     linetitle.addView(detailtxt);
	                     // The loop index is copied into a final local so each listener sends its
	                     // own position. For example, the third cell of the second row sends 6.
	                     final int closeIndex = timeindex; 
	                     linetitle.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra("closeIndex", closeIndex);
								intent.setAction("com.voice.action.TIMECLOSE_CHANGE");
								sendBroadcast(intent);
							}
	                     });
	                }
	                lineparentup.addView(linetitle);
	                // The row is added to the panel as soon as it is created. Cells appended to
	                // the same object afterwards still appear in it.
	                if(timeindex%4==0){
	                	timelayoutpanel.addView(lineparentup);
	                }
				}
				timeclosell.addView(timelayoutpanel);
			}
		} catch (Exception e) {
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.voice.action.TIMECLOSE_TIMECHANGE");
		registerReceiver(this.myReciever, intentfilter);
	}
	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(this.myReciever);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean handleMessage(Message msg) {
		try {
			// Only what 1 is handled. It carries the already formatted remaining time in its data
			// bundle.
			if(msg.what == 1){
				Bundle data = msg.getData();
				String remainTime =WebTools.show(data.getString("remainTime"));
				timesettxt.setText(remainTime);
			}
		} catch (Exception e) {
		}
		return false;
	}
	/**
	 * Turns the integer remainTime extra (0 when missing) into display text and hands it to the
	 * handler. The label is then updated from the main thread's message queue rather than inside
	 * onReceive.
	 */
	private class MyReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.voice.action.TIMECLOSE_TIMECHANGE".equals(action)) {
				try {
					int remainTime = intent.getIntExtra("remainTime", 0);
					Message msg = new Message();
					Bundle bud = new Bundle();
					bud.putString("remainTime", StrTime.gettim(remainTime));
					msg.setData(bud);
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (Exception e) {
				}
			}
		}
	}
}
