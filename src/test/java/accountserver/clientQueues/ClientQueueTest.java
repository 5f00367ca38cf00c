/*
 * Exercises the waiting queues in isolation. Each fake client joins with a proxy pipe that records
 * the position messages it is sent and a callback that records how it leaves, and each
 * Tickables.tick lets the queue move clients. The first test traces capacity, order, skipping of
 * closed connections and dropping. The second shows that a forced wait, and each closed entry
 * level, hold every client until lifted.
 */
package accountserver.clientQueues;

import accountServerMsgs.toClient.PositionInQueueMsg;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.interfaces.Connection;
import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import system.base.tickables.Tickables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ClientQueueTest {
    /** A connection whose isClosed answers closed, equal to itself alone; every other call does nothing. */
    @NotNull
    public static Connection connection(@NotNull AtomicBoolean closed) {
        // Methods returning int get 0 because a null from a proxy handler cannot be unboxed to a
        // primitive return and would throw; equals compares identity, so each fake is distinct.
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> method.getName().equals("isClosed") ? closed.get() : method.getName().equals("equals") ? proxy == args[0] :
                        method.getReturnType() == int.class ? 0 : method.getName().equals("toString") ? "fake" : null);
    }

    /** One waiting client: what it was sent and how it left the queue. */
    private static final class Client {
        final AtomicBoolean closed = new AtomicBoolean();
        final List<Integer> positions = new ArrayList<>();
        /**
         * Each value given to the leave callback, in order; it stays empty while the callback has
         * not run.
         */
        final List<Boolean> passed = new ArrayList<>();

        @SuppressWarnings("unchecked")
        boolean join(@NotNull ClientQueue queue) {
            QueueOutPipe<Object> out = (QueueOutPipe<Object>) Proxy.newProxyInstance(QueueOutPipe.class.getClassLoader(),
                    new Class<?>[]{QueueOutPipe.class}, (proxy, method, args) -> {
                        if (method.getName().equals("addMsgToQueue")) {
                            positions.add(((PositionInQueueMsg) args[0]).getPosition());
                        }
                        return method.getReturnType() == int.class ? 0 : null;
                    });
            // Returns what addInQueue returned, which the test uses to see a join refused after
            // drop.
            return queue.addInQueue((QueueOutPipe) out, connection(closed), passed::add);
        }
    }

    @Test
    public void passesInOrderUpToCapacityTellsPositionsAndDrops() throws Exception {
        Tickables tickables = new Tickables();
        ToAccountQueue queue = ToAccountQueue.createTest(2, 4, tickables, 0, 100000);
        Client[] clients = {new Client(), new Client(), new Client(), new Client(), new Client()};
        for (Client client : clients) {
            client.join(queue);
        }
        assertEquals("the fifth is refused", 4, queue.getQueueSize());
        clients[0].closed.set(true);
        queue.addActiveClient();
        Thread.sleep(2);
        // Trace: one active place opens, the closed first client is passed over without a
        // callback, the second gets position 0 and passes with false, and the third and fourth
        // move up to positions 1 and 2.
        tickables.tick(null);
        assertEquals("one free place, the closed client takes none", List.of(0), clients[1].positions);
        assertEquals(List.of(false), clients[1].passed);
        assertEquals(List.of(), clients[0].passed);
        assertEquals("positions of those left", List.of(1), clients[2].positions);
        assertEquals(List.of(2), clients[3].positions);

        // Freeing the active place lets only the third client through on this tick.
        queue.removeActiveClient(0);
        tickables.tick(null);
        assertEquals(List.of(false), clients[2].passed);
        assertEquals("a passed client counts until the drop window ends", List.of(), clients[3].passed);

        queue.drop();
        // After drop the queue refuses a new join, and the next tick lets the fourth client out
        // with true rather than the false the others got.
        assertFalse(clients[4].join(queue));
        tickables.tick(null);
        assertEquals(List.of(true), clients[3].passed);
    }

    @Test
    public void forceWaitAndShardLocksHoldEveryone() {
        Tickables tickables = new Tickables();
        ToAccountQueue accountQueue = ToAccountQueue.createTest(5, 5, tickables, 100000, 100000);
        Client waiting = new Client();
        waiting.join(accountQueue);
        // While forced to wait a tick passes nobody; after restoreNormal the next tick releases
        // the client with false.
        accountQueue.forceWait();
        tickables.tick(null);
        assertEquals(List.of(), waiting.passed);
        accountQueue.restoreNormal();
        tickables.tick(null);
        assertEquals(List.of(false), waiting.passed);

        ToShardQueue shardQueue = ToShardQueue.create(5, 5, tickables, 100000, 100000);
        Client client = new Client();
        client.join(shardQueue);
        // Entry is closed at two levels; reopening level 1 alone still holds the client, and only
        // opening level 2 as well lets it pass.
        shardQueue.closeEnter(1);
        shardQueue.closeEnter(2);
        shardQueue.openEnter(1);
        tickables.tick(null);
        assertEquals("another level still locks", List.of(), client.passed);
        shardQueue.openEnter(2);
        tickables.tick(null);
        assertEquals(List.of(false), client.passed);
    }
}
