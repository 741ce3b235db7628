/*
 * Deletes the piccache folder and unmatched entries of the data folder under external storage, and
 * offers small file and path helpers. clearCache removes piccache outright. It then keeps each
 * data entry only if DbUtil.getVoicetype finds a category with that exact name. Both deletions go
 * through the recursive deleteFile. The remaining helpers count directory entries, return a File
 * only for a regular file, and cut a path or name out of a string.
 */
package com.galmedex.mkl.voice.util;

import android.os.Environment;
import android.util.Log;

import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.vo.Voicetype;

import java.io.File;
import java.util.List;

public class FileUtil {

	public static void clearCache(DbUtil dbUtil){
		try {
			//清理图片缓存
			File piccache = new File(
					Environment.getExternalStorageDirectory(),
					MyApplication.TAG + File.separator + "piccache");
			deleteFile(piccache);
			
		} catch (Exception e) {
		}
		// A separate try, so a failure while clearing piccache still lets the data folder be
		// checked.
		try {
			//清除数据文件
			File tmp_file = new File(
					Environment.getExternalStorageDirectory(),
					MyApplication.TAG + File.separator + "data");
			if(tmp_file.isDirectory()){
				// listFiles can return null if the folder cannot be read; the loop then throws and
				// this block stops.
				File tmp_filelist[] = tmp_file.listFiles();
				for(int i=0;i<tmp_filelist.length;i++){
					System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>"+tmp_filelist[i].getName());
					// With a type named A, folders A and B under data leave A and delete B. A
					// failing lookup returns null, which also deletes.
					List<Voicetype> aluv=dbUtil.getVoicetype(tmp_filelist[i].getName());
					if(aluv==null||aluv.size()<=0){
						deleteFile(tmp_filelist[i]);
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 删除文件
	 * 
	 * @param file
	 *            文件路径
	 */
	public static void deleteFile(File file) {
		try {
			System.out.println(">>>>>>>>>>>>>>>" + file.getAbsolutePath());
			if (file.exists()) { 
				if (file.isFile()) { 
					System.out.println(">>>>>>isfile>>>>>>>>>");
					file.delete();
				} else if (file.isDirectory()) { 
					System.out.println(">>>>>>isDirectory>>>>>>>>>");
					File files[] = file.listFiles(); 
					System.out.println(">>>>>>>>>>>>>>>" + files.length);
					if (files.length > 0) {
						System.out.println(">>>>>>>>>>>>>>>" + files[0].getName());
					}
					// Children go before the directory at the end, because File.delete does not
					// remove a non-empty directory. A child's errors are caught inside its own
					// call, so its siblings are still tried.
					for (int i = 0; i < files.length; i++) { 
						deleteFile(files[i]); 
					}
				}
				// Runs for plain files too; a second delete on a removed file just returns false.
				file.delete();
			}
		} catch (Exception e) {
			System.out.println(">>>>>>>>>>>>>>>delfaile");
			e.printStackTrace();
		}

	}

	/**
	 * 获取本地目录下文件个数
	 * 
	 * @param file
	 *            文件路径
	 */
	public static int getFileSize(File file) {
		// Counts direct entries only, not bytes or nested files; a plain file or a missing path
		// gives 0.
		int size = 0;
		if (file.isDirectory()) {
			File files[] = file.listFiles();
			size = files.length;
		}
		return size;
	}

	/**
	 * 获取文件，不是文件时返回null
	 * 
	 * @param linkfile
	 */
	public static File getFile(String linkfile) {
		File tmpfile = new File(linkfile);
		// Only an existing regular file is returned; directories and missing paths give null.
		if (tmpfile.isFile()) {
			Log.i(MyApplication.TAG, "getFile return file");
			return tmpfile;
		}
		Log.i(MyApplication.TAG, "getFile return null");
		return null;
	}

	/**
	 * 获取文件路径
	 * 
	 * @param previewUri
	 */
	public static String getFilePath(String previewUri) {
		if (previewUri == null) {
			return new String();
		}
		// Drops the first four characters, so "abcd/music/a.mp3" becomes "/music/a.mp3". Null
		// gives an empty string, and input shorter than four characters throws
		// StringIndexOutOfBoundsException.
		return previewUri.substring(4);
	}

	/**
	 * 获取文件名字
	 * 
	 * @param previewUri
	 */
	public static String getFileName(String previewUri) {
		if (previewUri == null) {
			return new String("nothing");
		}
		// Keeps what follows the last slash, so "a/b/c.mp3" gives "c.mp3". With no slash
		// lastIndexOf is -1 and the whole string returns, and null gives "nothing".
		return previewUri.substring(previewUri.lastIndexOf("/") + 1);
	}
}
