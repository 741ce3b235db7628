/*
 * Worker thread that posts a list request for an action and delivers the response to a handler
 * through HttpUtil.send.
 */
package com.galmedex.mkl.voice.thread;

import android.os.Handler;

import com.galmedex.mkl.voice.http.HttpUtil;
import com.galmedex.mkl.voice.util.WebTools;
import com.galmedex.mkl.voice.vo.Page;

/**
 * 列表请求：有 page 时回复代码取 page 的 ordercolumn（非数字为 0），热门关键字为 1
 */
public class ListThread extends Thread {
	private Handler handler;
	private String action;
	private Page page;

	public ListThread(Handler handler, String action) {
		this.handler = handler;
		this.action = action;
	}

	public ListThread(Handler handler, String action, Page page) {
		this(handler, action);
		this.page = page;
	}

	@Override
	public void run() {
		// The message code comes from the page's ordercolumn via WebTools.paserInt, so ordercolumn
		// "3" gives what 3. The same page also supplies the form's paging fields.
		HttpUtil.send(handler, page == null ? 1 : WebTools.paserInt(page.getOrdercolumn()), action, page);
	}
}
