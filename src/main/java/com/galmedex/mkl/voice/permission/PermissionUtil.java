/*
 * Static permission helpers. getDeniedPermissions filters a list down to the permissions the
 * context lacks, and PermissionHelper uses it to decide what to request. permissionText turns
 * permission names into a Chinese sentence. PermissionDialog shows such text with a button that
 * opens this app's system settings page.
 */
package com.galmedex.mkl.voice.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限工具：列出未授予的权限、权限的中文说明、提示去设置的对话框
 */
public class PermissionUtil {
	public static String[] getDeniedPermissions(Context context, String[] permissions) {
		List<String> denied = new ArrayList<String>();
		// Input order is kept, and an empty input gives an empty array.
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		return denied.toArray(new String[denied.size()]);
	}

	/**
	 * 例如：应用缺少以下权限：读取存储卡、读取手机状态，
	 */
	public static String permissionText(String[] permissions) {
		StringBuilder text = new StringBuilder();
		for (String permission : permissions) {
			if (text.length() > 0) {
				text.append("、");
			}
			if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				text.append("读取存储卡");
			} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				text.append("写入存储卡");
			} else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
				text.append("读取手机状态");
			} else {
				// Unknown permissions show the part after the last dot, so
				// "android.permission.CAMERA" becomes "CAMERA". A name without a dot is shown
				// whole, because lastIndexOf returns -1 and substring starts at 0.
				text.append(permission.substring(permission.lastIndexOf('.') + 1));
			}
		}
		// With no permissions the list part is empty, leaving only the prefix and the trailing
		// "，".
		return "应用缺少以下权限：" + text + "，";
	}

	public static void PermissionDialog(final Activity activity, String text) {
		new AlertDialog.Builder(activity).setTitle("权限申请").setMessage(text)
				.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 打开本应用的设置页
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// The "package:<name>" URI selects this app's details screen within the
						// settings action.
						intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivity(intent);
					}
				}).setNegativeButton("取消", null).show();
	}
}
