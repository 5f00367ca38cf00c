/*
 * Tracks the front-end servers connected to the account server, grouped by shard name, and keeps
 * one outgoing queue per shard. add registers a front-end and creates its shard's queue the first
 * time that shard name is seen, and remove forgets the front-end. Once recountTimeout has passed,
 * tick calls updateArray, which drops closed connections, groups the rest by shard, builds one
 * ShardInfo per shard, drops the queues of shards left with no front-end, and publishes the new
 * map in one step. Most methods lock the instance, but getShards reads the published map without
 * the lock.
 */
package accountserver.shard;

import accountServerMsgs.ShardInfo;

import accountShardCommons.FactionCount;
import accountShardCommons.FrontEndInfo;

import accountserver.clientQueues.ToShardQueue;
import accountserver.context.AccountServerContext;
import accountserver.context.AccountServerObj;

import asserts.Verify;

import gnu.trove.THashMap;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TObjectObjectProcedure;
import gnu.trove.TObjectProcedure;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.interfaces.Connection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import system.base.Context;
import system.base.context.Global;
import system.base.tickables.Tickable;
import system.base.tickables.Tickables;

import tools.commons.Holder;
import tools.concurrent.ThreadSafe;
import tools.containers.hashMaps.HashMapCreator;
import tools.containers.hashMaps.MultiHashMap;

public class ShardsHolder implements Tickable, AccountServerObj {
    /**
     * Context slot that createAndAdd stores the instance under and get reads it back from.
     */
    private static int s_accountContextId = -1;

    @NotNull
    public static ShardsHolder get(@NotNull AccountServerContext context) {
        return context.sure(s_accountContextId);
    }

    @NotNull
    private static final Logger log = Logger.getLogger(ShardsHolder.class);
    /**
     * Milliseconds that must pass between two recounts in tick.
     */
    private final long                          recountTimeout;
    /**
     * Set at construction, so the first recount comes no earlier than recountTimeout after the
     * holder is created.
     */
    private       long                          lastRecount    = System.currentTimeMillis();
    @NotNull
    private final THashMap<Connection, FrontEndInfo>                        serverMap      = new THashMap<>();
    @NotNull
    private final THashMap<String, ToShardQueue>                             queuesToShards = new THashMap<>();
    @NotNull
    private final AtomicReference<THashMap<String, ShardInfo>> shards         = new AtomicReference<>(new THashMap<>());
    /**
     * Multiplies a shard's max users to give the second size passed to ToShardQueue.create: factor
     * 1.5 and 200 users give 300, and the int cast truncates any fraction.
     */
    private final double                        shardQueueFactor;
    @NotNull
    private final Tickables tickables;
    /**
     * Passed unchanged into every ShardInfo built in chooseFrontEnd.
     */
    private final int maxHidden;

    private ShardsHolder(@NotNull AccountServerContext context, long recountTimeout, double shardQueueFactor, int maxHidden) {
        this.recountTimeout = recountTimeout;
        this.shardQueueFactor = shardQueueFactor;
        this.maxHidden = maxHidden;
        this.tickables = context.getTickables();
    }

    /**
     * Registers the holder both for ticking and in the context; get only works after this has run.
     */
    public static void createAndAdd(@NotNull AccountServerContext context, long recountTimeout, double shardQueueFactor, int maxHidden) {
        ShardsHolder shardsHolder = new ShardsHolder(context, recountTimeout, shardQueueFactor, maxHidden);
        context.getTickables().add(shardsHolder);
        context.add(s_accountContextId, shardsHolder);
    }

    public synchronized void tick(@NotNull Context<Global> context) {
        long now = System.currentTimeMillis();
        // The comparison is strict: with lastRecount 1000 and a timeout of 5000, a recount runs
        // only once now passes 6000.
        if (lastRecount + recountTimeout < now) {
            lastRecount = now;
            updateArray();
        }
    }

