/*
 * Tests the holder of in-game clients directly, registering fake front ends under negative ids
 * with recording pipes and approving sessions through checkAndAddClient. The first test shows that
 * conflicts, client losses and front-end losses affect only the front end that owns the user. The
 * second races two approvals of one user to show that at most one succeeds.
 */
package accountserver.listeners;

import accountShardCommons.LoginResult;

import accountserver.TestServer;

import ioBase.CppOutSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import replicationAnnotations.AccessLevel;

import static accountserver.listeners.FrontEnds.*;
import static org.junit.Assert.*;

public class ConnectedClientsHolderTest {
    /**
     * Records each message sent to a front end so the test can count kicks; flushing does nothing
     * and the queue size is always 0.
     */
    private static final class Pipe implements QueueOutPipe<CppOutSerializable> {
        final List<CppOutSerializable> sent = new ArrayList<>();

        @Override
        public void addMsgToQueue(@NotNull CppOutSerializable msg) {
            sent.add(msg);
        }

        @Override
        public void flushAndSend() {
        }

        @Override
        public int getQueueSize() {
            return 0;
        }
    }

    private static LoginResult add(ConnectedClientsHolder holder, int id, String sessionId) {
        return holder.checkAndAddClient(id, sessionId).getResult();
    }

    @Test
    public void conflictsAndLossesTouchOnlyTheOwner() throws Exception {
        ConnectedClientsHolder holder = ConnectedClientsHolder.get(TestServer.context());
        String user = account(AccessLevel.User);
        String other = account(AccessLevel.User);
        Pipe first = new Pipe();
        holder.shardConnected(-101, first);
        holder.shardConnected(-102, new Pipe());

        String sessionId = session(user);
        assertEquals(LoginResult.LOGINSUCCESS, add(holder, -101, sessionId));
        assertEquals("a session approves once", LoginResult.WRONGAUTHINFO, add(holder, -101, sessionId));
        // A fresh session for the same user on the second front end is refused, sends exactly one
        // message to the first front end's pipe and frees the user, so the retry succeeds.
        assertEquals(LoginResult.OTHERCLIENTINGAME, add(holder, -102, session(user)));
        assertEquals(1, first.sent.size());
        assertFalse("the conflict frees the user", holder.hasClient(user));
        assertEquals(LoginResult.LOGINSUCCESS, add(holder, -102, session(user)));

        // The user now belongs to -102, so a loss reported by -101 is ignored and only the loss
        // from -102 removes it.
        holder.clientLost(-101, user);
        assertEquals("a loss from another front-end", Integer.valueOf(-102), holder.getClientConnectionId(user));
        holder.clientLost(-102, user);
        assertFalse(holder.hasClient(user));

        assertEquals(LoginResult.LOGINSUCCESS, add(holder, -101, session(user)));
        assertEquals(LoginResult.LOGINSUCCESS, add(holder, -102, session(other)));
        // Losing front end -101 removes only its own user.
        holder.shardLost(-101);
        assertFalse(holder.hasClient(user));
        assertTrue(holder.hasClient(other));
        // -101 is approved again without shardConnected, so it has no pipe; the conflict from -102
        // still refuses the user, but nothing more reaches the old pipe.
        assertEquals(LoginResult.LOGINSUCCESS, add(holder, -101, session(user)));
        assertEquals("the lost front-end is not kicked", LoginResult.OTHERCLIENTINGAME, add(holder, -102, session(user)));
        assertEquals(1, first.sent.size());
        holder.shardLost(-102);
    }

    @Test
    public void approvalsOfOneUserAtOnceLetItInOnce() throws Exception {
        ConnectedClientsHolder holder = ConnectedClientsHolder.get(TestServer.context());
        String user = account(AccessLevel.User);
        // Two threads match the two barrier parties; with fewer the barrier would wait forever.
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            for (int round = 0; round < 3000; round++) {
                // Each round both threads meet at the barrier before approving with their own
                // sessions, so the two calls overlap as closely as possible; losing both front
                // ends afterwards resets the user for the next round.
                CyclicBarrier together = new CyclicBarrier(2);
                List<Future<LoginResult>> results = new ArrayList<>();
                for (int id = -201; id >= -202; id--) {
                    int shardId = id;
                    String sessionId = session(user);
                    results.add(threads.submit(() -> {
                        together.await();
                        return add(holder, shardId, sessionId);
                    }));
                }
                assertFalse("round " + round, results.get(0).get() == LoginResult.LOGINSUCCESS
                        && results.get(1).get() == LoginResult.LOGINSUCCESS);
                holder.shardLost(-201);
                holder.shardLost(-202);
            }
        } finally {
            // shutdownNow interrupts a thread still blocked at the barrier if a round fails early.
            threads.shutdownNow();
        }
    }
}
