/*
 * Settings screen with a clipboard switch and an auto-save-draft switch, each bound to an
 * AppSettings flag. initViews reads each flag and sets the box, then attaches a listener that
 * writes the new value back and swaps the label text. Each label is set once at start from the
 * same value that was read. The title bar's next button is hidden, and its back button closes the
 * screen.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.settings.AppSettings;

public class SettingsActivity extends Activity implements View.OnClickListener {

	private TextView clipboardTitle;
	private CheckBox clipboardCheckBox;
	private CheckBox autoSaveCheckBox;
	private TextView autoSaveText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.back).setOnClickListener(this);
		clipboardCheckBox = (CheckBox) findViewById(R.id.clipboard_btn);
		boolean isClipEnable = AppSettings.getInstance(this).isClipboardEnable();
		// The box is checked before its listener is attached, so the initial state writes nothing
		// back; a callback at this point would also reach clipboardTitle while it is still null.
		clipboardCheckBox.setChecked(isClipEnable);
		clipboardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				clipboardCheckBox.setChecked(isChecked);
				AppSettings.getInstance(SettingsActivity.this).setClipboardEnable(isChecked);
				if (isChecked) {
					clipboardTitle.setText(getText(R.string.clipboard_open));
				} else {
					clipboardTitle.setText(getText(R.string.clipboard_closed));
				}
			}
		});
		// This is assigned after the listener is set. That works only because the listener runs on
		// user toggles, after initViews has returned.
		clipboardTitle = (TextView) findViewById(R.id.clipboard_sw_title);
		if (isClipEnable) {
			clipboardTitle.setText(getText(R.string.clipboard_open));
		} else {
			clipboardTitle.setText(getText(R.string.clipboard_closed));
		}

		autoSaveCheckBox = (CheckBox) findViewById(R.id.auto_save_cb);
		autoSaveText = (TextView) findViewById(R.id.auto_save_tv);
		// Read once, only to pick the starting label below; later toggles do not update this
		// local.
		final boolean isAutoSaveDraftEnable = AppSettings.getInstance(this).isAutoSaveDraftEnable();
		autoSaveCheckBox.setChecked(isAutoSaveDraftEnable);
		autoSaveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				autoSaveCheckBox.setChecked(isChecked);
				AppSettings.getInstance(SettingsActivity.this).setAutoSaveDraftEnable(isChecked);
				if (isChecked) {
					autoSaveText.setText(getText(R.string.auto_save_draft_open));
				} else {
					autoSaveText.setText(getText(R.string.auto_save_draft_close));
				}
			}
		});
		if (isAutoSaveDraftEnable) {
			autoSaveText.setText(getText(R.string.auto_save_draft_open));
		} else {
			autoSaveText.setText(getText(R.string.auto_save_draft_close));
		}

		// Hides the next action and titles the bar with the more string.
		findViewById(R.id.next).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setText(R.string.more);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		}
	}
}
