/*
 * Shared base for the thread tests. Before each test it starts an HttpServer on a free loopback
 * port, points the voice.server system property at it and builds a main-looper Handler that keeps
 * the last message's what and json. After each test it stops the server and restores the property.
 * Its single handler records the request path and the URL-decoded form fields, and replies with
 * REPLY and status code.
 */
package com.galmedex.mkl.voice.thread;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 线程测试的共用部分：127.0.0.1 上的小服务器，记下请求的路径和表单，回复 REPLY（状态码 code）
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	static final String REPLY = "{\"status\":\"200\"}";
	HttpServer server;
	int code = 200;
	String path;
	Map<String, String> form = new HashMap<String, String>();
	Handler handler;
	int what = -1;
	String json;
	private String before;

	@Before
	public void startServer() throws Exception {
		before = System.getProperty("voice.server");
		// Port 0 lets the system choose a free port, which is read back below for the property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			path = ex.getRequestURI().getPath();
			for (String kv : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				// Each pair is split on its first '=' only, so a decoded value may itself contain
				// '='.
				String[] p = kv.split("=", 2);
				form.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
			}
			byte[] out = REPLY.getBytes("UTF-8");
			// Sends whatever status code holds, so a test can set code before run to simulate a
			// failed request while the body stays REPLY.
			ex.sendResponseHeaders(code, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		System.setProperty("voice.server", "http://127.0.0.1:" + server.getAddress().getPort());
		handler = new Handler(Looper.getMainLooper(), msg -> {
			what = msg.what;
			json = msg.getData().getString("json");
			return true;
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
		if (before == null) {
			System.clearProperty("voice.server");
		} else {
			System.setProperty("voice.server", before);
		}
	}

	/** 运行线程，等它结束，再处理主线程收到的消息 */
	void run(Thread t) throws Exception {
		// join makes sure the request is done and the message posted; idling the main looper then
		// delivers it to handler, so what and json are set when run returns.
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
