/*
 * Pairs a language id and code with the voices that speak it. The constructor keeps the given list
 * itself rather than a copy, so getAnchors returns that same object, and a change made through
 * either reference shows through the other.
 */
package com.my.texttomp3.bl.bizinterface.model;

import com.my.texttomp3.bl.tts.VoicePerson;

import java.util.ArrayList;

/**
 * One language with the voices (anchors) that speak it.
 */
public class LanguageItems {

    private int id;
    private String lgCode;
    private ArrayList<VoicePerson> anchors;

    public LanguageItems(int id, String lgCode, ArrayList<VoicePerson> anchors) {
        this.id = id;
        this.lgCode = lgCode;
        this.anchors = anchors;
    }

    public int getId() {
        return id;
    }

    public String getLgCode() {
        return lgCode;
    }

    public ArrayList<VoicePerson> getAnchors() {
        return anchors;
    }
}
