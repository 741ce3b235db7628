/*
 * Worker thread for home-page requests. It reports under a code chosen from the action and can
 * send a category index as a form field.
 */
package com.galmedex.mkl.voice.thread;

import android.os.Handler;

import com.galmedex.mkl.voice.http.HttpUtil;

/**
 * 首页请求：mainvoice 回复代码为 1，其余为 0
 */
public class MainThread extends Thread {
	private Handler handler;
	private String action;
	private String categoryindex;

	public MainThread(Handler handler, String action) {
		this.handler = handler;
		this.action = action;
	}

	public MainThread(Handler handler, String action, int categoryindex) {
		this(handler, action);
		this.categoryindex = String.valueOf(categoryindex);
	}

	@Override
	public void run() {
		int what = action.equals("mainvoice") ? 1 : 0;
		// Without the int constructor, categoryindex stays null and no field is sent. An index of
		// 0 is still sent as "0".
		if (categoryindex == null)
			HttpUtil.send(handler, what, action, null);
		else
			HttpUtil.send(handler, what, action, null, "categoryindex", categoryindex);
	}
}
