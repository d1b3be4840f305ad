/*
 * Takes a recommendation code, submits it through RecommendCodeRequest, and shows the server's
 * reply in a toast. The callbacks post what 0 or what 1 to a Handler on the UI thread. Success
 * also starts a pay info sync labelled with the recommend_get_coin text, and either outcome closes
 * the screen.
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
import com.my.texttomp3.business.bizinterface.RecommendCodeRequest;
import com.my.texttomp3.bl.payment.PayInfoManager;
import com.my.util.text.StringUtils;

public class InputRecommendActivity extends Activity implements View.OnClickListener{
    EditText codeInput;
    RecommendCodeRequest recommendService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}
	
	void initViews(){
		setContentView(R.layout.activity_input_code);

        findViewById(R.id.back).setOnClickListener(this);
        codeInput = (EditText)findViewById(R.id.input_code);
		findViewById(R.id.confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                finish();
                break;
			case R.id.confirm:
				submitCode();
				break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void submitCode() {
		String recommendCode = codeInput.getText().toString();
		// An empty code stops here with a prompt toast and no request.
		if (StringUtils.isEmpty(recommendCode)) {
			Toast.makeText(this, "请输入您的推荐码", Toast.LENGTH_LONG).show();
			return;
		}

        // A final local, so the handler can dismiss it.
        final ProgressDialog dialog = ProgressDialog.show(this, null, "验证中，请稍候...");

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Success uses a long toast and failure a short one; both dismiss the dialog
				// first.
				switch (msg.what) {
					case 0:// success
						dialog.dismiss();

						// Passes the recommend_get_coin text as the first argument and null as the
						// second.
						PayInfoManager.getInstance(InputRecommendActivity.this).syncPayInfoForOrder(
								InputRecommendActivity.this.getString(R.string.recommend_get_coin), null);

						Toast.makeText(InputRecommendActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();

						break;
					case 1:
						dialog.dismiss();
						Toast.makeText(InputRecommendActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();

						break;
				}

				// Runs after either case, and after any other what value as well, so the activity
				// finishes whatever the outcome.
				finish();
			}
		};


		// Each submit builds a new request object and keeps it in recommendService.
		recommendService = new RecommendCodeRequest(this);
		recommendService.activateRecommendCode(new RecommendCodeRequest.RecommendCodeCallback(){
			@Override
			public void onSuccess(String text) {
				Message message = new Message();
				message.what = 0;
				message.obj = text;
				handler.sendMessage(message);
			}

			@Override
			public void onFailure(String text) {
				Message message = new Message();
				message.what = 1;
				message.obj = text;
				handler.sendMessage(message);
			}
		}, recommendCode);
    }
}
