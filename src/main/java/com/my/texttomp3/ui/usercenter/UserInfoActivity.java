/*
 * Lets a user view and edit the name, phone and wechat fields, or skip and wipe the local profile.
 * initViews fills the fields from the UserSession singleton. Confirm copies them back, saves the
 * session locally, then calls UpdateUserInfoApi; its callbacks post to messageHandler, so the
 * toast shows on the handler's thread. Skip first asks PayInfoManager to verify payment status and
 * clears the session only if that succeeds.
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
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.business.bizinterface.UpdateUserInfoApi;
import com.my.texttomp3.bl.payment.PayInfoManager;

import java.util.ArrayList;

public class UserInfoActivity extends Activity implements View.OnClickListener {
	private EditText usernameInput;
	private EditText phoneInput;
	private EditText wechatInput;

	/**
	 * Created by a field initializer while the activity is constructed on the main thread, so it
	 * dispatches on the main looper. Both branches toast msg.obj, so it must be a String.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String strResult = (String) msg.obj;
				Toast.makeText(UserInfoActivity.this, strResult, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				String strError = (String) msg.obj;
				Toast.makeText(UserInfoActivity.this, strError, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	void initViews() {
		setContentView(R.layout.activity_userinfo);
		findViewById(R.id.skip).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		usernameInput = (EditText) findViewById(R.id.username);
		phoneInput = (EditText) findViewById(R.id.phonenm);
		wechatInput = (EditText) findViewById(R.id.wx);
		usernameInput.setText(UserSession.getInstance(this).userName == null ? "" : UserSession.getInstance(this).userName);
		phoneInput.setText(UserSession.getInstance(this).phone == null ? "" : UserSession.getInstance(this).phone);
		wechatInput.setText(UserSession.getInstance(this).wechat == null ? "" : UserSession.getInstance(this).wechat);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.skip:
			skipRegistration();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.confirm:
			submitUserInfo();
			break;
		}
	}

	/**
	 * 提交用户信息
	 */
	public void submitUserInfo() {
		// Values are stored exactly as typed, including empty strings. They are saved locally
		// before the network call, so the local profile keeps them whatever the server answers.
		UserSession.getInstance(this).userName = usernameInput.getText().toString();
		UserSession.getInstance(this).phone = phoneInput.getText().toString();
		UserSession.getInstance(this).wechat = wechatInput.getText().toString();

		UserSession.getInstance(this).save();

		UpdateUserInfoApi api = new UpdateUserInfoApi(this);
		api.updateUserInfo(new UpdateUserInfoApi.UpdateUserInfoCallback() {

			@Override
			public void onSuccess(String result) {
				// Posting through the handler runs the toast on the handler's thread, whichever
				// thread the API calls back on.
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				messageHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(String error) {
				Message msg = new Message();
				// Failure also posts with what 0; cases 0 and 1 toast alike, so the error text is
				// shown either way.
				msg.what = 0;
				msg.obj = error;
				messageHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * 跳过：清空本地用户信息后关闭页面
	 */
	public void skipRegistration() {
		PayInfoManager.getInstance(this).verifyPayStatus(new PayInfoManager.PayInfoCallback() {

			@Override
			public void onSuccess() {
				// Runs only after payment status is verified. Every profile field is blanked,
				// loginType is set to "2", coinLevel to 0 and orderList to a new empty list, then
				// the session is saved before the screen closes.
				UserSession.getInstance(UserInfoActivity.this).userName = "";
				UserSession.getInstance(UserInfoActivity.this).userId = "";
				UserSession.getInstance(UserInfoActivity.this).loginType = "2";
				UserSession.getInstance(UserInfoActivity.this).email = "";
				UserSession.getInstance(UserInfoActivity.this).phone = "";
				UserSession.getInstance(UserInfoActivity.this).wechat = "";
				UserSession.getInstance(UserInfoActivity.this).sessionId = "";
				UserSession.getInstance(UserInfoActivity.this).coinLevel = 0;
				UserSession.getInstance(UserInfoActivity.this).avatarUrl = "";
				UserSession.getInstance(UserInfoActivity.this).nickName = "";
				UserSession.getInstance(UserInfoActivity.this).country = "";
				UserSession.getInstance(UserInfoActivity.this).province = "";
				UserSession.getInstance(UserInfoActivity.this).city = "";
				UserSession.getInstance(UserInfoActivity.this).openId = "";
				UserSession.getInstance(UserInfoActivity.this).nickName = "";
				UserSession.getInstance(UserInfoActivity.this).accessToken = "";
				UserSession.getInstance(UserInfoActivity.this).refreshToken = "";
				UserSession.getInstance(UserInfoActivity.this).orderList = new ArrayList<>();
				UserSession.getInstance(UserInfoActivity.this).openId = "";

				UserSession.getInstance(UserInfoActivity.this).save();

				finish();
			}

			@Override
			public void onFailure(String error) {
				// On failure the session is left untouched and the screen stays open.
				Toast.makeText(UserInfoActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
