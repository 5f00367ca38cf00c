// Stand-in for the maker's net library: actions due after a delay, run by whoever ticks the holder.
package net.connection;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import org.jetbrains.annotations.NotNull;

import tools.concurrent.ThreadSafe;

@ThreadSafe
public class TimeoutsHolder {
    @NotNull
    private final PriorityQueue<Timeout> timeouts = new PriorityQueue<>();
    private long created = 0;

    /** Runs {@code action} on the first tick at least {@code ms} milliseconds from now. */
    @NotNull
    public synchronized Timeout createTimeout(int ms, @NotNull Runnable action) {
        Timeout timeout = new Timeout(System.currentTimeMillis() + ms, created++, action);
        timeouts.add(timeout);
        return timeout;
    }

    /** Runs the expired actions in the order they fell due, outside the holder's lock. */
    public void tick() {
        List<Timeout> expired = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (this) {
            while (!timeouts.isEmpty() && timeouts.peek().deadline <= now) {
                expired.add(timeouts.poll());
            }
        }
        for (Timeout timeout : expired) {
            timeout.action.run();
        }
    }

    public synchronized int size() {
        return timeouts.size();
    }

    public final class Timeout implements Comparable<Timeout> {
        private final long deadline;
        private final long order;
        @NotNull
        private final Runnable action;

        private Timeout(long deadline, long order, @NotNull Runnable action) {
            this.deadline = deadline;
            this.order = order;
            this.action = action;
        }

        /** Drops the action; false when it was already taken to run. */
        public boolean cancel() {
            synchronized (TimeoutsHolder.this) {
                return timeouts.remove(this);
            }
        }

        @Override
        public int compareTo(@NotNull Timeout other) {
            int byDeadline = Long.compare(deadline, other.deadline);
            return byDeadline != 0 ? byDeadline : Long.compare(order, other.order);
        }
    }
}
