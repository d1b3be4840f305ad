/*
 * Collects an email address and asks ForgetPasswordApi to start a password reset for it, showing a
 * progress dialog until the request answers. The API callbacks post messages to a Handler created
 * on the UI thread, which dismisses the dialog and shows the returned text in a toast.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.business.bizinterface.ForgetPasswordApi;
import com.my.util.text.StringUtils;

public class FindpasswordActivity extends Activity implements View.OnClickListener{
    EditText emailInput;

    ForgetPasswordApi resetService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}
	
	void initViews(){
		setContentView(R.layout.activity_findpd);

        findViewById(R.id.back).setOnClickListener(this);
        emailInput = (EditText)findViewById(R.id.input_mail);
		findViewById(R.id.confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                finish();
                break;
			case R.id.confirm:
				submitResetRequest();
				break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * An empty field stops here with a prompt toast and no request; otherwise the address is sent
     * exactly as typed, with no trimming or format check.
     */
    private void submitResetRequest() {
		String email = emailInput.getText().toString();
		if (StringUtils.isEmpty(email)) {
			Toast.makeText(this, getString(R.string.input_register_email), Toast.LENGTH_LONG).show();
			return;
		}

        // A final local, so the handler can dismiss it when the answer arrives.
        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.find_password));

		// Both cases dismiss the dialog and show msg.obj in a long toast, so the user sees only
		// the text the server returns.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:// success
						dialog.dismiss();

						Toast.makeText(FindpasswordActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();

						break;
					case 1:
						dialog.dismiss();

						Toast.makeText(FindpasswordActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();

						break;
				}
			}
		};

		// Each submit creates a new api object and stores it in resetService.
		resetService = new ForgetPasswordApi(this);
		resetService.forgetPassword(new ForgetPasswordApi.ForgetPasswordCallback() {
			@Override
			public void onSuccess(String text) {
				Message message = new Message();
				message.what = 0;
				message.obj = text;
				handler.sendMessage(message);
			}

			@Override
			public void onError(String text) {
				Message message = new Message();
				message.what = 0;
				message.obj = text;
				handler.sendMessage(message);
			}
		}, email);
    }
}
