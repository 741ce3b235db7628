/*
 * Contract a screen implements to supply its permissions and request code and to receive the
 * outcome from PermissionHelper.
 */
package com.galmedex.mkl.voice.permission;

/**
 * 需要申请权限的界面实现
 */
public interface PermissionInterface {
	// 要申请的权限
	String[] getPermissions();

	void requestPermissionsSuccess();

	void requestPermissionsFail();

	// 申请权限的请求码
	int getPermissionsRequestCode();
}
