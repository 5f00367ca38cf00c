/*
 * End-to-end tests of the client login protocol against the running TestServer. GameClient drives
 * the handshake, factoring problem, validation, account queue, key exchange, certificate and
 * login. Static helpers create accounts through the HTTP API, open clients and bring a client up
 * to the queue step, and other test classes can reuse them. Tests that restart the server with
 * changed settings restart it again with defaults in finally, so later tests see the normal
 * configuration.
 */
package accountserver;

import accountServerMsgs.ShardInfo;
import accountServerMsgs.toClient.DisconnectFromAccSrvMsg;
import accountServerMsgs.toClient.HostPortMsg;
import accountServerMsgs.toClient.LoginResultMsg;
import accountServerMsgs.toClient.PositionInQueueMsg;
import accountServerMsgs.toClient.ShardIsOverloaded;
import accountServerMsgs.toClient.ShardListMsg;
import accountServerMsgs.toClient.ShardNotFoundMsg;

import accountShardCommons.FrontEndInfo;
import accountShardCommons.LoginResult;

import accountserver.accountdb.DBContext;
import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.accountdb.dataset.AccountShardInfoDataSet;
import accountserver.clientQueues.ClientQueueTest;
import accountserver.clientQueues.ToAccountQueue;
import accountserver.shard.ShardsHolder;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import standin.GameClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ClientLoginTest {
    /** A new account (password = name) with this status, made through the API. */
    @NotNull
    public static String account(@NotNull String status) throws Exception {
        String name = TestServer.uniqueName("gc");
        // The JSON is built by string concatenation, so status goes in unescaped. The tests pass
        // Active or Inactive.
        String body = "{\"userName\":\"" + name + "\",\"password\":\"" + name + "\",\"accessLevel\":\"User\",\"accountStatus\":\"" + status + "\"}";
        assertEquals(200, TestServer.api("POST", "/createAccount", body).statusCode());
        return name;
    }

    @NotNull
    public static GameClient client(int loginVersion) throws Exception {
        return new GameClient(TestServer.HOST, TestServer.port("auth"), loginVersion);
    }

    /** A client past the version, digests, problem and validation, waiting in the account queue. */
    @NotNull
    public static GameClient validated(int loginVersion) throws Exception {
        GameClient client = client(loginVersion);
        client.connect();
        assertTrue(client.handshake());
        // factorize gives two factors of the server's number, and sending them back solves the
        // problem. refusesWhatTheLoginChecks shows that a wrong factor makes validation fail.
        long[] factors = GameClient.factorize(client.problem().getNumberToFactorize());
        client.solve(factors[0], factors[1]);
        // null means validation passed. A refusal would come back as a LoginResultMsg.
        assertNull(client.validate(true));
        return client;
    }

    @NotNull
    public static LoginResult loginResult(@NotNull String login, @NotNull String password, int version) throws Exception {
        // try-with-resources closes the connection after the one result, so each call is a fresh
        // session.
        try (GameClient client = client(version)) {
            return client.loginSequence(login, password).getResult();
        }
    }

    @Test
    public void fullLoginCarriesSessionAndLastVisit() throws Exception {
        String name = account("Active");
        DBContext db = TestServer.context().getDbContext();
        AccountDataSet account = db.getAccountManager().loadDataSet(name);
        // Known last-visit values are stored first, so the login reply can be compared field by
        // field against them.
        account.setLastShardName("shardA");
        account.setLastIp("127.0.0.3");
        account.setLastShardEnter(1000);
        account.setLastShardQuit(2000);
        account.setLastAvatarName("hero");
        account.setFlags(5);
        db.getAccountManager().saveDataSet(account);
        try (GameClient client = validated(1)) {
            // null from queue means the client passed without waiting. A refusal comes back as a
            // result message instead, as refusesWhenTheAccountQueueIsFull shows.
            assertNull(client.queue());
            assertTrue(client.keyExchange());
            // The steps follow the protocol as GameClient drives it: key exchange, then
            // certificate, then login with the password.
            assertTrue("one certificate answer, matching keys/", client.certificate());
            LoginResultMsg result = client.login(name, name);
            assertEquals(LoginResult.LOGINSUCCESS, result.getResult());
            assertEquals(name, result.getUserName());
            assertNotNull(result.getSessionId());
            assertNotNull(result.getReloginId());
            // Putting the values in lists lets one assertEquals compare all six fields. The
            // literals must match the boxed types: 1000L and 2000L as longs, 5 as an int flag.
            assertEquals(Arrays.asList("shardA", "127.0.0.3", 1000L, 2000L, "hero", 5), Arrays.asList(result.getLastShardName(),
                    result.getLastIp(), result.getLastShardEnter(), result.getLastShardQuit(), result.getLastAvatarName(), result.getFlags()));
        }
    }

    @Test
    public void refusesWhatTheLoginChecks() throws Exception {
        String name = account("Active");
        // A wrong password and an unknown login both give WRONGAUTHINFO, so the reply does not
        // reveal which one was wrong.
        assertEquals(LoginResult.WRONGAUTHINFO, loginResult(name, "wrong", 1));
        assertEquals(LoginResult.WRONGAUTHINFO, loginResult(TestServer.uniqueName("nobody"), "x", 1));
        // The same valid credentials sent with login version 2 are refused as WRONGVERSION.
        assertEquals(LoginResult.WRONGVERSION, loginResult(name, name, 2));
        String inactive = account("Inactive");
        assertEquals(LoginResult.ACCOUNT_INACTIVE, loginResult(inactive, inactive, 1));
        String banned = account("Active");
        // expireTime is the current time plus 3600000 ms, one hour, so the ban is still in force
        // at login.
        String ban = "{\"userName\":\"" + banned + "\",\"sanction\":\"Ban\",\"reason\":\"test\",\"gmName\":\"gm\",\"expireTime\":" +
                (System.currentTimeMillis() + 3600000) + '}';
        assertEquals(200, TestServer.api("PUT", "/sanctions", ban).statusCode());
        assertEquals(LoginResult.BANNED, loginResult(banned, banned, 1));
        try (GameClient client = client(1)) {
            client.connect();
            client.handshake();
            long[] factors = GameClient.factorize(client.problem().getNumberToFactorize());
            // Adding 2 to one factor makes the product wrong, so validation must fail.
            client.solve(factors[0] + 2, factors[1]);
            assertEquals(LoginResult.CLIENTVALIDATIONFAILED, client.validate(true).getResult());
        }
    }

    @Test
    public void refusesWhenTheAccountQueueIsFull() throws Exception {
        // With a queue length of 1 and the queue held by forceWait, the first validated client
        // takes the only place and waits, so the second is refused as overloaded.
        TestServer.restart(Map.of(), Map.of("queues[@queueLength]", 1));
        ToAccountQueue queue = ToAccountQueue.get(TestServer.context());
        queue.forceWait();
        try (GameClient waiting = validated(1); GameClient refused = validated(1)) {
            assertEquals(1, ((PositionInQueueMsg) waiting.receive()).getPosition());
            assertEquals(LoginResult.SERVERISOVERLOADED, refused.queue().getResult());
            // Once restoreNormal is called, the waiting client's queue step returns null, which
            // means it has been let through.
            queue.restoreNormal();
            assertNull("position 0 lets it on", waiting.queue());
        } finally {
            // Restarts with defaults even on failure, so later tests do not run with a one-place
            // queue.
            TestServer.restart(Map.of(), Map.of());
        }
    }

    @Test
    public void reloginIdServesOnce() throws Exception {
        String name = account("Active");
        String reloginId;
        try (GameClient client = client(1)) {
            // The relogin id comes from a full login on a separate connection, which closes before
            // the id is used.
            reloginId = client.loginSequence(name, name).getReloginId();
        }
        try (GameClient client = validated(1)) {
            assertNull(client.queue());
            LoginResultMsg result = client.relogin(reloginId);
            assertEquals(LoginResult.LOGINSUCCESS, result.getResult());
            assertEquals(name, result.getUserName());
        }
        // Passing "--relogin" with the same id tries it a second time, and that second use is
        // refused with WRONGAUTHINFO.
        assertEquals(LoginResult.WRONGAUTHINFO, loginResult("--relogin", reloginId, 1));
    }

    @Test
    public void withoutCypherReloginWorksAndFullLoginCannot() throws Exception {
        String name = account("Active");
        String reloginId;
        try (GameClient client = client(1)) {
            reloginId = client.loginSequence(name, name).getReloginId();
        }
        // The id was issued before this restart with encryption turned off, and it still works
        // afterwards.
        TestServer.restart(Map.of(), Map.of("encryption[@doCypher]", false));
        try {
            assertEquals(LoginResult.LOGINSUCCESS, loginResult("--relogin", reloginId, 1));
            try (GameClient client = validated(1)) {
                assertNull(client.queue());
                // Without encryption the key exchange fails, and a full login with the password
                // then ends in SERVERERROR, even though the relogin above succeeded.
                assertFalse("the key answer is for a key the client lacks", client.keyExchange());
                assertEquals(LoginResult.SERVERERROR, client.login(name, name).getResult());
            }
        } finally {
            TestServer.restart(Map.of(), Map.of());
        }
    }

    @Test
    public void shardListChoiceExitAndInactivity() throws Exception {
        String name = account("Active");
        String shard = TestServer.uniqueName("shard");
        DBContext db = TestServer.context().getDbContext();
        // Gives the account 3 avatars on the new shard so the shard list can report that count.
        AccountShardInfoDataSet avatars = new AccountShardInfoDataSet(shard, db.getAccountManager().readIdByname(name));
        avatars.setAvatarsCount(3);
        db.getAccountShardInfoManager().saveDataSet(avatars);
        AtomicBoolean gone = new AtomicBoolean();
        ShardsHolder shards = ShardsHolder.get(TestServer.context());
        // Registers a front end for the new shard on a connection whose shared flag gone is set in
        // finally.
        shards.add(ClientQueueTest.connection(gone), new FrontEndInfo("127.0.0.7", 7777, shard, "test shard", 10, 0));
        try {
            // Polls up to 50 times, 100 ms apart (about 5 seconds), until the shard appears in
            // getShards.
            for (int i = 0; i < 50 && !shards.getShards().containsKey(shard); i++) {
                Thread.sleep(100);
            }
            try (GameClient client = client(1)) {
                assertEquals(LoginResult.LOGINSUCCESS, client.loginSequence(name, name).getResult());
                // An empty shard name is answered with the shard list, not with a shard choice.
                client.chooseShard("");
                ShardInfo listed = Arrays.stream(((ShardListMsg) client.receive()).getShards())
                        .filter(info -> info.getShardName().equals(shard)).findFirst().get();
                assertEquals(3, listed.getAvatarNum());
                client.chooseShard(TestServer.uniqueName("noShard"));
                assertTrue(client.receive() instanceof ShardNotFoundMsg);
                String full = TestServer.uniqueName("full");
                // The shard added here is dropped at once, and choosing it then yields
                // ShardIsOverloaded rather than ShardNotFoundMsg.
                shards.add(ClientQueueTest.connection(gone), new FrontEndInfo("127.0.0.8", 7778, full, "full", 10, 0)).drop();
                client.chooseShard(full);
                assertTrue(client.receive() instanceof ShardIsOverloaded);
                client.chooseShard(shard);
                assertEquals(0, ((PositionInQueueMsg) client.receive()).getPosition());
                HostPortMsg hostPort = (HostPortMsg) client.receive();
                // The mask reads the port as an unsigned 16-bit value, so a stored -1 would become
                // 65535. 7777 is unchanged.
                assertEquals("127.0.0.7:7777", hostPort.getHost() + ':' + (hostPort.getPort() & 0xFFFF));
            }
        } finally {
            // Sets the shared flag even when an assertion above fails.
            gone.set(true);
        }
        // Two sessions on the same account. After exit, leaving.receive gives null because its
        // connection is closed, while silent's next message is DisconnectFromAccSrvMsg.
        try (GameClient leaving = client(1); GameClient silent = client(1)) {
            leaving.loginSequence(name, name);
            silent.loginSequence(name, name);
            leaving.exit();
            assertNull("closed", leaving.receive());
            assertTrue(silent.receive() instanceof DisconnectFromAccSrvMsg);
        }
    }
}
