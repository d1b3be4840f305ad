/*
 * Holds one anchor row's views for a RecyclerView, looking each one up by id once when the holder
 * is built so binding code can set the cover, name and selection icon directly.
 */
package com.my.texttomp3.ui.tts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.R;

public class AnchorHolder extends RecyclerView.ViewHolder{

	public View baseView;
	
	public ImageView coverImage;
	
	public TextView nameText;
	
	public ImageView statusIcon;
	
	public AnchorHolder(View itemView){
		super(itemView);
		
		baseView = itemView.findViewById(R.id.base_view);
		
		coverImage = (ImageView) itemView.findViewById(R.id.anchor_img_cover);
		nameText = (TextView) itemView.findViewById(R.id.anchor_name);
		statusIcon = (ImageView) itemView.findViewById(R.id.selected_status_icon);
	}
}
