package com.galmedex.mkl.voice.http;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求
 */
public class HttpUtil {
	/**
	 * 服务器地址：系统属性 voice.server，未设置时为原服务器
	 */
	public static String getServer() {
		return System.getProperty("voice.server", "http://203.0.113.10");
	}

	/**
	 * GET 请求，返回内容的流，出错时返回 null
	 */
	public static InputStream getStreamFromURL(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
		} catch (Exception e) {
		}
		return null;
	}
}
