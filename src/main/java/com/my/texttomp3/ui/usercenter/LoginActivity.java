/*
 * Lets the user sign in with email and password, or start a Facebook, WeChat or Twitter login from
 * this screen. Email login checks both fields and writes them to the shared UserSession. It then
 * calls UserLoginApi and routes the result through a local handler that dismisses the dialog,
 * toasts and, on success, syncs pay info and closes. A third-party click sets loggingIn, so
 * onResume shows a progress dialog when the flow returns. That dialog is cleared by the
 * "texttomp3_login_complete" broadcast or by the listener callbacks, which post to the field
 * handler; that handler then finishes the activity.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.business.bizinterface.UserLoginApi;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.bl.payment.PayInfoManager;
import com.my.texttomp3.bl.login.ThirdPartyLogin;
import com.my.util.text.StringUtils;
import com.my.util.log.DebugLog;

public class LoginActivity extends Activity implements View.OnClickListener, ThirdPartyLogin.LoginListener {
	/**
	 * Any exception from startActivity is only printed, so the caller gets no sign that the launch
	 * failed.
	 */
	public static void start(Activity activity) {
		try {
			activity.startActivity(new Intent(activity,LoginActivity.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private ProgressDialog progressDialog;

	UserLoginApi loginApi;
	private EditText emailInput,passwordInput;

	/**
	 * Set by a third-party login click and cleared by the field handler or the receiver; onResume
	 * reads it to decide whether to show the progress dialog.
	 */
	private boolean loggingIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		
	    // The receiver registered here is unregistered in onDestroy, which nulls the field after
	    // unregistering it.
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("texttomp3_login_complete");
	    registerReceiver(loginCompleteReceiver, intentFilter);
	}

	void initViews() {
		setContentView(R.layout.activity_login);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.forget_pd).setOnClickListener(this);
		findViewById(R.id.facebook).setOnClickListener(this);
		findViewById(R.id.wechat).setOnClickListener(this);
		findViewById(R.id.twitter).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText(R.string.login);
	    ((TextView)findViewById(R.id.next)).setText(R.string.register);
	  
	    emailInput = (EditText)findViewById(R.id.input_email);
	    passwordInput = (EditText)findViewById(R.id.input_pd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.forget_pd:{
			startActivity(new Intent(this,FindpasswordActivity.class));
		}
		   break;

		   case R.id.confirm:{
			   attemptLogin();
		   }
			break;

		   // This screen finishes before registration opens, so backing out of RegisterActivity
		   // does not return here.
		   case R.id.next:{
			   finish();
			   startActivity(new Intent(this,RegisterActivity.class));
		   }
		    break;

		   // Setting the flag makes onResume show the progress dialog once the third-party flow
		   // hands control back to this activity.
		   case R.id.twitter:
			   ThirdPartyLogin.getInstance(this).loginWithTwitter(this);
			   loggingIn = true;
			    break;
			    
			   case R.id.wechat:
				   loggingIn = true;
				   ThirdPartyLogin.getInstance(this).loginWithWechat(this);
				   break;

				   case R.id.facebook:
					   ThirdPartyLogin.getInstance(this).loginWithFacebook(this);
					   loggingIn = true;
					   break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		//第三方登录返回时，显示进度框
		if(loggingIn) {
			// The dialog is kept in the field so the field handler or the broadcast receiver can
			// cancel it later.
			progressDialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.logging));
		}
	}

    /**
     * The checks stop at the first empty field with a toast and send no request. Otherwise the
     * credentials go into UserSession before the request, so the session holds them whatever the
     * outcome.
     */
    private void attemptLogin() {

		String email = emailInput.getText().toString();
		String password = passwordInput.getText().toString();

		if(StringUtils.isEmpty(email)) {
			Toast.makeText(this, getText(R.string.input_email), Toast.LENGTH_LONG).show();
			return ;
		}

		if(StringUtils.isEmpty(password)) {
			Toast.makeText(this, getText(R.string.input_password), Toast.LENGTH_LONG).show();
			return ;
		}

		UserSession.getInstance(this).email = email;
		UserSession.getInstance(this).password = password;
		UserSession.getInstance(this).loginType = "email";
		
		final ProgressDialog loadingDialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.logging));
	
		// UserLoginApi callbacks post Messages here rather than touching views: what 0 is success
		// and 1 is failure, each with the response or error string as obj.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					//登陆成功
					loadingDialog.dismiss();
					String message = (String) msg.obj;
					Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
					// Pay info is synced only after a successful email login, just before the
					// activity closes.
					PayInfoManager.getInstance(LoginActivity.this).syncPayInfo();
					finish();
				}
				break;

				case 1: {
					//登陆失败
					loadingDialog.dismiss();
					String message = (String)msg.obj;
					Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
				}
				break;
				}
			}
		};
		
		// A new UserLoginApi is created for each attempt, with the login type "email" matching the
		// value stored in the session.
		loginApi = new UserLoginApi(this);		
		loginApi.userLogin(new UserLoginApi.UserLoginCallback() {
			
			@Override
			public void onSuccess(String response) {
				//登陆成功
				Message message = new Message();
				message.what = 0;
				message.obj = response;
				handler.sendMessage(message);
			}
			
			@Override
			public void onFailure(String error) {
				//登陆失败
				Message message = new Message();
				message.what = 1;
				message.obj = error;
				handler.sendMessage(message);
			}
		}, "email", email, password);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(loginCompleteReceiver != null){
			unregisterReceiver(loginCompleteReceiver);
			loginCompleteReceiver = null;
		}
	}
	
	/**
	 * Receives ThirdPartyLogin listener results: what 0 is success, 1 is failure with the error as
	 * obj. Either way it cancels a showing progress dialog and clears loggingIn. finish() runs for
	 * every message, including unknown codes.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				//登陆成功
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
					loggingIn = false;
					progressDialog = null;
				}
			}
			break;

			case 1: {
				//登陆失败
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
					loggingIn = false;
					progressDialog = null;
				}
				String message = (String)msg.obj;
				// The login_fail text is prefixed to the error; string concatenation turns a null
				// error into "null".
				Toast.makeText(LoginActivity.this, getText(R.string.login_fail)+message, Toast.LENGTH_SHORT).show();
			}
			break;
			}
			finish();
		}
	};

    /**
     * Cancels the progress dialog and clears loggingIn, but unlike the field handler it does not
     * finish the activity.
     */
    private BroadcastReceiver loginCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionStr = intent.getAction();
            if ("texttomp3_login_complete".equals(actionStr)) {
                loggingIn = false;
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
					loggingIn = false;
					progressDialog = null;
				}
            }
        }
    };

	@Override
	public void onSuccess() {
		// Success carries no obj, since the field handler's case 0 reads none.
		DebugLog.info("ThirdPartLogin", "onSuccess LoginActivity");
		//登陆成功
		Message message = new Message();
		message.what = 0;
		handler.sendMessage(message);
	}

	@Override
	public void onFailure(String error) {
		//登陆失败
		Message message = new Message();
		message.what = 1;
		message.obj = error;
		handler.sendMessage(message);
	}
}
