/*
 * Keeps a LocalActivity in step with playback broadcasts. On "com.voice.action.UPDATE" it first
 * checks that the shared playing item from MyApplication.getCvt matches the activity's book. It
 * then copies the position and total duration from the intent into the activity's play info, list
 * selection, duration text and shared maps, and sets the play button from the media player. On
 * "com.voice.locallistchange" it reloads the activity's fragment data.
 */
package com.galmedex.mkl.voice.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmedex.mkl.voice.LocalActivity;
import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.util.WebTools;

import java.util.HashMap;

/**
 * 本地播放页的更新：UPDATE 时更新选中项、时长和播放按钮，本地列表变化时重新载入
 */
public class LocalPlayerListReciver extends BroadcastReceiver {

	private LocalActivity la;

	public LocalPlayerListReciver(LocalActivity la) {
		this.la = la;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.voice.action.UPDATE")) {
			try {
				HashMap cvt = MyApplication.getInstance().getCvt();
				// 只处理从本页开始播放（state "0"）的同一本书
				if (cvt != null && WebTools.show(la.getVoiceMap().get("id")).equals(WebTools.show(cvt.get("id")))
						&& WebTools.show(cvt.get("state")).equals("0")) {
					// A missing "position" extra gives 0. The list selection follows the position,
					// and notifyDataSetChanged redraws the highlight.
					la.getPlayInfo().setPosition(intent.getIntExtra("position", 0));
					la.getLocalListAdapter().setSelectedPosition(la.getPlayInfo().getPosition());
					la.getLocalListAdapter().notifyDataSetChanged();
					// When the intent has no "totalms", 288888 ms is used, which StrTime shows as
					// 288 s, that is "04:48".
					la.getPlayInfo().setTotalms(intent.getIntExtra("totalms", 288888));
					la.getPlayInfo().getTvdurction().setText(StrTime.getTime(String.valueOf(la.getPlayInfo().getTotalms())));
					// Writing the position back into cvt and the duration into getCv keeps the
					// shared maps current for their other readers.
					cvt.put("position", la.getPlayInfo().getPosition());
					MyApplication.getInstance().getCv().put("totalms", la.getPlayInfo().getTotalms());
					// The play button shows pause while the shared player is playing and play
					// otherwise, and the isplaying flag is set to match.
					if (MyApplication.mediaPlayer.isPlaying()) {
						la.getPlayInfo().getBtplay().setImageResource(R.drawable.desktop_pausebt);
						la.getPlayInfo().setIsplaying(true);
					} else {
						la.getPlayInfo().setIsplaying(false);
						la.getPlayInfo().getBtplay().setImageResource(R.drawable.desktop_playbt);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// 本地列表变化，重新载入
		if (intent.getAction().equals("com.voice.locallistchange")) {
			try {
				la.loadFragmentData();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
