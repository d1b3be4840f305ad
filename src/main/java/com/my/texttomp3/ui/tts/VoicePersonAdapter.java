/*
 * Feeds an expandable list where each group is a language and each child is one voice in it, taken
 * from the LanguageItems list the adapter was built with. Child rows show a gender icon and name,
 * a play area that streams that voice's sample through one shared AudioPlayer, and a make button
 * that passes the voice name to a VoiceMakeListener. Playback state lives in playing and
 * playingView: a click records the tapped view and starts the player, and the player's callbacks
 * then switch that view between the progress wheel and the play or pause icon. Tapping the playing
 * row again stops it.
 */
package com.my.texttomp3.ui.tts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.audio.AudioPlayer;
import com.my.texttomp3.bl.bizinterface.model.LanguageItems;
import com.my.texttomp3.bl.tts.VoicePerson;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.controller.ProgressWheel;
import com.my.util.LocaleFlags;
import com.my.util.ScreenUtils;

import java.util.ArrayList;

public class VoicePersonAdapter extends BaseExpandableListAdapter implements AudioPlayer.PlayerCallback{
	private static final String TAG = "VoicePersonAdapter";
	private ArrayList<LanguageItems> languageItems;
	private Context context;
	private int columnCount;
	private AudioPlayer player;
	/**
	 * True from onPreparing until onStopped or onCompleted; decides whether a click or stopPlaying
	 * stops the player.
	 */
	private boolean playing = false;
	/**
	 * The play area last clicked; the player callbacks update this view, so the click handler sets
	 * it before calling play.
	 */
	private View playingView;
    private VoiceMakeListener voiceListener;
	private boolean hideMakeButton = false;
    
	/**
	 * Row 0 holds male icons and row 1 female icons; the index from VoicePersonManage must be
	 * below 3 for male voices and below 6 for female ones.
	 */
	private int iconResIds[][] = {
			{ R.drawable.icon_man_1, R.drawable.icon_man_2, R.drawable.icon_man_3 },
			{ R.drawable.icon_woman_1, R.drawable.icon_woman_2, R.drawable.icon_woman_3, R.drawable.icon_woman_4, R.drawable.icon_woman_5, R.drawable.icon_woman_6 }	
	};
	
	public VoicePersonAdapter(ArrayList<LanguageItems> languageItems, Context context){
		this.languageItems = languageItems;
		this.context = context;
		
		setupPlayer();
	}
	
	public void setVoiceListener( VoiceMakeListener listener ){
	    
	    voiceListener = listener;
	}
	
	private void setupPlayer(){
		
		int screenWidth = ScreenUtils.getScreenWidth(context);
		// A screen wider than 960 gives two columns, otherwise one; the player is created once and
		// reports to this adapter.
		if(screenWidth > 960){
			columnCount = 2;
		}
		else{
			columnCount = 1;
		}
		
		player = new AudioPlayer();
		player.setListener(this);
	}
	
	public void setHideMakeButton(boolean hideMakeButton) {
		this.hideMakeButton = hideMakeButton;
	}
	
	@Override
	public int getGroupCount() {
		return languageItems.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return languageItems.get(groupPosition).getAnchors().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getLanguageCode(groupPosition);
	}

	public String getLanguageCode(int groupPosition){
		return languageItems.get(groupPosition).getLgCode();
	}
	
	public VoicePerson getVoicePerson(int groupPosition, int childPosition){
		return languageItems.get(groupPosition).getAnchors().get(childPosition);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getVoicePerson(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		LanguageViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.language_choose_gruop_item, null);
            viewHolder = new LanguageViewHolder();
            viewHolder.languageName = (TextView) convertView.findViewById(R.id.lg_name);
            viewHolder.flagIcon = (ImageView)convertView.findViewById(R.id.flag);
            viewHolder.groupIcon = (ImageView)convertView.findViewById(R.id.group_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LanguageViewHolder) convertView.getTag();
        }
        
        if(isExpanded){
        	viewHolder.groupIcon.setBackgroundResource(R.drawable.icon_pulldown);
        }
        else{
        	viewHolder.groupIcon.setBackgroundResource(R.drawable.icon_pullup);
        }
        
        // The group's label and flag come from its first voice, so each group needs at least one
        // voice.
        String languageName = languageItems.get(groupPosition).getAnchors().get(0).mLanguage;
        int flag = LocaleFlags.getFlagResource(languageItems.get(groupPosition).getAnchors().get(0).mLanguageCode);

