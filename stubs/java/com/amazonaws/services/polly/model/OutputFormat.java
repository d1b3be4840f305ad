// Stand-in for the Amazon Polly model: the audio format of synthesized speech.
package com.amazonaws.services.polly.model;

public enum OutputFormat {
    Pcm("pcm"),
    Mp3("mp3");

    private final String value;

    OutputFormat(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
