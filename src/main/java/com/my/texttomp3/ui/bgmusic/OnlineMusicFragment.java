/*
 * Shows background music fetched from the server in groups and previews a track by streaming its
 * URL. Once the download of the track the user picked finishes, it closes the activity with result
 * 1001. onCreate builds the view, starts loading the list on a background AsyncTask and registers
 * this fragment as DownloadManager's listener. Loader callbacks reach the UI through a Handler
 * that either installs a new BgMusicAdapter or shows the failure tip. Download callbacks only
 * refresh the list, except onTaskFinished, which compares the task's URL with the item last passed
 * to onItemClick.
 */
package com.my.texttomp3.ui.bgmusic;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.business.bizinterface.MusicListApi;
import com.my.texttomp3.bl.bizinterface.model.BgMusics;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.download.DownloadManager;
import com.my.texttomp3.download.DownloadTask;
import com.my.util.text.StringUtils;

import java.io.IOException;
import java.util.List;

public class OnlineMusicFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, DownloadManager.DownloadListener, BgMusicAdapter.BgMusicListener {
    View rootView;
    ExpandableListView expandableListView;
    private TextView failTipView;
    BgMusicAdapter adapter;
    MediaPlayer player;
    int playingGroupPosition;
    int playingChildPosition;
    List<BgMusics.ItemsBean> itemList;
    MusicListApi musicLoader;
    /**
     * Last item reported by onItemClick; onTaskFinished applies it as the background music when
     * its download completes. It stays null until a row is clicked.
     */
    private BgMusics.ItemsBean.ItemBean selectedItem;

