/*
 * Collects an email, a password and its confirmation, checks them, and calls UserRegisterApi with
 * the type "email". The callbacks post to a local handler that dismisses the progress dialog. On
 * success it closes this screen and opens UserInoComppleteActivity; on failure it toasts the error
 * text.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.business.bizinterface.UserRegisterApi;
import com.my.util.text.StringUtils;

public class RegisterActivity extends Activity implements  View.OnClickListener {

	UserRegisterApi registerApi;
	private EditText emailInput,passwordInput,confirmInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		
		 // The fields are looked up after initViews because findViewById needs the content view
		 // already set.
		 emailInput = (EditText)findViewById(R.id.input_mail);
		 passwordInput = (EditText)findViewById(R.id.input_pd);
		 confirmInput = (EditText)findViewById(R.id.confirm_pd);
		 
		 findViewById(R.id.confirm).setOnClickListener(this);
	}

	void initViews() {
		setContentView(R.layout.activity_register);
	    findViewById(R.id.back).setOnClickListener(this);
	}		

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

			case R.id.confirm://开始注册
				attemptRegister();
                break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Checks run in order: email empty, password empty, confirmation empty, mismatch. The first
	 * failure toasts and returns with no request. For example, password "abc" with confirmation
	 * "abd" passes the empty checks and stops at the mismatch with password_err.
	 */
	private void attemptRegister() {

		String email = emailInput.getText().toString();
		String password = passwordInput.getText().toString();
		String confirmPassword = confirmInput.getText().toString();

		if(StringUtils.isEmpty(email)) {
			Toast.makeText(this, getText(R.string.email_null), Toast.LENGTH_LONG).show();
			return ;
		}

		if(StringUtils.isEmpty(password)) {
			Toast.makeText(this, getString(R.string.password_null), Toast.LENGTH_LONG).show();
			return ;
		}

		if(StringUtils.isEmpty(confirmPassword)) {
			Toast.makeText(this, getString(R.string.password_again), Toast.LENGTH_LONG).show();
			return ;
		}

		// String.equals compares exactly, so case and whitespace differences count as a mismatch.
		if(!confirmPassword.equals(password)) {
			Toast.makeText(this, getString(R.string.password_err), Toast.LENGTH_LONG).show();
			return ;
		}
		
		// The progress dialog is created only once every check has passed.
		final ProgressDialog loadingDialog = ProgressDialog.show(RegisterActivity.this, null, getString(R.string.registering));
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					//注册成功
					loadingDialog.dismiss();
					// This screen finishes before the next one starts, so going back from
					// UserInoComppleteActivity skips registration.
					finish();
					Intent intent = new Intent(RegisterActivity.this, UserInoComppleteActivity.class);
					startActivity(intent);
				}
				break;

				case 1: {
					//注册失败
					loadingDialog.dismiss();
					// The failure obj is the error string from the API, shown as it is.
					Toast.makeText(RegisterActivity.this, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
				}
				break;
				}
			}
		};
		
		registerApi = new UserRegisterApi(this);
		registerApi.userRegister(new UserRegisterApi.UserRegisterCallback() {
			@Override
			public void onSuccess(String response) {
				Message message = new Message();
				message.what = 0;
				// The server response is dropped; the register_success string is attached, but
				// case 0 of the handler does not read it.
				message.obj = getString(R.string.register_success);
				handler.sendMessage(message);
			}
			
			@Override
			public void onFailure(String error) {
				Message message = new Message();
				message.what = 1;
				message.obj = error;
				handler.sendMessage(message);
			}
		}, "email", email, password);
	}
}
