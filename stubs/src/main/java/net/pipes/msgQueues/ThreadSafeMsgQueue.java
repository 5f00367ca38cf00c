// Stand-in for the maker's net library: the queue of messages waiting in an out pipe.
package net.pipes.msgQueues;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tools.concurrent.ThreadSafe;

@ThreadSafe
public class ThreadSafeMsgQueue<T> {
    @NotNull
    private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();

    public void add(@NotNull T msg) {
        queue.add(msg);
    }

    @Nullable
    public T poll() {
        return queue.poll();
    }

    public int size() {
        return queue.size();
    }
}
