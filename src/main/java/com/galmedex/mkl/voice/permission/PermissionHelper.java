/*
 * Requests from the system only those permissions of a PermissionInterface that are not yet
 * granted, then reports success or failure back to it. requestPermissions either reports success
 * at once or starts the system request with the interface's request code. The host activity must
 * pass its permission result to requestPermissionsResult, which acts only on that code.
 */
package com.galmedex.mkl.voice.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * 申请缺少的权限，并把结果告诉 PermissionInterface
 */
public class PermissionHelper {
	private Activity activity;
	private PermissionInterface permissionInterface;

	public PermissionHelper(Activity activity, PermissionInterface permissionInterface) {
		this.activity = activity;
		this.permissionInterface = permissionInterface;
	}

	public void requestPermissions() {
		String[] denied = PermissionUtil.getDeniedPermissions(activity, permissionInterface.getPermissions());
		if (denied.length == 0) {
			permissionInterface.requestPermissionsSuccess();
		} else {
			// The outcome arrives later in the activity's permission result callback, not here.
			ActivityCompat.requestPermissions(activity, denied, permissionInterface.getPermissionsRequestCode());
		}
	}

	/**
	 * 请求码相符时处理结果并返回 true
	 */
	public boolean requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != permissionInterface.getPermissionsRequestCode()) {
			return false;
		}
		// 结果为空表示申请被打断，按失败处理
		boolean granted = grantResults.length > 0;
		// A single denied entry fails the whole request, so results [GRANTED, DENIED] call
		// requestPermissionsFail.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			permissionInterface.requestPermissionsSuccess();
		} else {
			permissionInterface.requestPermissionsFail();
		}
		// Returning true tells the caller the request code belonged to this helper, even when
		// failure was reported.
		return true;
	}
}
