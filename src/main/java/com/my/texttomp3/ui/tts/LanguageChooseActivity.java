/*
 * Shows the voice list from VoicePersonManage in an expandable list and returns the picked voice
 * to the caller as an activity result. Both pick paths stop the adapter's playback, put the voice
 * name under "name" and set result code 1000. The "makeclick" extra is true when the adapter's
 * make callback fired and false when a child row was tapped. Back returns RESULT_CANCELED with no
 * name.
 */
package com.my.texttomp3.ui.tts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.tts.VoicePersonManage;

public class LanguageChooseActivity extends Activity
        implements VoicePersonAdapter.VoiceMakeListener, ExpandableListView.OnChildClickListener {
    private static final String TAG = LanguageChooseActivity.class.getSimpleName();
    private ExpandableListView listView;
    private VoicePersonAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language_choose);
        listView = (ExpandableListView) findViewById(R.id.language_listview);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // adapter is assigned further down in onCreate, but clicks are only delivered
                // after onCreate returns, so it is set by the time this runs.
                adapter.stopPlaying();
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        adapter = new VoicePersonAdapter(VoicePersonManage.instance(this).getLanguageAll(), this);
        adapter.setVoiceListener(this);
        adapter.setHideMakeButton(true);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);
    }

    @Override
    public void onMakeVoice(String name) {
        adapter.stopPlaying();
        Intent intent = new Intent();
        intent.putExtra("name", name);
        intent.putExtra("makeclick", true);
        // Result code 1000 is shared with onChildClick; callers tell the two paths apart by the
        // "makeclick" extra.
        setResult(1000,intent);
        finish();
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        adapter.stopPlaying();
        Intent intent = new Intent();
        // The name is looked up again in VoicePersonManage's list by group and child index. This
        // relies on that list having the same order as the one handed to the adapter in onCreate.
        intent.putExtra("name", VoicePersonManage.instance(this)
                .getLanguageAll().get(groupPosition).getAnchors().get(childPosition).mName);
        intent.putExtra("makeclick", false);
        setResult(1000,intent);
        finish();
        return true;
    }
}
