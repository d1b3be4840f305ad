/*
 * Holds the home screen's sample list. Each sample gives an id, the voice that reads it, a title
 * and the URL of its audio. The class has only getters, so every value comes from the parsed JSON.
 */
package com.my.texttomp3.bl.bizinterface.model;

import java.util.List;

/**
 * The home screen's voice samples, as cmd 1027 (GetLanguageSamples) returns them.
 * Field names are the JSON keys.
 */
public class LanguageSamples {

    private List<ItemsBean> items;

    public List<ItemsBean> getItems() {
        return items;
    }

    /**
     * One sample; url points at the audio to play for it.
     */
    public static class ItemsBean {
        private String id;
        // a VoicePerson name
        private String anchorName;
        private String title;
        private String url;

        public String getId() {
            return id;
        }

        public String getAnchorName() {
            return anchorName;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