    @NotNull
    @ThreadSafe
    public synchronized ToShardQueue add(@NotNull Connection connection, @NotNull FrontEndInfo serverInfo) {
        log.info("adding front-end " + connection.getID() + " : (" + serverInfo.getShardName() + " (" +
                serverInfo.getHost() + "), " + serverInfo.getRealIP() + ':' +
                serverInfo.getPort() + ')');
        serverMap.put(connection, serverInfo);
        String shardName = serverInfo.getShardName();
        ToShardQueue queue = queuesToShards.get(shardName);
        // The queue is built once per shard name from the first front-end's max users; later
        // front-ends of the same shard reuse it, even if they report a different limit.
        if (queue == null) {
            int maxUsers = serverInfo.getMaxUsersOnShard();
            queue = ToShardQueue.create(maxUsers, (int) (shardQueueFactor * maxUsers), tickables);
            queuesToShards.put(shardName, queue);
        }
        return queue;
    }

    @NotNull
    public synchronized String getFullInfo() {
        final StringBuilder toReturn = new StringBuilder();
        serverMap.forEachEntry(new TObjectObjectProcedure<Connection, FrontEndInfo>() {
            public boolean execute(@NotNull Connection connection, @NotNull FrontEndInfo frontEndInfo) {
                toReturn.append(connection.getID()).append(" - ").append(frontEndInfo.toString()).append('\n');
                return true;
            }
        });

        return toReturn.toString();
    }

    @ThreadSafe
    public synchronized int getMaxUsersOnShard(@NotNull final String shardName) {
        final Holder<Integer> maxUsers = new Holder<>();
        // Returning false stops at the first matching front-end, so when a shard has several
        // front-ends, the value returned depends on the map's iteration order.
        serverMap.forEachEntry(new TObjectObjectProcedure<Connection, FrontEndInfo>() {
            public boolean execute(@NotNull Connection conn, @NotNull FrontEndInfo frontEnd) {
                if (frontEnd.getShardName().equals(shardName)) {
                    maxUsers.put(frontEnd.getMaxUsersOnShard());
                    return false;
                }
                return true;
            }
        });

        Integer value = maxUsers.get();
        if (value == null) {
            // -1 means no registered front-end has this shard name.
            return -1;
        }

        return value;
    }

    @SuppressWarnings({"unchecked"})
    @Nullable
    public synchronized ToShardQueue getQueue(@NotNull String shardName) {
        return queuesToShards.get(shardName);
    }

    @SuppressWarnings({"unchecked"})
    @Nullable
    @TestOnly
    public synchronized ToShardQueue getQueueToShard(@NotNull String shardName) {
        return queuesToShards.get(shardName);
    }

    @NotNull
    @ThreadSafe
    public THashMap<String, ShardInfo> getShards() {
        // The map returned is the published snapshot itself, shared by every caller until the next
        // recount swaps in a new one.
        return shards.get();
    }

    @Nullable
    @ThreadSafe
    public synchronized FrontEndInfo getStaticInfo(final int connectionId) {
        final Holder<FrontEndInfo> holder = new Holder<>();
        // The map is keyed by Connection objects, so finding a front-end by numeric id needs a
        // linear scan.
        serverMap.forEachKey(new TObjectProcedure<Connection>() {
            public boolean execute(@Nullable Connection connection) {
                if (connection != null && connection.getID() == connectionId) {
                    holder.put(serverMap.get(connection));
                    return false;
                }
                return true;
            }
        });

        FrontEndInfo info = holder.get();
        if (info == null) {
            return null;
        }

        // returns a copy rather than the instance stored in serverMap
        return new FrontEndInfo(info.getHost(), info.getPort(), info.getShardName(),
                info.getShardComment(), info.getMaxUsersOnShard(), info.getRealmMode());
    }

    @ThreadSafe
    public synchronized void remove(@NotNull Connection connection) {
        log.info("removing front-end " + connection.getID());
        serverMap.remove(connection);
    }

