/*
 * Keeps the app's user settings in the private SharedPreferences file "iflytts", reached through
 * one shared instance. Each getter starts from a default, reads the stored value only when its key
 * exists, and keeps the default if the read throws. Each setter writes one key and commits at
 * once, swallowing any exception so a failed write goes unnoticed. Defaults are never written
 * back, so a setting stays absent until its setter runs, and changing a default in code changes it
 * for every user who never set it.
 */
package com.my.texttomp3.bl.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class AppSettings {
    private static AppSettings instance;

    /**
     * Holds the Context from the first getInstance call for the app's life; getLanguageCode reads
     * the device locale through it.
     */
    private Context context;
    private SharedPreferences preferences;

    private AppSettings(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the "iflytts" file readable only by this app.
        preferences = this.context.getSharedPreferences("iflytts", Context.MODE_PRIVATE);
    }

    /**
     * Contexts passed after the first call are ignored.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if(instance == null) {
            instance = new AppSettings(context);
        }

        return instance;
    }

    public boolean isDelAds() {
        // If "IsDelAds" were stored with another type, getBoolean throws ClassCastException, the
        // catch swallows it, and true is returned.
        boolean isDelAds = true;
        try{
            if(preferences.contains("IsDelAds"))
                isDelAds = preferences.getBoolean("IsDelAds", true);
        }catch(Exception ex){}

        return isDelAds;
    }

    public void setDelAds(boolean isDelAds) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IsDelAds", isDelAds);
            // commit writes to disk synchronously on the calling thread, and its success flag is
            // ignored, just as any exception is.
            editor.commit();
        }catch(Exception ex){}
    }

    public boolean isBackgroundMusic() {
        boolean isBackgroundMusic = true;
        try{
            if(preferences.contains("IsBackgroundMusic"))
                isBackgroundMusic = preferences.getBoolean("IsBackgroundMusic", true);
        }catch(Exception ex){}

        return isBackgroundMusic;
    }

    public void setBackgroundMusic(boolean isBackgroundMusic) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IsBackgroundMusic", isBackgroundMusic);
            editor.commit();
        }catch(Exception ex){}
    }

    /**
     * Like the other flags, this one is enabled by default when never set.
     */
    public boolean isClipboardEnable() {
        boolean isClipboardEnable = true;
        try{
            if(preferences.contains("IsClipboardEnable"))
                isClipboardEnable = preferences.getBoolean("IsClipboardEnable", true);
        }catch(Exception ex){}

        return isClipboardEnable;
    }

    public void setClipboardEnable(boolean isClipboardEnable) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IsClipboardEnable", isClipboardEnable);
            editor.commit();
        }catch(Exception ex){}
    }

    public boolean isAutoSaveDraftEnable() {
        boolean isAutoSaveDraftEnable = true;
        try{
            if(preferences.contains("IsAutoSaveDraftEnable"))
                isAutoSaveDraftEnable = preferences.getBoolean("IsAutoSaveDraftEnable", true);
        }catch(Exception ex){}

        return isAutoSaveDraftEnable;
    }

    public void setAutoSaveDraftEnable(boolean isAutoSaveDraftEnable) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IsAutoSaveDraftEnable", isAutoSaveDraftEnable);
            editor.commit();
        }catch(Exception ex){}
    }

    /**
     * The default is 0.5, and the setter stores any float without a range check.
     */
    public float getBackgroundMusicVolume() {
        float backgroundMusicVolume = 0.5F;
        try{
            if(preferences.contains("BackgroundMusicVolume"))
                backgroundMusicVolume = preferences.getFloat("BackgroundMusicVolume", 0.5F);
        }catch(Exception ex){}

        return backgroundMusicVolume;
    }

    public void setBackgroundMusicVolume(float backgroundMusicVolume) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("BackgroundMusicVolume", backgroundMusicVolume);
            editor.commit();
        }catch(Exception ex){}
    }

    /**
     * Uses the same 0.5 default as the background music volume, read from its own key.
     */
    public float getTextVolume() {
        float textVolume = 0.5F;
        try{
            if(preferences.contains("TextVolume"))
                textVolume = preferences.getFloat("TextVolume", 0.5F);
        }catch(Exception ex){}

        return textVolume;
    }

    public void setTextVolume(float textVolume) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("TextVolume", textVolume);
            editor.commit();
        }catch(Exception ex){}
    }

    public String getLanguageCode() {
        // The fallback is built from the device locale: language "en" and country "US" give
        // "en-US", and an empty country gives "en-".
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String languageCode = language + "-" + country;

        try{
            // A stored "LanguageCode" wins over the locale, though no setter in this class writes
            // it.
            if(preferences.contains("LanguageCode"))
                languageCode = preferences.getString("LanguageCode", languageCode);
        }catch(Exception ex){}

        return languageCode;
    }

    public int getBackgroundMusicVersion() {
        // The default here is 0, while the sample list and anchor detail versions default to 1.
        int version = 0;
        try{
            if(preferences.contains("BackgroundMusicVersion"))
                version = preferences.getInt("BackgroundMusicVersion", 0);
        }catch(Exception ex){}

        return version;
    }

    /**
     * Setters do not validate input; any int, including a negative one, is stored as given.
     */
    public void setBackgroundMusicVersion(int version) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("BackgroundMusicVersion", version);
            editor.commit();
        }catch(Exception ex){}
    }

    public String getBackgroundMusicName() {
        String backgroundMusicName = "Diamond";
        try{
            if(preferences.contains("BackgroundMusicName"))
                backgroundMusicName = preferences.getString("BackgroundMusicName", "Diamond");
        }catch(Exception ex){}

        return backgroundMusicName;
    }

    /**
     * Passing null to putString removes the key, so the getter then returns "Diamond".
     */
    public void setBackgroundMusicName(String backgroundMusicName) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("BackgroundMusicName", backgroundMusicName);
            editor.commit();
        }catch(Exception ex){}
    }

    /**
     * The speed is stored as an int but returned as text: a stored 70 yields "70", and no key
     * yields "50".
     */
    public String getVoiceSpeed() {
        String speed = "50";
        try{
            if(preferences.contains("VoiceSpeed"))
                speed = String.valueOf(preferences.getInt("VoiceSpeed", 50));
        }catch(Exception ex){}

        return speed;
    }

    /**
     * Takes an int to match the getInt read in getVoiceSpeed; storing this key as a String would
     * make that read throw and fall back to "50".
     */
    public void setVoiceSpeed(int speed) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("VoiceSpeed", speed);
            editor.commit();
        }catch(Exception ex){}
    }

    public String getVoicePersonName() {
        String personName = "Salli";
        try{
            if(preferences.contains("VoicePersonName"))
                personName = preferences.getString("VoicePersonName", "Salli");
        }catch(Exception ex){}

        return personName;
    }

    public void setVoicePersonName(String voicePersonName) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("VoicePersonName", voicePersonName);
            editor.commit();
        }catch(Exception ex){}
    }

    public int getPlayType() {
        // The default is 2 when nothing is stored.
        int playType = 2;
        try{
            if(preferences.contains("PlayType"))
                playType = preferences.getInt("PlayType", 2);
        }catch(Exception ex){}

        return playType;
    }

    public void setPlayType(int playType) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("PlayType", playType);
            editor.commit();
        }catch(Exception ex){}
    }

    public boolean isShowNextTip() {
        boolean isShowNextTip = true;
        try{
            // The key is spelled "ISShowNextTip", and getter and setter must keep the same
            // spelling or stored values are lost.
            if(preferences.contains("ISShowNextTip"))
                isShowNextTip = preferences.getBoolean("ISShowNextTip", true);
        }catch(Exception ex){}

        return isShowNextTip;
    }

    public void setShowNextTip(boolean isShowNextTip) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ISShowNextTip", isShowNextTip);
            editor.commit();
        }catch(Exception ex){}
    }

    public int getSampleListVersion() {
        int version = 1;
        try{
            // The keys for the two list versions are lowercase, unlike the others, and both
            // default to 1.
            if(preferences.contains("samplelistversion"))
                version = preferences.getInt("samplelistversion", 1);
        }catch(Exception ex){}

        return version;
    }

    public void setSampleListVersion(int version) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("samplelistversion", version);
            editor.commit();
        }catch(Exception ex){}
    }

    public int getAnchorDetailVersion() {
        int version = 1;
        try{
            if(preferences.contains("anchordetailversion"))
                version = preferences.getInt("anchordetailversion", 1);
        }catch(Exception ex){}

        return version;
    }

    public void setAnchorDetailVersion(int version) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("anchordetailversion", version);
            editor.commit();
        }catch(Exception ex){}
    }

    /**
     * Only ever writes "edittip_hasshow" as true; no getter in this class reads that key.
     */
    public void markEditTipShown() {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("edittip_hasshow", true);
            editor.commit();
        }catch(Exception ex){}
    }

    public long getLastApplyTime() {
        // Returns 0 when no time is stored.
        long time = 0;
        try{
            if(preferences.contains("LastApplyTime"))
                time = preferences.getLong("LastApplyTime", 0);
        }catch(Exception ex){}

        return time;
    }

    public void setLastApplyTime(long time) {
        try{
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("LastApplyTime", time);
            editor.commit();
        }catch(Exception ex){}
    }
}
