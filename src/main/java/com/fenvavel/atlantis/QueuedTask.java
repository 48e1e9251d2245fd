/*
 * Adapts a QueueTask into a Runnable that WorkerQueue posts to its Handler; it is posted, never
 * started as a thread. When run, it executes the task only if the queue is still reachable and
 * started, so tasks left behind by a stop do nothing.
 */
package com.fenvavel.atlantis;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class QueuedTask extends Thread {
    /**
     * Weak, so a posted task does not by itself keep its queue alive.
     */
    private WeakReference<WorkerQueue> queueRef;
    private QueueTask task;

    protected QueuedTask(WorkerQueue queue, QueueTask task) {
        super();
        queueRef = new WeakReference<WorkerQueue>(queue);
        this.task = task;
    }

    @Override
    public void run() {
        WorkerQueue queue = queueRef.get();
        if (queue != null && queue.isStopped() == false) {
            task.execute(queue);
        }
    }

    protected void postTo(Handler handler) {
        handler.post(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QueuedTask queuedTask = (QueuedTask) o;
        return task.equals(queuedTask.task);
    }
}
