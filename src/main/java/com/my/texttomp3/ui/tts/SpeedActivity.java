/*
 * A bottom-anchored, full-width panel for picking the voice speed on a ScaleView. start opens it
 * with request code 1003. It loads the saved speed from AppSettings and keeps the latest value
 * from the progress listener. On OK it stores that value as an int and returns result 1003.
 * Leaving any other way saves nothing.
 */
package com.my.texttomp3.ui.tts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.ScaleView;
import com.my.texttomp3.bl.settings.AppSettings;

public class SpeedActivity extends Activity implements View.OnClickListener , ScaleView.ProgressListener{
    private ScaleView scaleView;
    private float speed = 0.5f;
    public static void start(Activity parent){
        // Any exception while launching is only printed, and the panel does not open.
        try {
            Intent intent = new Intent(parent, SpeedActivity.class);
            parent.startActivityForResult(intent, 1003);
            parent.overridePendingTransition(R.anim.exportopen,0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews(){
        setContentView(R.layout.activity_speed);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window wraps its content in height, spans the display width and sits at the bottom
        // gravity, so it shows as a strip along the bottom of the screen.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = display.getWidth();
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.BOTTOM);
        scaleView = (ScaleView) findViewById(R.id.speed);
        scaleView.setProgressListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        // The saved speed is a String parsed to float and then truncated for the scale; for
        // example, "2.7" becomes 2.7f and then progress 2. A non-numeric value makes parseFloat
        // throw.
        speed = Float.parseFloat(AppSettings.getInstance(this).getVoiceSpeed());
        scaleView.setProgress((int)speed);
    }
    @Override
    public void onClick(View v) {
        if(v.getId()== R.id.ok) {
            setResult(1003);
            // The progress float is truncated toward zero before saving; for example, 3.9 is
            // stored as 3.
            AppSettings.getInstance(this).setVoiceSpeed((int)speed);
            finish();
        }
    }

    @Override
    public void onProgressChanged(float progress){
        this.speed = progress;
    }
}
