/*
 * Launches the app and checks that the launcher screen is MainActivity with its pager on page 1,
 * that the recommended tab fills with section titles and entries from the server, that the player
 * bar exists and that MusicPlayerService is running.
 */
package com.galmedex.mkl.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.galmedex.mkl.voice.music.MusicPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensTheHomePagerWithTheRecommendedTabFromTheServer() throws Exception {
		Host.start();
		Activity main = Host.launch();
		assertTrue(main instanceof MainActivity);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.id_viewpager)).getCurrentItem());
		final ViewGroup sections = (ViewGroup) main.findViewById(R.id.maintjll);
		// The sections arrive asynchronously, so the test waits for children before reading their
		// text.
		Host.waitFor(() -> sections.getChildCount() > 0);
		String shown = Host.texts(sections);
		for (String s : new String[] { "热门推荐", "最新更新", "新书上架", "播音推荐", "青云修仙录", "周正" }) {
			assertTrue(s, shown.contains(s));
		}
		assertNotNull(main.findViewById(R.id.btnPlay_player));
		assertNotNull(Host.service(MusicPlayerService.class));
	}
}
