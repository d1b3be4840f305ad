/*
 * Lists saved drafts from VoiceDataHelper. Tapping a draft removes it from the store and reopens
 * it in TTSActivity with its text, voice and background music restored. The adapter's delete
 * callback removes a draft, reloads the list and switches between the list and the empty layout,
 * and onResume applies the same empty-state check.
 */
package com.my.texttomp3.ui.main;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.util.CacheStore;

import java.util.ArrayList;

public class DraftListActivity extends Activity implements AdapterView.OnItemClickListener, DraftListAdapter.DraftDeleteListener
{
    DraftListAdapter   draftAdapter;
    /**
     * The list both the adapter and onItemClick index by position. It is replaced after each
     * delete so positions stay in step.
     */
    private ArrayList<WorkItem> drafts;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_list);
        findViewById(R.id.next).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_draft);
        findViewById(R.id.help).setVisibility(View.GONE);
        if (getIntent() == null)
        {
            finish();
            return;
        }
        drafts = VoiceDataHelper.getInstance(this).getDrafts();
        ListView draftList = (ListView) findViewById(R.id.work_list);
        draftList.setOnItemClickListener(this);
        draftAdapter = new DraftListAdapter(drafts, this);
        draftList.setAdapter(draftAdapter);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    public void onDelete(WorkItem item)
    {
        VoiceDataHelper.getInstance(getApplicationContext()).deleteRecord(item);
        // Reloaded from the store rather than edited in place, so the screen matches what
        // VoiceDataHelper holds.
        drafts = VoiceDataHelper.getInstance(this).getDrafts();
        if (draftAdapter != null){
            draftAdapter.setItems(drafts);
            draftAdapter.notifyDataSetChanged();
        }
        if(drafts.size() == 0) {
            findViewById(R.id.work_list).setVisibility(View.GONE);
            findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.work_list).setVisibility(View.VISIBLE);
            findViewById(R.id.empty_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // drafts is loaded in onCreate, which runs before the first onResume.
        if(drafts.size() == 0) {
            findViewById(R.id.work_list).setVisibility(View.GONE);
            findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.work_list).setVisibility(View.VISIBLE);
            findViewById(R.id.empty_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The record is deleted before the editor opens. The in-memory drafts list still supplies
        // the draft's fields below.
        VoiceDataHelper.getInstance(getApplicationContext()).deleteRecord(drafts.get(position));
        Intent intent = new Intent(DraftListActivity.this, TTSActivity.class);
        String text = drafts.get(position).text.trim();
        // With the clipboard option on, the text goes to the clipboard. Otherwise it goes to
        // CacheStore under tts_text, with tts_position set to the text length as a string, for
        // example "5" for "hello".
        if (AppSettings.getInstance(this).isClipboardEnable())
        {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(text);
        }
        else
        {
            CacheStore.getInstance(this).put("tts_text", text);
            CacheStore.getInstance(this).put("tts_position", String.valueOf(text.length()));
        }
        // As in anchor selection, the speed resets to 50 only when the draft's voice differs from
        // the current one.
        if (!AppSettings.getInstance(this).getVoicePersonName().equals(drafts.get(position).voiceName))
        {
            AppSettings.getInstance(this).setVoicePersonName(drafts.get(position).voiceName);
            AppSettings.getInstance(this).setVoiceSpeed(50);
        }
        AppSettings.getInstance(this).setBackgroundMusicName(drafts.get(position).bgMusicName);
        // This activity finishes after starting the editor, so it is not left on the back stack.
        startActivity(intent);
        finish();
    }

}
