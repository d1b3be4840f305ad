/*
 * Entry point for the two recommendation features: recommending the app to others
 * (MyRecommendActivity) and entering a received code (InputRecommendActivity). Both need a
 * logged-in session. Without one, a confirm dialog offers login, and confirming opens
 * PreLoginActivity when the Facebook client is installed, otherwise LoginActivity. Cancelling does
 * nothing.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.base.ui.ConfirmDialog;

public class RecommendActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
	}

	void initViews() {
		setContentView(R.layout.activity_recommend);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.recommend_other).setOnClickListener(this);
		findViewById(R.id.input_recommend).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.recommend_other:{
			 // Login state is read on each click, so after logging in the next tap opens the
			 // target screen directly.
			 if(UserSession.getInstance(this).isLoggedIn()){
				 startActivity(new Intent(this,MyRecommendActivity.class));
			 }else{
				 ConfirmDialog dialog = new ConfirmDialog(this, "", "请登陆后推荐别人使用", "登陆", "取消");
				 dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
					 @Override
					 public void onConfirm() {
						 // Which login screen opens depends only on whether the Facebook package
						 // is installed.
						 if(PreLoginActivity.isFacebookInstalled(RecommendActivity.this)){
                             PreLoginActivity.start(RecommendActivity.this);
                         }else{
                             LoginActivity.start(RecommendActivity.this);
                         }
					 }
					 
					 @Override
					 public void onCancel() {						
					 }
				 });
				 dialog.show();
			 }
		}
		    break;

		    case R.id.input_recommend:{
		    	 // Same gate and login fallback as recommend_other, with its own prompt text.
		    	 if(UserSession.getInstance(this).isLoggedIn()){
		    		 startActivity(new Intent(this,InputRecommendActivity.class));
		    	 }else{
		    		 ConfirmDialog dialog = new ConfirmDialog(this, "", "请登陆后输入推荐码", "登陆", "取消");
					 dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
						 @Override
						 public void onConfirm() {
							 if(PreLoginActivity.isFacebookInstalled(RecommendActivity.this)){
                                 PreLoginActivity.start(RecommendActivity.this);
                             }else{
                                 LoginActivity.start(RecommendActivity.this);
                             }
						 }
						 
						 @Override
						 public void onCancel() {						
						 }
					 });
					 dialog.show();
		    	 }
		    }
		    break;
		}
	}
}
