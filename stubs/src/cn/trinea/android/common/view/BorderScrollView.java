package cn.trinea.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Stand-in for trinea-android-common's BorderScrollView (served by no registry), written from its
 * callers: a ScrollView that calls OnBorderListener.onBottom() when scrolled to the end of its one
 * child and onTop() when scrolled back to the top.
 */
public class BorderScrollView extends ScrollView {
	private OnBorderListener onBorderListener;

	public interface OnBorderListener {
		void onTop();

		void onBottom();
	}

	public BorderScrollView(Context context) {
		super(context);
	}

	public BorderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBorderListener(OnBorderListener onBorderListener) {
		this.onBorderListener = onBorderListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View child = getChildAt(0);
		if (onBorderListener == null || child == null) {
			return;
		}
		if (t + getHeight() >= child.getBottom() + getPaddingBottom()) {
			onBorderListener.onBottom();
		} else if (t == 0) {
			onBorderListener.onTop();
		}
	}
}
