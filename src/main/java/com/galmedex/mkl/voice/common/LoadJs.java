/*
 * Builds a grid of page-range buttons, four per row, inside a given LinearLayout so the user can
 * jump between pages of a voice list. Before calling load(), callers set through setters the page
 * count js, the total item count num, the free-page limit and the user's comma-separated list of
 * unlocked pages. Clicking the button for another page updates the shared Page, rebuilds the grid
 * and starts a ListThread that reports to the handler passed to the constructor. subcount()
 * separately decides from the application's user state and points whether a paid action is
 * allowed.
 */
package com.galmedex.mkl.voice.common;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.thread.ListThread;
import com.galmedex.mkl.voice.util.AppUtil;
import com.galmedex.mkl.voice.util.DipPixUtil;
import com.galmedex.mkl.voice.vo.Page;

import java.util.HashMap;

public class LoadJs{
	private Activity activity;
	private Page page;
	private HashMap voiceMap;
	/**
	 * Number of page buttons to draw; num is the total item count used as the last button's upper
	 * bound.
	 */
	private int js;
	private int num;
	private LinearLayout jslls;
	private int screenWidth;
	private Handler myHandler;
	private String type;
	/**
	 * Buttons whose zero-based index is at most this value never get the VIP marker; with 1, pages
	 * 1 and 2 stay unmarked.
	 */
	private int vippage=1;
	private int pagecount=20;
	private int pagenum=0;
	private String userpage="1";
	
