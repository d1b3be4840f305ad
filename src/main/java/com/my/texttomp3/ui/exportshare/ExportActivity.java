/*
 * Shows a full-width export sheet anchored to the bottom of the screen for one WorkItem passed in
 * the intent, with a price line and a button for each export destination. onCreate binds the item
 * to the shared ExportHandler before building the views. Each button then calls exportTo, which
 * needs one of the item's PCM files to exist and then asks ExportHandler to export with coins,
 * passing a completion callback that does nothing.
 */
package com.my.texttomp3.ui.exportshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mob.MobSDK;
import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.DialogUtils;
import com.my.texttomp3.bl.coin.CoinCallback;
import com.my.texttomp3.bl.export.ExportBase.ExportType;
import com.my.texttomp3.bl.export.ExportHandler;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.FileUtils;
import com.my.util.text.StringUtils;

/**
 * 分享界面
 *
 */
public class ExportActivity extends Activity implements View.OnClickListener {
	private TextView priceText;
	private WorkItem ttsData;

	/**
	 * Opens the sheet with request code 1000 and the exportopen enter animation; any exception is
	 * only printed, and the sheet stays unopened.
	 */
	public static void launch(Activity context, WorkItem ttsData) {
		try {
			Intent intent = new Intent(context, ExportActivity.class);
			intent.putExtra("key_tts_data", ttsData);
			context.startActivityForResult(intent,1000);
			context.overridePendingTransition(R.anim.exportopen, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ttsData = (WorkItem) getIntent().getSerializableExtra("key_tts_data");
		// Binding comes before setupViews, so the handler already holds this item by the time any
		// export button can be tapped.
		ExportHandler.getInstance(this).bindWork(ttsData);
		setupViews();//初始化界面
	}

	/**
	 * Picks the price line: export_payed once the MP3 is bought. With text, it is
	 * export_less_10_words for a textLength of 10 or less and export_remind with the VIP price
	 * above that, e.g. textLength 11 gives export_remind. With no text, it is export_record_file
	 * with the price.
	 */
	String buildPriceText()
	{
		if(ttsData.mp3Purchased)
			return getString(R.string.export_payed);
		else if(ttsData.text!=null&&!StringUtils.isEmpty(ttsData.text))
		{
			if(ttsData.textLength<=10)
				return getString(R.string.export_less_10_words);
			else
				return String.format(getString(R.string.export_remind), "" + ExportHandler.getInstance(this).anchorVipPrice);
		}
		else
			return String.format(getString(R.string.export_record_file), "" + ExportHandler.getInstance(this).anchorVipPrice);
	}

	private void setupViews() {
		setContentView(R.layout.activity_export);
		Display display = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
		WindowManager.LayoutParams params = getWindow().getAttributes(); // 获取对话框当前的参数值
		params.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应
		params.width = display.getWidth(); // 宽度设置为屏幕的1.0
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.BOTTOM); // 设置显示在底部
		findViewById(R.id.exitBtn).setOnClickListener(this);
		priceText=(TextView) findViewById(R.id.price);
		priceText.setText(buildPriceText());
		findViewById(R.id.export_phone).setOnClickListener(this);
		findViewById(R.id.export_u_storage).setOnClickListener(this);
		findViewById(R.id.export_other).setOnClickListener(this);
		findViewById(R.id.export_wechat).setOnClickListener(this);
		MobSDK.init(this);
	}

	private void exportTo(final ExportType type) {
		// The export stops with an alert only when both the mixed and the raw PCM files are
		// missing; either one alone lets it go on.
		if ((!FileUtils.isExistingFile(ttsData.mixPcmFileName) && !FileUtils.isExistingFile(ttsData.rawPcmFileName))) {
			DialogUtils.showAlert(this,null, getResources().getString(R.string.file_not_exist));
			return;
		}
		
		ExportHandler.getInstance(this).exportWithCoins(type, new CoinCallback(){
			@Override
			public void onComplete() {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.export_phone:
				exportTo(ExportType.ExportCardType);
				break;
			case R.id.export_u_storage:
				exportTo(ExportType.ExportToUStorage);
				break;
			case R.id.export_other:
				exportTo(ExportType.ExportOther);
				break;
			case R.id.export_wechat:
				exportTo(ExportType.ExportToWX);
				break;
			case R.id.sendlink_btn:
				exportTo(ExportType.ExportLinkType);
				break;
			case R.id.sendfile_btn:
				exportTo(ExportType.ExportFileType);
				break;
			case R.id.exitBtn:
				finish();
				// The close animation follows finish so the sheet leaves with exportclose.
				overridePendingTransition(R.anim.exportclose, 0);
			default:
				break;
		}
	}
}
