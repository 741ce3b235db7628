/*
 * Checks StrTime's formatting of millisecond counts: mm:ss under an hour, hh:mm:ss from an hour
 * on, and 00:00 for non-numeric text.
 */
package com.galmedex.mkl.voice.music;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StrTimeTest {
	@Test
	public void formatsMinutesAndSecondsAndHoursFromAnHourOn() {
		// 288888 ms is 288 s, which is 4 min 48 s.
		assertEquals("04:48", StrTime.getTime("288888"));
		assertEquals("59:59", StrTime.gettim(3599999));
		assertEquals("04:00:00", StrTime.gettim(14400000));
		assertEquals("00:00", StrTime.getTime("abc"));
	}
}
