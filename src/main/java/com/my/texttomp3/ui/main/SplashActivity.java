/*
 * Checks a fixed set of permissions at startup and asks, on API 23 and above, for those not yet
 * granted. When nothing needs asking, or the needed ones are granted, a delayed handler message
 * opens HomeActivity after 1.5 seconds and finishes this screen. Only network state, phone state
 * and external storage decide the outcome. If any of them is denied, an alert is shown and
 * confirming it ends the process.
 */
package com.my.texttomp3.ui.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.CommonDialog;
import com.my.texttomp3.base.ui.DialogUtils;

import java.util.ArrayList;

/**
 * 闪屏页面
 */
public class SplashActivity extends Activity {
	private static final String[] permissions = new String[] {
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.RECORD_AUDIO
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		checkPermissions();
	}
	
	private void checkPermissions() {
		String[] permissionsCheck = new String[]{
				Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.MODIFY_AUDIO_SETTINGS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_SETTINGS,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.CHANGE_WIFI_STATE,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.REQUEST_INSTALL_PACKAGES,
				Manifest.permission.RECORD_AUDIO
		};

		// Keeps only the permissions not yet granted; only these are requested.
		ArrayList<String> permissionsList = new ArrayList<String>();
		for (int i = 0; i < permissionsCheck.length; i++) {
			if (ContextCompat.checkSelfPermission(this, permissionsCheck[i]) != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(permissionsCheck[i]);
			}
		}
		String[] permissionsArray = new String[permissionsList.size()];
		
		// Below API 23 permissions are granted at install time, so the code goes straight to the
		// delayed start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!permissionsList.isEmpty()) {
				// Request code 0 is the only code onRequestPermissionsResult handles.
				ActivityCompat.requestPermissions(this, permissionsList.toArray(permissionsArray), 0);
			} else {
				// Start next step
				handler.sendEmptyMessageDelayed(0, 1500);
			}
		} else {
			// Start next step
			handler.sendEmptyMessageDelayed(0, 1500);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the three permissions checked below can clear this flag. Others, such as location
		// or RECORD_AUDIO, may be denied and the app still continues. Example: denying only
		// location leaves isGood true, so HomeActivity opens.
		boolean isGood = true;
		switch (requestCode) {
		case 0: {
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.ACCESS_NETWORK_STATE)) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						isGood = false;
						break;
					}
				} else if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						isGood = false;
						break;
					}
				} else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						isGood = false;
						break;
					}
				}
			}
			break;
		}
		// Results for any other request code are ignored, and no navigation follows.
		default:
			return;
		}
		if (isGood) {
			handler.sendEmptyMessageDelayed(0, 1500);
		} else {
			CommonDialog.DialogListener confirmListener = new CommonDialog.DialogListener() {

				@Override
				public void onCancel() {
				}

				@Override
				public void onConfirm() {
					// Confirming ends the process. Cancelling leaves the splash on screen with no
					// pending start.
					System.exit(0);
				}
			};
			DialogUtils.showAlert(SplashActivity.this, confirmListener, 
					getString(R.string.permission_denied));			
		}
	}
	
	/**
	 * Any message opens the home screen; the delayed sends above always use what 0.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			openHome();
		}
	};
	
	private void openHome(){
		// finish removes the splash so Back from the home screen does not return to it.
		startActivity(new Intent(SplashActivity.this, HomeActivity.class));
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		com.c.a.b_2.b(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		com.c.a.b_2.a(this);
	}
}
