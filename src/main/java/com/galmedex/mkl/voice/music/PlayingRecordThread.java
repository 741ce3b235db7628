/*
 * Polls once a second while playerInfo reports running, and records a user-history entry through
 * dbutil on each poll that finds the shared media player playing; clearing the running flag ends
 * the thread.
 */
package com.galmedex.mkl.voice.music;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.util.DbUtil;

public class PlayingRecordThread extends Thread {
	private PlayerInfo playerInfo;
	private DbUtil dbutil;
	public PlayingRecordThread(PlayerInfo playerInfo, DbUtil dbutil) {
		this.playerInfo = playerInfo;
		this.dbutil = dbutil;
	}
	public void run() {
		while (playerInfo.isIsrunner()) {
				if (MyApplication.mediaPlayer != null&&MyApplication.mediaPlayer.isPlaying()) {
					dbutil.addUserHistory();
				}
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
}