	public LoadJs(Activity activity,LinearLayout jslls,String type,int pagecount){
		this.activity=activity;
		this.jslls=jslls;
		this.type=type;
		this.pagecount=pagecount;
		screenWidth=AppUtil.getWidth(activity);
	}
	public LoadJs(Activity activity,LinearLayout jslls,String type,Page page,Handler myHandler,int pagenum,int pagecount){
		this.activity=activity;
		this.jslls=jslls;
		this.type=type;
		this.page=page;
		this.myHandler=myHandler;
		this.pagenum=pagenum;
		this.pagecount=pagecount;
		screenWidth=AppUtil.getWidth(activity);
		Log.i(MyApplication.TAG, ">>>>>>>>>>pagenum>>>>>>>>>>>>>>>>>"+this.pagenum);
	}
	public void load()
	{
		try {
			int bottond=DipPixUtil.dip2px(activity.getApplicationContext(), 2);//纵向边间距
			int lips=DipPixUtil.dip2px(activity.getApplicationContext(), 5);//横向间距
			int vippix=DipPixUtil.dip2px(activity.getApplicationContext(), 22);//vip标志大小			
			LinearLayout jsl = null;
			LinearLayout jsitem = null;
			RelativeLayout rlbtn=null;
			RelativeLayout.LayoutParams rlparams;
			Button jsbtn=null;
			ImageView imgvip=null;
			// Empty cells needed to fill the last row of four: js=6 gives (4-2)%4=2, so the loop
			// runs 8 times; js=8 gives 0.
			int zhengnum=(4-js%4)%4;
			for (int i = 0; i < js+zhengnum; i++) {
				LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1.0f);
				//行
				if(i%4==0)
				{
					jsl = new LinearLayout(activity.getApplicationContext());
					jsl.setGravity(Gravity.CENTER_VERTICAL);
					jsl.setOrientation(LinearLayout.HORIZONTAL);
					jsl.setLayoutParams(params);
				}
				jsitem = new LinearLayout(activity.getApplicationContext());
				LayoutParams paramitem=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1.0f);
				jsitem.setGravity(Gravity.CENTER_VERTICAL);
				jsitem.setOrientation(LinearLayout.VERTICAL);
				paramitem.setMargins(0, lips, 0, lips);
				jsitem.setLayoutParams(paramitem);
				// Padding cells past js stay as empty weighted items, so the buttons in the last
				// row keep the same width.
				if(i<js)
				{
					// Range label for page i+1: with pagecount 20, i=1 gives 21-40; the last
					// button ends at num instead, so js=6 and num=110 give 101-110.
					String jsnum=String.valueOf(i*pagecount+1)+"-"+String.valueOf((i+1)*pagecount);
					if(i==js-1)
					{
						jsnum=String.valueOf(i*pagecount+1)+"-"+String.valueOf(num);
					}
					rlbtn = new RelativeLayout(activity.getApplicationContext());
					RelativeLayout.LayoutParams brp = new RelativeLayout.LayoutParams(
							screenWidth/4, screenWidth/10);					
					rlbtn.setBackgroundColor(Color.WHITE);
					rlbtn.setLayoutParams(brp);
					rlparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					rlparams.setMargins(lips, bottond, lips, bottond);			
					rlparams.addRule(RelativeLayout.CENTER_VERTICAL);
					jsbtn = new Button(activity.getApplicationContext());
					jsbtn.setText(jsnum);
					jsbtn.setTextColor(Color.parseColor("#ff000000"));
					jsbtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);//10dp
					jsbtn.setLayoutParams(rlparams);
					// The current page is drawn in the selected style and gets no click listener.
					if (page.getPageNum()==i+1) {
						jsbtn.setBackgroundResource(R.drawable.style_btn_download);
					}else{
						jsbtn.setBackgroundResource(R.drawable.style_btn_download1);
						// Copy of the loop index, since the anonymous listener needs a final
						// variable.
						final int j=i;
						//分页点击事件
						jsbtn.setOnClickListener(new OnClickListener() {						
							@Override
							public void onClick(View view) {	
								page.setPageNum(j+1);
								page.setOrdercolumn("3");								
								jslls.setVisibility(View.GONE);
								jslls.removeAllViews();
								// load() rebuilds the grid so the clicked page becomes the
								// highlighted one; it does not change jslls visibility, which
								// stays GONE here.
								load();
								new ListThread(myHandler,"voicelist",page).start();
							}
						});
					}
					rlbtn.addView(jsbtn);
					// Marks pages past the free range unless the user's list unlocks them: with
					// vippage 1 and userpage "1,3", page 3 stays unmarked but page 4 is marked.
					if(i>vippage&&!islisten(userpage,String.valueOf(i+1)))
					{					
						rlparams = new RelativeLayout.LayoutParams(vippix,vippix);
						rlparams.addRule(RelativeLayout.CENTER_VERTICAL);
						rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						imgvip = new ImageView(activity.getApplicationContext());
						imgvip.setImageResource(R.drawable.vip_no);
						imgvip.setLayoutParams(rlparams);
						rlbtn.addView(imgvip);
					}
					jsitem.addView(rlbtn);					
				}
				//把item加入行中
				jsl.addView(jsitem);
				//把行加入中间布局
				if(i%4==0)
				{
					jslls.addView(jsl);
				}
			}
		} catch (Exception e) {
		}
	}
	//判断分页是否可播放，true表示可以播放，false表示此页需要用户付费
	private boolean islisten(String up,String pagenum)
	{
		// Exact string match against each comma-separated entry, so "3" matches in "1,3" but an
		// entry " 3" with a space would not.
		boolean is=false;
		try {
			String[] ups=up.split(",");
			for(int i=0;i<ups.length;i++)
			{
				if(pagenum.equals(ups[i]))
				{
					is=true;
				}
			}
		} catch (Exception e) {
		}
		return is;
	}
	//判断点播或功能是否可用
	public String subcount(int decount)
	{
		String canuse="0";
		try {
			// State "1" (VIP, as Login stores it) allows any use; other states need points of at
			// least decount, so 5 points against a cost of 10 gives "0". Any exception, such as a
			// null state, also yields "0".
			if(!MyApplication.getInstance().getUser_2().getState().equals("1"))
			{
				if(MyApplication.getInstance().getPoints()>=decount)
				{
					canuse="1";
				}
			}else{
				canuse="1";
			}
		} catch (Exception e) {
		}
		return canuse;
	}
	public void setVoiceMap(HashMap voiceMap) {
		this.voiceMap = voiceMap;
	}
	public void setJs(int js) {
		this.js = js;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public void setVippage(int vippage) {
		this.vippage = vippage;
	}
	public void setPagecount(int pagecount) {
		this.pagecount = pagecount;
	}
	public void setUserpage(String userpage) {
		this.userpage = userpage;
	}
	
}
