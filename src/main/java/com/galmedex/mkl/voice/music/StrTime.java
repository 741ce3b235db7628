/*
 * Formats a millisecond count as mm:ss, switching to hh:mm:ss from one hour up. Text input is
 * parsed first with WebTools.paserInt.
 */
package com.galmedex.mkl.voice.music;

import com.galmedex.mkl.voice.util.WebTools;

/**
 * 毫秒转为时间文字：mm:ss，满一小时为 hh:mm:ss
 */
public class StrTime {
	public static String getTime(String ms) {
		return gettim(WebTools.paserInt(ms));
	}

	public static String gettim(int ms) {
		// Integer division drops leftover milliseconds. For example, 59999 ms gives "00:59", and
		// 3725000 ms gives 3725 s, which is "01:02:05".
		int s = ms / 1000;
		if (s >= 3600) {
			return String.format("%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
		}
		return String.format("%02d:%02d", s / 60, s % 60);
	}
}
