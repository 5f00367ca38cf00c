package accountserver.shard;

import accountServerMsgs.ShardInfo;

import org.junit.Test;

import standin.Shard;

import static accountserver.TestServer.uniqueName;
import static accountserver.listeners.FrontEnds.*;
import static org.junit.Assert.*;

public class ShardsHolderTest {
    @Test
    public void recountChoosesLeastLoadedAndSumsLiveFrontEnds() throws Exception {
        String name = uniqueName("sh");
        // Three front-ends under one shard name, each with its own port and user limit.
        try (Shard busy = shard(name, 7001, 50); Shard idle = shard(name, 7002, 40); Shard mid = shard(name, 7003, 30)) {
            busy.command("users 5");
            idle.command("stats 2 7:1 9:1");
            // Population 5 + 2 + 4 = 11. Faction 7 counts 1 + 3 = 4 and faction 9 counts 1. The
            // idle front-end, with 2 users, is the least loaded.
            mid.command("stats 4 7:3");
            // The shard is null until the server has handled the registrations.
            await(() -> shards().getShards().get(name) != null && shards().getShards().get(name).getPopulation() == 11);
            ShardInfo info = shards().getShards().get(name);
            assertEquals(7002, info.getPort());
            assertEquals(40, info.getMaxUsersOnShard());
            assertArrayEquals(new int[]{7, 9}, info.getFactionIds());
            assertArrayEquals(new int[]{4, 1}, info.getFactionCounts());

            idle.close();
            // Without idle: 5 + 4 = 9 users, mid is now least loaded, and only faction 7 with 3 is
            // left.
            await(() -> shards().getShards().get(name).getPopulation() == 9);
            info = shards().getShards().get(name);
            assertEquals(7003, info.getPort());
            assertArrayEquals(new int[]{7}, info.getFactionIds());
            assertArrayEquals(new int[]{3}, info.getFactionCounts());
        }
    }
}
