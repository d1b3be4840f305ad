/*
 * Holds the status and the anchor list from the catalogue reply; it has only getters, so every
 * value comes from the parsed JSON.
 */
package com.my.texttomp3.bl.bizinterface.model;

import java.util.List;

/**
 * The whole anchor catalogue, as cmd 1025 (GetAnchorDetail) without an anchorid returns it.
 * Field names are the JSON keys.
 */
public class AnchorDetails {

    private String status;
    private List<AnchorDetail> items;

    public String getStatus() {
        return status;
    }

    public List<AnchorDetail> getItems() {
        return items;
    }
}
