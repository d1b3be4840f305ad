/*
 * Asks a user to complete the name, phone and wechat fields after registering. Confirm saves them
 * to UserSession, adds 20 coins through CoinManager, then calls UpdateUserInfoApi. Its callbacks
 * post to messageHandler, which on success asks PayInfoManager to sync pay info with the
 * new_register string and on failure toasts the error. Skip closes the screen without saving.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.CoinManager;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.business.bizinterface.UpdateUserInfoApi;
import com.my.texttomp3.bl.payment.PayInfoManager;

public class UserInoComppleteActivity extends Activity implements View.OnClickListener {
	private EditText usernameInput;
	private EditText phoneInput;
	private EditText wechatInput;

	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				PayInfoManager.getInstance(UserInoComppleteActivity.this)
						.syncPayInfoForOrder(getString(R.string.new_register), null);
				finish();
				break;
			case 1:
				String strError = (String) msg.obj;
				Toast.makeText(UserInoComppleteActivity.this, strError, Toast.LENGTH_SHORT).show();
				break;
			}
			// Runs after every message, so the screen closes on failure as well as on success.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	void initViews() {
		setContentView(R.layout.activity_complete_userinfo);
		findViewById(R.id.skip).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		usernameInput = (EditText) findViewById(R.id.input_username);
		phoneInput = (EditText) findViewById(R.id.input_phonenm);
		wechatInput = (EditText) findViewById(R.id.input_wx);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.skip:
			finish();
			break;
		case R.id.confirm:
			// Saved locally first, so the typed values persist whatever the server answers.
			UserSession.getInstance(this).userName = usernameInput.getText().toString();
			UserSession.getInstance(this).phone = phoneInput.getText().toString();
			UserSession.getInstance(this).wechat = wechatInput.getText().toString();

			UserSession.getInstance(this).save();

			// Coins are added before the server call, so they stay even when the update fails.
			CoinManager.getInstance(this).addCoins(20);

			UpdateUserInfoApi api = new UpdateUserInfoApi(this);
			api.updateUserInfo(new UpdateUserInfoApi.UpdateUserInfoCallback() {

				@Override
				public void onSuccess(String result) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = result;
					messageHandler.sendMessage(msg);
				}

				@Override
				public void onFailure(String error) {
					Message msg = new Message();
					// what 1 routes the error to the toast branch.
					msg.what = 1;
					msg.obj = error;
					messageHandler.sendMessage(msg);
				}
			});
			break;
		}
	}
}
