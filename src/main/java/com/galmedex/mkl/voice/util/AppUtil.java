/*
 * Returns the screen width and height in pixels, read from the context's display metrics.
 */
package com.galmedex.mkl.voice.util;

import android.content.Context;

/**
 * 屏幕尺寸（像素）
 */
public class AppUtil {
	// 屏幕宽度
	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	// 屏幕高度
	public static int getHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
