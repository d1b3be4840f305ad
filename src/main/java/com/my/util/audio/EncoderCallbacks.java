/*
 * Adapts two listener interfaces to one pair of abstract methods: onFinished and onComplete call
 * onSuccess, while onFailed and onError call onFailure.
 */
package com.my.util.audio;

import com.my.util.task.BaseTask;

/**
 * One listener for the end of an audio job, whether it runs as a WorkerThread or a BaseTask.
 */
public class EncoderCallbacks {

    /**
     * Subclasses implement only onSuccess and onFailure, and the same object can go to
     * WorkerThread.setListener or serve as a BaseTask.TaskListener.
     */
    public static abstract class EncodeListener implements WorkerThread.Callback, BaseTask.TaskListener {
        public abstract void onSuccess();

        public abstract void onFailure();

        @Override
        public void onFinished() {
            onSuccess();
        }

        @Override
        public void onFailed() {
            onFailure();
        }

        @Override
        public void onComplete() {
            onSuccess();
        }

        @Override
        public void onError() {
            onFailure();
        }
    }
}
