/*
 * Runs a sleep-timer countdown that broadcasts the remaining milliseconds each second and
 * broadcasts a pause action when it reaches zero. Once onStart has registered the receiver, a
 * TIMECLOSE_CHANGE broadcast picks a delay from closeTime and starts a worker thread, while
 * TIMECLOSE_STOP clears the shared volatile state so that the thread's loop exits.
 */
package com.galmedex.mkl.voice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class TimeCloseService extends Service {
	private MyReciever mReceiver;
	private volatile boolean isset = false;
	private int closeIndex = -1;
	private volatile int remainTime = -1;
	private volatile TimeCloseThread timeCloseThread;
	// selectable close delays in minutes, indexed by "closeIndex"
	private int[]closeTime={10,20,30,40,50,60,90,120,150,180,210,240};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	class TimeCloseThread extends Thread {

		@Override
		public void run() {
			// The loop ends when isset is cleared or when a newer thread has replaced this one in
			// timeCloseThread.
			while (isset && timeCloseThread == this) {
				System.out.println("TimeCloseThread ");
				try {
					if(remainTime!=-1&&remainTime>0){
						System.out.println("TimeCloseThread remainTime>0 ");
						// Each one-second tick subtracts 1000 ms before broadcasting, so index 0
						// (10 minutes) starts at 600000 and broadcasts 0 after 600 ticks; the next
						// pass then pauses.
						remainTime = remainTime - 1000;
						Intent intent=new Intent();
						intent.putExtra("remainTime", remainTime);
						intent.setAction("com.voice.action.TIMECLOSE_TIMECHANGE");
						sendBroadcast(intent);
						}
						else{
							// Reaching zero resets the same state that STOP does, so the loop ends
							// after this pass's sleep.
							isset=false;
							closeIndex=-1;
							remainTime=-1;
							Intent intent=new Intent();
							intent.setAction("com.voice.action.PAUSE");
							sendBroadcast(intent);
						}
					
					
					

					TimeCloseThread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// onStart may run more than once, but the receiver is registered only the first time.
		if (mReceiver != null) {
			return;
		}
		mReceiver = new MyReciever();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.voice.action.TIMECLOSE_CHANGE");
		filter.addAction("com.voice.action.TIMECLOSE_STOP");
		registerReceiver(mReceiver, filter);

	}

	private class MyReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.voice.action.TIMECLOSE_CHANGE".equals(intent.getAction())) {
				int index = intent.getIntExtra("closeIndex", 0);
				// Out-of-range indexes are ignored, and a missing extra defaults to index 0 (10
				// minutes).
				if (index >= 0 && index < closeTime.length) {
					closeIndex=index;
					remainTime=closeTime[closeIndex]*60*1000;
					// Only the first change starts a thread, so repeated changes reuse the running
					// countdown; a thread left from before a STOP ends.
					if (!isset) {
						isset = true;
						timeCloseThread = new TimeCloseThread();
						timeCloseThread.start();
					}
				}
			}
			if ("com.voice.action.TIMECLOSE_STOP".equals(intent.getAction())) {
				isset=false;
				closeIndex=-1;
				remainTime=-1;
			}

		}

	}

	@Override
	public void onDestroy() {
		isset=false;
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

}
