/*
 * A plain Gson model with no setters: its fields are filled from JSON by reflection, and
 * MyApplication writes each object back out as one JSON line of its anchor cache.
 */
package com.my.texttomp3.bl.bizinterface.model;

import java.util.List;

/**
 * One anchor (voice) with its prices and samples, as cmd 1025 (GetAnchorDetail) returns it.
 * Field names are the JSON keys.
 */
public class AnchorDetail {

    private String status;
    /**
     * A cached line whose anchor is missing is skipped when the cache is read.
     */
    private AnchorBean anchor;
    /**
     * null when the JSON has no sample key.
     */
    private List<SampleBean> sample;

    public String getStatus() {
        return status;
    }

    public AnchorBean getAnchor() {
        return anchor;
    }

    public List<SampleBean> getSample() {
        return sample;
    }

    /**
     * The voice itself; nothing here splits the price tiers, and the price stays the raw string.
     */
    public static class AnchorBean {
        private String id;
        private String name;
        private String country;
        private String character;
        private String desc;
        private String url;
        // price tiers: "limit,price|limit,price|..."
        private String price;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCountry() {
            return country;
        }

        public String getCharacter() {
            return character;
        }

        public String getDesc() {
            return desc;
        }

        public String getUrl() {
            return url;
        }

        public String getPrice() {
            return price;
        }
    }

    public static class SampleBean {
        private String name;
        private String desc;
        private String url;

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getUrl() {
            return url;
        }
    }
}
