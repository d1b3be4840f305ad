/*
 * Lists sample works with a title, a line naming background music and speaker, and a share button
 * whose taps go to a ShareListener with the row's WorkItem. Rows reuse a holder stored in the view
 * tag, and each bind rewrites both texts and rebinds the share handler.
 */
package com.my.texttomp3.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.util.text.StringChecks;

import java.util.ArrayList;

public class SampleListAdapter extends BaseAdapter {

    // 要显示的item数据集合
    private ArrayList<WorkItem> items;
    private ShareListener listener;

    public SampleListAdapter(ArrayList<WorkItem> sampleList, ShareListener listener) {
        items = sampleList;
        this.listener = listener;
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
        SampleViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.sample_item, null);
            holder = new SampleViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.work_name);
            holder.shareView = convertView.findViewById(R.id.share);
            holder.infoView = (TextView)convertView.findViewById(R.id.tts_info);
            convertView.setTag(holder);
        }else{
            holder = (SampleViewHolder)convertView.getTag();
        }

        final WorkItem item = items.get(position);
        // Title precedence here is title, then mp3worksName.
        if(StringChecks.isEmpty(item.title)) {
            holder.titleView.setText(item.mp3worksName);
        } else {
            holder.titleView.setText(item.title);
        }
        // Built fresh on each bind from bgMusicName and voiceName through formatInfo.
        holder.infoView.setText(formatInfo(item.bgMusicName, item.voiceName));

        // The handler captures this bind's item, so a recycled row shares the work it now shows.
        holder.shareView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onShare(item);
                }
            }
        });
        return convertView;
    }
    
    /**
     * Fills the fixed template with each value, using 无 for any value StringChecks calls empty.
     * Example: ("Rain", "Lily") gives "背景音乐:Rain   发音人:Lily"; if bgMusic is empty, the first slot
     * reads 无 instead.
     */
    private String formatInfo(String bgMusic, String speaker){
        return String.format("背景音乐:%1$s   发音人:%2$s", 
                StringChecks.isEmpty(bgMusic)?"无":bgMusic,
                StringChecks.isEmpty(speaker)?"无":speaker);
    }

    private static class SampleViewHolder{
        TextView titleView;
        TextView infoView;
        View shareView;
        
    }
    public interface ShareListener{
        /**
         * Receives the WorkItem of the tapped row; the adapter does nothing else on share.
         */
        void onShare(WorkItem item);
    }

}
