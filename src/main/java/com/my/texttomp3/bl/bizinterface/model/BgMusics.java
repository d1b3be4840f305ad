/*
 * Holds the background-music catalogue as a list of categories. Each category carries its type
 * name and its tracks, and each track carries an id, a name, a download URL, a price and a display
 * size, all as strings. The class has only getters, so every value comes from the parsed JSON
 * reply.
 */
package com.my.texttomp3.bl.bizinterface.model;

import java.util.List;

/**
 * The online background-music catalogue by category, as cmd 1018 (QueryOnlineMusicList) returns it.
 * Field names are the JSON keys.
 */
public class BgMusics {

    private String status;
    private List<ItemsBean> items;

    public String getStatus() {
        return status;
    }

    public List<ItemsBean> getItems() {
        return items;
    }

    /**
     * One category: typename labels it, and item lists the tracks in it.
     */
    public static class ItemsBean {
        private String typename;
        private List<ItemBean> item;

        public String getTypename() {
            return typename;
        }

        public List<ItemBean> getItem() {
            return item;
        }

        /**
         * One downloadable track; url is where its audio is fetched from.
         */
        public static class ItemBean {
            private String id;
            private String name;
            private String url;
            // price in coins, "0" = free
            private String score;
            // display size, e.g. "1.2M"
            private String size;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getUrl() {
                return url;
            }

            public String getScore() {
                return score;
            }

            public String getSize() {
                return size;
            }
        }
    }
}
