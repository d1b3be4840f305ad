/*
 * Shows a list of WorkItems received as the serialized extra "key_data_list". Tapping a row opens
 * the player at that row, and each row's share action is passed to ShareManager.
 */
package com.my.texttomp3.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.share.ShareManager;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.texttomp3.ui.play.PlayActivity;

import java.util.ArrayList;

/**
 * Sample列表界面
 */
public class SamplesActivity extends Activity implements AdapterView.OnItemClickListener, SampleListAdapter.ShareListener{
	
	private ArrayList<WorkItem> works;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_samples);
		Intent intent = getIntent();
		// With no intent there is no list to show, so the screen closes at once.
		if(intent == null){
			finish();
			return;
		}
		// The same list object backs the adapter and is later passed to the player.
		works = (ArrayList<WorkItem>) intent.getSerializableExtra("key_data_list");
		ListView listView = (ListView) findViewById(R.id.work_list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(new SampleListAdapter(works, this));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onShare(WorkItem item) {
		String url = String.format("www.share-host.example/share/index.php?id=%s", Integer.valueOf(item.id));
		// Only the item is passed; both extra arguments are null.
		ShareManager.getInstance(this).shareItem(item, null, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Passes the whole list and the tapped index so playback starts at that item.
		PlayActivity.start(works, position, this);
		
	}
}
