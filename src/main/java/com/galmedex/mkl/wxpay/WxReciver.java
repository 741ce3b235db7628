/*
 * Receives a broadcast carrying a WeChat Pay result code and passes that code to the
 * VoicePayActivity supplied at construction.
 */
package com.galmedex.mkl.wxpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmedex.mkl.voice.VoicePayActivity;

/**
 * 接收微信支付结果
 *
 */
public class WxReciver extends BroadcastReceiver {

    private VoicePayActivity vp;

    public WxReciver(VoicePayActivity c) {
        vp = c;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (action.equals("com.voice.action.WXPAY_FINISH")) {
            try {
                // An absent errCode extra becomes -1.
                int errCode = intent.getIntExtra("errCode", -1);
                vp.wxfinish(errCode);
            } catch (Exception e)
            {
                // Exceptions thrown by wxfinish are printed and not rethrown.
                e.printStackTrace();
            }
        }
    }
}
