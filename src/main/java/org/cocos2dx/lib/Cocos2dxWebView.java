package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the URL that show_url put in the intent's data.
 */
public class Cocos2dxWebView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webview = new WebView(this);
		// Pages that rely on JavaScript need this to work.
		webview.getSettings().setJavaScriptEnabled(true);
		// links open inside this view, not in another browser
		webview.setWebViewClient(new WebViewClient());
		setContentView(webview);
		// The URL is the intent's data, which show_url sets.
		webview.loadUrl(getIntent().getDataString());
	}
}
