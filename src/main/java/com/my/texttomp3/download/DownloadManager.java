/*
 * Keeps one app-wide list of download tasks, saved through a DownloadTaskStore, and runs at most
 * one download at a time. Tasks enter through addTask, addFinishedTask or downloadNow. Each of
 * these first checks the queued and completed lists for a task with the same key and storage type.
 * startTask creates or reuses a Downloader for each task key. The Downloader's callbacks find the
 * task again through a map keyed by download url, update the task's state and pass events to the
 * single listener. When a download ends, pauses or fails, scheduleUpdate posts to the handler,
 * which starts the next waiting task in queue order.
 */
package com.my.texttomp3.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.my.texttomp3.download.Downloader;
import com.my.texttomp3.voicedata.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager
{
    private static DownloadManager instance = null;

    /**
     * Creates the single instance on first use. Only the first caller's context is kept; contexts
     * passed later are ignored.
     */
    public static synchronized DownloadManager getInstance(Context context)
    {
        if (instance == null) instance = new DownloadManager(context);
        return instance;
    }

    private Context context;
    private DownloadTaskStore taskStore;

    /**
     * Loads the saved tasks once, when the singleton is first created, so the lists reflect the
     * last save before any task is added or queried.
     */
    private DownloadManager(Context context)
    {
        this.context = context;
        taskStore = new DownloadTaskStore();
        taskStore.load();
    }

    /**
     * Outcome codes returned by the task methods. Only startTask returns Failure, when another
     * download is already counted as running.
     */
    public enum DownloadResult
    {
        DownloadSuccess,
        TaskAlreadyExist,
        TaskAlreadyDownloaded,
        TaskNotExists,
        Failure
    }

    /**
     * Starts no download itself. It only writes the current task lists back through the store;
     * downloads begin through scheduleUpdate or startTask.
     */
    public void start()
    {
        taskStore.save();
    }

    /**
     * Rejects a task whose key and storage type already appear in the queue (TaskAlreadyExist,
     * checked first) or among completed tasks (TaskAlreadyDownloaded). The same key with a
     * different storage type counts as a new task.
     */
    public DownloadResult addTask(DownloadTask task)
    {
        for (int i = 0; i < getQueueSize(); i++)
        {
            DownloadTask t = getQueuedTasks().get(i);
            if (t.key.equals(task.key) && t.storageType == task.storageType)
            {
                return DownloadResult.TaskAlreadyExist;
            }
        }

        for (int i = 0; i < getCompletedCount(); i++)
        {
            DownloadTask t = getCompletedTasks().get(i);
            if (t.key.equals(task.key) && t.storageType == task.storageType)
            {
                return DownloadResult.TaskAlreadyDownloaded;
            }
        }

        // The store holds and saves the task before scheduling. The handler can then start it
        // later, if nothing is downloading and the task's state is still Waiting.
        taskStore.queuedTasks.add(task);
        taskStore.save();
        scheduleUpdate();
        if (listener != null)
        {
            // An initial zero-progress event lets the listener show the task as soon as it is
            // queued.
            listener.onProgress(task, 0.0f);
        }
        return DownloadResult.DownloadSuccess;
    }

    /**
     * Gives the given task the single download slot. Every other queued task is paused and
     * reported to the listener as finished, and this happens before the completed list is checked.
     * A completed match is reported and returns TaskAlreadyDownloaded without starting anything.
     * Otherwise the task is started and then handed to the store.
     */
    public DownloadResult downloadNow(DownloadTask task)
    {
        for (int i = 0; i < getQueueSize(); i++)
        {
            DownloadTask t = getQueuedTasks().get(i);
            if (t.key.equals(task.key) && t.storageType == task.storageType)
            {
                continue;
            }
            // Marking the task Paused stops the handler from picking it up again, and its
            // downloader, if any, is paused.
            pauseTask(t);
            if (listener != null)
            {
                listener.onTaskFinished(t);
            }
        }

        for (int i = 0; i < getCompletedCount(); i++)
        {
            DownloadTask t = getCompletedTasks().get(i);
            if (t.key.equals(task.key) && t.storageType == task.storageType)
            {
                if (listener != null)
                {
                    listener.onTaskFinished(t);
                }
                return DownloadResult.TaskAlreadyDownloaded;
            }
        }

        // The store receives the task after startTask runs. This happens even when startTask finds
        // the slot taken and only reports onQueueFull.
        startTask(task);
        taskStore.addTask(task);
        return DownloadResult.DownloadSuccess;
    }

    /**
     * Records a file that is already downloaded. It uses the same duplicate checks as addTask,
     * then puts the task straight into the completed list as Finished, without involving the
     * listener or the handler.
     */
    public DownloadResult addFinishedTask(DownloadTask task)
    {
        for (int i = 0; i < getQueueSize(); i++)
        {
            DownloadTask t = getQueuedTasks().get(i);
            if (t.key.equals(task.key) && t.storageType == task.storageType)
            {
                return DownloadResult.TaskAlreadyExist;
            }
        }

        for (int i = 0; i < getCompletedCount(); i++)
        {
            DownloadTask t = getCompletedTasks().get(i);
            if (t.key.equals(task.key) && t.storageType == task.storageType)
            {
                return DownloadResult.TaskAlreadyDownloaded;
            }
        }

        task.state = DownloadTask.TaskState.Finished;
        taskStore.completedTasks.add(task);
        taskStore.save();
        return DownloadResult.DownloadSuccess;
    }

    /**
     * Marks the task Paused and reports zero progress, whatever progress it had. A downloader
     * registered under the task's key is paused too. A task that never started has no downloader,
     * so only its state changes. Always returns DownloadSuccess.
     */
    public DownloadResult pauseTask(DownloadTask task)
    {
        task.state = DownloadTask.TaskState.Paused;
        if (listener != null)
        {
            listener.onProgress(task, 0.0f);
        }

        Downloader downloader = downloaders.get(task.key);
        if (downloader != null)
        {
            downloader.pause();
        }
        return DownloadResult.DownloadSuccess;
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the manager, and messages are handled on that thread.
     */
    final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Starts a task only when no download is counted as running, and then only the first
            // queued task still in Waiting. Paused, Failed and Finished tasks are skipped, so they
            // need an explicit startTask.
            if (getDownloadingCount() < 1)
            {
                ArrayList<DownloadTask> queuedTasks = getQueuedTasks();
                for (int i = 0; i < queuedTasks.size(); i++)
                {
                    DownloadTask task = queuedTasks.get(i);
                    if (task.state == DownloadTask.TaskState.Waiting)
                    {
                        startTask(task);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Posts a message instead of starting a task directly. The next task is then picked only after
     * the current call or callback has returned and its state change is in place.
     */
    public void scheduleUpdate()
    {
        handler.sendEmptyMessage(0);
    }

    /**
     * Starts or resumes a task when no download is running. Otherwise it notifies onQueueFull and
     * returns Failure, leaving the task's state unchanged.
     */
    public DownloadResult startTask(DownloadTask task)
    {
        if (getDownloadingCount() < 1)
        {
            task.state = DownloadTask.TaskState.Downloading;

            if (listener != null)
            {
                listener.onProgress(task, 0.0f);
            }

            // A downloader already kept under this key is resumed rather than replaced, so a
            // paused download continues with the same object.
            Downloader downloader = downloaders.get(task.key);
            if (downloader != null)
            {
                downloader.start();
                return DownloadResult.DownloadSuccess;
            }
            else
            {
                // Each callback receives only a url, so the task is looked up in tasksByUrl. A url
                // with no entry is ignored.
                downloader = new Downloader(task.url, task.savePath, context, new Downloader.DownloaderListener()
                {

                    @Override
                    public void onPaused(String url)
                    {
                        DownloadTask task = tasksByUrl.get(url);
                        if (task == null) return;
                        task.state = DownloadTask.TaskState.Paused;
                        // Pausing frees the download slot, so the scheduled update may start the
                        // next waiting task.
                        scheduleUpdate();
                        if (listener != null)
                        {
                            listener.onProgress(task, 0.0f);
                            listener.onTaskPaused(task);
                        }
                    }

                    @Override
                    public void onDetails(String url, int totalSize, String mimeType)
                    {
                        DownloadTask task = tasksByUrl.get(url);
                        if (task == null) return;
                        // The reported size is an int while the task field is a float, so the
                        // value is widened.
                        task.totalSize = totalSize;
                        task.url = url;
                        task.fileType = mimeType;
                        if (listener != null)
                        {
                            listener.onProgress(task, 0.0f);
                            listener.onTaskDetails(task, totalSize, url, mimeType);
                        }
                    }

                    @Override
                    public void onFinished(String url)
                    {
                        DownloadTask task = tasksByUrl.get(url);
                        if (task == null) return;
                        // For a url ending in mp3, the plain string mp3 replaces the mime type
                        // that onDetails stored.
                        if (url.endsWith("mp3"))
                        {
                            task.fileType = "mp3";
                        }
                        task.state = DownloadTask.TaskState.Finished;
                        saveTask(task);

                        // If the user session's owned keys include this task's key, its error
                        // count is reset to zero.
                        for (int i = 0; i < UserSession.getInstance(context).ownedKeys.size(); i++)
                        {
                            if (UserSession.getInstance(context).ownedKeys.get(i).equals(task.key))
                            {
                                task.errorCount = 0;
                            }
                        }
                        // After the Finished state is saved, the task is deleted through the store
                        // and its downloader is dropped. A later startTask for the same key
                        // therefore builds a new Downloader. The following save and update persist
                        // the lists and start the next waiting task.
                        deleteTask(task);
                        removeDownloader(task.key);
                        taskStore.save();
                        scheduleUpdate();
                        if (listener != null)
                        {
                            listener.onTaskFinished(task);
                        }
                    }

                    @Override
                    public void onFailed(String url)
                    {
                        DownloadTask task = tasksByUrl.get(url);
                        if (task == null) return;
                        // A Failed task is skipped by the handler, so only an explicit startTask
                        // runs it again.
                        task.state = DownloadTask.TaskState.Failed;
                        scheduleUpdate();
                        if (listener != null)
                        {
                            listener.onProgress(task, 0.0f);
                            listener.onTaskFailed(task);
                        }
                    }

                    @Override
                    public void onProgress(String url, float progress)
                    {
                        DownloadTask task = tasksByUrl.get(url);
                        if (task == null) return;
                        // Progress is stored on the task as well as passed on, so later readers of
                        // the task see the last value.
                        task.progress = progress;
                        if (listener != null)
                        {
                            listener.onProgress(task, progress);
                        }
                    }
                });
                // Both maps are filled before start, so callbacks fired during start can already
                // find the task and the downloader.
                tasksByUrl.put(task.url, task);
                downloaders.put(task.key, downloader);
                downloader.start();
                return DownloadResult.DownloadSuccess;
            }
        }
        else
        {
            if (listener != null)
            {
                listener.onQueueFull();
            }
            return DownloadResult.Failure;
        }
    }

    /**
     * Forgets the downloader kept for a key. An unknown key changes nothing.
     */
    public void removeDownloader(String key)
    {
        if (downloaders == null)
        {
            return;
        }
        downloaders.remove(key);
    }


    public void saveTask(DownloadTask task)
    {
        taskStore.saveTask(task);
    }

    public void deleteTask(DownloadTask task)
    {
        taskStore.deleteTask(task);
    }

    public ArrayList<DownloadTask> getQueuedTasks()
    {
        return taskStore.getQueuedTasks();
    }

    public ArrayList<DownloadTask> getCompletedTasks()
    {
        return taskStore.getCompletedTasks();
    }

    public ArrayList<DownloadTask> getPausedTasks()
    {
        return taskStore.getPausedTasks();
    }

    public ArrayList<DownloadTask> getActiveTasks()
    {
        return taskStore.getActiveTasks();
    }

    /**
     * Counted by the store. startTask and the handler allow a new download only while this count
     * is below 1.
     */
    public int getDownloadingCount()
    {
        return taskStore.getDownloadingCount();
    }

    public int getQueueSize()
    {
        return taskStore.getQueueSize();
    }

    public int getCompletedCount()
    {
        return taskStore.getCompletedCount();
    }

    /**
     * Filled by startTask; the Downloader callbacks use it to turn the url they receive back into
     * its task.
     */
    private Map<String, DownloadTask> tasksByUrl = new HashMap<String, DownloadTask>();
    /**
     * Holds one downloader per task key, so startTask can resume it and pauseTask can pause it.
     */
    private Map<String, Downloader> downloaders = new HashMap<String, Downloader>();

    /**
     * Searches the queue first, then completed tasks, and returns the first task whose url
     * matches, or null.
     */
    public DownloadTask findTaskByUrl(String url)
    {
        for (int i = 0; i < getQueueSize(); i++)
        {
            DownloadTask t = getQueuedTasks().get(i);
            if (t.url.equals(url))
            {
                return t;
            }
        }
        for (int i = 0; i < getCompletedCount(); i++)
        {
            DownloadTask t = getCompletedTasks().get(i);
            if (t.url.equals(url))
            {
                return t;
            }
        }
        return null;
    }

    /**
     * Uses the same search order as findTaskByUrl but matches the media url. Tasks without a media
     * url are skipped.
     */
    public DownloadTask findTaskByMediaUrl(String url)
    {
        for (int i = 0; i < getQueueSize(); i++)
        {
            DownloadTask t = getQueuedTasks().get(i);
            if (t.mediaUrl != null && t.mediaUrl.equals(url))
            {
                return t;
            }
        }
        for (int i = 0; i < getCompletedCount(); i++)
        {
            DownloadTask t = getCompletedTasks().get(i);
            if (t.mediaUrl != null && url.equals(t.mediaUrl))
            {
                return t;
            }
        }
        return null;
    }

    /**
     * A single listener, which may be null. Every notification checks it first, and assigning a
     * new one replaces the previous one.
     */
    public DownloadListener listener;

    public interface DownloadListener
    {
        /**
         * Called when the progress of a task changes.
         */
        void onProgress(DownloadTask task, float pro);

        /**
         * Sent when a downloader reports the file size and mime type, after both have been copied
         * onto the task.
         */
        void onTaskDetails(DownloadTask currentTask, int fileSize, String url, String fileType);

        /**
         * Sent when a download completes. downloadNow also sends it for each task it pauses and
         * for an already completed match.
         */
        void onTaskFinished(DownloadTask currentTask);

        /**
         * Sent when startTask is refused because a download is already counted as running.
         */
        void onQueueFull();

        /**
         * Sent after the task has been marked Failed.
         */
        void onTaskFailed(DownloadTask currentTask);

        /**
         * Sent only from the downloader's pause callback. pauseTask itself does not send it.
         */
        void onTaskPaused(DownloadTask currentTask);
    }
}
