/*
 * Shows works with a checkbox each and collects the checked ones into selectedItems, which
 * getSelectedItems hands to the caller. Each bind restores the checkbox from selectedItems, so
 * selections survive row recycling while scrolling. The checkbox listener then adds or removes the
 * row's WorkItem as the user toggles it.
 */
package com.my.texttomp3.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.text.StringChecks;

import java.util.ArrayList;

public class DeleteListAdapter extends BaseAdapter {

    // 要显示的item数据集合
    private ArrayList<WorkItem> items;
    /**
     * Selected works in the order they were checked; membership goes through WorkItem.equals via
     * contains and remove.
     */
    private ArrayList<WorkItem> selectedItems;

    public DeleteListAdapter(ArrayList<WorkItem> works) {
        items = works;
        selectedItems = new ArrayList<WorkItem>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the WorkItem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
            ViewGroup parent) {
        DeleteViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.my_audio_delete_item, null);
            holder = new DeleteViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.work_name);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
            holder.infoView = (TextView)convertView.findViewById(R.id.tts_info);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        }else{
            holder = (DeleteViewHolder)convertView.getTag();
        }

        final WorkItem item = items.get(position);
        // Title precedence here is title, then mp3worksName.
        if(StringChecks.isEmpty(item.title)) {
            holder.titleView.setText(item.mp3worksName);
        } else {
            holder.titleView.setText(item.title);
        }
        
        // A null or empty mp3worksName selects the record_sync icon; any other value selects
        // text_sync.
        if(item.mp3worksName == null||StringChecks.isEmpty(item.mp3worksName)) {
            holder.iconView.setImageResource(R.drawable.record_sync);
        } else {
            holder.iconView.setImageResource(R.drawable.text_sync);    
        }
        
        holder.infoView.setText(item.ttsInfo);

        // The listener is replaced on every bind, so a recycled checkbox reports changes for the
        // item it now shows; the old one is dropped first so the box can show this item's state.
        holder.checkBox.setOnCheckedChangeListener(null);
        // Because the listener was cleared just above, restoring the state here adds or removes
        // nothing.
        holder.checkBox.setChecked(selectedItems.contains(item));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The box starts checked exactly when the item is in selectedItems, so each toggle
                // keeps the two in step.
                if(isChecked){
                    selectedItems.add(item);
                }else{
                    // The contains check turns an uncheck of an unselected item into a no-op.
                    if(selectedItems.contains(item)){
                        selectedItems.remove(item);
                    }
                }
            }
        });

        return convertView;
    }
    
    public ArrayList<WorkItem> getSelectedItems(){
        // Returns the live list, not a copy, so later toggles still change what the caller holds.
        return selectedItems;
    }

    private static class DeleteViewHolder{
        TextView titleView;
        TextView infoView;
        CheckBox checkBox;
        ImageView iconView;
    }

}
