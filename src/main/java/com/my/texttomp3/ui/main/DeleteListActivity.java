/*
 * Lists the saved works from VoiceDataHelper through a DeleteListAdapter and deletes the ones
 * selected there after a yes/no dialog. Back closes with RESULT_OK. Yes deletes every selected
 * item and closes with 1003, so the caller can tell that records were removed. No closes without
 * setting a result, which leaves the platform default, RESULT_CANCELED.
 */
package com.my.texttomp3.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.voicedata.VoiceDataHelper;
import com.my.texttomp3.voicedata.WorkItem;

import java.util.ArrayList;

public class DeleteListActivity extends Activity implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener
{
    private DeleteListAdapter    adapter;
    private ArrayList<WorkItem> workItems;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_list);

        final TextView next = (TextView) findViewById(R.id.next);
        next.setText(R.string.delete);
        next.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_my_audio);
        findViewById(R.id.help).setVisibility(View.GONE);
        findViewById(R.id.next).setOnClickListener(this);
        workItems = VoiceDataHelper.getInstance(this).getWorks();
        ListView workList = (ListView) findViewById(R.id.work_list);
        workList.setOnItemClickListener(this);
        adapter = new DeleteListAdapter(workItems);
        workList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                setResult(RESULT_OK);
                finish();
                break;
            // The header's next button is relabelled as delete, and a confirmation dialog is shown
            // before anything is removed.
            case R.id.next:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                });
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Each selected item is removed from the store one by one. The list on
                        // screen is not refreshed, because the activity finishes right after.
                        for (WorkItem item : adapter.getSelectedItems())
                        {
                            VoiceDataHelper.getInstance(DeleteListActivity.this).deleteRecord(item);
                        }
                        setResult(1003);
                        finish();
                    }
                });
                builder.create().show();
                break;
            default:
                break;
        }
    }
}
