/*
 * Tests PermissionHelper with the test class as its PermissionInterface callback, which supplies
 * two permissions and request code 7 and records in result whether success or fail was called.
 * When everything is already granted it succeeds without asking. Otherwise only the missing
 * permission is requested. A result with a different request code is ignored, and a denial calls
 * fail.
 */
package com.galmedex.mkl.voice.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest implements PermissionInterface {
	private static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE };
	private Activity activity;
	private PermissionHelper helper;
	/**
	 * Stays empty until a callback runs, so an unchanged "" shows that neither callback fired.
	 */
	private String result = "";

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		helper = new PermissionHelper(activity, this);
	}

	@Test
	public void grantedPermissionsSucceedWithoutAsking() {
		shadowOf(activity).grantPermissions(PERMISSIONS);
		helper.requestPermissions();
		assertEquals("success", result);
		// No request was made because nothing was missing.
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void missingPermissionsAreAskedForAndADenialFails() {
		shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		helper.requestPermissions();
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
		// Code 8 does not match getPermissionsRequestCode, so the helper returns false and calls
		// neither callback.
		assertFalse(helper.requestPermissionsResult(8, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED }));
		assertEquals("", result);
		// The matching code with a denied result is handled, so the helper returns true and calls
		// requestPermissionsFail.
		assertTrue(helper.requestPermissionsResult(7, PERMISSIONS, new int[] { PackageManager.PERMISSION_DENIED }));
		assertEquals("fail", result);
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE },
				PermissionUtil.getDeniedPermissions(activity, PERMISSIONS));
	}

	@Override
	public String[] getPermissions() {
		return PERMISSIONS;
	}

	@Override
	public void requestPermissionsSuccess() {
		result = "success";
	}

	@Override
	public void requestPermissionsFail() {
		result = "fail";
	}

	@Override
	public int getPermissionsRequestCode() {
		return 7;
	}
}
