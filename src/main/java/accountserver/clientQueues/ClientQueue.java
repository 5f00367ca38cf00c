/*
 * Holds waiting client connections in FIFO order and releases them as capacity frees up; a shared
 * Tickables registry drives this by calling tick. addInQueue enqueues a client and suspends its
 * connection timeout. Each tick computes free slots from the subclass getActive plus recently
 * released clients, then releases that many open connections. Each released client gets a
 * position-0 message and its callback, and waiting clients are sent their place at intervals.
 * After drop, the next tick releases everyone still waiting and unregisters the queue.
 */
package accountserver.clientQueues;

import accountServerMsgs.toClient.PositionInQueueMsg;

import ioBase.CppOutSerializable;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.interfaces.Connection;
import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;

import system.base.Context;
import system.base.context.Global;
import system.base.tickables.Tickable;
import system.base.tickables.Tickables;

public abstract class ClientQueue implements Tickable {

    private static class ClientInfo {

        @NotNull
        private final Connection connection;

        @NotNull
        private final QueueOutPipe<CppOutSerializable> outPipe;

        @NotNull
        private final QueuePassedCallback callback;

        public ClientInfo(@NotNull Connection connection, @NotNull QueueOutPipe<CppOutSerializable> outPipe, @NotNull QueuePassedCallback callback) {
            this.connection = connection;
            this.outPipe = outPipe;
            this.callback = callback;
        }

    }

    /**
     * Invoked once when a client leaves the queue. isDropped is true when it left because the
     * queue was dropped rather than because a slot opened.
     */
    public interface QueuePassedCallback {

        void execute(boolean isDropped);

    }

    @NotNull
    private final Tickables tickables;

    @NotNull
    private final ConcurrentLinkedQueue<ClientInfo> queue = new ConcurrentLinkedQueue<>();

    private final int maxActive;

    private final int maxQueueSize;

    private final long broadcastTimeout;

    private final long dropTimeout;

    private long lastPositionBroadcast = System.currentTimeMillis();

    private long lastPassedDrop = System.currentTimeMillis();

    /**
     * Clients released in the previous and current drop windows. Both count against maxActive, so
     * a released client keeps its slot for one to two dropTimeout periods.
     */
    private int passedOld = 0;

    private int passedNew = 0;

    private volatile boolean isDroped = false;

    private volatile boolean forceWait = false;

    protected ClientQueue(int maxActive, int maxQueueSize, @NotNull Tickables tickables,
                          long broadcastTimeout, long dropTimeout) {
        this.maxActive = maxActive;
        this.tickables = tickables;
        // At least 1, so a zero or negative size still admits one waiting client.
        this.maxQueueSize = Math.max(maxQueueSize, 1);
        this.broadcastTimeout = broadcastTimeout;
        this.dropTimeout = dropTimeout;
    }

    @Override
    public void tick(@NotNull Context<Global> context) {
        long now = System.currentTimeMillis();
        int available = getAvailable(now);
        // Read once, so a drop during this tick is handled whole by the next one.
        boolean dropped = isDroped;
        if (!forceWait) {
            ClientInfo clientInfo = queue.peek();
            while ((available > 0 || dropped) && clientInfo != null) {
                // A closed connection is discarded without using a slot or calling its callback.
                if (!clientInfo.connection.isClosed()) {
                    clientInfo.connection.restoreTimeout();
                    sendPositionInQueue(clientInfo.outPipe, 0);
                    clientInfo.callback.execute(dropped);
                    passedNew++;
                    available--;
                }
                queue.poll();
                clientInfo = queue.peek();
            }
        }
        if (dropped) {
            tickables.remove(this);
        }
        broadcastPositionInQueue(now);
    }

    public boolean addInQueue(@NotNull QueueOutPipe<CppOutSerializable> out, @NotNull Connection connection, @NotNull QueuePassedCallback callback) {
        // Rejects the client once the queue is dropped or full. The timeout is cancelled only when
        // the client is accepted, and tick restores it when the client is released.
        if (!isDroped && queue.size() < maxQueueSize) {
            connection.cancelTimeout();
            queue.offer(new ClientInfo(connection, out, callback));
            return true;
        }
        return false;
    }

    public void drop() {
        isDroped = true;
    }

    @TestOnly
    public final void forceWait() {
        forceWait = true;
    }

    @TestOnly
    public int getQueueSize() {
        return queue.size();
    }

    @TestOnly
    public void restoreNormal() {
        forceWait = false;
    }

    /**
     * Registration happens here rather than in the constructor, so tick cannot reach a subclass
     * getActive before the subclass fields are set.
     */
    protected void init() {
        tickables.add(this);
    }

    protected abstract int getActive();

    private void broadcastPositionInQueue(long now) {
        // Positions are 1-based and counted only over open connections. A closed entry ahead is
        // removed and does not shift the others; position 0 is sent only on release.
        if (lastPositionBroadcast + broadcastTimeout < now) {
            lastPositionBroadcast = now;
            Iterator<ClientInfo> iter = queue.iterator();
            int pos = 1;
            while (iter.hasNext()) {
                ClientInfo info = iter.next();
                if (!info.connection.isClosed()) {
                    sendPositionInQueue(info.outPipe, pos++);
                } else {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Example: maxActive 10, getActive 4, passedOld 3 and passedNew 1 give 2 free slots. When the
     * window rolls, passedOld becomes 1 and passedNew 0, giving 5.
     */
    private int getAvailable(long now) {
        if (lastPassedDrop + dropTimeout < now) {
            lastPassedDrop = now;
            passedOld = passedNew;
            passedNew = 0;
        }
        int freeSpace = maxActive - (getActive() + passedOld + passedNew);
        return freeSpace > 0 ? freeSpace : 0;
    }

    private void sendPositionInQueue(@NotNull QueueOutPipe<CppOutSerializable> out, int position) {
        out.addMsgToQueue(new PositionInQueueMsg(position));
        out.flushAndSend();
    }

}
