/*
 * Downloads a file, expected to be an APK, through the system DownloadManager into a folder on
 * external storage, then opens the package installer when that download finishes. The constructor
 * registers CompleteReceiver on the given activity. down() enqueues a request and records its id
 * and file name in fields. The receiver matches finished-download broadcasts against that id, then
 * calls install() with the same folder and file name. Because down() overwrites those fields, only
 * the most recent download is followed through to installation.
 */
package com.galmedex.mkl.voice.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import cn.trinea.android.common.util.DownloadManagerPro;
import cn.trinea.android.common.util.PreferencesUtils;

import com.galmedex.mkl.voice.base.MyApplication;

import java.io.File;

public class DownloadApk{
	private Activity downActivity;
	private DownloadManager downloadManager;
	private DownloadManagerPro downloadManagerPro;
	private String DOWNLOAD_FOLDER_NAME = MyApplication.TAG;
	private String KEY_NAME_DOWNLOAD_ID = "downloadId";
	private String DOWNLOAD_FILE_NAME = "";
	/**
	 * Zero until down() enqueues a request; the receiver compares broadcast ids against it.
	 */
	private long downloadId = 0;
	private CompleteReceiver completeReceiver;

	public DownloadApk(Activity activity) {
		this.downActivity = activity;
		downloadManager = (DownloadManager) downActivity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadManagerPro = new DownloadManagerPro(downloadManager);

		completeReceiver = new CompleteReceiver();
		/** register download success broadcast **/
		downActivity.registerReceiver(completeReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@SuppressLint("NewApi")
	public void down(String down_url, String filename) {
		try {
			//创建目标目录
			File down_folder = new File(Environment.getExternalStorageDirectory(), DOWNLOAD_FOLDER_NAME);
			// Makes the target folder and any missing parents before the request points a file
			// into it.
			if (!down_folder.exists() || !down_folder.isDirectory()) {
				down_folder.mkdirs();
			}
			/**
			 * 将下载任务加入下载队列，否则不会进行下载
			 */
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(down_url));
			request.setDestinationUri(Uri.fromFile(new File(down_folder, filename)));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// Stored for the completion receiver, which rebuilds the path from the folder and this
			// name.
			DOWNLOAD_FILE_NAME=filename;
			request.setTitle(filename);
			request.setDescription(filename); // 更新内容
			request.setVisibleInDownloadsUi(false); // 不在系统下载界面中显示
			request.setMimeType("application/vnd.android.package-archive");
			downloadId = downloadManager.enqueue(request); // 加入下载队列
			// Any exception in this block is swallowed, so a failed enqueue leaves downloadId at
			// its previous value.
			PreferencesUtils.putLong(downActivity, KEY_NAME_DOWNLOAD_ID, downloadId); // 本地记录DownloadId，以便保存下载进度
		} catch (Exception e) {
		}
	}

	/**
	 * 下载完成后自动安装apk
	 * 
	 * @param context
	 */
	public static boolean install(Context context, String filePath) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			File apkfile = new File(filePath);
			// 文件存在且不为空
			if (apkfile.length() > 0 && apkfile.exists()&& apkfile.isFile()) {
				i.setDataAndType(Uri.parse("file://" + filePath),
						"application/vnd.android.package-archive");
				// NEW_TASK is needed when the context is not an activity, as with the context the
				// receiver passes in.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/** 下载完成安装对话框接收广播 */
	public class CompleteReceiver extends BroadcastReceiver {
		CompleteReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			/**
			 * get the id of download which have download success, if the id is
			 * my id and it's status is successful, then install it
			 **/
			try {
				// Broadcasts for other downloads, or without an id (read as -1), are ignored.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
					int status = downloadManagerPro.getStatusById(downloadId);
					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						// Rebuilds the same path down() used: external storage root, the folder
						// named by MyApplication.TAG, then the saved file name.
						install(context, new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator).append(DOWNLOAD_FOLDER_NAME).append(File.separator).append(DOWNLOAD_FILE_NAME).toString());
					}
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Returns the receiver registered in the constructor, for example to pass to
	 * unregisterReceiver.
	 */
	public CompleteReceiver getCompleteReceiver() {
		return completeReceiver;
	}
}
