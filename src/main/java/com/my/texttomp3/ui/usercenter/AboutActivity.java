/*
 * Shows the app's about screen: a header titled from resources, the installed version string, and
 * two contact lines read from the remote configuration. Tapping back closes the screen, and
 * tapping the barcode view asks the WeChat app, when it is present, to open an account profile.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.tencent.mm.opensdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AboutActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
	}

	void initViews(){
		setContentView(R.layout.activity_about);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.barcode).setOnClickListener(this);
		
		// GONE removes the shared header's next button from the layout, not just from view.
		findViewById(R.id.next).setVisibility(View.GONE);
		((TextView)findViewById(R.id.title)).setText(R.string.about);
		
		((TextView)findViewById(R.id.textView2)).setText(getVersionText());
		
		((TextView)findViewById(R.id.textView3)).setText(RemoteConfig.getInstance(this).getAboutContact1());
		((TextView)findViewById(R.id.textView4)).setText(RemoteConfig.getInstance(this).getAboutContact2());
    }

	/**
	 * Builds the label from the about_ver_prefix string, a space and the package's versionName; if
	 * the package lookup throws for any reason, it returns the about_ver_get_fail string instead.
	 */
	public String getVersionText() {
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			return getString(R.string.about_ver_prefix) + " " + versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return getString(R.string.about_ver_get_fail);
		}
	}

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.barcode:
                openWeChatProfile();
                break;
        }
    }

    private void openWeChatProfile() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "", false);
        // Without WeChat installed the tap does nothing and shows no message.
        if (api.isWXAppInstalled()) {
            JumpToBizProfile.Req req = new JumpToBizProfile.Req();
            req.toUserName = "YOUR_WECHAT_BIZ_ID";
            req.extMsg = "";
            req.profileType = JumpToBizProfile.JUMP_TO_NORMAL_PROFILE;
            api.sendReq(req);
        }
    }
}
