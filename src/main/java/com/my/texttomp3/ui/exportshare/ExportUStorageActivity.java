/*
 * Guides an export that is completed by scanning a code: the screen shows the steps, and the scan
 * button either requests the camera permission or opens the scanner. The scanned text goes to
 * ExportHandler.queryUploadResult, whose callback posts a message to resultHandler. That Handler
 * is created with the activity, so the result is handled on the main thread, where success closes
 * the screen and failure shows a toast.
 */
package com.my.texttomp3.ui.exportshare;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.activity.CaptureActivity;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.export.ExportHandler;

public class ExportUStorageActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_u_storage);
		setupViews();
	}

	private void setupViews() {
		TextView step2= (TextView) findViewById(R.id.step2);
		// The hint is wrapped in a font tag so Html.fromHtml shows it in a different colour after
		// the step text.
		step2.setText(Html.fromHtml(
				getString(R.string.export_us_sp2_content)
				+"<font color='#3F51B5'>"
				+getString(R.string.export_us_sp2_hint)
				+"</font>"));
		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.scan).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.close:
				finish();
				break;
			case R.id.scan:
				// Without the camera permission a tap only requests it, so after granting it the
				// user taps scan again to open the scanner.
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.CAMERA},
							1);
				} else {
					startActivityForResult(new Intent(this,CaptureActivity.class), 1);
				}
				break;
			default:
				break;
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the scanner. The "result" extra holds the scanned code.
		if (resultCode == RESULT_OK && 1==requestCode) {
			String scannedCode = data.getStringExtra("result");
			ExportHandler.getInstance(this).queryUploadResult(scannedCode, new ExportHandler.ResultCallback(){
				@Override
				public void onResult(boolean isSuccess) {
					// Message 1 carries the outcome in arg1: 1 for success and 0 for failure.
					Message msg = resultHandler.obtainMessage(1);
					msg.arg1 = isSuccess?1:0;
					msg.sendToTarget();
				}
			});
		}
	}
	Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(msg.arg1== 1)
						finish();
				else {
					Toast.makeText(ExportUStorageActivity.this, getString(R.string.export_us_error), Toast.LENGTH_LONG).show();
				}
				break;

			default:
				break;
			}
		}
	};

}
