/*
 * Shows a screen titled "关于" with the app's label and version name, both read from the package
 * manager for this package. Tapping the title_back area finishes the activity. All setup runs in
 * one try block, so an exception skips the remaining steps.
 */
package com.galmedex.mkl.voice;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 关于：应用名称和版本
 */
public class AboutActivity extends Activity {
	private LinearLayout layout;
	private TextView title_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_about);
			title_text = (TextView) this.findViewById(R.id.title_text);
			title_text.setText("关于");
			layout = (LinearLayout) this.findViewById(R.id.title_back);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// Flags 0 are enough here: applicationInfo supplies the label for aboutname, and
			// versionName follows "版本 " in aboutversion.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.aboutname)).setText(info.applicationInfo.loadLabel(getPackageManager()));
			((TextView) findViewById(R.id.aboutversion)).setText("版本 " + info.versionName);
		} catch (Exception e) {
		}
	}
}
