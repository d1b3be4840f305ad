/*
 * Hands out one lazily created, shared synthesizer, with access guarded by the class lock.
 */
package com.my.texttomp3.bl.tts;

import android.content.Context;

public class SynthesizerManage {

    public static final int AMZVoice = 0;
    private static BaseSynthesizer mAmazonSynthesizer;
    public static int voiceEngine;

    /**
     * Only voiceEngine equal to AMZVoice, its default 0, creates the instance; any other value
     * returns the cached one, which is null if none was created yet.
     */
    public static synchronized BaseSynthesizer instance(Context ctx) {

        if (voiceEngine == AMZVoice) {
            if (mAmazonSynthesizer == null) {
                mAmazonSynthesizer = new AmazonSynthesizer(ctx);
            }
            return mAmazonSynthesizer;
        } else {
            return mAmazonSynthesizer;
        }
    }

}
