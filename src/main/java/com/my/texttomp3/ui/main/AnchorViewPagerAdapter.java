/*
 * Builds one pager page per anchor entry. Each page shows a flag, the name, country and character
 * text, and a play control that streams the anchor's sample url through one shared AudioPlayer. A
 * page is filled by its own handler's message 1, which carries the anchor name. When an entry has
 * no name, an AnchorRequest by id supplies the name first. The last tapped play layout is kept in
 * currentView, and the player callbacks switch its button and progress wheel and set isLoading.
 * The host listener is told when loading starts so it can stop other playback.
 */
package com.my.texttomp3.ui.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.audio.AudioPlayer;
import com.my.texttomp3.business.bizinterface.AnchorRequest;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.util.FileUtils;
import com.my.util.LocaleFlags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnchorViewPagerAdapter extends PagerAdapter implements AudioPlayer.PlayerCallback
{
    private static final String TAG = "AnchorViewPagerAdapter";
    /**
     * The list passed in by the host, not a copy. Entries may be null until their details load.
     */
    List<AnchorDetail> anchors;
    private Context               context;
    private PlaybackListener      listener;
    private AudioPlayer           player;
    /**
     * The play layout tapped last, with the anchor name as its tag. It is null until the first
     * tap, and every player callback updates its views.
     */
    private View                  currentView;
    private Map<Integer, View>    viewsByPosition        = new HashMap<Integer, View>();
    /**
     * True from onPreparing until onStopped or onCompleted, that is, while a clip is preparing or
     * playing.
     */
    private boolean               isLoading                = false;
    private VoicePersonManage personManager;

    public interface PlaybackListener
    {
        void onLoadStarted();

        void onLoadFinished();
    }

    public AnchorViewPagerAdapter(Context context, List<AnchorDetail> anchorList, PlaybackListener listener)
    {
        this.context = context;
        this.anchors = anchorList;
        this.listener = listener;
        // A single player serves every page, and this adapter receives its callbacks.
        player = new AudioPlayer();
        player.setListener(this);
        personManager = VoicePersonManage.instance(context);
    }

    @Override
    public int getCount()
    {
        // Null entries count too, so each of them still gets a blank page.
        return anchors.size();
    }

    private static class ViewHolder
    {
        TextView nameView;
        TextView countryView;
        TextView descView;
        public RelativeLayout playLayout;
        ImageView iconView;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        // Views are inflated fresh for each page with no recycling. The final holder is captured
        // by the handler below.
        final ViewHolder holder = new ViewHolder();
        View view = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.anchor_page, null);
        holder.nameView = (TextView) view.findViewById(R.id.anchor_name);
        holder.countryView = (TextView) view.findViewById(R.id.country);
        holder.descView = (TextView) view.findViewById(R.id.desc);
        holder.playLayout = (RelativeLayout)view.findViewById(R.id.play_layout);
        holder.iconView = (ImageView) view.findViewById(R.id.icon);

        final AnchorDetail item = anchors.get(position);
        // A detail not loaded yet (null) leaves its page blank.
        if (item == null)
        {
            container.addView(view);
            return view;
        }
        holder.iconView.setImageResource(LocaleFlags.getCircleFlagResource(VoicePersonManage.instance(context).getLanguageCodeByName(item.getAnchor().getName())));

        // One handler per page, created for that page's holder. Message 1 looks up the detail by
        // name in the voice manager rather than in the anchors list, and returns without filling
        // the page when the name is unknown.
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case 1:
                        String voiceName = msg.obj.toString();
                        if(personManager.getAnchorDetailByName(voiceName) == null)
                            return;
                        AnchorDetail.AnchorBean anchor = personManager.getAnchorDetailByName(voiceName).getAnchor();
                        holder.nameView.setText(anchor.getName());
                        holder.countryView.setText(anchor.getCountry());
                        holder.descView.setText(anchor.getCharacter());
                        holder.playLayout.setTag(voiceName);
                        // Each tap first resets the previous button to the idle image. If a clip
                        // is loading or playing, it is stopped, and a second tap on the same
                        // anchor ends there. For example, tapping A plays A, tapping A again stops
                        // it, and tapping B while A plays stops A and starts B.
                        holder.playLayout.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(final View v)
                            {
                                if(currentView != null){
                                    currentView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                                    currentView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                                    ((ImageView)currentView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
                                }
                                if(isLoading && currentView != null){
                                    if(player != null)
                                        player.stop();
                                    // Tags are anchor names, so this compares the anchors, not the
                                    // view objects.
                                    if(v.getTag().equals(currentView.getTag()))
                                        return;
                                }
                                currentView = v;
                                // The url is looked up again from the tag's name at tap time.
                                String url = personManager.getAnchorDetailByName(currentView.getTag().toString()).getAnchor().getUrl();
                                player.play(url);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        };

        // When the name is missing, the detail is requested by the anchor's id, and the page is
        // filled under the name the response gives. The response is appended to the data file as
        // one JSON line. On failure nothing happens.
        if (item.getAnchor().getName() == null)
        {
            new AnchorRequest(context).getAnchorDetail(new AnchorRequest.AnchorDetailCallback()
            {
                @Override
                public void onSuccess(AnchorDetail response)
                {
                    FileUtils.writeString(StoragePaths.getDataFilePath(), new Gson().toJson(response) + "\n", true);
                    // Both branches fill the page through the handler, so the fill code exists
                    // once and runs on the handler's thread.
                    Message msg = handler.obtainMessage(1);
                    msg.obj = response.getAnchor().getName();
                    msg.sendToTarget();
                    // The host is told once the detail is available.
                    if (listener != null) listener.onLoadFinished();
                }

                @Override
                public void onFailure(final String errMessage)
                {
                }
            }, item.getAnchor().getId());
        }
        else
        {
            Message msg = handler.obtainMessage(1);
            msg.obj = item.getAnchor().getName();
            msg.sendToTarget();
            if (listener != null) listener.onLoadFinished();
        }


        viewsByPosition.put(position, view);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container , int position , Object object)
    {
        // Removes the page view that instantiateItem returned as the key.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view , Object object)
    {
        // Each page's key object is its own view.
        return view == object;
    }

    /**
     * Does nothing unless a clip is preparing or playing. Afterwards the last tapped button shows
     * the idle image again, with no progress wheel.
     */
    public void stopPlayback(){
        if(isLoading){
            player.stop();
            if(currentView != null) {
                currentView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
                currentView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                ((ImageView) currentView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
            }
        }
    }

    @Override
    public void onPreparing() {
        isLoading = true;
        // The host is told before the wheel shows, so it can stop a playing sample. currentView is
        // set by the tap before play is called.
        if(listener != null)
            listener.onLoadStarted();
        currentView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
        currentView.findViewById(R.id.play_btn).setVisibility(View.GONE);
    }

    @Override
    public void onStarted() {
        currentView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
        currentView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
        ((ImageView)currentView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_play);
    }

    @Override
    public void onStopped() {
        // Only the flag is cleared here. The caller of stop resets the button.
        isLoading = false;
    }

    @Override
    public void onCompleted() {
        // Returns the button to its idle image when the clip ends.
        isLoading = false;
        if(currentView != null) {
            currentView.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            ((ImageView) currentView.findViewById(R.id.play_btn)).setImageResource(R.drawable.anchor_pause);
        }
    }

}
