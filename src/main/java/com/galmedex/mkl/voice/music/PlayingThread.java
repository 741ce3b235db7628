/*
 * Background poller that, once a second while the shared MediaPlayer exists and is playing, copies
 * its position into PlayerInfo.curms and sends message 20 to the handler. It runs until
 * PlayerInfo's isrunner flag is cleared.
 */
package com.galmedex.mkl.voice.music;

import android.os.Handler;

import com.galmedex.mkl.voice.base.MyApplication;

public class PlayingThread extends Thread{
	private Handler handler;
	private PlayerInfo playerInfo;
	
	public PlayingThread(Handler handler, PlayerInfo playerInfo){
		this.handler = handler;
		this.playerInfo = playerInfo;
	}

	@Override
	public void run() {
		while(playerInfo.isIsrunner()){
			if(MyApplication.mediaPlayer!=null&&MyApplication.mediaPlayer.isPlaying()) {
				try {
					playerInfo.setCurms(MyApplication.mediaPlayer.getCurrentPosition());
					// The handler is expected to read curms from PlayerInfo, because the message
					// itself carries no data.
					handler.sendEmptyMessage(20);
				}catch (Exception e){

				}
			}
			try {
				// The sleep runs even when nothing is playing, so a stopped player is checked
				// again one second later.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
}
