package accountserver.listeners;

import accountServerMsgs.ShardInfo;
import accountServerMsgs.toClient.HostPortMsg;
import accountServerMsgs.toClient.ShardNotFoundMsg;

import accountShardCommons.ApproveSessionResult;
import accountShardCommons.KickClientFromShard;
import accountShardCommons.LockChangedResponse;
import accountShardCommons.LoginResult;
import accountShardCommons.access.ResponseSetCurrentAccessLevel;
import accountShardCommons.idRequesting.ServersIDMsg;
import accountShardCommons.info.ResponseGetAccountInfo;

import accountserver.TestServer;
import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.accountdb.dataset.CollectionEdition;
import accountserver.api.CollectionEditionAPIImpl;

import api.account.AccountDetailsEx;

import java.util.Map;

import net.NetVersion;
import net.version.VersionCheckedMsg;

import org.junit.Test;

import replicationAnnotations.AccessLevel;

import standin.GameClient;
import standin.Shard;

import static accountserver.listeners.FrontEnds.*;
import static org.junit.Assert.*;

public class ApproveListenerTest {
    /**
     * Reloads the account by login through the read database context, so checks see what the
     * server persisted.
     */
    private static AccountDataSet load(String login) throws Exception {
        return TestServer.context().getDbContextRead().getAccountManager().loadDataSet(login);
    }

    private static ConnectedClientsHolder clients() throws Exception {
        return ConnectedClientsHolder.get(TestServer.context());
    }

    private static ApproveSessionResult approve(Shard shard, String sessionId, LoginResult expected) throws Exception {
        shard.command("approve " + sessionId + " 127.0.0.6");
        ApproveSessionResult result = expect(shard, ApproveSessionResult.class);
        assertEquals(expected, result.getResult());
        return result;
    }

    @Test
    public void connectedShardIsListedAndChosen() throws Exception {
        String name = TestServer.uniqueName("sh");
        // Here the shard is built directly on the approve port, and its first expected reply is
        // the version check, which must match the front-end protocol version.
        try (Shard shard = new Shard(TestServer.HOST, TestServer.port("approve"), name, SHARD_HOST, 7001, 50);
             GameClient client = client()) {
            VersionCheckedMsg checked = expect(shard, VersionCheckedMsg.class);
            assertTrue(checked.isGoodVersion());
            assertEquals(NetVersion.frontEndAccountServer(), checked.getVersion());
            await(() -> shards().getShards().containsKey(name));
            login(client, account(AccessLevel.User));
            ShardInfo info = listed(client, name);
            // The listing carries the announced host and port and the maximum of 50 users the
            // shard connected with.
            assertEquals(SHARD_HOST + ":7001 50", info.getHost() + ':' + info.getPort() + ' ' + info.getMaxUsersOnShard());
            client.chooseShard(name);
            // Choosing the listed shard is answered with the same host and port.
            HostPortMsg hostPort = (HostPortMsg) client.shardAnswer();
            assertEquals(SHARD_HOST + ":7001", hostPort.getHost() + ':' + hostPort.getPort());
        }
    }

    @Test
    public void approveGivesLevelsAndEditionsThenRefusesSecondAndUnknown() throws Exception {
        String name = TestServer.uniqueName("sh");
        String user = account(AccessLevel.Developer);
        // Base level Developer with current level Master, so the approval result can tell the two
        // apart.
        TestServer.context().getAccountApi().setCurrentAccessLevel(user, AccessLevel.Master);
        CollectionEdition edition = new CollectionEdition();
        // Casting nanoTime to int and masking with 0x3fffffff keeps the low 30 bits, giving a
        // non-negative id below 2^30 that varies between runs.
        edition.setResourceId((int) System.nanoTime() & 0x3fffffff);
        edition.setInfo("test");
        TestServer.context().getDbContext().getCollectionEditionManager().saveDataSet(edition);
        new CollectionEditionAPIImpl(TestServer.context()).addEditionToAccount(edition.getResourceId(), user);
        // Two front ends announce the same shard name on ports 7001 and 7002; holder admits the
        // user first, then other tries the same user.
        try (Shard holder = shard(name, 7001, 50); Shard other = shard(name, 7002, 50)) {
            await(() -> shards().getShards().containsKey(name));
            long before = System.currentTimeMillis();
            ApproveSessionResult result = approve(holder, enter(user, name), LoginResult.LOGINSUCCESS);
            assertEquals(user, result.getLogin());
            assertEquals(AccessLevel.Developer, result.getAccessLevel());
            assertEquals(AccessLevel.Master, result.getCurrentAccessLevel());
            assertArrayEquals(new int[]{edition.getResourceId()}, result.getCollectionEditionResIds());
            AccountDataSet account = load(user);
            // Approval stores the shard name, the reported IP and an enter time no earlier than
            // just before the call.
            assertEquals(name + " 127.0.0.6", account.getLastShardName() + ' ' + account.getLastIp());
            assertTrue(account.getLastShardEnter() >= before);

            // A second approval of the same user on the other front end is refused and makes the
            // holding one receive a kick for that user; an unknown session is refused as bad auth.
            approve(other, enter(user, name), LoginResult.OTHERCLIENTINGAME);
            assertEquals(user, expect(holder, KickClientFromShard.class).getUserName());
            approve(other, "no-such-session", LoginResult.WRONGAUTHINFO);
        }
    }

