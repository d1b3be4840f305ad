/*
 * Keeps only the status of the user-music reply, as a public field.
 */
package com.my.texttomp3.bl.bizinterface.model;

/**
 * The reply of cmd 1019 (QueryUserMusicList); only its status is read.
 */
public class UserMusicItems {

    public String status;
}
