/*
 * Keeps the download queue and the finished downloads in memory and saves both as serialized lists
 * to downloadtasks.data in the data directory. load replaces both lists from the file, and save
 * writes them back in the same order. addTask saves at once, while saveTask and deleteTask change
 * only the memory copy until save runs. The getQueued and getCompleted getters return the live
 * lists, while getPausedTasks and getActiveTasks return copies.
 */
package com.my.texttomp3.download;

import com.my.texttomp3.bl.storage.StoragePaths;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The queued (not yet downloaded) and completed tasks, saved as serialized lists in the data
 * directory.
 */
public class DownloadTaskStore
{
    public ArrayList<DownloadTask> queuedTasks = new ArrayList<DownloadTask>();
    public ArrayList<DownloadTask> completedTasks = new ArrayList<DownloadTask>();

    private String getStorePath()
    {
        return StoragePaths.getDataDir() + "downloadtasks.data";
    }

    @SuppressWarnings("unchecked")
    public synchronized void load()
    {
        // Objects are read in the order save writes them, queued list first; changing one side
        // without the other breaks the cast.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(getStorePath())))
        {
            queuedTasks = (ArrayList<DownloadTask>) in.readObject();
            completedTasks = (ArrayList<DownloadTask>) in.readObject();
        }
        catch (Exception e)
        {
            // A missing or unreadable file leaves the current lists as they were, so a fresh
            // install starts empty.
            return;
        }
        // No downloader survives a restart, so a task saved while downloading is paused.
        for (DownloadTask task : queuedTasks)
        {
            if (task.state == DownloadTask.TaskState.Downloading) task.state = DownloadTask.TaskState.Paused;
        }
    }

    public synchronized void save()
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getStorePath())))
        {
            out.writeObject(queuedTasks);
            out.writeObject(completedTasks);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void addTask(DownloadTask task)
    {
        // Duplicates are judged by DownloadTask.equals; the file is rewritten even when nothing
        // was added.
        if (!queuedTasks.contains(task)) queuedTasks.add(task);
        save();
    }

    public synchronized void saveTask(DownloadTask task)
    {
        // Not saved here; the completed entry reaches the file only at the next save or addTask.
        if (!completedTasks.contains(task)) completedTasks.add(task);
    }

    public synchronized void deleteTask(DownloadTask task)
    {
        // Changes only memory; call save to make the removal last.
        queuedTasks.remove(task);
    }

    public ArrayList<DownloadTask> getQueuedTasks()
    {
        // The live list, read without the lock; callers that iterate it while others change it
        // should use getActiveTasks.
        return queuedTasks;
    }

    public ArrayList<DownloadTask> getCompletedTasks()
    {
        return completedTasks;
    }

    /**
     * The tasks at rest on the device, i.e. the downloaded ones; the music screens look for the
     * chosen track here first.
     */
    public synchronized ArrayList<DownloadTask> getPausedTasks()
    {
        // A copy, so callers can iterate it while downloads finish.
        return new ArrayList<DownloadTask>(completedTasks);
    }

    /**
     * The tasks not downloaded yet.
     */
    public synchronized ArrayList<DownloadTask> getActiveTasks()
    {
        // A copy of the queue taken under the lock.
        return new ArrayList<DownloadTask>(queuedTasks);
    }

    public synchronized int getDownloadingCount()
    {
        int count = 0;
        for (DownloadTask task : queuedTasks)
        {
            if (task.state == DownloadTask.TaskState.Downloading) count++;
        }
        return count;
    }

    public int getQueueSize()
    {
        return queuedTasks.size();
    }

    public int getCompletedCount()
    {
        return completedTasks.size();
    }
}
