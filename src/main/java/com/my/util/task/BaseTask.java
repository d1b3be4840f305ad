/*
 * Declares only the listener contract; what runs and when the listener fires are left to each
 * subclass's run().
 */
package com.my.util.task;

/**
 * A background job on its own thread; subclasses override run() and report through TaskListener.
 */
public abstract class BaseTask extends Thread {

    public interface TaskListener {
        void onComplete();

        void onError();
    }
}
