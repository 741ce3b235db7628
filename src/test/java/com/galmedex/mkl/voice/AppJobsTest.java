/*
 * Robolectric tests of app-wide jobs. They cover queuing an APK download and opening the installer
 * only for a successful completion with the matching id, and turning an uncaught exception into a
 * toast, a server report and shutdown. They also cover the back key, from hiding a list to asking
 * about exit. assertEnded checks the common end: Host.exits went up by one, the music player
 * service stopped before the download service, and the process was killed.
 */
package com.galmedex.mkl.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.common.DownloadApk;
import com.galmedex.mkl.voice.util.DbUtil;
import com.galmedex.mkl.voice.vo.UserHistory;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

/** App download, crash report and exit. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	/** The end of the app: both services stopped and the process killed. */
	static void assertEnded(int exits) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(exits + 1, Host.exits);
		// Stopped services come out in stop order, so the two checks also fix the order.
		assertTrue(app.getNextStoppedService().getComponent().getClassName().endsWith("MusicPlayerService"));
		assertTrue(app.getNextStoppedService().getComponent().getClassName().endsWith("DownloadService"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void downloadApkQueuesTheFileUnderVoiceAndOpensTheInstallScreenOnlyWhenItSucceeded() throws Exception {
		Host.start();
		Activity main = Host.launch();
		Application app = RuntimeEnvironment.getApplication();
		new DownloadApk(main).down(Host.server() + "/app/voice_2.apk", "voice_2.apk");
		// The request is found through the id left in default preferences under downloadId.
		long id = PreferenceManager.getDefaultSharedPreferences(main).getLong("downloadId", -1);
		DownloadManager.Request r = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
		File apk = new File(Environment.getExternalStorageDirectory(), "voice/voice_2.apk");
		assertEquals(Host.server() + "/app/voice_2.apk", shadowOf(r).getUri().toString());
		// The file goes to voice/<name> on external storage.
		assertEquals(apk.getPath(), shadowOf(r).getDestination().getPath());
		assertEquals("application/vnd.android.package-archive", shadowOf(r).getMimeType());
		// the download manager writes the file and tells the app when it is done
		FileOutputStream out = new FileOutputStream(apk);
		out.write(new byte[] { 'P', 'K' });
		out.close();
		PayJobsTest.drain();
		shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// A success for another id must be ignored.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
		shadowOf(r).setStatus(DownloadManager.STATUS_FAILED);
		// The right id with a failed status must not open the installer either.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Host.idle(100);
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Host.idle(100);
		// Only success for the right id starts ACTION_VIEW on the file with the APK MIME type.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void anUncaughtExceptionIsShownReportedToTheServerAndEndsTheApp() throws Exception {
		// Saved and put back in finally so the handler the app installs does not outlive this
		// test.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			Host.start();
			PayJobsTest.wrap();
			Host.launch();
			int exits = Host.exits;
			Thread t = new Thread(() -> {
				throw new IllegalStateException("坏了");
			});
			// The exception goes to the default handler on that thread. join returns only after
			// the handler has run, so the checks below see its effects.
			t.start();
			t.join();
			assertEquals("应用程序出错，应用将自动关闭，请重新打开应用收听。", PayJobsTest.toast());
			assertTrue(PayJobsTest.posts.stream().anyMatch(p -> p.startsWith("/api/apperror?") && p.contains("java.lang.IllegalStateException: 坏了")));
			// A DOWNLOAD_STOP broadcast goes out as well.
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "com.voice.action.DOWNLOAD_STOP".equals(i.getAction())));
			assertEnded(exits);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void backHidesAListAsksOnTheHomeScreenAndExitSavesWhereThePlayerWas() throws Exception {
		Host.start();
		Activity main = Host.launch();
		PayJobsTest.page(main, 2);
		PayJobsTest.click(main, "悬疑推理");
		View list = main.findViewById(R.id.container2);
		assertTrue(list.isShown());
		Host.back(main);
		// The first back only hides the open list and asks nothing.
		assertEquals(View.GONE, list.getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Host.back(main);
		// The second back, on the home screen, asks whether to exit.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertTrue(Host.texts(ask.getWindow().getDecorView()).contains("确定要退出当前应用吗？"));
		PayJobsTest.drain();
		// The negative choice sends the app to the launcher without finishing the activity.
		ask.findViewById(R.id.negtive_btn_layout).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());

		// the play picture beside a book on the home page
		PayJobsTest.page(main, 1);
		// The play picture is the first child of the title's grandparent.
		View title = Host.find(main.getWindow().getDecorView(), "青云修仙录");
		((ViewGroup) title.getParent().getParent()).getChildAt(0).performClick();
		Host.waitFor(() -> MyApplication.mediaPlayer.isPlaying());
		// Five seconds of playback, which the saved history reads as 00:05.
		Host.idle(5000);
		Host.back(main);
		int exits = Host.exits;
		// Confirming exit finishes the activity and ends the app.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_btn_layout).performClick();
		assertTrue(main.isFinishing());
		assertEnded(exits);
		UserHistory h = new DbUtil(main).getUserHistoryList().get(0);
		assertEquals("1", h.getTypeid());
		assertEquals("00:05", h.getLasttime());
	}
}
