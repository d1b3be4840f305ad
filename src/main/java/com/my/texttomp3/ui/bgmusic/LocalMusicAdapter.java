/*
 * Binds the audio files returned by LocalMusicRepository to list rows, one row per file, each with
 * a title, a subtitle and an icon. The hosting screen chooses which row gets the highlighted icon
 * by calling setSelectedPosition and then refreshing the list. Clicks reach it through
 * OnItemActionListener: a tap on the icon goes to onPlayClick and a tap elsewhere on the row goes
 * to onItemClick, both with the row index and its AudioFileInfo.
 */
package com.my.texttomp3.ui.bgmusic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.localmusic.AudioFileInfo;
import com.my.texttomp3.bl.localmusic.LocalMusicRepository;

import java.util.List;

public class LocalMusicAdapter extends BaseAdapter {
    /**
     * Filled once in the constructor; getCount and getView both read it by index.
     */
    List<AudioFileInfo> items;
    OnItemActionListener listener;
    /**
     * Index of the row drawn with playIcon; the starting value -1 matches no row.
     */
    private int selectedPosition = -1;
    private Drawable pauseIcon;
    private Drawable playIcon;

    public LocalMusicAdapter(Context context, OnItemActionListener listener) {
        this.items = LocalMusicRepository.getAudioFiles(context);
        this.listener = listener;
        pauseIcon = context.getResources().getDrawable(R.drawable.anchor_pause);
        playIcon = context.getResources().getDrawable(R.drawable.blue_play);
    }

    /**
     * Only stores the index; the caller must call notifyDataSetChanged before rows are redrawn.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder as a tag, so the findViewById lookups run
        // only once per inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.localmusic_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.localmusic_title);
            viewHolder.coverView = (ImageView) convertView.findViewById(R.id.localmusic_img);
            viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.localmusic_subtitle);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final AudioFileInfo item = items.get(position);
        viewHolder.titleView.setText(item.title);
        viewHolder.subtitleView.setText(String.format("", (item.size/1024.0/1024.0)));
        // For example, with selectedPosition 2, row 2 gets playIcon and rows 0, 1 and 3 get
        // pauseIcon. Both branches set a drawable, so a recycled row never keeps the previous
        // row's icon.
        if(position == selectedPosition){
            viewHolder.coverView.setImageDrawable(playIcon);
        }else {
            viewHolder.coverView.setImageDrawable(pauseIcon);
        }

        // Both listeners are replaced on every bind, because a recycled view would otherwise fire
        // with the position and item captured for the row it showed before.
        viewHolder.coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onPlayClick(position, item);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onItemClick(position, item);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        TextView titleView;
        ImageView coverView;
        TextView subtitleView;
    }

    public interface OnItemActionListener {
        void onItemClick(int position, AudioFileInfo item);

        void onPlayClick(int position, AudioFileInfo item);
    }
}