    @ThreadSafe
    public synchronized boolean setMaxUsersOnShard(@NotNull final String shardName, final int maxUsers) {
        final Holder<Boolean> shardFound = new Holder<>(false);
        // Unlike getMaxUsersOnShard, this visits every entry, so all front-ends of the shard get
        // the new limit; the shard's existing queue is not resized.
        serverMap.forEachEntry(new TObjectObjectProcedure<Connection, FrontEndInfo>() {
            public boolean execute(@NotNull Connection conn, @NotNull FrontEndInfo frontEnd) {
                if (frontEnd.getShardName().equals(shardName)) {
                    frontEnd.setMaxUsersOnShard(maxUsers);
                    shardFound.put(true);
                }
                return true;
            }
        });

        Boolean isShardFound = shardFound.get();
        if (isShardFound == null) {
            Verify.fail("Cannot determine whether shard found or not (should be true/false; but null)");
            return false;
        }
        return isShardFound;
    }

    @NotNull
    private ShardInfo chooseFrontEnd(@NotNull Set<FrontEndInfo> infoSet) {
        // returns a shard with minimal number of users
        FrontEndInfo chosen = null;
        int userNumSumm = 0;
        final TIntIntHashMap factionIds2counts = new TIntIntHashMap();
        for (FrontEndInfo info: infoSet) {
            int userNumber = info.getUserNumber();

            if (chosen == null || chosen.getUserNumber() > userNumber) {
                chosen = info;
            }

            userNumSumm += userNumber;

            rememberFactionCounts( factionIds2counts, info );
        }

        if (chosen != null) {
            // Every front-end in serverMap came through add, which created its shard's queue, and
            // updateArray only drops queues of shards with no front-end, so a queue is present
            // here.
            ToShardQueue queue = queuesToShards.get(chosen.getShardName());
            queue.setActive(userNumSumm);
            return ShardInfo.createShardInfo(chosen, userNumSumm, factionIds2counts, maxHidden);
        }

        // Reached only when the set is empty, since any element sets chosen.
        Verify.fail("error iterating shard name -> front-end info multi map, empty value set");

        return ShardInfo.DEFAULT_SHARD_INFO;
    }

    private void rememberFactionCounts( @NotNull TIntIntHashMap factionIds2counts, @NotNull FrontEndInfo info ) {
        FactionCount[] factionCounts = info.getFactionCounts();
        for ( int i = 0; i < factionCounts.length; i++ ) {
            int count = factionCounts[i].getCount();
            // Adds count to the faction's running total, or inserts count if the faction is new;
            // counts of 4 and 6 for the same faction id give 10.
            factionIds2counts.adjustOrPutValue( factionCounts[i].getFactionResourceId(), count, count );
        }
    }

    private void updateArray() {
        final MultiHashMap<String, FrontEndInfo, ? extends Set<FrontEndInfo>> shardName2FrontEnd = HashMapCreator.createGrove();
        // Closed connections are removed first, so they neither count toward shard totals nor keep
        // their shard's queue alive.
        serverMap.retainEntries(new TObjectObjectProcedure<Connection, FrontEndInfo>() {
            public boolean execute(@NotNull Connection conn, @NotNull FrontEndInfo info) {
                return !conn.isClosed();
            }
        });

        serverMap.forEachValue(new TObjectProcedure<FrontEndInfo>() {
            public boolean execute(@NotNull FrontEndInfo info) {
                shardName2FrontEnd.put(info.getShardName(), info);
                return true;
            }
        });

        THashMap<String, ShardInfo> infos = new THashMap<>();

        for (String key : shardName2FrontEnd.keys()) {
            ShardInfo value = chooseFrontEnd(shardName2FrontEnd.getValues(key));
            infos.put(key, value);
        }

        // A shard with no live front-end gets its queue dropped and removed; a later add for that
        // shard name builds a new queue.
        queuesToShards.retainEntries(new TObjectObjectProcedure<String, ToShardQueue>() {
            public boolean execute(@NotNull String shardName, @NotNull ToShardQueue queue) {
                if (infos.containsKey(shardName)) {
                    return true;
                } else {
                    queue.drop();
                    return false;
                }
            }
        });

        // Published last, after the queues have been pruned, so readers never see a shard whose
        // queue is already gone.
        shards.set(infos);
    }
}