        if(languageName != null){
        	// A multi-part name is reordered with the first part in brackets: 'A B' becomes
        	// 'B(A)', and 'A B C' also gives 'B(A)', dropping the rest.
        	String[] langSplts = languageName.split(" ");
        	
    		if( langSplts.length > 1 ){
    			languageName = langSplts[1] + "(" + langSplts[0] + ")"; 
    		}
            // A null name leaves both the text and the flag as the recycled view had them.
            viewHolder.languageName.setText(languageName);
            viewHolder.flagIcon.setBackgroundResource(flag);
        }
        
        
        return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
        final VoicePerson person = languageItems.get(groupPosition).getAnchors().get(childPosition);
        
        VoiceViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.language_choose_item, null);
            viewHolder = new VoiceViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.anchor_name);
            viewHolder.genderIcon = (ImageView)convertView.findViewById(R.id.gender_icon);
            viewHolder.playButton = (ImageView)convertView.findViewById(R.id.play_btn);
            viewHolder.sepLine = convertView.findViewById(R.id.sep_line);
            viewHolder.playLayout = (RelativeLayout) convertView.findViewById(R.id.play_layout);
            viewHolder.progressWheel = (ProgressWheel) convertView.findViewById(R.id.progress_wheel);
            viewHolder.makeButton = (ImageView) convertView.findViewById(R.id.make);
            // The position tag and the make button's visibility are set only when a row is
            // inflated, so a recycled row keeps them and setHideMakeButton affects only rows
            // created after it.
            viewHolder.makeButton.setTag(groupPosition + "," + childPosition);
            if ( hideMakeButton ){
                
                viewHolder.makeButton.setVisibility(View.GONE);
            }
            else{
                viewHolder.makeButton.setVisibility(View.VISIBLE);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (VoiceViewHolder) convertView.getTag();
        }
        
        viewHolder.sepLine.setVisibility(View.VISIBLE);
        
        if(person != null){
        	int iconIndex = VoicePersonManage.instance(context).getVoicePersonIcon(person);
        	if(person.isMale()){
        		viewHolder.genderIcon.setImageResource(iconResIds[0][iconIndex]);
        	}
        	else{
        		viewHolder.genderIcon.setImageResource(iconResIds[1][iconIndex]);
        	}
        	viewHolder.nameText.setText(person.mName);
        	
        	// The tag identifies the sample: code en-US with id 3 gives en_US_3, which the click
        	// handler lowercases into the sample file name and compares to spot a repeated tap.
        	viewHolder.playLayout.setTag(person.mLanguageCode.replaceAll("-", "_") + "_" + person.mId);
        	viewHolder.playLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    // First returns the previously clicked row to its idle pause icon and hides
				    // its wheel.
				    if(playingView != null){
                        playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                        playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                        ((ImageView)playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
                    }
				    
					// If something is playing it is stopped; when the clicked row has the same tag
					// as the playing one, stopping is the whole action, so a second tap toggles
					// playback off. A tap while idle, even on the same row, plays again.
					if(playing && playingView != null){
	                    
						if ( player != null ){
							player.stop();
						}
						
						if(v.getTag().equals(playingView.getTag())){
							return;
						}
					}

					playingView = v;
					
                    String url = "http://cdn.sample-host.example/audio/voicepersion/sample_" + v.getTag().toString().toLowerCase() + ".mp3";
                    
					player.play(url);
				}
			});
        	
        	viewHolder.makeButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // Calls voiceListener directly, so setVoiceListener must be called before any
                    // make button is tapped.
                    voiceListener.onMakeVoice(person.mName);
                }
            });
        }
        
        return convertView;
	}

	private static class LanguageViewHolder {
        public TextView languageName;
        public ImageView flagIcon;
        public ImageView groupIcon;
    }
	
    private static class VoiceViewHolder {
        
        TextView nameText;
        public ImageView genderIcon;
        public ImageView playButton;
        public ProgressWheel progressWheel;
        public View sepLine;
        public RelativeLayout playLayout;
        public ImageView makeButton;
    }

	@Override
	public void onPreparing() {
        // Marks playback as running and swaps the play icon for the wheel while the sample loads.
        playing = true;
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.GONE);
	}

	@Override
	public void onStarted() {
        // While a sample plays the row shows the anchor_play image; idle rows show anchor_pause.
        playingView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
        playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
        ((ImageView)playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_play);
	}

	@Override
	public void onStopped() {
		// Only clears the flag; icons are left as they are.
		playing = false;
	}

	@Override
	public void onCompleted() {
		// The natural end of a sample returns the row to its idle icon.
		playing = false;
        if ( playingView != null ){
            
            playingView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            ((ImageView)playingView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
        }
	}
	
	public void stopPlaying(){
		
		// Stops the player only when a sample is active and clears playing at once rather than
		// waiting for onStopped.
		if(playing ){
			player.stop();
			playing = false;
		}
	}

	public interface VoiceMakeListener{
	    
	    void onMakeVoice( String name );
	}
}
