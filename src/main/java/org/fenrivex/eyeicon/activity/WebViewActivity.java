/*
 * Displays one web page in a WebView that fills the window, with the title and address taken from
 * the intent, and closes on the left button.
 */
package org.fenrivex.eyeicon.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.fenrivex.framework.BaseActivity;

/**
 * Shows the page of extra "LINK" under the title of extra "TITLE"; the left button goes back.
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		// Links open inside this view rather than in a browser.
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		// This screen has no right-button action, so that button is hidden.
		hideRightBtn();
		setTitle(getIntent().getStringExtra("TITLE"));
		web.loadUrl(getIntent().getStringExtra("LINK"));
	}

	@Override
	public void onLeftAction() {
		finish();
	}
}
