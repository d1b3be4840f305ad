/*
 * A full-width sheet pinned to the bottom of the screen that offers Facebook, Twitter or another
 * sign-in. "Other" opens LoginActivity. Facebook and Twitter first send
 * "texttomp3_third_part_login" through UserFragment, then start the ThirdPartyLogin flow with a
 * listener that posts to the handler, and finish at once. The handler toasts failures and calls
 * finish() for every message. Callers use isFacebookInstalled to choose between this sheet and
 * LoginActivity.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.login.ThirdPartyLogin;
import com.my.texttomp3.ui.main.fragment.UserFragment;

import java.util.List;

public class PreLoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Opens with the exportopen enter animation; any exception from the launch is printed and
	 * swallowed.
	 */
	public static void start(Activity activity) {
		try {
			activity.startActivity(new Intent(activity,PreLoginActivity.class));
			
			activity.overridePendingTransition(R.anim.exportopen, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 判断用户是否安装facebook客户端
     */
    public static boolean isFacebookInstalled(Context context) {
        // Walks every installed package and returns true on the first exact match of the Facebook
        // app package name; a null list or no match gives false.
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);

        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                String packageName = packages.get(i).packageName;
                if(packageName.equals("com.facebook.katana")){
                    return true;
                }
            }
        }
        return false;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void initViews(){
		setContentView(R.layout.activity_prelogin);

		// Setting the width to the display width and the height to wrap content, with bottom
		// gravity, makes the activity appear as a sheet rising from the bottom.
		Display windowDisplay = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = windowDisplay.getWidth();
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.BOTTOM);

		findViewById(R.id.exitBtn).setOnClickListener(this);
		findViewById(R.id.sign_facebook_btn).setOnClickListener(this);
		findViewById(R.id.sign_other_btn).setOnClickListener(this);
		findViewById(R.id.sign_twitter_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.exitBtn:{
				finish();
				// The exportclose exit animation mirrors the exportopen animation used in start.
				overridePendingTransition(0, R.anim.exportclose);
			}
			break;

			case R.id.sign_other_btn:{
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			}
			break;

			case R.id.sign_facebook_btn:{
				// The broadcast goes out before the login call, so it is sent before any listener
				// callback can arrive.
				UserFragment.sendAction("texttomp3_third_part_login");
				 ThirdPartyLogin.getInstance(this).loginWithFacebook(new ThirdPartyLogin.LoginListener() {
                     @Override
                     public void onSuccess() {
                         Message message = new Message();
                         message.what = 0;
                         handler.sendMessage(message);
                     }

                     @Override
                     public void onFailure(String error) {
                         Message message = new Message();
                         message.what = 1;
                         message.obj = error;
                         handler.sendMessage(message);
                     }
                 });
			     // finish() is called right after the login starts, so the listener's callbacks
			     // arrive after this call. Their toasts still use this activity as context.
			     finish();
			}
			break;
			
			case R.id.sign_twitter_btn:{
				UserFragment.sendAction("texttomp3_third_part_login");
				 ThirdPartyLogin.getInstance(this).loginWithTwitter(new ThirdPartyLogin.LoginListener() {
                     @Override
                     public void onSuccess() {
                         Message message = new Message();
                         message.what = 0;
                         handler.sendMessage(message);
                     }

                     @Override
                     public void onFailure(String error) {
                         Message message = new Message();
                         message.what = 1;
                         message.obj = error;
                         handler.sendMessage(message);
                     }
                 });
			     finish();
			}
			break;
		}
	}
	
    /**
     * Case 0 adds nothing, and case 1 toasts login_fail followed by the error. finish() runs after
     * every message.
     */
    Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:{
			}
			break;

			case 1:{
				//登陆失败
				String message = (String)msg.obj;
				Toast.makeText(PreLoginActivity.this, getText(R.string.login_fail)+message, Toast.LENGTH_SHORT).show();
			}
			break;

			}
			finish();
		}
	};

}
