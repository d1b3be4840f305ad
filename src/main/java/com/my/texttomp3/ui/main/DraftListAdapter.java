/*
 * Lists draft works with a title, speaker, info text and a type icon, and passes delete taps to a
 * DraftDeleteListener. Rows reuse a view holder stored in the view's tag. Each bind sets every
 * text and rebinds the delete handler to the item now shown. setItems swaps the backing list and
 * redraws.
 */
package com.my.texttomp3.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.text.StringChecks;

import java.util.ArrayList;

public class DraftListAdapter extends BaseAdapter {

    // 要显示的item数据集合
    private ArrayList<WorkItem> items;
    /**
     * May be null; the delete handler checks it before calling.
     */
    private DraftDeleteListener listener;

    public DraftListAdapter(ArrayList<WorkItem> works, DraftDeleteListener listener) {
        items = works;
        this.listener = listener;
    }
    
    public void setItems(ArrayList<WorkItem> works){
        this.items = works;
        // The adapter keeps the new list by reference; notifyDataSetChanged makes the list view
        // call getCount and getView again.
        notifyDataSetChanged();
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
        DraftViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.draft_item, null);
            holder = new DraftViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.work_name);
            holder.deleteView = convertView.findViewById(R.id.delete);
            holder.infoView = (TextView)convertView.findViewById(R.id.tts_info);
            holder.languageView = (TextView)convertView.findViewById(R.id.language);
            holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        }else{
            holder = (DraftViewHolder)convertView.getTag();
        }

        final WorkItem item = items.get(position);
        // Title precedence here is title, then mp3worksName.
        if(StringChecks.isNotEmpty(item.title)){
            holder.titleView.setText(item.title);
        }else{
            holder.titleView.setText(item.mp3worksName);
        }
        
        // A null or empty mp3worksName selects the record_sync icon; any other value selects
        // text_sync.
        if(item.mp3worksName == null||StringChecks.isEmpty(item.mp3worksName)) {
            holder.iconView.setImageResource(R.drawable.record_sync);
        } else {
            holder.iconView.setImageResource(R.drawable.text_sync);
        }
        
        // When voiceName is null the language view is emptied, so a recycled row shows no other
        // draft's speaker.
        if(item.voiceName != null) {
            holder.languageView.setText(item.voiceName);            
        } else {
            holder.languageView.setText("");
        }
        // Set on every bind, so a recycled row's old info is always overwritten.
        holder.infoView.setText(item.ttsInfo);

        // A new handler per bind captures this row's item, so a tap on a recycled row deletes the
        // item it currently shows, not the one it was first built for.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onDelete(item);
                }
            }
        });
        return convertView;
    }

    private static class DraftViewHolder{
        TextView titleView;
        TextView infoView;
        TextView languageView;
        View deleteView;
        ImageView iconView;
    }
    
    public interface DraftDeleteListener {
        /**
         * Called with the WorkItem whose delete view was tapped; the adapter itself does not
         * remove it from the list.
         */
        void onDelete(WorkItem item);
    }

}
