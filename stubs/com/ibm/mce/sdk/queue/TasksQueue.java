// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.queue;

/**
 * Stand-in for the MCE SDK's task queue: first in, first out; the head is the oldest task.
 */
public interface TasksQueue {

    void offer(String task, String extra);

    Task peek();

    Task poll();

    void remove();

    void removeAll();

    int elementCount();
}