    @Test
    public void fullShardRefusesOnlyUsers() throws Exception {
        String name = TestServer.uniqueName("sh");
        try (Shard shard = shard(name, 7001, 2)) {
            // The shard reports 2 users against its maximum of 2, so it is full once the registry
            // shows that population.
            shard.command("users 2");
            await(() -> shards().getShards().get(name) != null && shards().getShards().get(name).getPopulation() == 2);
            approve(shard, session(account(AccessLevel.User)), LoginResult.SERVERISOVERLOADED);
            // At that population an ordinary user is refused as overloaded while a Master account
            // is still admitted; once the count drops to 1 a user gets in.
            approve(shard, session(account(AccessLevel.Master)), LoginResult.LOGINSUCCESS);
            shard.command("users 1");
            await(() -> shards().getShards().get(name).getPopulation() == 1);
            approve(shard, session(account(AccessLevel.User)), LoginResult.LOGINSUCCESS);
        }
    }

    @Test
    public void lostLeavesGameAndSavesQuit() throws Exception {
        String user = account(AccessLevel.User);
        try (Shard shard = shard(TestServer.uniqueName("sh"), 7001, 50)) {
            approve(shard, session(user), LoginResult.LOGINSUCCESS);
            assertTrue(clients().hasClient(user));
            long before = System.currentTimeMillis();
            // Reporting the user lost with avatar Hero removes them from the in-game set and saves
            // Hero and a quit time.
            shard.command("lost " + user + " Hero");
            sync(shard);
            assertFalse(clients().hasClient(user));
            AccountDataSet account = load(user);
            assertEquals("Hero", account.getLastAvatarName());
            assertTrue(account.getLastShardQuit() >= before);
        }
    }

    @Test
    public void avatarsFlagsUsersAndStatsReachTheClient() throws Exception {
        String name = TestServer.uniqueName("sh");
        String user = account(AccessLevel.User);
        try (Shard shard = shard(name, 7001, 50);
             GameClient client = client()) {
            shard.command("avatars " + user + " 3");
            shard.command("flags on " + user + " 6");
            // Flags 6 on, then 2 off: binary 110 with bit 1 cleared is 100, so login reports 4.
            shard.command("flags off " + user + " 2");
            shard.command("users 5");
            sync(shard);
            await(() -> shards().getShards().get(name) != null && shards().getShards().get(name).getPopulation() == 5);
            assertEquals(4, login(client, user).getFlags());
            ShardInfo info = listed(client, name);
            assertEquals(3, info.getAvatarNum());
            assertEquals(5, info.getPopulation());

            // The stats line gives population 7, then faction:count pairs, read back as ids 7 and
            // 9 with counts 4 and 3.
            shard.command("stats 7 7:4 9:3");
            await(() -> shards().getShards().get(name).getPopulation() == 7);
            info = listed(client, name);
            assertEquals(7, info.getPopulation());
            assertArrayEquals(new int[]{7, 9}, info.getFactionIds());
            assertArrayEquals(new int[]{4, 3}, info.getFactionCounts());
        }
    }

    @Test
    public void serverIdsAreConsecutiveAcrossRestarts() throws Exception {
        String name = TestServer.uniqueName("sh");
        short first;
        try (Shard shard = shard(name, 7001, 50)) {
            shard.command("ids " + name + " 3");
            short[] ids = expect(shard, ServersIDMsg.class).getIds();
            first = ids[0];
            // Three ids from one request are consecutive; the casts are needed because first + 1
            // is an int.
            assertArrayEquals(new short[]{first, (short) (first + 1), (short) (first + 2)}, ids);
        }
        // After a restart the next request for the same name continues at first + 3, so the
        // counter outlives the restart.
        TestServer.restart(Map.of(), Map.of());
        try (Shard shard = shard(name, 7001, 50)) {
            shard.command("ids " + name + " 2");
            assertArrayEquals(new short[]{(short) (first + 3), (short) (first + 4)},
                    expect(shard, ServersIDMsg.class).getIds());
        }
    }

