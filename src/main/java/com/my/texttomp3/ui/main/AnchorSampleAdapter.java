/*
 * Lists an anchor's audio samples and lets the user play one at a time through a single
 * AudioPlayer owned by the adapter. Tapping a row's play area stops whatever is playing and resets
 * the previously tapped row's button. It then either stops there, when the same row is tapped
 * again while playing, or starts the tapped sample's URL. The player's callbacks update
 * playingView, which is the tapped play area, and the playing flag, which onPreparing sets and
 * onStopped or onCompleted clear. Those callbacks dereference playingView, so they expect playback
 * to have been started from the click handler.
 */
package com.my.texttomp3.ui.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.audio.AudioPlayer;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.util.text.StringChecks;

import java.util.List;

public class AnchorSampleAdapter extends BaseAdapter implements AudioPlayer.PlayerCallback {

    private List<AnchorDetail.SampleBean> samples;

    private AudioPlayer player;
    private boolean playing = false;

    /**
     * The play area whose buttons reflect playback; it stays set after playback ends, so the next
     * tap first resets its icon.
     */
    private View playingView;
    private PlaybackListener listener;

    public AnchorSampleAdapter(List<AnchorDetail.SampleBean> samples, PlaybackListener listener) {
        this.samples = samples;
        this.listener = listener;
        player = new AudioPlayer();
        player.setListener(this);
    }

    @Override
    public int getCount() {
        return samples.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the sample.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
            ViewGroup parent) {
        AnchorViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.anchor_sample_item, null);
            holder = new AnchorViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.name);
            holder.playLayout  = (RelativeLayout)convertView.findViewById(R.id.play_layout);
            holder.descView  = (TextView)convertView.findViewById(R.id.desc);
            convertView.setTag(holder);
        }else{
            holder = (AnchorViewHolder)convertView.getTag();
        }

        AnchorDetail.SampleBean sample = samples.get(position);
        if(StringChecks.isNotEmpty(sample.getName())){
            holder.nameView.setText(sample.getName());
        }
        if(StringChecks.isNotEmpty(sample.getDesc())){
            holder.descView.setText(sample.getDesc());
        }
        // The position tag lets the click handler find the sample and compare rows; a recycled
        // play area is retagged on every bind.
        holder.playLayout.setTag(position);
        holder.playLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(playingView != null){
                    playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                    playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                    ((ImageView)playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
                }
                // Example: row 2 is playing and row 2 is tapped again, so playback stops, the tags
                // 2 and 2 match and the method returns, making a second tap act as stop. If row 3
                // is tapped instead, the tags differ and row 3 starts.
                if(playing && playingView != null){
                    if(player != null){
                        player.stop();
                    }
                    Object tag = v.getTag();
                    if (tag.equals(playingView.getTag())) {
                        return;
                    }
                }

                playingView = v;
                // The tag is the Integer position set in getView, turned back into an int index.
                int pos = Integer.parseInt(v.getTag().toString());

                String url = samples.get(pos).getUrl();
                player.play(url);
            }
        });

        return convertView;
    }

    public void stopPlayback(){
        // Does nothing if the player reports it is not playing; otherwise it stops and resets the
        // play button icon, but leaves the progress wheel as it is.
        if(player.isPlaying()){
            player.stop();
            if(playingView != null){
                playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                ((ImageView)playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
            }
            
        }
    }
  
    @Override
    public void onPreparing() {
        playing = true;
        // Swaps the button for the progress wheel while the sample loads, then tells the outside
        // listener.
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.GONE);
        
        if(listener != null){
            listener.onPreparing();
        }
    }

    @Override
    public void onStarted() {
        // Playback has begun: the wheel hides and the button shows the anchor_play image until
        // playback is stopped or completed.
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
        ((ImageView)playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_play);
    }

    @Override
    public void onStopped() {
        // Only the flag is cleared here; the row's icon is reset by the click handler or by
        // stopPlayback.
        playing = false;
    }

    @Override
    public void onCompleted() {
        playing = false;
        if(playingView != null){
            playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            ((ImageView)playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
        }
    }

    private static class AnchorViewHolder{
        TextView nameView;
        RelativeLayout playLayout;
        TextView descView;
    }
    
    public interface PlaybackListener {

        void onPreparing();
    }

}
