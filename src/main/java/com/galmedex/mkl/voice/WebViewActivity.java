/*
 * Loads the page named by the intent's "url" extra into an embedded WebView, with JavaScript
 * enabled and the "name" extra as the title. Tapping the back area finishes the activity. The
 * steps run in order inside one try block, so an exception skips the rest.
 */
package com.galmedex.mkl.voice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 网页：显示 url，标题为 name
 */
public class WebViewActivity extends Activity {
	private LinearLayout layout;
	private TextView title_text;
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_webview);
			title_text = (TextView) this.findViewById(R.id.title_text);
			title_text.setText(getIntent().getStringExtra("name"));
			layout = (LinearLayout) this.findViewById(R.id.title_back);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			webview = (WebView) this.findViewById(R.id.webview);
			// JavaScript is switched on before loadUrl so that it applies from the first page
			// load.
			webview.getSettings().setJavaScriptEnabled(true);
			// 链接在本页打开
			webview.setWebViewClient(new WebViewClient());
			webview.loadUrl(getIntent().getStringExtra("url"));
		} catch (Exception e) {
		}
	}
}
