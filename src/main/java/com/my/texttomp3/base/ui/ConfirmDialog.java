/*
 * The constructor inflates confirm_dialog, finds its views and makes the dialog the click listener
 * of both buttons; every text setter goes through setTexts. singleButton is read only when
 * setTexts runs, so setSingleButton must come before the texts are set and does nothing to a
 * dialog already filled. setContent turns singleButton on for good. The progress bar stays visible
 * from the first setProgress until setContent hides it.
 */
package com.my.texttomp3.base.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.texttomp3.R;

/**
 * Message dialog with an optional title, one or two buttons and a progress bar that shows once
 * progress is set. The OK button reaches the listener's onConfirm and the cancel button its
 * onCancel; either closes the dialog first. Back does not close it unless setCancelable(true).
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private ConfirmListener listener;
    private boolean singleButton;
    private final TextView titleView;
    private final TextView messageView;
    private final ProgressBar progressBar;
    private final Button cancelButton;
    private final Button okButton;

    public ConfirmDialog(Activity activity, ConfirmListener listener) {
        // Theme 0 gives the default dialog theme.
        this(activity, listener, 0);
    }

    public ConfirmDialog(Activity activity, ConfirmListener listener, int themeResId) {
        super(activity, themeResId);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);
        setCancelable(false);
        titleView = (TextView) findViewById(R.id.confirm_dialog_title);
        messageView = (TextView) findViewById(R.id.confirm_dialog_message);
        progressBar = (ProgressBar) findViewById(R.id.confirm_dialog_progress);
        cancelButton = (Button) findViewById(R.id.confirm_dialog_cancel);
        okButton = (Button) findViewById(R.id.confirm_dialog_ok);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    /**
     * A two-button dialog ready for show().
     */
    public ConfirmDialog(Activity activity, String title, String message, String confirmText, String cancelText) {
        this(activity, null);
        setTitle(title);
        setTexts(message, cancelText, confirmText);
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void setListener(ConfirmListener listener) {
        setConfirmListener(listener);
    }

    public void setSingleButton(boolean singleButton) {
        this.singleButton = singleButton;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // A null or empty title hides the title row.
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the message with one button, which reaches onConfirm.
     */
    public void setContent(String message, String buttonText) {
        // Stays true afterwards, so a later two-button show on this dialog still hides cancel.
        singleButton = true;
        progressBar.setVisibility(View.GONE);
        // The cancel text is null because that button is hidden.
        show(message, null, buttonText);
    }

    public void show(String message, String buttonText) {
        setContent(message, buttonText);
    }

    public void show(String message, String cancelText, String okText) {
        setTexts(message, cancelText, okText);
        show();
    }

    public void setProgress(int progress) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    /**
     * Max is set first because ProgressBar clamps progress to max: with the default max of 100,
     * updateProgress(500, 250) would otherwise show 100.
     */
    public void updateProgress(int max, int progress) {
        progressBar.setMax(max);
        setProgress(progress);
    }

    private void setTexts(String message, String cancelText, String okText) {
        messageView.setText(message);
        cancelButton.setText(cancelText);
        okButton.setText(okText);
        cancelButton.setVisibility(singleButton ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // The dialog closes before the callback runs, whichever button was pressed.
        dismiss();
        if (listener == null) {
            return;
        }
        if (view == okButton) {
            listener.onConfirm();
        } else {
            listener.onCancel();
        }
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
