/*
 * Specialises the client queue for account-server entry. Capacity is measured by the crypt thread
 * pool's active task count, and the production queue is registered in the context under a shared
 * key for later lookup. The test variant counts active clients itself instead.
 */
package accountserver.clientQueues;

import accountserver.context.AccountServerContext;
import accountserver.context.AccountServerObj;
import accountserver.cryptPool.CryptThreadPool;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;

import system.base.Context;
import system.base.tickables.Tickables;

public abstract class ToAccountQueue extends ClientQueue implements AccountServerObj {

    /**
     * Milliseconds, compared against System.currentTimeMillis in ClientQueue. With the 200 ms drop
     * window, a released client counts against capacity for about 200–400 ms.
     */
    private static final long DEFAULT_BROADCAST_TIMEOUT = 5000;

    private static final long DEFAULT_DROP_TIMEOUT = 200;

    /**
     * Assigned by ContextImpl.init(); every ToAccountQueue is stored and looked up under that key.
     */
    private static int s_accountContextId = -1;

    /**
     * Not added to any context; tests use the returned reference directly.
     */
    @TestOnly
    public static @NotNull ToAccountQueue createTest(int maxActive, int maxQueueSize, @NotNull Tickables tickables,
                                                     long broadcastTimeout, long dropTimeout) {
        ToAccountQueue toReturn = new TestQueueInstance(maxActive, maxQueueSize, tickables, broadcastTimeout, dropTimeout);
        toReturn.init();
        return toReturn;
    }

    /**
     * Uses the default timeouts and the context's own Tickables. It registers under
     * s_accountContextId, the same key that get reads.
     */
    public static void createAndAdd(@NotNull AccountServerContext context, int maxActive, int maxQueueSize) {
        ToAccountQueue toAccountQueue = new DefaultQueueInstance(maxActive, maxQueueSize,
                                                                 context.getTickables(),
                                                                 CryptThreadPool.get(context));
        toAccountQueue.init();
        context.add(s_accountContextId, toAccountQueue);
    }

    public static @NotNull ToAccountQueue get(@NotNull Context<AccountServerObj> context) {
        return context.sure(s_accountContextId);
    }

    private static class DefaultQueueInstance extends ToAccountQueue {

        @NotNull
        private final CryptThreadPool cryptThreadPool;

        private DefaultQueueInstance(int maxActive, int maxQueueSize, @NotNull Tickables tickables, @NotNull CryptThreadPool cryptThreadPool) {
            super(maxActive, maxQueueSize, tickables);
            this.cryptThreadPool = cryptThreadPool;
        }

        /**
         * The active count comes straight from the pool, so addActiveClient and removeActiveClient
         * stay no-ops in this subclass.
         */
        @Override
        protected int getActive() {
            return cryptThreadPool.getActiveTasksCount();
        }

    }

    private static class TestQueueInstance extends ToAccountQueue {

        /**
         * Changed only by addActiveClient and removeActiveClient, and read by tick as the active
         * count.
         */
        private int count = 0;

        private TestQueueInstance(int maxActive, int maxQueueSize, @NotNull Tickables tickables,
                                  long broadcastTimeout, long dropTimeout) {
            super(maxActive, maxQueueSize, tickables, broadcastTimeout, dropTimeout);
        }

        @TestOnly
        @Override
        public void addActiveClient() {
            count++;
        }

        @TestOnly
        @Override
        public void removeActiveClient(int id) {
            // Ignores id and lowers the count by one per call. A negative count raises the free
            // slots that ClientQueue computes.
            count--;
        }

        @Override
        protected int getActive() {
            return count;
        }

    }

    /**
     * Both constructors are private, so only the two nested subclasses can extend this class.
     */
    private ToAccountQueue(int maxActive, int maxQueueSize, @NotNull Tickables tickables) {
        super(maxActive, maxQueueSize, tickables, DEFAULT_BROADCAST_TIMEOUT, DEFAULT_DROP_TIMEOUT);
    }

    private ToAccountQueue(int maxActive, int maxQueueSize, @NotNull Tickables tickables,
                           long broadcastTimeout, long dropTimeout) {
        super(maxActive, maxQueueSize, tickables, broadcastTimeout, dropTimeout);
    }

    @TestOnly
    public void addActiveClient() {
        // nothing; used for tests
    }

    @TestOnly
    public void removeActiveClient(int id) {
        // nothing; used for tests
    }

}
