/*
 * The states of AudioPlayer; only IDLE comes before any play, and stop leaves IDLE unchanged.
 */
package com.my.player;

public enum PlaybackState {
    IDLE,
    PLAYING,
    PAUSED,
    STOPPED,
    COMPLETED
}
