/*
 * Converts dp to whole pixels using the screen density.
 */
package com.galmedex.mkl.voice.util;

import android.content.Context;

/**
 * dp 转像素，例如密度 2 时 5dp = 10px
 */
public class DipPixUtil {
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel; density 1.5 and 3 dp gives 4.5
		// + 0.5, which is 5 px.
		return (int) (dpValue * scale + 0.5f);
	}
}
