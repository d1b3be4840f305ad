/*
 * Plain data holder for a selectable voice, covering name, display text, language, gender, id,
 * language code, icon and a free flag; each constructor fills only the fields it takes, and the
 * rest stay null or at their defaults.
 */
package com.my.texttomp3.bl.tts;

public class VoicePerson {

    public VoicePerson(String name, String show, String lang) {
        mName = name;
        mShow = show;
        mLanguage = lang;
    }

    public VoicePerson(String name, String show, String lang, String ID, String gender, String languageCode, boolean isfree) {
        mName = name;
        mShow = show;
        mLanguage = lang;
        mGender = gender;
        mIsFree = isfree;
        mId = ID;
        mLanguageCode = languageCode;
    }

    public VoicePerson(String name, String show, String lang, String ID, String gender, String languageCode, boolean isfree, String icon) {
        mName = name;
        mShow = show;
        mLanguage = lang;
        mGender = gender;
        mIsFree = isfree;
        mId = ID;
        mLanguageCode = languageCode;
        mIcon = icon;
    }

    public VoicePerson(String name, String show, String lang, boolean isFree) {
        mName = name;
        mShow = show;
        mLanguage = lang;
        mIsFree = isFree;
    }

    /**
     * Needs mGender to be non-null, which only the seven- and eight-argument constructors can set;
     * otherwise the equals call throws NullPointerException.
     */
    public boolean isMale() {
        return mGender.equals("Male"); }///通过比较来获取性别

    public static final String EN = "EN";
    public static final String ZH = "ZH";
    public static final String ZH_EN = "ZH_EN";
    public String mName;///存放名字
    public String mShow;
    public String mLanguage;///存放语言
    /**
     * Stays true unless the four-, seven- or eight-argument constructor passes false.
     */
    public boolean mIsFree = true;///是否免费
    public String mGender;//性别，如"Male"
    private int positon = 0;
    public String mId;
    public String mLanguageCode;
    public String mIcon;

    public int getPositon() {
        return positon;
    }

    public void setPositon(int positon) {
        this.positon = positon;
    }
}
