/*
 * Shows the server's recommendation page in a WebView. Before loading, it asks PayInfoManager to
 * sync pay info for the recommend_get_coin order, with null as the second argument. The URL joins
 * RemoteConfig's recommend address with the session's userId and sessionId. The page's title is
 * copied into the header, and back walks the web history before closing.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.bl.payment.PayInfoManager;
import com.my.texttomp3.bl.settings2.RemoteConfig;

public class RecommendWebActivity extends Activity implements View.OnClickListener {
	WebView webView;
	TextView titleView;
	private RelativeLayout loadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
	}

	void initViews() {
		setContentView(R.layout.activity_recommend_webview);
		findViewById(R.id.back).setOnClickListener(this);

		titleView = ((TextView)findViewById(R.id.title));
		loadingLayout = ((RelativeLayout) findViewById(R.id.loading_layout));
		webView = (WebView)findViewById(R.id.webView1);
		PayInfoManager.getInstance(this).syncPayInfoForOrder(getString(R.string.recommend_get_coin), null);

		// For a base address B, userId "42" and sessionId "s1", this gives "B?userid=42&sid=s1".
		// format inserts values as they are, and a null becomes the text "null".
		String url = String.format("%s?userid=%s&sid=%s", RemoteConfig.getInstance(this).getRecommendCodeUrl(),UserSession.getInstance(this).userId, UserSession.getInstance(this).sessionId);
		webView.loadUrl(url);
		
		webView.setWebChromeClient(new WebChromeClient(){

			@Override
		    public void onProgressChanged(WebView view, int newProgress) {
		        // The loading overlay hides only once progress reaches 100, and is never shown
		        // again.
		        if(100 == newProgress) {
		            loadingLayout.setVisibility(View.GONE);
		        }
			}
		});
		
		webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView, and returning true stops the system
                // from handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            	// The header shows each finished page's title, so it changes as the user follows
            	// links.
            	titleView.setText(view.getTitle());
            }
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:{
			// Back steps through pages visited in the WebView, and closes the screen only when
			// there is no history left.
			if (webView.canGoBack()) {
				webView.goBack();
			}else{
				finish();
			}
		}
			break;
		}
	}
	
	
}
