/*
 * Slides a picture down from a given point, then switches the player bar to a loading state and
 * starts fetching a list. Callers fill the fields through the setters before calling
 * playTranslate. ishis picks the source: "1" runs the history list thread, "2" reads downloaded
 * voices for localtypeid from the local database, and anything else runs the general voice list
 * thread. Results arrive at myHandler.
 */
package com.galmedex.mkl.voice.util;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.music.PlayerInfo;
import com.galmedex.mkl.voice.thread.ListThread;
import com.galmedex.mkl.voice.vo.Page;
import com.galmedex.mkl.voice.vo.Voice;
import com.galmedex.mkl.voice.vo.Voicetype;

import java.util.List;

public class TranslateUtil {
	private int x,y,height;
	private Page page;
	private Handler myHandler;
	private FrameLayout containerpic;
	private ImageView gifpic;
	private String ishis="0";//来自直接听历史1，来自下载列表2,来自列表0
	private DbUtil dbutil;
	private String localtypeid="";
	public void playTranslate()
	{
		try {
			// gifpic is placed at x,y by its top and left margins, while the movement is applied
			// to containerpic.
			FrameLayout.LayoutParams pl=(FrameLayout.LayoutParams)gifpic.getLayoutParams();
			pl.setMargins(x, y, 0, 0);
			gifpic.setLayoutParams(pl);
			gifpic.setVisibility(View.VISIBLE);
					
			AnimationSet animationSet = new AnimationSet(true);

			// Moves 20 px left and down by height - 60 - y; e.g. height 1280 and y 400 give 820
			// px.
			TranslateAnimation translateAnimation = new TranslateAnimation(0,
					-20, 0, (height - 60 - y));//相当于高度，屏幕高度减去播放图标起始坐标，再减去60
			translateAnimation.setDuration(1000);
			animationSet.addAnimation(translateAnimation);
			// 设置动画播放完停留在结束位置
			animationSet.setFillAfter(true);
			containerpic.startAnimation(animationSet);
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Hides the player controls and stops the play icon's animation so only the
					// loading view shows while the list loads.
					gifpic.setVisibility(View.GONE);
					
					PlayerInfo sinfo=MyApplication.getInstance().getMplayerinfo();
					sinfo.getBtplay().setVisibility(View.GONE);
					sinfo.getBtnext().setVisibility(View.GONE);
					sinfo.getBtprevious().setVisibility(View.GONE); 
					sinfo.getTvsongname().setVisibility(View.GONE); 
					sinfo.getTvdurction().setVisibility(View.GONE); 
					sinfo.getPlaypic().clearAnimation();
					sinfo.getPlaypic().setVisibility(View.GONE);
					sinfo.getLoadvoicell().setVisibility(View.VISIBLE);
					if(ishis.equals("1"))
					new ListThread(myHandler,"voicehislist",page).start();
					else if(ishis.equals("2"))
						new Thread(new Runnable(){
							@Override
							public void run() {
								try{		 
									Voicetype v=new Voicetype();
									v.setId(localtypeid);
									// The database read runs on a new thread so the animation
									// callback returns at once.
									List<Voice> list=dbutil.getAreadyDown(v);
									Message m=new Message();
									m.obj=list;
									// what carries the page's order column as an int, 0 when it is
									// not a number.
									m.what=WebTools.paserInt(page.getOrdercolumn());
									myHandler.sendMessage(m);
								}catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}).start();
					else
						new ListThread(myHandler,"voicelist",page).start();
				}
			});
		}
		catch(Exception ex)
		{
			
		}
	}
	public ImageView getGifpic() {
		return gifpic;
	}
	public void setGifpic(ImageView gifpic) {
		this.gifpic = gifpic;
	}
	public FrameLayout getContainerpic() {
		return containerpic;
	}
	public void setContainerpic(FrameLayout containerpic) {
		this.containerpic = containerpic;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public Page getPage() {
		return page;
	}
	public void setPage(Page page) {
		this.page = page;
	}
	public Handler getMyHandler() {
		return myHandler;
	}
	public void setMyHandler(Handler myHandler) {
		this.myHandler = myHandler;
	}
	public String getIshis() {
		return ishis;
	}
	public void setIshis(String ishis) {
		this.ishis = ishis;
	}
	public DbUtil getDbutil() {
		return dbutil;
	}
	public void setDbutil(DbUtil dbutil) {
		this.dbutil = dbutil;
	}
	public String getLocaltypeid() {
		return localtypeid;
	}
	public void setLocaltypeid(String localtypeid) {
		this.localtypeid = localtypeid;
	}
	
}
