/*
 * Shows a web page, given by a URL in the intent, inside a WebView with JavaScript enabled and a
 * loading overlay that stays visible until progress reaches 100. The header title comes from an
 * optional title extra and is replaced by the page title each time a page finishes loading. Links
 * with an http or https scheme load in the same view, and back steps through the view's history
 * before closing the screen.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.controller.ProgressWheel;
import com.my.util.ScreenMetrics;
import com.my.util.text.StringUtils;

public class HelpActivity extends Activity implements View.OnClickListener {
	WebView webView;
	TextView titleView;
    private ProgressWheel progressWheel;
    private RelativeLayout loadingLayout;

	/**
	 * Puts the URL under key_url, which initViews reads back; any failure to start the screen is
	 * only printed.
	 */
	public static void start(Activity activity, String url) {
		try {
			Intent intent = new Intent(activity, HelpActivity.class);
			intent.putExtra("key_url", url);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
	}

	void initViews(){
		setContentView(R.layout.activity_help);
		
		findViewById(R.id.next).setVisibility(View.GONE);
		((TextView)findViewById(R.id.title)).setText(R.string.title_help);
		
		findViewById(R.id.help).setVisibility(View.GONE);

		findViewById(R.id.back).setOnClickListener(this);

        loadingLayout = (RelativeLayout)findViewById(R.id.loading_layout);
		titleView = (TextView)findViewById(R.id.title);

		Intent intent = getIntent();
		// A String extra is Serializable, so this reads back the value that start() stored.
		String url = (String)intent.getSerializableExtra("key_url");
		String title = intent.getStringExtra("title");
		// A title extra, when a caller supplies one, is shown until onPageFinished overwrites it.
		if (StringUtils.isNotEmpty(title))
			titleView.setText(title);

		webView = (WebView) this.findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		progressWheel = (ProgressWheel)findViewById(R.id.progress_wheel);
		// A bar width of 1.5 dp, converted to pixels for the current screen.
		int defaultBarWidth = ScreenMetrics.dpToPx(1.5f);
		progressWheel.setBarWidth(defaultBarWidth);

		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged (WebView view, int newProgress){
                if (100 == newProgress) {
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    if (loadingLayout.getVisibility() != View.VISIBLE)
                        loadingLayout.setVisibility(View.VISIBLE);
                }
			};
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the WebView never loads the URL by itself: http and https
				// links are loaded here, and links with any other scheme are dropped.
				if (url.startsWith("http")) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				titleView.setText(view.getTitle());
			}
		});

		webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
                break;
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Replaces the shown page with empty HTML after the activity is torn down.
		webView.loadData("", "text/html; charset=UTF-8", null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwarding pause and resume lets the WebView suspend and restart its work along with the
		// activity.
		webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}
}
