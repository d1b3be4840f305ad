/*
 * Requests the user's order history once, while the views are built, and shows it in a list. On
 * error it shows an empty-state hint instead. API callbacks post to a handler: what 1 carries a
 * HistoryOrder for a new adapter, and what 2 swaps in the empty layout with the fixed empty_bill
 * text.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.business.bizinterface.OrderHistoryApi;
import com.my.texttomp3.bl.bizinterface.model.HistoryOrder;

public class OrderHistoryActivity extends Activity implements OrderHistoryApi.OrderHistoryCallback {
	OrderHistoryApi orderLoader;
	ListView listView;
	OrderHistoryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
	}

	void initViews() {
		setContentView(R.layout.activity_work_list);
		
		((TextView)findViewById(R.id.title)).setText(R.string.title_bills);
		// The shared list layout has a next button that this screen hides.
		findViewById(R.id.next).setVisibility(View.GONE);
		listView = (ListView)findViewById(R.id.work_list);
		
		orderLoader = new OrderHistoryApi(this);
		orderLoader.getOrderHistory(this);
		
		emptyLayout = (LinearLayout)findViewById(R.id.empty_layout);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	LinearLayout emptyLayout;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				listView.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				// A fresh adapter is built for each result rather than updating an existing one.
				adapter = new OrderHistoryAdapter((HistoryOrder)msg.obj);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			break;

			case 2: {
				emptyLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				((TextView)findViewById(R.id.hint)).setText(getText(R.string.empty_bill));
			}
			break;
			}
		}
	};

	@Override
	public void onSuccess(HistoryOrder history) {
		// An empty history posts no message, so the list and empty layout keep the visibility the
		// layout file gives them.
		if(history.getHistory().size() == 0) {
			return ;
		}
		Message message = handler.obtainMessage();
		message.obj = history;
		message.what = 1;
		message.sendToTarget();
	}

	@Override
	public void onError(String error) {
		Message message = handler.obtainMessage();
		// The error string is attached, but case 2 of the handler shows only the fixed empty_bill
		// hint.
		message.obj = error;
		message.what = 2;
		message.sendToTarget();
	}
}
