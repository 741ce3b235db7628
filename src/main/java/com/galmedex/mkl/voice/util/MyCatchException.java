/*
 * Replaces the process-wide uncaught exception handler and keeps the previous one. On a crash it
 * writes the stack trace and each cause to text, and shows a toast and sends that text through
 * ListService on a new looper thread. It then waits three seconds and saves listening history if
 * media is playing. Last, it stops download and player services and ends the process.
 */
package com.galmedex.mkl.voice.util;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.galmedex.mkl.voice.DownloadService;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.music.MusicPlayerService;
import com.galmedex.mkl.voice.service.ListService;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MyCatchException implements Thread.UncaughtExceptionHandler {

	private Context mContext;

	/**
	 * 系统默认的UncaughtException处理类
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private static MyCatchException mInstance;

	/**
	 * 单例模式，保证只有一个MyCatchException实例
	 */
	public static MyCatchException getInstance() {
		if (mInstance == null) {
			mInstance = new MyCatchException();
		}

		return mInstance;
	}

	/**
	 * 初始化，注册Context对象， 获取系统默认的UncaughtException处理器， 设置该CrashHandler为程序的默认处理器
	 * 
	 * @param ctx
	 */
	public void init(Context ctx) {
		mContext = ctx;

		// Saved before replacing it so uncaughtException can delegate to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// handlerException returns false only for a null throwable, so the earlier handler is used
		// only then, and only when one existed.
		if (!handlerException(e) && mDefaultHandler != null) {
			// 如果自定义的没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, e);
		} else {
			// Sleep一会后结束程序
			// 来让线程停止一会是为了显示Toast信息给用户，然后Kill程序
			try {
				// Gives the toast thread time to display before the process is killed.
				Thread.sleep(3000);
			} catch (InterruptedException ex) {
				System.out.println("全局异常" + ex.getMessage());
				Log.d("2635", "uncaughtException: "+ex.getMessage());
			} catch (Exception ex) {
				System.out.println("全局异常" + ex.getMessage());
				Log.d("2635", "Exception: "+ex.getMessage());
			}
			if(MyApplication.mediaPlayer!=null&&MyApplication.mediaPlayer.isPlaying()){
				try {
					new DbUtil(mContext).addUserHistory();}catch(Exception exx){}
					
			}
			
			// The broadcast and both stopService calls run before killProcess, which ends
			// everything after it.
			Intent intent = new Intent("com.voice.action.DOWNLOAD_STOP");
			mContext.sendBroadcast(intent);
			mContext.stopService(new Intent(mContext,MusicPlayerService.class));
			mContext.stopService(new Intent(mContext,DownloadService.class));
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	/**
	 * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
	 * 
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handlerException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		final String msg=result.toString();
		// 使用Toast来显示异常信息，并把错误信息发送到服务器
		new Thread(){
			@Override
			public void run() {
				// Toast needs a looper on this background thread, and loop() keeps the thread
				// alive while the crashing thread sleeps.
				Looper.prepare(); 
				Toast.makeText(mContext, "应用程序出错，应用将自动关闭，请重新打开应用收听。", Toast.LENGTH_LONG).show();
				ListService s=new ListService();
				s.apperror(msg);
				System.out.println("全局异常"+msg);
				
				Looper.loop();
			}
		}.start();
		return true;
	}

}
