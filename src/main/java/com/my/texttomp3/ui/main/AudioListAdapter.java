/*
 * Binds the user's saved works to rows showing a title, an info line and a type icon. Row taps and
 * the more and delete buttons are forwarded to an AudioItemListener. Rows are reused through a
 * view holder kept in the view's tag. Every bind rewires each click listener to the item at that
 * position, so recycled rows never report an earlier item. The items list is held by reference and
 * can be swapped through setItems.
 */
package com.my.texttomp3.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.ScreenMetrics;
import com.my.util.text.StringChecks;

import java.util.ArrayList;

public class AudioListAdapter extends BaseAdapter {

    // 要显示的item数据集合
    private ArrayList<WorkItem> items;
    /**
     * May be null; every click handler checks it before forwarding.
     */
    private AudioItemListener listener;
    private Context context;

    public AudioListAdapter(ArrayList<WorkItem> items, AudioItemListener listener, Context context) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }
    
    public void setItems(ArrayList<WorkItem> works){
        this.items = works;
        // The new list replaces the old reference, and notifyDataSetChanged makes the list view
        // rebind its rows from it.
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
        AudioViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.my_audio_item, null);
            holder = new AudioViewHolder();
            holder.workInfo = (RelativeLayout)convertView.findViewById(R.id.work_info);
            holder.workName = (TextView)convertView.findViewById(R.id.work_name);            
            holder.moreButton = convertView.findViewById(R.id.more);
            holder.deleteButton = convertView.findViewById(R.id.delete);
            View imageView = convertView.findViewById(R.id.more_img);
            // The more image and hint text are set once when the row is inflated, not on each
            // bind.
            imageView.setBackgroundResource(R.drawable.more);
            holder.moreHint = (TextView)convertView.findViewById(R.id.more_hint);
            holder.moreHint.setText(R.string.more);
            holder.ttsInfo = (TextView)convertView.findViewById(R.id.tts_info);
            holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        }else{
            holder = (AudioViewHolder)convertView.getTag();
        }
        // Runs on every bind and sets the info area's layout width to the first value of
        // ScreenMetrics.getScreenSize for this adapter's context.
        holder.workInfo.getLayoutParams().width = ScreenMetrics.getScreenSize(context)[0];
        final WorkItem item = items.get(position);
        // Title precedence is title, then mp3worksName.
        if(StringChecks.isNotEmpty(item.title)){
            holder.workName.setText(item.title);
        }else{
            holder.workName.setText(item.mp3worksName);
        }

        // Type 3 gets the record_sync icon; every other type gets text_sync.
        if(3 == item.type) {
            holder.iconView.setImageResource(R.drawable.record_sync);
        } else {
            holder.iconView.setImageResource(R.drawable.text_sync);
        }
        holder.ttsInfo.setText(item.ttsInfo);
        holder.workInfo.setTag(position);
        holder.workInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onItemClick(position);
                }
            }
        });
        
        holder.moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null){
                    TextView moreHint = (TextView) v.findViewById(R.id.more_hint);
                    // When the hint under the more button reads the delete string, the button acts
                    // as delete and calls onDelete; otherwise it calls onMore. The hint is looked
                    // up inside the tapped view, so it must be a descendant of the more view.
                    if(moreHint.getText().equals(MyApplication.getContext().getResources().getString(R.string.delete))) {
                        listener.onDelete(item);
                    } else {
                        listener.onMore(item);
                    }
                }
            }
        });
        
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null){
                    // Captures this bind's item, so a recycled row deletes the work it currently
                    // shows.
                    listener.onDelete(item);
                }
            }
        });

        return convertView;
    }

    
    private static class AudioViewHolder{
        RelativeLayout workInfo;
        TextView workName;
        TextView ttsInfo;
        View moreButton;
        View deleteButton;
        TextView moreHint;
        ImageView iconView;
    }
    
    public interface AudioItemListener{
        void onItemClick(int pos);
        
        void onMore(WorkItem item);
        
        void onDelete(WorkItem item);
    }

}
