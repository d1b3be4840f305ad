/*
 * Thread base for audio jobs. setListener only forwards to the subclass's setOnMixerListener, and
 * each subclass decides how it keeps the callback and when onFinished or onFailed fires.
 */
package com.my.util.audio;

/**
 * A background audio job on its own thread. setListener hands the callback to the job, which
 * starts the work and reports its end through Callback.
 */
public abstract class WorkerThread extends Thread {

    public interface Callback {
        void onFinished();

        void onFailed();
    }

    public void setListener(Callback listener) {
        setOnMixerListener(listener);
    }

    public abstract void setOnMixerListener(Callback listener);
}