    @Test
    public void currentAccessLevelIsSetOnlyWithinTheBase() throws Exception {
        String user = account(AccessLevel.User);
        try (Shard shard = shard(TestServer.uniqueName("sh"), 7001, 50)) {
            // The current level may not exceed the base: Master is refused while the base is User,
            // and accepted with an empty reason and a stored value once the base is Developer.
            shard.command("access " + user + " Master");
            ResponseSetCurrentAccessLevel refused = expect(shard, ResponseSetCurrentAccessLevel.class);
            assertFalse(refused.isSuccess());
            assertEquals("Cannot set current access level to Master because base access level is User",
                    refused.getReason());
            TestServer.context().getAccountApi().setBaseAccessLevel(user, AccessLevel.Developer);
            shard.command("access " + user + " Master");
            ResponseSetCurrentAccessLevel done = expect(shard, ResponseSetCurrentAccessLevel.class);
            assertTrue(done.isSuccess() && done.getReason().isEmpty());
            assertEquals(AccessLevel.Master, load(user).getCurrentAccessLevel());
        }
    }

    @Test
    public void infoGivesAccountDetails() throws Exception {
        String name = TestServer.uniqueName("sh");
        String user = account(AccessLevel.Master);
        try (Shard shard = shard(name, 7001, 50)) {
            approve(shard, session(user), LoginResult.LOGINSUCCESS);
            shard.command("info " + user);
            AccountDetailsEx details = expect(shard, ResponseGetAccountInfo.class).getDetails();
            // After approval the details name the shard the user entered and report the account as
            // on the shard.
            assertEquals(user + ' ' + name + " true Master",
                    details.getAccountName() + ' ' + details.getLastShardName() + ' ' + details.isOnShard() + ' ' +
                            details.getAccessLevel());
        }
    }

    @Test
    public void lockLevelsCloseAndOpenTheQueue() throws Exception {
        String name = TestServer.uniqueName("sh");
        try (Shard shard = shard(name, 7001, 50);
             GameClient client = client()) {
            shard.command("lock Admin Locked 3:77");
            // An Admin lock carrying an address is answered with that address echoed in the
            // lock-changed response.
            assertEquals("3:77", expect(shard, LockChangedResponse.class).getResponseeAddress().toString());
            shard.command("lock Shard Locked");
            await(() -> shards().getShards().containsKey(name));
            login(client, account(AccessLevel.User));
            client.chooseShard(name);
            shard.command("lock Admin Unlocked");
            sync(shard);
            Thread.sleep(1000);
            // With the Admin lock lifted but the Shard lock still set, the client stays queued
            // even after a one-second pause; lifting the Shard lock as well sends it the host and
            // port.
            assertEquals(1, shards().getQueue(name).getQueueSize());
            shard.command("lock Shard Unlocked");
            assertTrue(client.shardAnswer() instanceof HostPortMsg);
        }
    }

    @Test
    public void disconnectedFrontEndLosesClientsShardAndQueue() throws Exception {
        String name = TestServer.uniqueName("sh");
        String user = account(AccessLevel.User);
        try (GameClient client = client()) {
            // The shard is not in try-with-resources because closing it mid-test is what is being
            // checked.
            Shard shard = shard(name, 7001, 50);
            approve(shard, session(user), LoginResult.LOGINSUCCESS);
            // The Maintenance lock keeps the chosen client waiting in the shard's queue, so
            // closing the front end has a queued client to answer.
            shard.command("lock Maintenance Locked");
            await(() -> shards().getShards().containsKey(name));
            login(client, user);
            client.chooseShard(name);
            await(() -> shards().getQueue(name).getQueueSize() == 1);
            shard.close();
            await(() -> !clients().hasClient(user));
            // Losing the front end drops its approved user, answers the queued client with
            // shard-not-found and removes the shard and its queue.
            assertTrue(client.shardAnswer() instanceof ShardNotFoundMsg);
            assertFalse(shards().getShards().containsKey(name));
            assertNull(shards().getQueue(name));
        }
    }
}
