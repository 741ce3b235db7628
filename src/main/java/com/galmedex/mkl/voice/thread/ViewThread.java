/*
 * Worker thread for per-item requests. It sends the id field plus optional page fields to the
 * action and reports under a code chosen from the action.
 */
package com.galmedex.mkl.voice.thread;

import android.os.Handler;

import com.galmedex.mkl.voice.http.HttpUtil;
import com.galmedex.mkl.voice.vo.Page;

/**
 * 小说详情、赞、收藏、评论的请求，id 为小说 id
 */
public class ViewThread extends Thread {
	private Handler handler;
	private String action;
	private String id;
	private Page page;

	public ViewThread(Handler handler, String action, String id) {
		this.handler = handler;
		this.action = action;
		this.id = id;
	}

	public ViewThread(Handler handler, String action, String id, Page page) {
		this(handler, action, id);
		this.page = page;
	}

	@Override
	public void run() {
		int what = 0;
		// Unlisted actions send code 0, and no action here produces 2.
		switch (action) {
		case "zan":
			what = 1;
			break;
		case "fav":
			what = 3;
			break;
		case "favdel":
			what = 4;
			break;
		case "favdelall":
			what = 5;
			break;
		case "getvoicecomment":
			what = 10;
			break;
		case "comment":
			what = 11;
			break;
		}
		// With a null page only sbid, userid and id are sent. The "id" field is added last, after
		// any page fields.
		HttpUtil.send(handler, what, action, page, "id", id);
	}
}
