package cn.trinea.android.common.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BorderScrollViewTest {
	private String border = "";

	@Test
	public void scrollingToTheEndOfTheChildCallsOnBottomAndBackOnTop() {
		BorderScrollView scroll = new BorderScrollView(RuntimeEnvironment.getApplication());
		View child = new View(RuntimeEnvironment.getApplication());
		child.setMinimumHeight(2000);
		scroll.addView(child);
		scroll.setOnBorderListener(new BorderScrollView.OnBorderListener() {
			@Override
			public void onTop() {
				border += "top ";
			}

			@Override
			public void onBottom() {
				border += "bottom ";
			}
		});
		scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 480, 500);
		scroll.scrollTo(0, 700);
		scroll.scrollTo(0, 1500);
		scroll.scrollTo(0, 0);
		assertEquals("bottom top ", border);
	}
}
