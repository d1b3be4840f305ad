/*
 * Binds a list of voice samples to rows, each showing the anchor name, the sample title, a flag
 * for the anchor's language and a male or female avatar, and plays a sample when its row is
 * tapped. One AudioPlayer serves all rows and reports back through the PlayerCallback methods,
 * which update the play button and progress wheel of currentPlayView, the row tapped last. loading
 * is true from onPreparing until onStopped or onCompleted, and it decides whether a tap must stop
 * the current sample first.
 */
package com.my.texttomp3.ui.main.fragment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.texttomp3.base.audio.AudioPlayer;
import com.my.util.LocaleFlags;
import com.my.util.ScreenUtils;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.LanguageSamples;
import com.my.texttomp3.bl.tts.VoicePerson;
import com.my.texttomp3.bl.tts.VoicePersonManage;

import java.util.List;

public class SampleAdapter extends BaseAdapter implements AudioPlayer.PlayerCallback {

    private List<LanguageSamples.ItemsBean> samples;
    private SampleListener listener;
    private int columns;
    private AudioPlayer player;

    /**
     * The row that last started playback; the player callbacks read it, and it is null until the
     * first tap.
     */
    private View currentPlayView;
    /**
     * Row 0 holds the male avatars and row 1 the female ones; manIndex and womanIndex cycle
     * through them.
     */
    private int[][] avatarResIds = new int[][]{
            new int[]{R.drawable.icon_man_1, R.drawable.icon_man_2, R.drawable.icon_man_3},
            new int[]{R.drawable.icon_woman_1, R.drawable.icon_woman_2, R.drawable.icon_woman_3, R.drawable.icon_woman_4,
                    R.drawable.icon_woman_5, R.drawable.icon_woman_6}
    };

    private int womanIndex = 0;
    private int manIndex = 0;
    private int sourceType = 0;
    private boolean loading = false;

    private int selectedIndex = -1;

    public SampleAdapter(List<LanguageSamples.ItemsBean> samples, SampleListener listener, int sourceType) {
        this.samples = samples;
        this.listener = listener;
        this.sourceType = sourceType;
        if (ScreenUtils.getScreenWidth(MyApplication.getInstance()) > 960) {
            columns = 2;
        } else {
            columns = 1;
        }
        player = new AudioPlayer();
        player.setListener(this);
    }

    public interface SampleListener {


    }

    /**
     * Does nothing while the player is idle; otherwise it stops playback and puts the playing
     * row's button back to the anchor_pause icon.
     */
    public void restorePlayIcon() {
       if(player.isPlaying()) {
           player.stop();
           if (currentPlayView != null) {
               currentPlayView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
               ((ImageView) currentPlayView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
           }
       }
    }

    @Override
    public int getCount() {
        return samples.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the sample bean.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.sample_child, null);
            holder = new ViewHolder();
            holder.anchorNameView = (TextView) convertView.findViewById(R.id.anchor_name);
            holder.sampleTitleView = (TextView) convertView.findViewById(R.id.sample_title);
            holder.countryIconView = (ImageView) convertView.findViewById(R.id.country_icon);
            holder.anchorIconView = (ImageView) convertView.findViewById(R.id.anchor_icon);
            holder.workInfoLayout = (RelativeLayout) convertView.findViewById(R.id.work_info);
            // The holder is also the tag of workInfoLayout, which is the view the click listener
            // receives, so two taps count as the same row when their holders match.
            holder.workInfoLayout.setTag(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final LanguageSamples.ItemsBean item = samples.get(position);
        String anchorName = item.getAnchorName();
        String languageCode = VoicePersonManage.instance(MyApplication.getInstance()).getLanguageCodeByName(anchorName);
        // Set the sample item view
        holder.countryIconView.setImageResource(LocaleFlags.getFlagResource(languageCode));
        holder.anchorIconView.setImageResource(R.drawable.icon_women);
        holder.anchorNameView.setText(item.getAnchorName());
        holder.sampleTitleView.setText(item.getTitle());

        // The icon comes from a counter shared by every getView call, not from the position, so a
        // row's avatar depends on how many rows were bound before it; for example the fourth male
        // bind wraps manIndex from 3 to 0 and shows icon_man_1.
        if (isMaleAnchor(item.getAnchorName())) {
            manIndex = manIndex % avatarResIds[0].length;
            holder.anchorIconView.setImageResource(avatarResIds[0][manIndex++]);
        } else {
            womanIndex = womanIndex % avatarResIds[1].length;
            holder.anchorIconView.setImageResource(avatarResIds[1][womanIndex++]);
        }

        holder.workInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The previous row is first reset to its idle button with its wheel hidden,
                // whatever the new tap turns out to be.
                if(currentPlayView != null) {
                    currentPlayView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                    currentPlayView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                    ((ImageView) currentPlayView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
                }
                // While a sample is preparing or playing, the player is stopped before anything
                // else.
                if(loading && currentPlayView != null) {

                    if(player != null) {

                        player.stop();
                    }
                    // Tapping the item that is already playing only stops it
                    if(v.getTag().equals(currentPlayView.getTag())) {
                        return;
                    }

                }
                // Assigned before play because onPreparing and onStarted read currentPlayView
                // without a null check.
                currentPlayView = v;

                player.play(item.getUrl());

            }

        });


        return convertView;
    }

    @Override
    public void onPreparing() {

        loading = true;
        // The wheel takes the place of the play button while the sample loads.
        currentPlayView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
        currentPlayView.findViewById(R.id.play_btn).setVisibility(View.GONE);
    }

    @Override
    public void onStarted() {

        currentPlayView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
        currentPlayView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);

        ((ImageView) currentPlayView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_play);

    }

    @Override
    public void onStopped() {

        // Only clears the flag; the row's icons stay as they are.
        loading = false;
    }

    @Override
    public void onCompleted() {

        loading = false;
        if(currentPlayView != null) {
            currentPlayView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            ((ImageView) currentPlayView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
        }
    }

    /**
     * Searches every anchor for a display name mShow equal to anchorName; the first match decides,
     * and a name that is not found counts as female.
     */
    private boolean isMaleAnchor(String anchorName) {

        List<VoicePerson> allAnchors = VoicePersonManage.instance(MyApplication.getInstance())
                .getAmzAllList();
        for (VoicePerson anchor : allAnchors) {

            if (anchor.mShow.equals(anchorName)) {

                return anchor.isMale();

            }
        }

        return false;
    }

    private static class ViewHolder {

        TextView anchorNameView;
        TextView sampleTitleView;
        ImageView countryIconView;

        RelativeLayout workInfoLayout;

        ImageView anchorIconView;

    }

}
