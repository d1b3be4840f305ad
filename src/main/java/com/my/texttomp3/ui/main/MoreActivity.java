/*
 * Shows a full-width sheet at the bottom of the screen with actions for one WorkItem, passed as
 * the serialized extra "key_tts_data". The actions are edit, export, rename, share and cancel.
 * Edit passes the trimmed text to the TTS screen through the clipboard or the cache. Export
 * requires a logged-in user and otherwise offers a login route. Rename and share run through
 * dialogs whose callbacks close the sheet.
 */
package com.my.texttomp3.ui.main;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.my.texttomp3.R;
import com.my.texttomp3.base.share.ShareManager;
import com.my.texttomp3.base.ui.CommonDialog;
import com.my.texttomp3.base.ui.DialogUtils;
import com.my.texttomp3.bl.export.CloudExportHandler;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.texttomp3.base.ui.ConfirmDialog;
import com.my.texttomp3.ui.exportshare.ExportActivity;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.usercenter.CoinMarketActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.util.CacheStore;

/**
 * More功能界面，从屏幕底部弹出的操作对话框
 */

public class MoreActivity extends Activity implements View.OnClickListener{
	/**
	 * 为true时在onResume中关闭界面
	 */
	private boolean shouldFinish = false;
	
	private WorkItem ttsData;
	/**
	 * Starts with request code 1000 and the exportopen enter animation. Any exception is printed
	 * and swallowed, so a failed launch leaves the caller as it was.
	 */
	public static void launch(Activity activity, WorkItem ttsData) {
		try {
			Intent intent = new Intent(activity, MoreActivity.class);
			intent.putExtra("key_tts_data", ttsData);
			activity.startActivityForResult(intent, 1000);
			activity.overridePendingTransition(R.anim.exportopen, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the extra is missing. Edit returns early on null, and the other actions hand
		// the value on as received.
		ttsData = (WorkItem) getIntent().getSerializableExtra("key_tts_data");
		setupViews();
	}

	private void setupViews(){
		setContentView(R.layout.activity_more);

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		// Full display width, content height and bottom gravity make the window sit as a sheet
		// along the bottom edge.
		attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		attributes.width = display.getWidth();
		getWindow().setAttributes(attributes);
		getWindow().setGravity(Gravity.BOTTOM);
		
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.export).setOnClickListener(this);
		findViewById(R.id.edit).setOnClickListener(this);
		findViewById(R.id.rename).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(shouldFinish){
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit:
			if(ttsData==null) return;
			Intent intent = new Intent(MoreActivity.this, TTSActivity.class);
			// The text does not travel in the intent; TTSActivity receives it through the
			// clipboard or the cache, chosen by the clipboard setting.
			String text = ttsData.text.trim();
			//按设置将文本写入剪贴板或缓存
			if(AppSettings.getInstance(MoreActivity.this).isClipboardEnable()){
				ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);  
			    cmb.setText(text);  
			}else{
				CacheStore.getInstance(MoreActivity.this).put("tts_text", text);
				// Stores the length as a string; for "hello" it stores "5".
				CacheStore.getInstance(MoreActivity.this).put("tts_position", String.valueOf(text.length()));
			}
			startActivity(intent);
			finish();
			
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.export:
			// While logged out, a dialog is shown and the sheet stays open. onConfirm checks login
			// again: a logged-in user goes to the coin market; otherwise PreLoginActivity opens
			// when Facebook is installed, else LoginActivity.
			if (UserSession.getInstance(this).isLoggedIn() == false) {
				ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.coin_not_enough),
						 getString(R.string.login_remind),
						 getString(R.string.login),
						 getString(R.string.cancel)
						 );
				dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onConfirm() {
						if (UserSession.getInstance( MoreActivity.this ).isLoggedIn() ) {
							Intent coinIntent = new Intent( MoreActivity.this, CoinMarketActivity.class);
							startActivity(coinIntent);
						} else {
							if (PreLoginActivity.isFacebookInstalled(MoreActivity.this) ) {
								PreLoginActivity.start(MoreActivity.this);
							} else {
								LoginActivity.start( MoreActivity.this );
							}
						}
					}
				});
				dialog.show();
			} else {
				// Only a logged-in user reaches the export screen directly, and the sheet closes
				// behind it.
				ExportActivity.launch(this, ttsData);
				finish();
			}
			break;
		case R.id.rename:
			// Confirming and cancelling both close the sheet.
			DialogUtils.showNoteEditDialog(MoreActivity.this, ttsData
										   , new DialogUtils.ConfirmCallback() {
				
				@Override
				public void onConfirm() {
					finish();
				}
				
				@Override
				public void onCancel() {
					finish();
				}
			});
			break;
		case R.id.share:
			// The sheet stays open while the export runs so the callbacks can show their result
			// dialogs on it. Confirming a success or failure dialog closes it, and a cancelled
			// export closes it at once.
			CloudExportHandler.getInstance(MoreActivity.this).startExport(
					ttsData, MoreActivity.this, new ShareManager.ShareCallback() {
						
						@Override
						public void onSuccess(String shareLink) {
							CommonDialog.DialogListener confirmListener = new CommonDialog.DialogListener() {

								@Override
								public void onCancel() {
								}

								@Override
								public void onConfirm() {
									finish();
								}
							};
							DialogUtils.showAlertWithTitle(
									MoreActivity.this,confirmListener,
									getString(R.string.share),
									shareLink);
						}
						
						@Override
						public void onFailure(String errmsg) {
							DialogUtils.showAlertWithTitle(MoreActivity.this,
									new CommonDialog.DialogListener() {
										
										@Override
										public void onCancel() {
										}
										
										@Override
										public void onConfirm() {
											finish();
										}
									}, getString(R.string.share),
									errmsg);
						}

						@Override
						public void onCancel() {
							finish();
						}
				
			});			
			shouldFinish = false;
			break;
		}
	}
	
}
