/*
 * Holds the reply status, a description text and the list of history entries. Each entry records
 * one coin or payment event with its kind, its coin amount, its text, its trade number and its
 * time, all kept as strings. The class has only getters, so every value comes from the parsed
 * JSON.
 */
package com.my.texttomp3.bl.bizinterface.model;

import java.util.List;

/**
 * The account's coin and payment history, as cmd 1026 (GetOrderHistory) returns it.
 * Field names are the JSON keys.
 */
public class HistoryOrder {

    private String status;
    private String descinfo;
    private List<HistoryBean> history;

    public String getStatus() {
        return status;
    }

    public String getDescinfo() {
        return descinfo;
    }

    public List<HistoryBean> getHistory() {
        return history;
    }

    /**
     * One history entry; coins, tradeno and time stay as the strings the server sent.
     */
    public static class HistoryBean {
        // 0 coins spent, 1 coins gained, 2 PayPal, 3 Alipay, 4 WeChat
        private String type;
        private String coins;
        private String description;
        private String tradeno;
        private String time;

        public String getType() {
            return type;
        }

        public String getCoins() {
            return coins;
        }

        public String getDescription() {
            return description;
        }

        public String getTradeno() {
            return tradeno;
        }

        public String getTime() {
            return time;
        }
    }
}
