/*
 * Holds the signed-in user as one process-wide object whose public fields the app reads and writes
 * directly. save() serializes the whole object to JSON under the "session" key, and getInstance
 * restores it on first use. Owned music ids live in ownedKeys and pass to and from the coin sync
 * as one comma-separated string through getAccount and setExtraInfo. Field changes stay in memory
 * until save() is called.
 */
package com.my.texttomp3.voicedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.my.texttomp3.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The signed-in user: account, session and profile fields, kept in SharedPreferences as JSON by
 * save(). Logged in means a non-empty userId.
 */
public class UserSession {

    private static UserSession instance;
    /**
     * transient keeps Gson from writing the preferences handle into the JSON, so it has to be
     * attached again after each load.
     */
    private transient SharedPreferences prefs;

    public String userId;
    /** Sent as "sid" with every request. */
    public String sessionId;
    /** The server's coin update index, echoed back on the next coin sync. */
    public String sessionToken;
    public String accessToken;
    public String refreshToken;
    public String openId;
    public String loginType;
    public String userName;
    public String nickName;
    public String password;
    public int sex;
    public String qq;
    public String wechat;
    public String phone;
    public String email;
    public String avatarUrl;
    /** The coin count the server reported at the last sync. */
    public int coinLevel;
    public String country;
    public String province;
    public String city;
    public List orderList = new ArrayList<>();
    public String recommendCode;
    public String lastVoicePerson;
    public String defaultVoicePerson;
    /** Ids of the music the user owns (the server's musicids). */
    public List<String> ownedKeys = new ArrayList<>();

    /** With a null context, the application context is used. */
    public static synchronized UserSession getInstance(Context context) {
        if (instance == null) {
            Context app = context != null ? context.getApplicationContext() : MyApplication.getContext();
            // With no context there is nowhere to load from, so a fresh empty session is returned
            // without being cached and without prefs; its save() does nothing, and the next call
            // tries again.
            if (app == null) {
                return new UserSession();
            }
            SharedPreferences prefs = app.getSharedPreferences("user_session", Context.MODE_PRIVATE);
            String json = prefs.getString("session", null);
            instance = json == null ? new UserSession() : new Gson().fromJson(json, UserSession.class);
            // Gson leaves the transient field unset, so the handle is attached here before the
            // instance is handed out.
            instance.prefs = prefs;
        }
        return instance;
    }

    public void save() {
        if (prefs != null) {
            prefs.edit().putString("session", new Gson().toJson(this)).commit();
        }
    }

    public boolean isLoggedIn() {
        return userId != null && userId.length() > 0;
    }

    public boolean isLogin() {
        return isLoggedIn();
    }

    /** The owned music ids, comma separated, as the coin sync sends them. */
    public String getAccount() {
        // For ownedKeys [a, b] this returns "a,b"; an empty list gives "".
        return TextUtils.join(",", ownedKeys);
    }

    /** Takes the owned music ids from the coin sync. */
    public void setExtraInfo(String musicIds) {
        // The old list is replaced, not merged; null or "" leaves no owned ids.
        ownedKeys = new ArrayList<>();
        if (!TextUtils.isEmpty(musicIds)) {
            ownedKeys.addAll(Arrays.asList(musicIds.split(",")));
        }
    }

    public boolean hasPaid(String itemId) {
        return ownedKeys.contains(itemId);
    }

    /** Records a bought store music as owned, so the next coin sync reports it. */
    public void removeSession(String key) {
        if (!ownedKeys.contains(key)) {
            ownedKeys.add(key);
        }
        save();
    }
}
