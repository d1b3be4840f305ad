/*
 * Shows coin packages, each a Map with "coin" and "price" entries, highlighting the one at
 * selectedPosition and sliding rows in from the right the first time they are drawn.
 * setSelectedPosition moves the highlight and redraws every row. The animationPlayed flag is set
 * when any slide ends and stops later getView calls from animating again.
 */
package com.my.texttomp3.ui.usercenter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.texttomp3.R;

import java.util.List;
import java.util.Map;

public class PriceTableAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> data;
	/**
	 * Defaults to 0, so the first item is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition;

	private int animationPlayed = 0;

	public PriceTableAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data != null ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return data != null ? position : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is ignored, so per-row state such as
		// the animation never carries over to another position.
		final View itemView = View.inflate(context, R.layout.price_table_item, null);
		LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.price_layout);
		TextView coinView = (TextView) itemView.findViewById(R.id.coins);
		TextView priceView = (TextView) itemView.findViewById(R.id.price);

		coinView.setText("" + data.get(position).get("coin"));
		priceView.setText("" + data.get(position).get("price"));

		if (selectedPosition == position) {
			linearLayout.setBackgroundResource(R.drawable.coin_selected_item_bg);
			coinView.setTextColor(Color.parseColor("#3a9ffb"));
			priceView.setTextColor(Color.parseColor("#3a9ffb"));
		} else {
			linearLayout.setBackgroundResource(R.drawable.recommen_item_bg);
			coinView.setTextColor(Color.parseColor("#363636"));
			priceView.setTextColor(Color.parseColor("#a4a4a4"));
		}

		if (animationPlayed == 0) {
			itemView.setVisibility(View.INVISIBLE);

			// position % 3 is 0, 1 or 2, giving column 3, 2 or 1. For example, position 4 starts
			// two of its own widths to the right, slides for 200 ms and begins after an 800 ms
			// delay, so the items enter one after another.
			int column = Math.abs(position % 3 - 3);

			final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, column,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			animation.setDuration(100 * column);
			itemView.postDelayed(new Runnable() {
				public void run() {
					itemView.startAnimation(animation);
				}
			}, position * 200);

			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The row stays invisible until its own slide begins, which hides it during
					// the posted delay.
					itemView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animationPlayed = 1;
				}
			});
			animation.cancel();
		}
		return itemView;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}
}
