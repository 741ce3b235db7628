/*
 * Runs UserThread against the test server: login posts what 1 with the reply and sends the user id
 * and password to /api/login, and setuserhead posts what 2 and sends the image bytes as Base64 in
 * userhead.
 */
package com.galmedex.mkl.voice.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galmedex.mkl.voice.vo.User;

import java.util.Base64;

import org.junit.Test;

public class UserThreadTest extends ServerTest {
	private User user() {
		User user = new User();
		user.setUserid("张三");
		user.setUserpwd("secret1");
		return user;
	}

	@Test
	public void loginSendsIdAndPassword() throws Exception {
		run(new UserThread(handler, user(), "login"));
		assertEquals(1, what);
		assertEquals(REPLY, json);
		assertEquals("/api/login", path);
		assertEquals("张三", form.get("userid"));
		assertEquals("secret1", form.get("userpwd"));
	}

	@Test
	public void setuserheadSendsTheImageBytes() throws Exception {
		byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 0, 1, (byte) 0xfe, '+', '/', (byte) 0xff, (byte) 0xd9 };
		run(new UserThread(handler, user(), "setuserhead", jpeg));
		assertEquals(2, what);
		assertEquals("张三", form.get("userid"));
		// Decoding the received userhead must give back the exact bytes, so any '+' or '/' in the
		// Base64 text has to survive form encoding.
		assertArrayEquals(jpeg, Base64.getDecoder().decode(form.get("userhead")));
	}
}
