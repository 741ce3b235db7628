/*
 * Runs ListThread against ServerTest's local server and checks the message it posts. The message's
 * what is the page's ordercolumn when that is numeric and 0 when it is a column name. The request
 * path and form and the reply text are checked, and a failing or unreachable server posts an empty
 * string.
 */
package com.galmedex.mkl.voice.thread;

import static org.junit.Assert.assertEquals;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.vo.Page;

import org.junit.Test;

public class ListThreadTest extends ServerTest {
	private Page page(String ordercolumn) {
		Page page = new Page();
		page.setTypeId("5");
		page.setTitle("连载中");
		page.setOrdercolumn(ordercolumn);
		return page;
	}

	@Test
	public void numericOrdercolumnIsTheReplyCode() throws Exception {
		MyApplication.getInstance().setUserId("dev1");
		run(new ListThread(handler, "voicelist", page("80")));
		// Ordercolumn "80" comes back as what 80; the user id set above is sent as sbid.
		assertEquals(80, what);
		assertEquals(REPLY, json);
		assertEquals("/api/voicelist", path);
		assertEquals("5", form.get("typeid"));
		assertEquals("连载中", form.get("title"));
		assertEquals("dev1", form.get("sbid"));
	}

	@Test
	public void sortNameGivesCodeZero() throws Exception {
		// what starts at 7 so that a result of 0 proves the thread set it.
		what = 7;
		run(new ListThread(handler, "voicetypelist", page("viewtime")));
		assertEquals(0, what);
		assertEquals(REPLY, json);
	}

	@Test
	public void failedRequestPostsEmptyText() throws Exception {
		// An HTTP 500 still posts what 1 but with empty json; after the server stops the
		// connection fails, and json going from null to "" shows a message was still posted.
		code = 500;
		run(new ListThread(handler, "voicelist", page("1")));
		assertEquals(1, what);
		assertEquals("", json);
		server.stop(0);
		json = null;
		run(new ListThread(handler, "voicelist", page("1")));
		assertEquals("", json);
	}
}
