/*
 * Updates the bottom player bar when the service sends com.voice.action.UPDATE; every other action
 * is ignored. It hides the loading row, shows the controls, writes the chapter title and album
 * name and loads the album picture. It sets the play button image from mediaPlayer.isPlaying().
 * State read from MyApplication's cv and cvt maps is combined with the position and totalms
 * extras, which are stored in the shared PlayerInfo.
 */
package com.galmedex.mkl.voice.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.galmedex.mkl.voice.MainActivity;
import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.HashMap;

public class PlayerReciver extends BroadcastReceiver{

	private PlayerInfo playInfo;
	private DbUtil dbutil;
	private MainActivity mainActivity;

	public PlayerReciver(PlayerInfo playInfo) {
		this.playInfo = playInfo;
	}

	public PlayerReciver(PlayerInfo playInfo, DbUtil du, MainActivity ma) {
		this.playInfo = playInfo;
		this.dbutil = du;
		this.mainActivity = ma;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			if(intent.getAction().equals("com.voice.action.UPDATE")){
				playInfo.setPosition(intent.getIntExtra("position", 0));
				HashMap cvt = MyApplication.getInstance().getCvt();
				HashMap cv = MyApplication.getInstance().getCv();
				playInfo.setTotalms(intent.getIntExtra("totalms", 288888));
				// The loading row is hidden and the controls are shown before the text is filled
				// in, so a failure in the inner block still leaves the controls visible.
				playInfo.getLoadvoicell().setVisibility(View.GONE);
				playInfo.getBtplay().setVisibility(View.VISIBLE);
				playInfo.getBtnext().setVisibility(View.VISIBLE);
				playInfo.getBtprevious().setVisibility(View.VISIBLE);
				playInfo.getTvsongname().setVisibility(View.VISIBLE);
				playInfo.getTvdurction().setVisibility(View.VISIBLE);
				playInfo.getPlaypic().setVisibility(View.VISIBLE);
				// This inner try prints its failures, but anything thrown in the visibility steps
				// above reaches the outer catch and is swallowed.
				try{
					playInfo.getTvdurction().setText(WebTools.show(cv.get("title")));
					playInfo.getTvsongname().setText(WebTools.show(cvt.get("name")));
					loadImage(playInfo.getPlaypic(), WebTools.show(cvt.get("picurl")), context);
					if (MyApplication.mediaPlayer.isPlaying()) {
						// 按钮设置成播放图片
						playInfo.getBtplay().setImageResource(R.drawable.desktop_pausebt);
						playInfo.setIsplaying(true);
					} else{
						playInfo.getBtplay().setImageResource(R.drawable.desktop_playbt);
						playInfo.setIsplaying(false);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}catch(Exception ex){
		}
	}
	/**
	 * An empty url shows icon100. Otherwise Universal Image Loader fetches the image
	 * asynchronously with disk caching, RGB_565 at 2 bytes per pixel, exact scaling and a 300 ms
	 * fade. It resets the view first, so the previous cover is not shown during the load.
	 */
	private void loadImage(ImageView img, String url, Context context){
		try{
			if(WebTools.show(url).equals("")){
				img.setImageResource(R.drawable.icon100);
			}else{
				ImageLoader imageLoader = ImageLoader.getInstance();
				DisplayImageOptions options =
						new DisplayImageOptions.Builder().resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
								.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
								.imageScaleType(ImageScaleType.EXACTLY)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
								.displayer(new FadeInBitmapDisplayer(300))// 是否图片加载好后渐入的动画时间
								.build();// 构建一个加载操作
				imageLoader.displayImage(url,img,options);//显示图片  
			}
		}catch(Exception ex){

		}
	}

}
