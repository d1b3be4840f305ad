/*
 * Shows the user-center tab: a header filled from UserSession and CoinBalance, in a logged-in or
 * logged-out form, and a menu of rows that open other screens. The whole view tree is inflated and
 * wired in onCreate, and onCreateView just hands back that same rootView. refreshUserState redraws
 * the header. It runs from onCreate, on every onResume and when the user-info broadcast arrives,
 * and for a logged-in user with an avatar URL it starts loadAvatar, which fetches the image on a
 * background task and posts it back through a Handler. A login progress dialog is driven by three
 * broadcast actions through resumeLoginProgress and progressDialog, and the receiver lives from
 * onCreate to onDestroy.
 */
package com.my.texttomp3.ui.main.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.RoundImageView;
import com.my.texttomp3.voicedata.UserSession;
import com.my.texttomp3.bl.coin.CoinBalance;
import com.my.texttomp3.bl.settings2.RemoteConfig;
import com.my.texttomp3.base.ui.ConfirmDialog;
import com.my.texttomp3.ui.main.DraftListActivity;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.texttomp3.ui.usercenter.AboutActivity;
import com.my.texttomp3.ui.usercenter.CoinMarketActivity;
import com.my.texttomp3.ui.usercenter.HelpActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.OrderHistoryActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.texttomp3.ui.usercenter.SettingsActivity;
import com.my.texttomp3.ui.usercenter.UserInfoActivity;
import com.my.util.text.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UserFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout notLoggedInLayout;
    private RelativeLayout loggedInLayout;
    TextView usernameView;
    TextView userIdView;
    TextView coinCountView;
    /**
     * Set once onCreate has looked up every view; refreshUserState does nothing while it is false,
     * so a call that comes before onCreate touches no null view.
     */
    boolean viewCreated = false;
    View rootView;
    RoundImageView avatarView;
    /**
     * Created only by showLoginProgress, and cancelled and set back to null when a refresh finds
     * the session logged in, on the login-complete broadcast and in onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the third-party-login broadcast and read in onResume to raise the dialog; cleared on
     * pause, on a logged-in refresh that closes the dialog, and on the login-complete broadcast.
     */
    private boolean resumeLoginProgress = false;
    UserInfoReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getActivity());
        ImageLoader.getInstance().init(config);
        // Inflated here rather than in onCreateView so the views exist before refreshUserState
        // runs below; the view pager is passed only so the root gets layout params, and
        // attachToRoot is false because the framework attaches the view returned from
        // onCreateView.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_user_center,
                (ViewGroup) getActivity().findViewById(R.id.viewpager), false);
        View helpLayout = rootView.findViewById(R.id.help);
        helpLayout.setOnClickListener(this);

        View modifyUserLayout = rootView.findViewById(R.id.modify_user_info);
        modifyUserLayout.setOnClickListener(this);
        View draftLayout = rootView.findViewById(R.id.draft);
        draftLayout.setOnClickListener(this);
        View feedbackLayout = rootView.findViewById(R.id.feedback);
        feedbackLayout.setOnClickListener(this);
        View buyCoinLayout = rootView.findViewById(R.id.buy_coin);
        buyCoinLayout.setOnClickListener(this);
        View aboutLayout = rootView.findViewById(R.id.about);
        aboutLayout.setOnClickListener(this);
        View settingsLayout = rootView.findViewById(R.id.settings);
        settingsLayout.setOnClickListener(this);

        View myAudioView = rootView.findViewById(R.id.my_audio);
        myAudioView.setOnClickListener(this);

        View orderView = rootView.findViewById(R.id.order_history);
        orderView.setOnClickListener(this);

        coinCountView = (TextView) rootView.findViewById(R.id.coin_count);
        userIdView = (TextView) rootView.findViewById(R.id.user_id);

        avatarView = (RoundImageView) rootView.findViewById(R.id.usericon);
        avatarView.setOnClickListener(this);
        View loginLayout = rootView.findViewById(R.id.login_btn);
        loginLayout.setOnClickListener(this);

        notLoggedInLayout = (RelativeLayout) rootView.findViewById(R.id.unlogin_layout);
        loggedInLayout = (RelativeLayout) rootView.findViewById(R.id.logined_layout);
        usernameView = (TextView) rootView.findViewById(R.id.username);

        // Must be set before the refreshUserState call on the next line, or that call would return
        // at once and leave the header in its layout defaults.
        viewCreated = true;

        refreshUserState();

        receiver = new UserInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("texttomp3_user_info_update");
        filter.addAction("texttomp3_third_part_login");
        filter.addAction("texttomp3_login_complete");
        // Registered on the hosting activity, which is also where onDestroy unregisters it; the
        // receiver stays registered while the tab is paused, so login broadcasts are still seen
        // then.
        getActivity().registerReceiver(receiver, filter);

    }

    /**
     * Broadcasts a bare intent that carries only the action, sent from the application context so
     * callers need no activity; one of the three actions added in onCreate reaches
     * UserInfoReceiver.
     */
    public static void sendAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        MyApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Blocking network call that must run off the main thread. An IOException, a malformed URL
     * among them, is printed and yields null, and so does an undecodable stream.
     */
    public Bitmap loadBitmap(String imageUrl) {
        URL url = null;
        Bitmap bitmap = null;
        try {
            url = new URL(imageUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void loadAvatar() {

        // Created on the thread that calls loadAvatar, which for every call in this class is the
        // main thread, so handleMessage sets the bitmap on the UI thread.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                avatarView.setImageBitmap((Bitmap) (msg.obj));
            }

        };

        // The network fetch runs in doInBackground and the bitmap travels back in the Handler
        // message rather than through onPostExecute, so the task returns null; each call starts a
        // new task.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // Read on the worker thread, so the URL is whatever the session holds when the
                // task runs, not when loadAvatar was called.
                String avatarUrl = UserSession.getInstance(getActivity()).avatarUrl;

                Bitmap bitmap = loadBitmap(avatarUrl);

                Message msg = new Message();
                msg.what = 0;
                msg.obj = bitmap;
                handler.sendMessage(msg);

                return null;

            }
        }.execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout is inflated here; the view built in onCreate is returned.
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.refreshUserState();

        // A third-party login broadcast received earlier set the flag, so the dialog is raised on
        // return; refreshUserState runs first so the header already matches the session.
        if (resumeLoginProgress) {
            showLoginProgress();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag here means the dialog is raised on one resume only, the first one
        // after the broadcast.
        resumeLoginProgress = false;
    }

    public void refreshUserState() {
        if (!viewCreated) {
            return;
        }
        if (coinCountView != null) {
            updateCoinAndId();
        }

        // Logged in: a login dialog that is still up is closed here, so a login that completes
        // ends the spinner on the next refresh.
        if (UserSession.getInstance(getActivity()).isLoggedIn()) {
            notLoggedInLayout.setVisibility(View.GONE);
            loggedInLayout.setVisibility(View.VISIBLE);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                resumeLoginProgress = false;
                progressDialog = null;
            }
        } else {
            // Logged out: the name, layouts, coin line and avatar are reset, and the method
            // returns before the nickname and avatar steps below.
            usernameView.setText(getActivity().getText(R.string.login_hint));
            notLoggedInLayout.setVisibility(View.VISIBLE);
            loggedInLayout.setVisibility(View.GONE);
            updateCoinAndId();

            avatarView.setImageResource(R.drawable.avatar_default);

            return;
        }
        // Prefers nickName unless it is empty or the literal text null, then falls back to
        // userName; if both are empty the view keeps whatever text it had.
        if (StringUtils.isNotEmpty(UserSession.getInstance(getActivity()).nickName)
                && !UserSession.getInstance(getActivity()).nickName.equals("null")) {
            usernameView.setText(UserSession.getInstance(getActivity()).nickName);
        } else if (StringUtils.isNotEmpty(UserSession.getInstance(getActivity()).userName)) {
            usernameView.setText(UserSession.getInstance(getActivity()).userName);
        }

        updateCoinAndId();

        String avatarUrl = UserSession.getInstance(getActivity()).avatarUrl;
        // The literal string null is treated like a missing URL, so no fetch is started for it.
        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("null")) {
            loadAvatar();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Has to run against the same activity the receiver was registered on in onCreate.
        getActivity().unregisterReceiver(receiver);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            resumeLoginProgress = false;
            progressDialog = null;
        }
    }

    private void showLoginProgress() {
        // A new dialog is created only when none is showing, so several resumes in a row do not
        // stack dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(getContext(), null,
                    getString(R.string.logging));
        }
    }


    private void updateCoinAndId() {
        // The ID line is written only for a non-empty userId, so a blank ID leaves the previous
        // text; the coin line below is rewritten from CoinBalance on every call.
        if (UserSession.getInstance(getActivity()).userId != null
                && UserSession.getInstance(getActivity()).userId.length() > 0) {
            userIdView.setText(String.format(getActivity().getResources().getString(R.string.user_id),
                    UserSession.getInstance(getActivity()).userId));
        }
        coinCountView.setText(String.format(getActivity().getResources().getString(R.string.coin_count),
                CoinBalance.getInstance(getActivity()).getCoins()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.help:

                HelpActivity.start(getActivity(), RemoteConfig.getInstance(getActivity()).getHelpUrl());
                break;
            case R.id.my_audio:
                startActivity(new Intent(getActivity(), WorkListActivity.class));
                break;
            case R.id.draft:
                startActivity(new Intent(getActivity(), DraftListActivity.class));
                break;
            case R.id.modify_user_info:
                // Same routing as the login button: logged-in users go to UserInfoActivity, others
                // to PreLoginActivity when its isFacebookInstalled check is true, or else straight
                // to LoginActivity.
                if (UserSession.getInstance(getActivity()).isLoggedIn()) {
                    startActivity(new Intent(getActivity(), UserInfoActivity.class));
                } else {
                    if(PreLoginActivity.isFacebookInstalled(getActivity())) {

                        PreLoginActivity.start(getActivity());
                    } else {
                        LoginActivity.start(getActivity());
                    }
                }
                break;
            case R.id.login_btn:
                if (UserSession.getInstance(getActivity()).isLoggedIn()) {
                    startActivity(new Intent(getActivity(), UserInfoActivity.class));
                } else {
                    if(PreLoginActivity.isFacebookInstalled(getActivity())) {

                        PreLoginActivity.start(getActivity());
                    } else {
                        LoginActivity.start(getActivity());
                    }
                }

                break;
            case R.id.about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.order_history:
                startActivity(new Intent(getActivity(), OrderHistoryActivity.class));
                break;
            case R.id.buy_coin:
                // Buying coins needs a login; a logged-out user gets a confirm dialog whose
                // confirm button takes the same login route as the login button and whose cancel
                // does nothing.
                if (UserSession.getInstance(getActivity()).isLoggedIn()) {
                    startActivity(new Intent(getActivity(), CoinMarketActivity.class));
                } else {
                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(),"",
                            getString(R.string.buy_coin_hint),
                            getString(R.string.login_btn),
                            getString(R.string.cancel));
                    confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {

                            if(PreLoginActivity.isFacebookInstalled(getActivity())) {

                              PreLoginActivity.start(getActivity());
                            } else {
                                LoginActivity.start(getActivity());
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    confirmDialog.show();
                }
                break;
            case R.id.settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            case R.id.feedback:
                Uri uri = Uri.parse("mailto:support@mail.example");
                // ACTION_SENDTO with a mailto URI leaves the chooser only apps that handle mail
                // addresses.
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

                // Ten leading newlines leave blank space for the user's message above the
                // diagnostic lines; a null userId appears as the text null through string
                // concatenation.
                String body = "\n\n\n\n\n\n\n\n\n\n" +
                        "User ID: " + UserSession.getInstance(getContext()).userId + "\n" +
                        "System Version: " + StringUtils.getSystemVersion() + "\n" +
                        "App Version: " + StringUtils.getAppVersion();
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));// 主题
                intent.putExtra(Intent.EXTRA_TEXT, body);// 正文

                startActivity(Intent.createChooser(intent, getResources().getString(R.string.feedback_title)));
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the main thread, since it is registered without a handler, so it may touch views and
     * the dialog directly.
     */
    private class UserInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("texttomp3_user_info_update".equals(action)) {
                refreshUserState();
            } else if ("texttomp3_third_part_login".equals(action)) {
                // Only records the request; the dialog itself appears on the next onResume.
                resumeLoginProgress = true;
            } else if ("texttomp3_login_complete".equals(action)) {
                // Login is done, so the progress dialog is dismissed and the flag reset, also when
                // the dialog is not up yet (a cancel can arrive before the tab resumes).
                resumeLoginProgress = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
            }
        }

    }
}
