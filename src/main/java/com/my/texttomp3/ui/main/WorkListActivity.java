/*
 * Lists the saved works loaded from VoiceDataHelper, and reloads them on every resume. The
 * adapter's callbacks delete an item, open the More sheet or open the detail screen. The title
 * bar's "next" button opens DeleteListActivity for result 1003, and the list reloads when that
 * result returns. When no works exist, an empty layout replaces the list and the edit button.
 */
package com.my.texttomp3.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.texttomp3.ui.play.WorkDetailActivity;

import java.util.ArrayList;

/**
 * My Audio功能界面
 */
public class WorkListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener,AudioListAdapter.AudioItemListener {
	private ArrayList<WorkItem> works;
	private ListView workList;
	private AudioListAdapter adapter;
	private TextView editButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_list);

		// The title bar's next view serves as the edit button.
		editButton = (TextView) findViewById(R.id.next);
		editButton.setText(R.string.edit);
		editButton.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.title_my_audio);
		findViewById(R.id.help).setVisibility(View.GONE);
		findViewById(R.id.next).setOnClickListener(this);
		works = VoiceDataHelper.getInstance(this).getWorks();
		workList = (ListView) findViewById(R.id.work_list);
		workList.setOnItemLongClickListener(this);

		// With no works, only the empty layout shows; the adapter stays null until refreshWorks
		// finds works.
		if (works.size() == 0) {
			findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
			workList.setVisibility(View.GONE);
			findViewById(R.id.next).setVisibility(View.GONE);

		} else {
			findViewById(R.id.empty_layout).setVisibility(View.GONE);
			findViewById(R.id.next).setVisibility(View.VISIBLE);
			workList.setVisibility(View.VISIBLE);
			adapter = new AudioListAdapter(works, WorkListActivity.this, this);
			workList.setAdapter(adapter);
		}
	}

	@Override
	public void onDelete(WorkItem work) {
		// Deletes through the helper, then reloads the list from it instead of editing the
		// adapter's copy.
		VoiceDataHelper.getInstance(WorkListActivity.this).deleteRecord(work);
		refreshWorks();
	}

	@Override
	public void onMore(WorkItem work) {
		// MoreActivity returns on request code 1000, which onActivityResult ignores; the reload in
		// onResume picks up any change.
		MoreActivity.launch(this, work);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returning true consumes the long press so no further click handling follows.
		return true;
	}

	@Override
	public void onItemClick(int position) {
		// Passes the current list and index so the detail screen opens on the tapped work.
		WorkDetailActivity.start(works, position, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.next:
			// Request code 1003 is matched in onActivityResult to trigger a reload.
			startActivityForResult(new Intent(this, DeleteListActivity.class), 1003);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1003:
			refreshWorks();
			break;

		default:
			break;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		refreshWorks();
	}
	
	/**
	 * Reloads from the helper and creates the adapter the first time works appear, for example
	 * when the screen opened empty. Visibility is switched back from the empty layout only when
	 * the list is not already shown.
	 */
	private void refreshWorks(){
		works = VoiceDataHelper.getInstance(this).getWorks();
		if(works != null && works.size() > 0){
			if (adapter == null) workList.setAdapter(adapter = new AudioListAdapter(works, this, this));
			adapter.setItems(works);
			editButton.setText(R.string.edit);
		}
		if (works.size() == 0) {
			findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
			workList.setVisibility(View.GONE);
			findViewById(R.id.next).setVisibility(View.GONE);
		} else if (!workList.isShown()) {
			findViewById(R.id.empty_layout).setVisibility(View.GONE);
			findViewById(R.id.next).setVisibility(View.VISIBLE);
			workList.setVisibility(View.VISIBLE);
		}
	}
}
