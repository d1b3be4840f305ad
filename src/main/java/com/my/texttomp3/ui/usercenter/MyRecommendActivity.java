/*
 * Shows the session's userId as the user's recommend code. Copying puts an invitation text
 * containing that id on the clipboard, toasts it and passes the same text to ShareManager as the
 * title of a music share, with URLs read from RemoteConfig. Another button opens
 * RecommendWebActivity.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.base.share.ShareManager;

public class MyRecommendActivity extends Activity implements View.OnClickListener {
	TextView codeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
	}

	void initViews() {
		setContentView(R.layout.activity_my_recommend);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.copy).setOnClickListener(this);
		
		codeView = (TextView)findViewById(R.id.code);
		// The id is read once when the views are built and is not refreshed while the screen stays
		// open.
		codeView.setText(UserSession.getInstance(this).userId);
		
		findViewById(R.id.myrecommendcout).setOnClickListener(this);
	}
	
	/**
	 * All three share outcomes are ignored, so nothing on this screen reacts to the share result.
	 */
	private void reportShare(String title) {
		String shareUrl = RemoteConfig.getInstance(this).getShareUrl();
		String shareAudioUrl = RemoteConfig.getInstance(this).getShareAudioUrl();
		String shareImageUrl = RemoteConfig.getInstance(this).getShareImageUrl();
		
		ShareManager.getInstance(this).shareMusic(title, shareImageUrl, shareUrl, shareAudioUrl , new ShareManager.ShareCallback() {

			@Override
			public void onFailure(String error) {
			}

			@Override
			public void onSuccess(String response) {
			}

			@Override
			public void onCancel() {
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
			
		    case R.id.copy:{
		    	// %s is replaced by the user id, which is the recommend code the server takes. A null
		    	// id is written as "null".
		    	String content = String.format("推荐您使用语音合成助手，下载地址：www.app-download.example，我的推荐码：%s，下载后打开软件，进入用户中心，输入我的推荐码。", UserSession.getInstance(this).userId);
		    	// "text" is only the clip's label; the invitation is the clip's content.
		    	ClipData clip = ClipData.newPlainText("text", content);
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(clip);
				
				Toast.makeText(this, String.format("已复制:“%s”", content), Toast.LENGTH_LONG).show();
				
				// The full invitation text becomes the share title, after it has already been
				// copied and toasted.
				reportShare(content);
		    }
		    break;
		    
		    case R.id.myrecommendcout:{
		    	startActivity(new Intent(this,RecommendWebActivity.class));
		    }
		    break;
		}
	}
}
