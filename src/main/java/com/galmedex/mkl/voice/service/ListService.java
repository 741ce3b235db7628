/*
 * Reports an app error message to the server's apperror action through HttpUtil.post, with a short
 * 1500 ms timeout and no page.
 */
package com.galmedex.mkl.voice.service;

import com.galmedex.mkl.voice.http.HttpUtil;

/**
 * 向服务器发送错误信息
 */
public class ListService {
	/**
	 * 在异常处理中调用：程序 3 秒后结束，所以超时要短，出错不抛出
	 */
	public void apperror(String msg) {
		try {
			HttpUtil.post(1500, "apperror", null, "msg", msg);
		} catch (Throwable e) {
		}
	}
}
