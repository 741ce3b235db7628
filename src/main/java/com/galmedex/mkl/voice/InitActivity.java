/*
 * Shows a splash screen: a copy that is not the root of its task closes at once, otherwise the
 * database is prepared, the layout fades in over two seconds, and MainActivity is opened.
 */
package com.galmedex.mkl.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.galmedex.mkl.voice.util.DbUtil;

public class InitActivity extends Activity {
	DbUtil dbUtil;
	private AlphaAnimation start_anima;
    private View view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// A relaunch from the launcher while the app is already running creates a non-root
			// copy, and finishing it returns the user to the existing task.
			if (!isTaskRoot()){
				finish();
				return;
			}
			view = View.inflate(this, R.layout.activity_init, null);
			setContentView(view);
			dbUtil = new DbUtil(this);
			dbUtil.initDataSource();
			initView();
			initData();
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen during the fade ends the splash instead of keeping it in the back
		// stack.
		finish();
	}

	//初始化数据
		private void initData() {
			try {
				// Alpha goes from 0.3 to 1.0 over 2000 ms; the listener is attached right after
				// starting, before the end callback can fire.
				start_anima = new AlphaAnimation(0.3f, 1.0f);
				start_anima.setDuration(2000);
				view.startAnimation(start_anima);
				start_anima.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					redirectTo();
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
				});
			} catch (Exception e) {
			}
		}		
		
	private void initView() {
		
	}
	
	private void redirectTo(){
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		// Finishing after startActivity keeps Back from returning to the splash.
		finish();
	}

}
