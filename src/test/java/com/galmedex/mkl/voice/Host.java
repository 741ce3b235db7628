package com.galmedex.mkl.voice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.music.MusicPlayerService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the device's part for the tests and the start: runs the replacement server (stubs/server) on a free loopback
 * port and points the app's server setting at it, starts the activities and services that the app asks for, runs the
 * main looper, tells the media player that every audio URL plays, and turns the process exit of the app into an
 * exception so that it does not end the test run.
 */
public class Host {
	private static String server;
	public static volatile int exits;
	private static final HashMap<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();

	/** Call first in each test: a fresh app against the running server. */
	public static void start() throws Exception {
		synchronized (Host.class) {
			if (server == null) {
				Process p = new ProcessBuilder("python3", "stubs/server/server.py", "0").redirectErrorStream(true).start();
				final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
				String line = out.readLine();
				server = line.substring(line.indexOf("http"));
				Thread drain = new Thread() {
					@Override
					public void run() {
						try {
							while (out.readLine() != null) {
							}
						} catch (Exception e) {
						}
					}
				};
				drain.setDaemon(true);
				drain.start();
				Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
				System.setSecurityManager(new SecurityManager() {
					@Override
					public void checkPermission(Permission perm) {
					}

					@Override
					public void checkPermission(Permission perm, Object context) {
					}

					@Override
					public void checkExit(int status) {
						for (StackTraceElement e : new Throwable().getStackTrace()) {
							if (e.getClassName().startsWith("com.galmedex.mkl") && !e.getClassName().startsWith(Host.class.getName())) {
								exits++;
								throw new SecurityException("exit " + status);
							}
						}
					}
				});
			}
		}
		System.setProperty("voice.server", server);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
		// a new process: a fresh app singleton, no download running, an idle player, the service's status at its start value
		MyApplication.instance = null;
		MyApplication.isdown = false;
		MyApplication.mediaPlayer.reset();
		MusicPlayerService.status = 1;
		// the crash handler that an earlier test's MainActivity installed
		Thread.setDefaultUncaughtExceptionHandler(null);
		services.clear();
	}

	public static String server() {
		return server;
	}

	/** Runs the main looper for the given time of the app's clock. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until done, while the app's threads talk to the server; fails after 10 s. */
	public static void waitFor(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle(50);
			startServices();
		}
	}

	/** Starts the launcher activity from the manifest, as the launcher does, and follows it to the next screen. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity first = open(launch);
		idle(2500);
		Intent next = shadowOf(first).getNextStartedActivity();
		Activity main = open(next);
		startServices();
		idle(100);
		return main;
	}

	/** Starts the activity of the intent, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that the given one asked for last. */
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return open(intent);
	}

	/** Creates the services that the app asked to start and hands them their start commands. */
	@SuppressWarnings("unchecked")
	public static void startServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<?> sc = services.get(cls);
			if (sc == null) {
				sc = Robolectric.buildService(cls, intent).create();
				services.put(cls, sc);
			}
			sc.withIntent(intent).startCommand(0, 0);
		}
	}

	/** The shown TextView under root whose text is exactly text, or null. */
	public static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** Taps the shown text where a user would: on the nearest view that takes the tap. */
	public static void tap(View root, String text) {
		View v = find(root, text);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** The back key. */
	public static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(100);
	}

	/** A request of the test's own to the server, as another device or an earlier visit would make it. */
	public static String post(String action, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server + "/api/" + action).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Sets a billing stand-in's private answer, as only test code may; returns the old one to put back. */
	public static Object answer(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		Object old = f.get(null);
		f.set(null, value);
		return old;
	}

	/** The logged-in user buys VIP as a user does: user centre, 会员充值, 20元, Alipay, with the stand-in set to paid. */
	public static void buyVip(Activity main) throws Exception {
		((ViewPager) main.findViewById(R.id.id_viewpager)).setCurrentItem(0);
		idle(100);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		main.findViewById(R.id.pay_vip).performClick();
		Activity pay = next(main);
		pay.findViewById(R.id.ll_prop_1).performClick();
		Object unpaid = answer(PayTask.class, "resultStatus", "9000");
		try {
			pay.findViewById(R.id.btn_prop_pay).performClick();
			waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("充值成功！"));
		} finally {
			answer(PayTask.class, "resultStatus", unpaid);
		}
		pay.finish();
	}

	/** The texts of the shown views under root, one per line. */
	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		if (root.getVisibility() == View.VISIBLE) {
			if (root instanceof TextView) {
				sb.append(((TextView) root).getText()).append('\n');
			}
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					sb.append(texts(((ViewGroup) root).getChildAt(i)));
				}
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<?> sc = services.get(cls);
		return sc == null ? null : (T) sc.get();
	}
}
