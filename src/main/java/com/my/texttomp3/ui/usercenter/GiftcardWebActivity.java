/*
 * Opens the gift card web page in a WebView, passing the current user's id and session id as query
 * parameters; the back button closes the screen.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.voicedata.UserSession;

public class GiftcardWebActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initWebView();
	}

	void initWebView() {
		setContentView(R.layout.activity_giftcard_webview);

		findViewById(R.id.back).setOnClickListener(this);

		WebView webView = (WebView)findViewById(R.id.giftcard_webview);

		// Adds the query to the configured URL; for example, a base and user 42 give
		// base?userid=42&sid= followed by the session id.
		String urlString = String.format("%s?userid=%s&sid=%s",
				RemoteConfig.getInstance(GiftcardWebActivity.this).getGiftCardUrl(),
				UserSession.getInstance(GiftcardWebActivity.this).userId,
				UserSession.getInstance(GiftcardWebActivity.this).sessionId);
		webView.loadUrl(urlString);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
		}
	}
}
