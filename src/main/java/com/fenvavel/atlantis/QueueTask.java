/*
 * A unit of work run on a WorkerQueue's thread, which receives that queue.
 */
package com.fenvavel.atlantis;

public interface QueueTask {
    void execute(WorkerQueue queue);
}
