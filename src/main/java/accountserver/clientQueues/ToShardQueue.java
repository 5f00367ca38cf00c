/*
 * A client queue whose active count is pushed in from outside through setActive, and whose entry
 * can be closed by independent bit flags. The factories build it and call init so that it starts
 * ticking.
 */
package accountserver.clientQueues;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

import system.base.tickables.Tickables;

public class ToShardQueue extends ClientQueue {

    private static final long DEFAULT_BROADCAST_TIMEOUT = 5000;

    /**
     * By default, released clients count against capacity for 10–20 s, far longer than the account
     * queue's window.
     */
    private static final long DEFAULT_DROP_TIMEOUT = 10000;

    @NotNull
    private final AtomicInteger activeClientsCount = new AtomicInteger();

    @NotNull
    private final AtomicInteger lock = new AtomicInteger(0);

    public static @NotNull ToShardQueue create(int maxActive, int maxQueueSize, @NotNull Tickables tickables,
                                               long broadcastTimeout, long dropTimeout) {
        ToShardQueue toReturn = new ToShardQueue(maxActive, maxQueueSize, tickables, broadcastTimeout, dropTimeout);
        toReturn.init();
        return toReturn;
    }

    public static @NotNull ToShardQueue create(int maxActive, int maxQueueSize, @NotNull Tickables tickables) {
        ToShardQueue toReturn = new ToShardQueue(maxActive, maxQueueSize, tickables);
        toReturn.init();
        return toReturn;
    }

    private ToShardQueue(int maxActive, int maxQueueSize, @NotNull Tickables tickables) {
        super(maxActive, maxQueueSize, tickables, DEFAULT_BROADCAST_TIMEOUT, DEFAULT_DROP_TIMEOUT);
    }

    private ToShardQueue(int maxActive, int maxQueueSize, @NotNull Tickables tickables,
                         long broadcastTimeout, long dropTimeout) {
        super(maxActive, maxQueueSize, tickables, broadcastTimeout, dropTimeout);
    }

    /**
     * Sets the given bits with a compare-and-set retry loop, so concurrent callers never lose each
     * other's flags. Flags are independent: closing 1 and 2 and then opening 1 leaves entry
     * closed.
     */
    public void closeEnter(int levelFlag) {
        int value;
        do {
            value = lock.get();
        } while (!lock.compareAndSet(value, value | levelFlag));
    }

    public void openEnter(int levelFlag) {
        int value;
        do {
            value = lock.get();
        } while (!lock.compareAndSet(value, value & ~levelFlag));
    }

    /**
     * Replaces the count rather than adding to it; the next tick uses the new value.
     */
    public void setActive(int active) {
        activeClientsCount.set(active);
    }

    /**
     * A dropped queue still releases everyone, because the drop path ignores available.
     */
    @Override
    protected int getActive() {
        // while any level flag is set, report the queue as full so nobody passes
        return lock.get() == 0 ? activeClientsCount.get() : 1000000;
    }

}
