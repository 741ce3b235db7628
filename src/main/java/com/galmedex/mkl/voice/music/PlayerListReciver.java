/*
 * Keeps one VoiceListenFragment in step with the player service through broadcasts. On UPDATE it
 * acts only if the fragment shows the album that is playing and that album's state is not "0". It
 * then moves the list selection, shows the total time, writes position and totalms back into the
 * application's cvt and cv maps, and switches the play icon. The lastvoiceloadfinish action is
 * handed to the fragment's lastvoiceloadfinish callback.
 */
package com.galmedex.mkl.voice.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.fragment.VoiceListenFragment;
import com.galmedex.mkl.voice.util.WebTools;

import java.util.HashMap;

public class PlayerListReciver extends BroadcastReceiver{

    private VoiceListenFragment vf;

    public PlayerListReciver(VoiceListenFragment vf) {
        this.vf = vf;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.voice.action.UPDATE")){
            try{
                HashMap cvt = MyApplication.getInstance().getCvt();
                // Comparing the fragment's voice id with the playing album's id keeps a fragment
                // for another album from taking over the list selection.
                if(cvt!=null&& WebTools.show(vf.getVoiceMap().get("id")).equals(WebTools.show(cvt.get("id")))){
                    if(!WebTools.show(MyApplication.getInstance().getCvt().get("state")).equals("0")){
                        //开始执行更新
                        vf.getPlayInfo().setPosition(intent.getIntExtra("position", 0));
                        vf.getListAdapter().setSelectedPosition(vf.getPlayInfo().getPosition());
                        vf.getListAdapter().notifyDataSetChanged();
                        // If the intent has no "totalms" extra, the default 288888 is used.
                        vf.getPlayInfo().setTotalms(intent.getIntExtra("totalms", 288888));
                        vf.getPlayInfo().getTvdurction().setText(StrTime.getTime(String.valueOf(vf.getPlayInfo().getTotalms())));
                        // The position goes into cvt and the total into cv, so other screens
                        // reading MyApplication see the same values.
                        MyApplication.getInstance().getCvt().put("position",vf.getPlayInfo().getPosition());
                        MyApplication.getInstance().getCv().put("totalms",vf.getPlayInfo().getTotalms());
                        // While audio plays the button shows the pause image, otherwise the play
                        // image.
                        if (MyApplication.mediaPlayer.isPlaying()) {
                            // 按钮设置成播放图片
                            vf.getPlayInfo().getBtplay().setImageResource(R.drawable.desktop_pausebt);
                            vf.getPlayInfo().setIsplaying(true);
                        }else{
                            vf.getPlayInfo().setIsplaying(false);
                            vf.getPlayInfo().getBtplay().setImageResource(R.drawable.desktop_playbt);
                        }
                    }

                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        //上一个已载入完成
        if(intent.getAction().equals("com.voice.lastvoiceloadfinish")){
            try{
                System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>VoiceListenFragment lastVoiceLoadData");
                vf.lastvoiceloadfinish();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
