/*
 * Each method has an empty default. AudioPlayer calls onStarted, onPlaybackStarted and onPlayStart
 * together, and adds onPlayResume when a play starts past position 0. Stop, pause and completion
 * are grouped the same way.
 */
package com.my.player;

/**
 * Playback events of AudioPlayer, delivered on the main thread. Each event is reported under all
 * of its names, so a listener overrides only the ones it uses.
 */
public interface PlayerListener {
    default void onPreparing() {
    }

    default void onStarted() {
    }

    default void onStopped() {
    }

    default void onCompleted() {
    }

    default void onPlaybackStarted() {
    }

    default void onPlaybackPaused() {
    }

    default void onPlaybackCompleted() {
    }

    default void onPlaybackReset() {
    }

    default void onPlayStart() {
    }

    default void onPlayResume() {
    }

    default void onPlayComplete() {
    }

    default void onPlayPause() {
    }
}
