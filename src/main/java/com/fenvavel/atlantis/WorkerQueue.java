package com.fenvavel.atlantis;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs tasks on one HandlerThread. While stopped, posted tasks are buffered in order and handed to
 * the handler on start. Stopping drops both buffered and already-posted tasks.
 */
public class WorkerQueue {

    private HandlerThread thread;
    private Handler handler;
    private LinkedBlockingQueue<QueuedTask> pendingTasks =
            new LinkedBlockingQueue<QueuedTask>();
    private boolean started;
    private String threadName;
    private int threadPriority;

    /**
     * Constructor.
     *
     * @param name thread name.
     * @param priority thread priority passed to the HandlerThread.
     */
    public WorkerQueue(String name, int priority) {
        super();
        this.threadName = name;
        this.threadPriority = priority;
        // Created here but only started by startThread.
        this.thread = new HandlerThread(name, priority);
    }

    /**
     * Constructor with thread priority 0.
     *
     * @param name thread name.
     */
    public WorkerQueue(String name) {
        this(name, 0);
    }

    /**
     * Queue a task to be running on the background thread. While the thread is stopped, the task
     * is kept until the thread starts.
     *
     * @param task Task to be running on the background thread.
     * @return False if the thread is started but has no handler, otherwise whether the task was queued.
     */
    public synchronized boolean post(QueueTask task) {
        if (started) {
            Handler handler = this.handler;
            if (handler == null) {
                return false;
            }
            QueuedTask queuedTask = new QueuedTask(this, task);
            return handler.post(queuedTask);
        }
        // While stopped, the task is buffered until startThread.
        return pendingTasks.add(new QueuedTask(this, task));
    }

    /**
     * @return True if the thread is stopped.
     */
    public boolean isStopped() {
        return started == false;
    }

    /**
     * Cancel all the current queued tasks.
     */
    public void cancelPending() {
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        pendingTasks.clear();
    }

    /**
     * Start or stop thread.
     *
     * @param stopThread TRUE for stop, FALSE for start.
     */
    public void setStopped(boolean stopThread) {
        if (stopThread) {
            stopThread();
        } else {
            startThread();
        }
    }

    private synchronized void startThread() {
        if (started) {
            return;
        }
        started = true;
        if (thread == null) {
            thread = new HandlerThread(threadName, threadPriority);
        }
        thread.start();
        // getLooper waits until the new thread has its looper ready.
        handler = new Handler(thread.getLooper());
        // Post all pending tasks
        for (QueuedTask queuedTask : pendingTasks) {
            queuedTask.postTo(handler);
        }
        pendingTasks.clear();
    }

    private synchronized void stopThread() {
        if (!started) {
            return;
        }
        started = false;
        // Cancel any pending tasks
        cancelPending();
        thread.quit();
        // A Thread cannot be started twice, so the next start creates a new HandlerThread.
        thread = null;
        handler = null;
    }
}
