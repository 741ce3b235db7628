/*
 * Reloads the user center fragment when a "com.voice.action.PAY_CHANGE" broadcast arrives. Other
 * actions are ignored, and any exception from the reload is printed.
 */
package com.galmedex.mkl.voice.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmedex.mkl.voice.fragment.UcFragment;

/**
 * 登录、注册或充值后刷新用户中心
 */
public class PointReciver extends BroadcastReceiver {

	private UcFragment uc;

	public PointReciver(UcFragment uc) {
		this.uc = uc;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.voice.action.PAY_CHANGE")) {
			try {
				uc.reloaduc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
