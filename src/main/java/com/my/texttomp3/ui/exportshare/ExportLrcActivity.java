/*
 * Shows a full-width sheet anchored to the bottom of the screen for sharing one WorkItem's lyrics
 * as a file, card or link. onCreate reads the item from the intent and binds it to the shared
 * LrcExportHandler before the views exist, and each button then passes its ExportType to exportAs.
 */
package com.my.texttomp3.ui.exportshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.export.ExportBase.ExportType;
import com.my.texttomp3.bl.export.LrcExportHandler;
import com.my.texttomp3.voicedata.WorkItem;

public class ExportLrcActivity extends Activity implements View.OnClickListener {
	private WorkItem ttsData;
	/**
	 * Opens with request code 1000 and the exportopen animation; any exception is only printed and
	 * the sheet stays closed.
	 */
	public static void start(Activity context,WorkItem ttsData) {
		try {
			Intent intent = new Intent(context, ExportLrcActivity.class);
			intent.putExtra("key_tts_data", ttsData);
			context.startActivityForResult(intent,1000);
			context.overridePendingTransition(R.anim.exportopen,
					0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ttsData=(WorkItem) getIntent().getSerializableExtra("key_tts_data");
		LrcExportHandler.getInstance(this).bindWork(ttsData);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.activity_export_lrc);
		Display display = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
		WindowManager.LayoutParams params = getWindow().getAttributes(); // 获取对话框当前的参数值
		params.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应
		params.width = display.getWidth(); // 宽度设置为屏幕的1.0
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.BOTTOM); // 设置显示在底部
		findViewById(R.id.exitBtn).setOnClickListener(this);
		findViewById(R.id.sendfile_btn).setOnClickListener(this);
		findViewById(R.id.sendlink_btn).setOnClickListener(this);
		findViewById(R.id.sendcard_btn).setOnClickListener(this);
	}

	/**
	 * Unlike exportTo in ExportActivity, no file check or coin payment happens here before the
	 * export is handed off.
	 */
	private void shareAs(final ExportType type) {
		LrcExportHandler.getInstance(this).exportAs(type);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendfile_btn:
			shareAs(ExportType.ExportFileType);
			break;
		case R.id.sendcard_btn:
			shareAs(ExportType.ExportCardType);
			break;
		case R.id.sendlink_btn:
			shareAs(ExportType.ExportLinkType);
			break;
		case R.id.exitBtn:
			finish();
			// Calling finish and then exportclose gives the sheet its closing animation.
			overridePendingTransition(R.anim.exportclose, 0);
		default:
			break;

		}
	}
}
