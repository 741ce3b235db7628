/*
 * Robolectric tests of the user centre against the server Host.server() names. They cover
 * registering and logging in through the login dialog, what the account header shows, buying VIP,
 * setting a cropped portrait and clearing the picture cache. uc() launches the main activity
 * afresh on the user-centre page, so a second call acts as an app restart. Actions are followed by
 * waits on a toast or a view's texts rather than fixed sleeps, because server replies come back
 * asynchronously.
 */
package com.galmedex.mkl.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmedex.mkl.voice.base.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 注册、登录、退出，用户中心：会员、头像、清除缓存、关于、推荐 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/** 启动到用户中心 */
	static Activity uc() throws Exception {
		Host.start();
		Activity main = Host.launch();
		((ViewPager) main.findViewById(R.id.id_viewpager)).setCurrentItem(0);
		// Page 0 is the user centre; the short idle lets it settle before its texts are read.
		Host.idle(100);
		return main;
	}

	static String shown(Activity main) {
		// The login button's parent holds the account header, so its joined texts start with the
		// name, the VIP line and the login or logout label.
		return Host.texts((View) main.findViewById(R.id.btn_login).getParent());
	}

	static AlertDialog loginDialog(Activity main) {
		main.findViewById(R.id.btn_login).performClick();
		// The latest dialog is the login one only because the click just opened it.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** 在对话框里填名字和密码，点按钮，等服务器回话 */
	static String submit(AlertDialog d, int name, int pwd, int button, String n, String p) throws Exception {
		((TextView) d.findViewById(name)).setText(n);
		((TextView) d.findViewById(pwd)).setText(p);
		// Cleared so the wait below ends on the toast this click causes, not an earlier one.
		ShadowToast.reset();
		d.findViewById(button).performClick();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registerLogInLogOutAndTheUserComesBackAfterARestart() throws Exception {
		Activity main = uc();
		assertTrue(shown(main).startsWith("未注册用户\n会员充值\n登录"));
		AlertDialog d = loginDialog(main);
		d.findViewById(R.id.registtxt).performClick();
		String[][] refused = { { "ab", "secret1", "用户名至少要3个字符！" }, { "abcdefghijklmnopqrstu", "secret1", "用户名不能大于20个字符！" },
				{ "t om", "secret1", "用户名不能有空格！" }, { "uctom", "12345", "密码至少要6个字符！" }, { "uctom", "123456789012345678901", "密码不能大于20个字符！" } };
		// Each row of refused is name, password and expected toast. Names of 2 and 21 characters
		// and one with a space are refused, as are passwords of 5 and 21 characters.
		for (String[] r : refused) {
			assertEquals(r[2], submit(d, R.id.regname, R.id.regpwd, R.id.regbtn, r[0], r[1]));
		}
		assertEquals("注册成功！", submit(d, R.id.regname, R.id.regpwd, R.id.regbtn, "uctom", "secret1"));
		// Success closes the dialog and logs the new user in.
		assertFalse(d.isShowing());
		assertTrue(shown(main).startsWith("uctom\n会员充值\n退出登录"));

		main.findViewById(R.id.btn_loginout).performClick();
		assertTrue(shown(main).startsWith("未注册用户\n会员充值\n登录"));
		d = loginDialog(main);
		// A taken name is refused even with another password, and the failed attempt leaves no
		// logged-in user.
		assertEquals("账号已被注册，请更换一个账号试试！", submit(d, R.id.regname, R.id.regpwd, R.id.regbtn, "uctom", "secret2"));
		assertEquals("", MyApplication.getInstance().getUser_2().getUserid());
		d.findViewById(R.id.logintxt).performClick();
		assertEquals("用户名密码错误！", submit(d, R.id.loginname, R.id.loginpwd, R.id.loginbtn, "uctom", "secret2"));
		assertEquals("", MyApplication.getInstance().getUser_2().getUserid());
		assertEquals("登录成功！", submit(d, R.id.loginname, R.id.loginpwd, R.id.loginbtn, "uctom", "secret1"));
		assertTrue(shown(main).startsWith("uctom\n会员充值\n退出登录"));
		// A new account has no VIP, so the badge stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.img_myyouku_vip).getVisibility());

		main = uc();
		// The user id is there as soon as the activity restarts; the header fills in later, hence
		// the wait.
		assertEquals("uctom", MyApplication.getInstance().getUser_2().getUserid());
		final Activity again = main;
		Host.waitFor(() -> shown(again).startsWith("uctom\n"));
		assertEquals("0", MyApplication.getInstance().getUser_2().getState());
		main.findViewById(R.id.btn_loginout).performClick();
		// Logout is kept across a restart too.
		main = uc();
		assertTrue(shown(main).startsWith("未注册用户\n"));
	}

	@Test
	public void logInWithoutTheServerSaysSoAndStaysAGuest() throws Exception {
		Activity main = uc();
		AlertDialog d = loginDialog(main);
		// Points the app at a local address the test expects to fail; finally restores the real
		// server so later tests still reach it.
		System.setProperty("voice.server", "http://127.0.0.1:9");
		try {
			assertEquals("获取服务器数据出现错误！", submit(d, R.id.loginname, R.id.loginpwd, R.id.loginbtn, "uctom", "secret1"));
		} finally {
			System.setProperty("voice.server", Host.server());
		}
		assertEquals("", MyApplication.getInstance().getUser_2().getUserid());
		// The dialog stays open after the error.
		assertTrue(d.isShowing());
	}

	/** 头像对话框选一项，如图库或相机那样交回图片 file，再如剪裁程序那样交回 100×100 的图 */
	static Bitmap pickAndCrop(Activity main, int option, File file) throws Exception {
		main.findViewById(R.id.portrait).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("设置头像\n从相册选择\n拍照\n", Host.texts(d.getWindow().getDecorView()));
		d.findViewById(option).performClick();
		Intent asked = shadowOf(main).getNextStartedActivity();
		// When the asked intent names an output file (the camera route), the picture goes there
		// and the result carries no data. Otherwise the file comes back as the result's data Uri.
		Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (out != null) {
			file = new File(out.getPath());
		}
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// Each route gets its own colour, so a picture from one cannot pass for the other.
		b.eraseColor(option == R.id.negtive_btn ? 0xff2080c0 : 0xffc08020);
		try (FileOutputStream o = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, out != null ? null : new Intent().setData(Uri.fromFile(file)));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(file.getPath(), crop.getData().getPath());
		// Acts as the crop program: the 300x200 picture is scaled to 100x100 and returned in the
		// data extra.
		Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.getPath()), 100, 100, true);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		return cropped;
	}

	/** 头像中间的颜色，不是图片时为 0 */
	static int colour(Activity main) {
		Object d = ((ImageView) main.findViewById(R.id.portrait)).getDrawable();
		// (50, 50) is the centre of the 100x100 crop.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(50, 50) : 0;
	}

	/** 头像所画的资源 */
	static int portrait(Activity main) {
		return shadowOf(((ImageView) main.findViewById(R.id.portrait)).getDrawable()).getCreatedFromResId();
	}

	/** JPEG 压缩后颜色每分量相差不超过 8 */
	static boolean near(int c, int rgb) {
		// s takes 0, 8 and 16, so blue, green and red are compared and alpha is ignored. For
		// example, 0x2080c0 against 0x2588c0 differs by 5 and 8 and passes.
		for (int s = 0; s < 24; s += 8) {
			if (Math.abs((c >> s & 0xff) - (rgb >> s & 0xff)) > 8) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void userCentreShowsTheVipEndDateUploadsTheCroppedPictureAndClearsTheCache() throws Exception {
		Host.start();
		// Registers straight on the server, without the UI.
		Host.post("register", "userid=ucann&userpwd=secret1");
		// 没有订单的 payresult 不算数
		assertEquals("{\"status\":\"300\"}", Host.post("payresult", "userid=ucann&price=40"));
		Activity main = uc();
		assertEquals("登录成功！", submit(loginDialog(main), R.id.loginname, R.id.loginpwd, R.id.loginbtn, "ucann", "secret1"));
		assertEquals(View.GONE, main.findViewById(R.id.img_myyouku_vip).getVisibility());
		// buyVip places and settles an order, after which payresult is refused again.
		Host.buyVip(main);
		// 订单已用掉
		assertEquals("{\"status\":\"300\"}", Host.post("payresult", "userid=ucann&price=20"));
		// The expected end date is one month from today.
		String end = LocalDate.now().plusMonths(1).toString();
		assertTrue(shown(main).startsWith("ucann\n会员到期日期：" + end + "\n"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_myyouku_vip).getVisibility());

		Bitmap sent = pickAndCrop(main, R.id.negtive_btn, new File(main.getCacheDir(), "p.png"));
		// The crop shows at once, before the upload's toast.
		assertEquals(sent.getPixel(50, 50), colour(main));
		Host.waitFor(() -> "设置头像成功！".equals(ShadowToast.getTextOfLatestToast()));

		main = uc();
		final Activity again = main;
		// After the restart the portrait is loaded again, so only a close colour match is
		// required, and the VIP date must still show.
		Host.waitFor(() -> shown(again).contains("会员到期日期：" + end) && near(colour(again), 0x2080c0));
		// 退出，换一个没有头像的新用户：不显示上一个用户的头像，重启后也不
		main.findViewById(R.id.btn_loginout).performClick();
		AlertDialog d = loginDialog(main);
		d.findViewById(R.id.registtxt).performClick();
		assertEquals("注册成功！", submit(d, R.id.regname, R.id.regpwd, R.id.regbtn, "ucbob", "secret1"));
		assertEquals(R.drawable.avatar_default, portrait(main));
		main = uc();
		final Activity bob = main;
		Host.waitFor(() -> shown(bob).startsWith("ucbob\n"));
		// The idle gives a late portrait load time to replace the default, so a stale picture
		// would be caught.
		Host.idle(500);
		assertEquals(R.drawable.avatar_default, portrait(main));
		// The picture cache lives at voice/piccache on external storage; clearing removes the
		// directory.
		File cache = new File(Environment.getExternalStorageDirectory(), "voice/piccache");
		assertTrue(cache.exists());
		main.findViewById(R.id.clearcachell).performClick();
		Host.waitFor(() -> "清除缓存完成！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cache.exists());
		main.findViewById(R.id.aboutll).performClick();
		// About and recommend each open their own screen.
		assertTrue(Host.next(main) instanceof AboutActivity);
		main.findViewById(R.id.recommandll).performClick();
		assertTrue(Host.next(main) instanceof RecommandActivity);
	}

	@Test
	public void aGuestsPhotoFromTheCameraIsCroppedButTheServerRefusesIt() throws Exception {
		Activity main = uc();
		// Camera route with no file: the app names the output itself. A guest's crop shows
		// locally, but the server refuses the upload.
		Bitmap sent = pickAndCrop(main, R.id.positive_btn, null);
		assertEquals(sent.getPixel(50, 50), colour(main));
		Host.waitFor(() -> "设置头像失败，服务端未找到用户信息！".equals(ShadowToast.getTextOfLatestToast()));
	}
}
