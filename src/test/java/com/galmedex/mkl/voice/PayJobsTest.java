/*
 * Tests VIP purchase end to end. A recording HTTP layer sits between the app and Host's server: it
 * logs each request path with its decoded form and can replace the price list. Each test registers
 * a fresh user, opens the purchase screen and pays through Alipay or WeChat. Where a test sets a
 * private static field on PayTask or WXAPIFactory through Host.answer, a finally puts the old
 * value back. The checks cover toasts, the requests sent, the user's state and the user centre's
 * VIP views.
 */
package com.galmedex.mkl.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.galmedex.mkl.voice.base.MyApplication;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** VIP purchase through Alipay and WeChat, with the billing stand-ins set to paid only here. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
	/** What the app sent, one "/api/action?form" per request, seen by a layer in front of the server. */
	static final List<String> posts = new CopyOnWriteArrayList<String>();
	/** When set, the layer answers getpaytype with these prices instead of the server's. */
	static volatile String prices;
	/**
	 * Created once per JVM and reused. Each later wrap() only clears the log and points the app at
	 * the layer again.
	 */
	private static HttpServer wrapper;

	/** Puts the recording layer between the app and the server (after Host.start()). */
	static void wrap() throws Exception {
		if (wrapper == null) {
			wrapper = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			wrapper.createContext("/", ex -> {
				// Reads the body before forwarding, so it can be both logged and replayed to the
				// server.
				byte[] in = ex.getRequestBody().readAllBytes();
				String path = ex.getRequestURI().getPath();
				// Each entry is the path, a question mark and the decoded form. sent() later
				// matches an entry by its action prefix and its tail.
				posts.add(path + "?" + URLDecoder.decode(new String(in, "UTF-8"), "UTF-8"));
				byte[] out;
				if (prices != null && path.equals("/api/getpaytype")) {
					// Answers getpaytype itself with the test's prices and does not contact the
					// server.
					out = ("{\"status\":\"200\",\"newpaytime\":\"" + prices + "\"}").getBytes("UTF-8");
				} else {
					// Forwards the method, path and query unchanged. A body is written only when
					// there is one.
					HttpURLConnection c = (HttpURLConnection) new URL(Host.server() + ex.getRequestURI()).openConnection();
					c.setRequestMethod(ex.getRequestMethod());
					if (in.length > 0) {
						c.setDoOutput(true);
						c.getOutputStream().write(in);
					}
					out = c.getInputStream().readAllBytes();
				}
				// Sends the reply with its exact length.
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			});
			wrapper.start();
		}
		posts.clear();
		// From here on the app talks to the layer. The port is read from the bound server, because
		// binding to port 0 takes any free one.
		System.setProperty("voice.server", "http://127.0.0.1:" + wrapper.getAddress().getPort());
	}

	static boolean sent(String action, String tail) {
		// An empty tail matches any request of that action.
		return posts.stream().anyMatch(p -> p.startsWith("/api/" + action + "?") && p.endsWith(tail));
	}

	/** Taps the text as a user would: the tap lands on the nearest view that listens. */
	static void click(Activity a, final String text) throws Exception {
		final View root = a.getWindow().getDecorView();
		Host.waitFor(() -> Host.find(root, text) != null);
		Host.tap(root, text);
		Host.idle(100);
	}

	static void page(Activity a, int item) {
		((ViewPager) a.findViewById(R.id.id_viewpager)).setCurrentItem(item);
		Host.idle(100);
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Starts the app and registers a new user from the user centre: a guest's 会员充值 there opens the login dialog. */
	static Activity newUser() throws Exception {
		Host.start();
		wrap();
		Activity main = Host.launch();
		page(main, 0);
		main.findViewById(R.id.pay_vip).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Switches the dialog to registration. The name is u plus nanoTime modulo 10^9, which
		// differs between runs.
		d.findViewById(R.id.registtxt).performClick();
		((EditText) d.findViewById(R.id.regname)).setText("u" + System.nanoTime() % 1000000000L);
		((EditText) d.findViewById(R.id.regpwd)).setText("secret1");
		d.findViewById(R.id.regbtn).performClick();
		Host.waitFor(() -> "注册成功！".equals(toast()));
		return main;
	}

	/** Forgets the activities started so far, so that the next one is the one wanted. */
	static void drain() {
		// Empties Robolectric's queue of started activities, so Host.next picks up the purchase
		// screen rather than an earlier one.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	static Activity openPay(Activity main) throws Exception {
		drain();
		main.findViewById(R.id.pay_vip).performClick();
		return Host.next(main);
	}

	@Test
	public void aVipChapterLeadsToThePurchaseAndAPaidAlipayOrderLetsItPlay() throws Exception {
		Activity main = newUser();
		page(main, 1);
		click(main, "青云修仙录");
		Activity book = Host.next(main);
		page(book, 1);
		final ListView list = (ListView) book.findViewById(R.id.voiceList);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 6);
		// 第006集 is the first VIP chapter of book 1: a plain user gets the VIP dialog, whose 会员充值 opens the purchase
		shadowOf(list).performItemClick(6);
		AlertDialog vip = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Host.texts(vip.getWindow().getDecorView()).contains("开通vip会员后可收听"));
		vip.findViewById(R.id.negtive_btn_layout).performClick();
		Activity pay = Host.next(book);
		// Waits until the screen has asked for prices before a choice is made.
		Host.waitFor(() -> sent("getpaytype", ""));
		Object unpaid = Host.answer(PayTask.class, "resultStatus", "9000");
		try {
			pay.findViewById(R.id.ll_prop_2).performClick();
			pay.findViewById(R.id.btn_prop_pay).performClick();
			Host.waitFor(() -> toast().startsWith("充值成功"));
		} finally {
			Host.answer(PayTask.class, "resultStatus", unpaid);
		}
		// 40元 buys three months
		String end = LocalDate.now().plusMonths(3).toString();
		assertEquals("充值成功！您的会员到期日期为" + end, toast());
		// Both the order and the result report carry the chosen price.
		assertTrue(sent("payorder", "&price=40") && sent("payresult", "&price=40"));
		assertEquals("会员到期日期：" + end, ((TextView) main.findViewById(R.id.txtvipinfo)).getText().toString());
		assertTrue(main.findViewById(R.id.img_myyouku_vip).isShown());
		pay.finish();
		shadowOf(list).performItemClick(6);
		// Now that the user is VIP, the same row plays.
		Host.waitFor(() -> MyApplication.getInstance().getCv() != null && MyApplication.mediaPlayer.isPlaying());
		assertEquals("1006", MyApplication.getInstance().getCv().get("id"));
	}

	@Test
	public void unpaidOrdersFailOnBothWaysAndAnUnreachableServerSaysSo() throws Exception {
		Activity main = newUser();
		Activity pay = openPay(main);
		// the shown choice, 100元 by Alipay
		pay.findViewById(R.id.btn_prop_pay).performClick();
		// No outcome was set, so the Alipay path reports failure.
		Host.waitFor(() -> "支付失败".equals(toast()));
		assertTrue(sent("payorder", "&price=100"));
		ShadowToast.reset();
		pay.findViewById(R.id.ll_prop_wx).performClick();
		pay.findViewById(R.id.btn_prop_pay).performClick();
		// The WeChat path starts another activity, and the test opens it to get the reply.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Host.next(pay);
		Host.waitFor(() -> "支付失败".equals(toast()));
		assertTrue(sent("wxpayorder", "&price=100"));
		// Neither failed order sent a payment result, and the user stays in state 0.
		assertFalse(sent("payresult", ""));
		assertEquals("0", MyApplication.getInstance().getUser_2().getState());
		assertFalse(main.findViewById(R.id.txtvipinfo).isShown());

		// Binding port 0 yields a free port. Closing the socket leaves nothing listening there, so
		// the next order cannot connect.
		ServerSocket s = new ServerSocket(0);
		System.setProperty("voice.server", "http://127.0.0.1:" + s.getLocalPort());
		s.close();
		pay.findViewById(R.id.btn_prop_pay).performClick();
		Host.waitFor(() -> "获取服务器数据出现错误！".equals(toast()));
	}

	@Test
	public void thePriceSentIsTheOneShownWhenTheServerHasOtherPrices() throws Exception {
		Activity main = newUser();
		// The layer now replaces the server's prices. The fourth one shows as 120元 and must be the
		// price that is sent.
		prices = "30,60,90,120";
		// Sets WXAPIFactory's payErrCode to 0 for this test only, and the finally puts it back.
		Object unpaid = Host.answer(WXAPIFactory.class, "payErrCode", 0);
		try {
			final Activity pay = openPay(main);
			Host.waitFor(() -> "120元".equals(((TextView) pay.findViewById(R.id.prop_price_4)).getText().toString()));
			pay.findViewById(R.id.ll_prop_wx).performClick();
			pay.findViewById(R.id.btn_prop_pay).performClick();
			Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			Host.next(pay);
			Host.waitFor(() -> toast().startsWith("充值成功"));
			assertTrue(sent("wxpayorder", "&price=120") && sent("payresult", "&price=120"));
			assertEquals("1", MyApplication.getInstance().getUser_2().getState());
		} finally {
			// Resets the prices so later tests get the server's own.
			prices = null;
			Host.answer(WXAPIFactory.class, "payErrCode", unpaid);
		}
	}
}
