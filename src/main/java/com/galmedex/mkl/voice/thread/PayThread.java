/*
 * Worker thread for payment requests. It maps the action to a message code and posts it, adding
 * userid and price fields when it was built with them.
 */
package com.galmedex.mkl.voice.thread;

import android.os.Handler;

import com.galmedex.mkl.voice.http.HttpUtil;

/**
 * 支付相关请求：支付方式、下单、支付结果、微信参数
 */
public class PayThread extends Thread {
	private Handler handler;
	private String action;
	private String userId;
	private String price;

	public PayThread(Handler handler, String action) {
		this.handler = handler;
		this.action = action;
	}

	public PayThread(Handler handler, String action, String userId, String price) {
		this(handler, action);
		this.userId = userId;
		this.price = price;
	}

	@Override
	public void run() {
		int what = 0;
		// Unlisted actions keep code 0; for example, "wxpayorder" gives 3.
		switch (action) {
		case "payresult":
			what = 1;
			break;
		case "payorder":
			what = 2;
			break;
		case "wxpayorder":
			what = 3;
			break;
		case "getwxappId":
			what = 4;
			break;
		}
		if (userId == null)
			HttpUtil.send(handler, what, action, null);
		else
			HttpUtil.send(handler, what, action, null, "userid", userId, "price", price);
	}
}
