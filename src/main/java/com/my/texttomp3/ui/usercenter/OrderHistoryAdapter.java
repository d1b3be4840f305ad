/*
 * Renders a HistoryOrder's history list as rows in an AdapterView, one row per HistoryBean. The
 * adapter keeps the order it was given and reads order.getHistory() on every call, so the count
 * and the rows follow that list as it currently stands. getView reuses recycled rows through a
 * ViewHolder tag and picks the icon, sign and colour of the amount from the bean's numeric type.
 */
package com.my.texttomp3.ui.usercenter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.HistoryOrder;

public class OrderHistoryAdapter extends BaseAdapter {

	/**
	 * Read live on every call, so a null order or a null history list throws on the first
	 * getCount.
	 */
	private HistoryOrder order;

	public OrderHistoryAdapter(HistoryOrder order) {
		this.order = order;
	}

	public int getCount() {
		return order.getHistory().size();
	};

	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, not the HistoryBean.
		return position;
	};

	public long getItemId(int position) {
		return position;
	};

	private static class ViewHolder {
		ImageView icon;
		TextView desc;
		TextView trade;
		TextView coins;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Only a fresh row is inflated and searched with findViewById; the holder stored as its
		// tag lets recycled rows skip both steps.
		if (convertView == null) {
			convertView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.order_history_item, null);
			vh = new ViewHolder();
			vh.icon = (ImageView) convertView.findViewById(R.id.icon);
			vh.desc = (TextView) convertView.findViewById(R.id.desc);
			vh.trade = (TextView) convertView.findViewById(R.id.trade);
			vh.coins = (TextView) convertView.findViewById(R.id.coins);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		HistoryOrder.HistoryBean historyBean = order.getHistory().get(position);
		// type must be a decimal integer string or parseInt throws. For 0 and 1 the coin string is
		// parsed as a double and truncated, so "12.7" shows as -12 or +12; types 2 to 4 print the
		// raw string after "$". Any other type matches no case and leaves the icon and coins of a
		// recycled row as they were.
		switch (Integer.parseInt(historyBean.getType())) {
		case 0:
			vh.icon.setImageResource(R.drawable.ic_launcher);
			vh.coins.setText("-" + (int) Double.parseDouble(historyBean.getCoins()));
			vh.coins.setTextColor(Color.GREEN);
			break;
		case 1:
			vh.icon.setImageResource(R.drawable.ic_launcher);
			vh.coins.setText("+" + (int) Double.parseDouble(historyBean.getCoins()));
			vh.coins.setTextColor(Color.RED);
			break;
		case 2:
			vh.icon.setImageResource(R.drawable.icon_paypal);
			vh.coins.setText("$" + historyBean.getCoins());
			vh.coins.setTextColor(Color.BLUE);
			break;
		case 3:
			vh.icon.setImageResource(R.drawable.alipay);
			vh.coins.setText("$" + historyBean.getCoins());
			vh.coins.setTextColor(Color.BLUE);
			break;
		case 4:
			vh.icon.setImageResource(R.drawable.weipay);
			vh.coins.setText("$" + historyBean.getCoins());
			vh.coins.setTextColor(Color.BLUE);
			break;
		}
		vh.desc.setText(historyBean.getDescription());
		vh.trade.setText("NO. " + historyBean.getTradeno() + "\n" + historyBean.getTime());

		return convertView;
	}
}
