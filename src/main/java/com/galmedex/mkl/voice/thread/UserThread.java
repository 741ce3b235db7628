/*
 * Worker thread for user requests. It posts the given User's userid and userpwd, adds the data
 * Base64-encoded as "userhead" when present, and reports under a code chosen from the action.
 */
package com.galmedex.mkl.voice.thread;

import android.os.Handler;
import android.util.Base64;

import com.galmedex.mkl.voice.http.HttpUtil;
import com.galmedex.mkl.voice.vo.User;

/**
 * 注册、登录、用户信息、上传头像（data 为 JPEG）的请求
 */
public class UserThread extends Thread {
	private Handler handler;
	private User user;
	private String action;
	private byte[] data;

	public UserThread(Handler handler, User user, String action) {
		this.handler = handler;
		this.user = user;
		this.action = action;
	}

	public UserThread(Handler handler, User user, String action, byte[] data) {
		this(handler, user, action);
		this.data = data;
	}

	@Override
	public void run() {
		int what = 0;
		// "login" maps to 1, "setuserhead" to 2 and "getuserinfo" to 10; any other action gets 0.
		switch (action) {
		case "login":
			what = 1;
			break;
		case "setuserhead":
			what = 2;
			break;
		case "getuserinfo":
			what = 10;
			break;
		}
		if (data == null)
			HttpUtil.send(handler, what, action, null, "userid", user.getUserid(), "userpwd", user.getUserpwd());
		else
			HttpUtil.send(handler, what, action, null, "userid", user.getUserid(), "userpwd", user.getUserpwd(),
					"userhead", Base64.encodeToString(data, Base64.NO_WRAP));
	}
}
