/*
 * Sends form-encoded POST requests to the server's /api/<action> path and opens plain GET streams.
 * post gathers the device and user ids from MyApplication, optional Page fields and extra
 * name/value pairs, then returns the body as text. send wraps post for worker threads and hands
 * that text to a Handler under the key "json". Failures come back as "" or null instead of being
 * thrown.
 */
package com.galmedex.mkl.voice.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.vo.Page;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 网络请求
 */
public class HttpUtil {
	/**
	 * 服务器地址：系统属性 voice.server，未设置时为默认地址
	 */
	public static String getServer() {
		// Setting the system property overrides the built-in address for every request made
		// through this class.
		return System.getProperty("voice.server", "http://203.0.113.10");
	}

	/**
	 * GET 请求，返回内容的流，出错时返回 null
	 */
	public static InputStream getStreamFromURL(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// A 5000 ms connect timeout and a 10000 ms read timeout apply.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// Any status other than 200 falls through to return null. The caller reads and closes
			// the returned stream.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * POST 表单到 服务器/api/action：设备号 sbid、登录用户 userid、page 的分页参数（可为 null），
	 * 再加 fields（名、值交替，同名覆盖）。返回内容，出错时返回 ""
	 */
	public static String post(int timeout, String action, Page page, String... fields) {
		try {
			// LinkedHashMap keeps insertion order, so parameters go out as sbid, userid, the page
			// fields, then the extra fields. An extra field whose name already exists replaces
			// that value in its earlier position.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("sbid", MyApplication.getInstance().getUserId_2());
			map.put("userid", MyApplication.getInstance().getUser_2().getUserid());
			if (page != null) {
				map.put("typeid", page.getTypeId());
				map.put("categoryid", page.getCategoryId());
				map.put("categoryname", page.getCategoryName());
				map.put("title", page.getTitle());
				map.put("ordercolumn", page.getOrdercolumn());
				map.put("pagenum", page.getPageNum());
				map.put("pagesize", page.getPageSize());
			}
			// Names and values are read two at a time. With an odd count the last name has no
			// value and is dropped, so ("id","7","x") sends only id=7.
			for (int i = 0; i + 1 < fields.length; i += 2)
				map.put(fields[i], fields[i + 1]);
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> e : map.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				Object v = e.getValue();
				// Only the values are URL-encoded, as UTF-8. A null value becomes empty, so a null
				// sbid is sent as "sbid=".
				sb.append(e.getKey()).append('=').append(URLEncoder.encode(v == null ? "" : v.toString(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(getServer() + "/api/" + action).openConnection();
			// The same timeout, in milliseconds, bounds both the connect and each read.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
			// A non-200 status gives the same "" result as a network failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// The body is read in 4096-byte chunks and decoded as UTF-8 only once at the end, so
			// multi-byte characters split across chunk boundaries stay intact.
			while ((len = in.read(buf)) != -1)
				bos.write(buf, 0, len);
			in.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * 线程用：请求后把返回内容放在 json 里，以 what 发给 handler
	 */
	public static void send(Handler handler, int what, String action, Page page, String... fields) {
		// post runs on the calling thread and can block for the full 10000 ms timeouts, which is
		// why this is meant for worker threads. The message is delivered on the handler's own
		// thread.
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("json", post(10000, action, page, fields));
		msg.setData(b);
		msg.what = what;
		handler.sendMessage(msg);
	}
}
