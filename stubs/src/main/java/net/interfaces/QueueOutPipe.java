// Stand-in for the maker's net library: queues outgoing messages and sends them on demand.
package net.interfaces;

import org.jetbrains.annotations.NotNull;

import tools.concurrent.ThreadSafe;

@ThreadSafe
public interface QueueOutPipe<T> {
    void addMsgToQueue(@NotNull T msg);

    /** Writes every queued message, each as its own frame. */
    void flushAndSend();

    int getQueueSize();
}
