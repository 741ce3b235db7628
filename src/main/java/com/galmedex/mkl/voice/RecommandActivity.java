/*
 * Shows the recommendation layout under the title "应用推荐", and tapping the title_back area finishes
 * the activity. Setup runs in order inside one try block, so an exception skips whatever steps
 * come after it.
 */
package com.galmedex.mkl.voice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 应用推荐
 */
public class RecommandActivity extends Activity {
	private LinearLayout layout;
	private TextView title_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_recommand);
			title_text = (TextView) this.findViewById(R.id.title_text);
			title_text.setText("应用推荐");
			layout = (LinearLayout) this.findViewById(R.id.title_back);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} catch (Exception e) {
		}
	}
}
