package com.my.texttomp3.download;

import java.io.Serializable;

/**
 * Serializable: renaming, removing or changing the type of a field affects saved tasks.
 */
public class DownloadTask implements Serializable
{
    /**
     * A fixed id keeps tasks saved earlier readable after compatible changes; changing it makes
     * them unreadable.
     */
    private static final long serialVersionUID = 2062254293479346432L;
    /**
     * Key identifying the task
     */
    public String key;
    /**
     * Holds the url for the request
     */
    public String url;

    /**
     * The media url.
     */
    public String mediaUrl;

    /**
     * The label.
     */
    public String label;

    /**
     * The file type
     */
    public String fileType;

    /**
     * The file name.
     */
    public String fileName;

    /**
     * Holds the save path for the downloaded file on the local file system
     */
    public String savePath;

    /**
     * Holds the current state of the task
     */
    public TaskState state = TaskState.Waiting;
    /**
     * Holds the current progress of the task
     */
    public float progress = 0;

    /**
     * Total size of the file
     */
    public float totalSize = 100;

    /**
     * Error Count
     */
    public int errorCount;

    /**
     * Number of download threads
     */
    public int threadCount;

    /**
     * Describes where to store file
     */
    public StorageType storageType = StorageType.Store;

    /**
     * New tasks start Waiting; the handler starts only tasks in that state.
     */
    public enum TaskState
    {
        Waiting,
        Downloading,
        Paused,
        Finished,
        Failed
    }

    /**
     * Together with key, this decides whether two tasks are duplicates.
     */
    public enum StorageType
    {
        Store,
        Local,
        Raw
    }
}
