/*
 * Starts the app once through Host and reports what its main screen shows. After the main
 * activity's section container gets children and the looper runs one more second, the visible view
 * tree is printed with ids, texts and bounds, and the decor view is drawn into a PNG. The single
 * JUnit method only drives this and asserts nothing. When the window has no size, show prints the
 * tree and returns without an image.
 */
package com.galmedex.mkl.voice;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app as a user would. Host starts the replacement server and points the app at it, the
 * launcher activity opens from the manifest, and what the main screen shows is printed and saved as
 * target/screens/main.png. Run with: mvn -B -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
	@Test
	public void run() throws Exception {
		Host.start();
		System.out.println("server: " + Host.server());
		Activity main = Host.launch();
		final ViewGroup sections = (ViewGroup) main.findViewById(R.id.maintjll);
		// Waits until the server's data has filled the main screen's section list. waitFor also
		// runs the looper and starts any services the app asked for, and it fails after ten
		// seconds.
		Host.waitFor(() -> sections.getChildCount() > 0);
		// One more second of app time lets later posts settle before the capture.
		Host.idle(1000);
		show(main, "main");
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("==== screen " + name + ": " + activity.getClass().getSimpleName() + " " + root.getWidth() + "x"
				+ root.getHeight());
		dump(root, "  ");
		// createBitmap cannot take a zero width or height, so only the tree dump is printed then.
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screens/" + name + ".png");
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	private static void dump(View v, String indent) {
		// Skips hidden views and views with no area on screen, so their whole subtree is left out
		// of the dump.
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				// An id made in code has no resource entry. The lookup then throws
				// NotFoundException, and the line keeps only the class name.
				line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Resources.NotFoundException ignored) {
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			line.append(" \"").append(((TextView) v).getText()).append('"');
		}
		// Bounds are printed as left,top within the parent, followed by width x height.
		line.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ').append(v.getWidth()).append('x')
				.append(v.getHeight()).append(']');
		System.out.println(line);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
