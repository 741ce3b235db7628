package cn.trinea.android.common.util;

import android.app.DownloadManager;
import android.database.Cursor;

/**
 * Stand-in for trinea-android-common's DownloadManagerPro (served by no registry): reads a download's
 * status from the system DownloadManager.
 */
public class DownloadManagerPro {
	private DownloadManager downloadManager;

	public DownloadManagerPro(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	/**
	 * COLUMN_STATUS of that download, -1 when there is none
	 */
	public int getStatusById(long downloadId) {
		Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
		try {
			if (c != null && c.moveToFirst()) {
				return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			}
			return -1;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
