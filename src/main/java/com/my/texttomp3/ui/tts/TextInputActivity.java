/*
 * Full-screen editor for the pending text held in StringUtils. It opens with the cursor at the
 * "position" extra. The user can insert pause markers such as "[0.5S]" and "[1S]" at the cursor.
 * Every exit writes the text back to StringUtils and returns the cursor in the "position" extra.
 * OK, back and hiding the keyboard return result 101, and play returns 102. The screen also closes
 * itself when the soft keyboard hides after having been shown.
 */
package com.my.texttomp3.ui.tts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.my.texttomp3.R;
import com.my.util.text.StringUtils;

public class TextInputActivity extends Activity implements View.OnClickListener {
    private static final String TAG =  TextInputActivity.class.getSimpleName();
    private EditText contentEditText;
    private int cursorPosition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);
        // ADJUST_RESIZE shrinks the window while the keyboard is up, which makes the root view's
        // height change that listenKeyboard measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The listener reads contentEditText, which initViews assigns only afterwards; layout
        // callbacks fire after onCreate returns, so the field is set by then.
        listenKeyboard();
        cursorPosition = getIntent().getIntExtra("position",0);
        initViews();
    }
    private void initViews(){
        contentEditText = (EditText)findViewById(R.id.content);
        contentEditText.setText(StringUtils.getPendingText());
        // The position must be between 0 and the text length, otherwise setSelection throws
        // IndexOutOfBoundsException.
        contentEditText.setSelection(cursorPosition);
        findViewById(R.id.delay_0_5).setOnClickListener(this);
        findViewById(R.id.delay_1).setOnClickListener(this);
        findViewById(R.id.play_btn).setOnClickListener(this);
        findViewById(R.id.input_delay).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }
    private boolean keyboardShown = false;
    private void listenKeyboard(){
        final View rootView = findViewById(R.id.root_view);
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Pixel gap between the full root and this view. For example, 1920 - 1200 = 720 is
                // over 100, so the keyboard counts as shown; a later gap of 60 counts as hidden.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > 100) {//keyboardShown
                    keyboardShown = true;
                } else if (keyboardShown) {
                    keyboardShown = false;
                    Intent intent = new Intent();
                    StringUtils.setPendingText(contentEditText.getText().toString());
                    intent.putExtra("position",contentEditText.getSelectionStart());
                    setResult(101,intent);
                    finish();
                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        // The cursor is read before the switch, and markers go in at that point; for example,
        // "ab|c" plus the 1 s button gives "ab[1S]c".
        int cursorPos = contentEditText.getSelectionStart();
        Editable et = contentEditText.getText();
        switch (v.getId()){
            case R.id.delay_0_5:
                et.insert(cursorPos,"[0.5S]");
                break;
            case R.id.delay_1:
                et.insert(cursorPos,"[1S]");
                break;
            case R.id.input_delay:
                // The checkbox state decides whether the layout holding the delay buttons is shown
                // or removed.
                if(((CheckBox)v).isChecked()) {
                    findViewById(R.id.delay_layout).setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(R.id.delay_layout).setVisibility(View.GONE);
                }
                break;
            // OK and back behave the same: both save the text and cursor and return 101.
            case R.id.ok:
            case R.id.back:
                Intent intent = new Intent();
                StringUtils.setPendingText(contentEditText.getText().toString());
                intent.putExtra("position",contentEditText.getSelectionStart());
                setResult(101,intent);
                finish();
                break;
            case R.id.play_btn:
                // Identical to OK except for result code 102, which lets the caller tell that play
                // was pressed.
                intent = new Intent();
                StringUtils.setPendingText(contentEditText.getText().toString());
                intent.putExtra("position",contentEditText.getSelectionStart());
                setResult(102,intent);
                finish();
                break;
            default:
                break;
        }
    }
}
