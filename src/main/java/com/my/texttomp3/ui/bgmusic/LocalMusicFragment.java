/*
 * Lists local audio files and lets the user preview one with a MediaPlayer. When the user picks a
 * file, it is copied into the export directory, registered as a finished local task in
 * DownloadManager, and its label is stored as the background music name before the activity closes
 * with result 1001. The view is built in onCreate and only returned by onCreateView. Preview state
 * lives in player and playingPosition: onPlayClick resets the player and prepares it
 * asynchronously, onPrepared starts it and highlights the row, and onCompletion or onError clear
 * the highlight.
 */
package com.my.texttomp3.ui.bgmusic;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.DialogUtils;
import com.my.texttomp3.bl.localmusic.AudioFileInfo;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.download.DownloadManager;
import com.my.texttomp3.download.DownloadTask;
import com.my.util.Md5Utils;
import com.my.util.text.StringUtils;
import com.my.util.file.FileCopyUtil;

import java.io.File;
import java.io.IOException;

public class LocalMusicFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, LocalMusicAdapter.OnItemActionListener {
    View rootView;
    private ListView listView;
    private LocalMusicAdapter adapter;
    MediaPlayer player;
    /**
     * Row being previewed; it is set before prepareAsync so that onPrepared can highlight it. It
     * starts at 0, but a stop also needs a non-null player that is playing, so that start value
     * alone can't trigger a stop.
     */
    private int playingPosition;

    /**
     * Returns the view inflated in onCreate, so initViews must have run before the fragment is
     * shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player's resources, and any preview still running stops with it.
        if(player != null){
            player.release();
            player = null;
        }
    }

    void initViews() {
        // The activity's view pager is passed only to supply layout parameters, and the view is
        // not attached (false), so the pager attaches it itself. This needs the activity's content
        // view, with R.id.viewpager, to be set before this fragment's onCreate runs.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_local_music, (ViewGroup) getActivity().findViewById(R.id.viewpager), false);
        listView = (ListView) rootView.findViewById(R.id.localbgmusic_listview);
        adapter = new LocalMusicAdapter(getContext(),this);
        listView.setAdapter(adapter);
        // When there are no local files, the empty-list hint replaces the list.
        if(adapter.getCount() == 0){
            rootView.findViewById(R.id.noItemRemind).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.localbgmusic_listview).setVisibility(View.GONE);
        }

        String bgMusicName = AppSettings.getInstance(getContext()).getBackgroundMusicName();
        // The "no music" entry is active only when a name is stored. Choosing it writes an empty
        // name, which this same check rejects, so the entry is hidden on the next visit.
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tip:
                DialogUtils.showAlert(getContext(), null, "\u60a8\u53ef\u4ee5\u901a\u8fc7\u201cQQ\u97f3\u4e50\u201d\u4e0b\u8f7d\u97f3\u4e50\u5230\u672c\u5730\u3002");
                break;
            case R.id.back:
                // The player is released here only while it is playing; otherwise onDestroy
                // releases it later.
                if (player != null && player.isPlaying()) {
                    player.stop();
                    player.release();
                    player = null;
                }
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onItemClick(final int position, final AudioFileInfo item) {
        // The dialog supplies the name the user entered, and everything below runs only after that
        // input arrives.
        DialogUtils.showImportAudioDialog(getContext(), item, new DialogUtils.InputCallback() {
            @Override
            public void onInput(String input) {
                File file = new File(item.path);
                // The file may have been removed since the list was loaded.
                if(!file.exists()){
                    Toast.makeText(getActivity(), getString(R.string.file_not_exist), Toast.LENGTH_LONG).show();
                    return;
                }

                // 复制文件到应用目录
                String storePath = String.format("", StoragePaths.getExportDir(), input);
                // The file's MD5 serves as both mediaUrl and key, so a repeat import is detected
                // by content rather than by path or name. In that case the earlier task's label is
                // reused and nothing is copied.
                String key = Md5Utils.fileMd5(item.path);
                DownloadTask existTask = DownloadManager.getInstance(getActivity()).findTaskByMediaUrl(key);
                if (existTask !=null){
                    AppSettings.getInstance(getActivity()).setBackgroundMusicName(existTask.label);
                    Intent data = new Intent();
                    getActivity().setResult(1001, data);
                    getActivity().finish();
                    return;
                }

                // A task is recorded only when the copy succeeds; on failure a toast is shown and
                // the activity stays open.
                if (FileCopyUtil.copyFile(item.path, storePath)){
                    // 录入管理器
                    DownloadTask task = new DownloadTask();
                    task.mediaUrl = key;
                    task.key = key;
                    task.errorCount = RemoteConfig.getInstance(getContext()).getLocalMusicPrice();
                    task.savePath = storePath;
                    task.storageType = DownloadTask.StorageType.Local;
                    task.url = "";
                    task.label = input;
                    task.fileType = "";
                    task.fileName = String.format("", (item.size/1024.0/1024.0));

                    DownloadManager.getInstance(getContext()).addFinishedTask(task);
                    DownloadManager.getInstance(getContext()).start();

                    // 设置声音,并返回
                    AppSettings.getInstance(getContext()).setBackgroundMusicName(task.label);
                    Intent data = new Intent();
                    getActivity().setResult(1001, data);
                    getActivity().finish();
                }else{
                    Toast.makeText(getActivity(), getActivity().getString(R.string.export_fail), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onPlayClick(final int position, final AudioFileInfo item) {
        // Playback stops only when the same row is clicked while it is actually playing. A click
        // on another row, or on this row before preparation finishes, falls through and restarts
        // playback with the new item.
        if(position == playingPosition && player != null && player.isPlaying()){
            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetChanged();
            player.stop();
            player.release();
            player = null;
            return;
        }

        // One player instance is reused for every row.
        if (player == null){
            player = new MediaPlayer();
        }

        playingPosition = position;
        try {
            // reset returns the player to the idle state, where setDataSource is allowed, whatever
            // state it was in before.
            player.reset();
            player.setOnCompletionListener(this);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            player.setDataSource(item.path);
            // Preparation runs asynchronously and the row is highlighted only in onPrepared. Any
            // exception here is just printed, leaving the highlight as it was.
            player.prepareAsync();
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
            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        try{
            // The failed player is dropped so the next onPlayClick builds a new one instead of
            // reusing one in the error state.
            if (player!=null){
                player.release();
                player = null;
            }

            Toast.makeText(getActivity(), getString(R.string.play_error), Toast.LENGTH_LONG).show();

            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback and the highlight both start here, so a row is marked only once its audio is
        // ready.
        mediaPlayer.start();
        adapter.setSelectedPosition(playingPosition);
        adapter.notifyDataSetChanged();
    }
}