    /**
     * Created with the fragment on the main thread, where the activity builds it, so its messages
     * are handled there. Every message, whatever its what value, just redraws the adapter.
     */
    final Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        loadOnlineMusic();
        // DownloadManager holds a single listener field, so this replaces any earlier listener.
        DownloadManager.getInstance(getActivity()).listener = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still points here, so a listener registered later by
        // another screen is kept.
        if(DownloadManager.getInstance(getActivity()).listener == this){
            DownloadManager.getInstance(getActivity()).listener = null;
        }
        if(player != null){
            player.release();
            player = null;
        }
    }

    void initViews() {
        // As in the local list, the view is inflated with the pager as layout parent but not
        // attached, so R.id.viewpager must exist when onCreate runs.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_online_music, (ViewGroup) getActivity().findViewById(R.id.viewpager), false);
        failTipView = (TextView) rootView.findViewById(R.id.fail_tip);
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.exp_list);

        String bgMusicName = AppSettings.getInstance(getContext()).getBackgroundMusicName();
        // The "no music" entry appears only when a non-empty name is stored; choosing it clears
        // the name and closes with 1001.
        if(bgMusicName != null && !StringUtils.isEmpty(bgMusicName) && !"".equals(bgMusicName)){
            rootView.findViewById(R.id.no_music).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 设置声音,并返回
                    AppSettings.getInstance(getContext()).setBackgroundMusicName("");
                    Intent data = new Intent();
                    getActivity().setResult(1001, data);
                    getActivity().finish();
                }
            });
        }else {
            rootView.findViewById(R.id.no_music).setVisibility(View.GONE);
        }
    }

    void loadOnlineMusic(){
        rootView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        // Created on the thread running onCreate, so messages sent from the loader callbacks are
        // handled there and can touch views. A what of 0 carries the item list in obj, and a what
        // of 1 signals failure.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        List<BgMusics.ItemsBean> list = (List<BgMusics.ItemsBean>) msg.obj;
                        showMusicList(list);
                        rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
                        failTipView.setVisibility(View.GONE);
                        expandableListView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
                        failTipView.setVisibility(View.VISIBLE);
                        expandableListView.setVisibility(View.GONE);
                        break;
                }
            }
        };
        // The query runs off the calling thread; its callbacks don't touch views themselves and
        // only post messages to handler.
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] params) {
                return loadMusic((Void[]) params);
            }

            protected String loadMusic(Void... voids) {
                if (musicLoader == null)
                    musicLoader = new MusicListApi();
                musicLoader.queryOnlineMusic(false, new MusicListApi.MusicListCallback() {
                    @Override
                    public void onSuccess(List<BgMusics.ItemsBean> items) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = items;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onError() {
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }, getContext());
                // Also called on the background thread, after the query call returns.
                musicLoader.syncUserMusic(getContext());
                return null;
            }
        }.execute(new Void[0]);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                Intent data = new Intent();
                // Finishes with 1000, a different code from the 1001 used wherever the background
                // music name is changed.
                getActivity().setResult(1000, data);
                getActivity().finish();
                break;
        }
    }

    private void showMusicList(List<BgMusics.ItemsBean> itemsBeans) {
        failTipView.setVisibility(View.GONE);
        expandableListView.setVisibility(View.VISIBLE);

        // Each successful load replaces the list and builds a fresh adapter, which drops any
        // playing highlight held by the old one.
        this.itemList = itemsBeans;
        adapter = new BgMusicAdapter(itemsBeans, this, getActivity());
        expandableListView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(BgMusics.ItemsBean.ItemBean item) {
        selectedItem = item;
    }

    @Override
    public void onPlayClick(BgMusics.ItemsBean.ItemBean item, boolean playing, int groupPosition, int childPosition) {
        // playing comes from the adapter and means the tapped row is shown as playing. The player
        // is stopped only if it is really playing, and either way no new playback starts.
        if(playing){
            if(player != null && player.isPlaying()){
                adapter.setPlayingPosition(-1, -1);
                adapter.notifyDataSetChanged();
                player.stop();
                player.release();
                player = null;
            }
            return;
        }

        if (player == null){
            player = new MediaPlayer();
        }

        playingGroupPosition = groupPosition;
        playingChildPosition = childPosition;
        try {
            player.reset();
            player.setOnCompletionListener(this);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            // Streams directly from the item's URL; the preview doesn't go through
            // DownloadManager.
            player.setDataSource(item.getUrl());
            player.prepareAsync();
            // Unlike the local list, the row is marked at once, before preparation finishes, and
            // marked again in onPrepared; onError clears the mark if the stream fails.
            adapter.setPlayingPosition(playingGroupPosition, playingChildPosition);
            adapter.notifyDataSetChanged();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if(adapter != null){
            adapter.setPlayingPosition(-1, -1);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        try{
            if (player!=null){
                player.release();
                player = null;
            }
            adapter.setPlayingPosition(-1, -1);
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        adapter.setPlayingPosition(playingGroupPosition, playingChildPosition);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onProgress(final DownloadTask task, float progress) {
        // Values above 1 update only the given task's row, on the UI thread; anything else redraws
        // the whole list through uiHandler. For example, a progress of 2 calls
        // updateProgress(task), while 0.5 or exactly 1 triggers a full redraw.
        if(progress>1){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateProgress(task);
                }
            });
        }else {
            uiHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onTaskDetails(DownloadTask downloadTask, int errorCode, String errorMessage, String fileType) {
        uiHandler.sendEmptyMessage(0);
    }

    @Override
    public void onTaskFinished(DownloadTask task) {
        uiHandler.sendEmptyMessage(0);
        // Only the download of the item last clicked closes the screen; downloads of other items
        // only refresh the list.
        if(selectedItem != null && task.url.equals(selectedItem.getUrl())){
            AppSettings.getInstance(getContext()).setBackgroundMusicName(selectedItem.getName());
            Intent data = new Intent();
            getActivity().setResult(1001, data);
            getActivity().finish();
        }
    }

    @Override
    public void onTaskFailed(DownloadTask task) {
        uiHandler.sendEmptyMessage(0);
    }

    @Override
    public void onTaskPaused(DownloadTask task) {
        uiHandler.sendEmptyMessage(0);
    }

    @Override
    public void onQueueFull() {
        uiHandler.sendEmptyMessage(0);
    }
}
