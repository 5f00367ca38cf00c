package accountserver.listeners;

import accountServerMsgs.ShardInfo;
import accountServerMsgs.toClient.HostPortMsg;
import accountServerMsgs.toClient.LoginResultMsg;
import accountServerMsgs.toClient.ShardListMsg;

import accountShardCommons.LoginResult;
import accountShardCommons.idRequesting.ServersIDMsg;

import accountserver.TestServer;
import accountserver.session.Session;
import accountserver.session.SessionHolder;
import accountserver.shard.ShardsHolder;

import api.account.AccountStatus;

import java.util.concurrent.Callable;

import net.version.VersionCheckedMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import replicationAnnotations.AccessLevel;

import standin.GameClient;
import standin.Shard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Test joins for the front-end side: stand-ins on the running server, accounts, sessions, waits. */
public final class FrontEnds {
    public static final String SHARD_HOST = "127.0.0.5";

    private FrontEnds() {
    }

    /** A registered front-end of the shard, its version answer taken. */
    @NotNull
    public static Shard shard(@NotNull String name, int port, int maxUsers) throws Exception {
        // Registers on the server's "approve" port. The version answer is taken here, so callers
        // start with the shard's next message.
        Shard shard = new Shard(TestServer.HOST, TestServer.port("approve"), name, SHARD_HOST, port, maxUsers);
        assertTrue(expect(shard, VersionCheckedMsg.class).isGoodVersion());
        return shard;
    }

    @NotNull
    public static <T> T expect(@NotNull Shard shard, @NotNull Class<T> type) throws Exception {
        Object msg = shard.next(5000);
        assertTrue(Shard.describe(msg), type.isInstance(msg));
        return type.cast(msg);
    }

    /** Waits for an empty id answer, so every message sent before has been handled. */
    public static void sync(@NotNull Shard shard) throws Exception {
        shard.command("ids none 0");
        // Checking the length also fails the wait if an earlier, unexpected id answer arrives
        // first.
        assertEquals(0, expect(shard, ServersIDMsg.class).getIds().length);
    }

    @NotNull
    public static String account(@NotNull AccessLevel level) throws Exception {
        // A unique name per call keeps tests on the one running server from meeting each other's
        // accounts.
        String name = TestServer.uniqueName("fe");
        // The password is the name itself; login() depends on this.
        TestServer.context().getAccountApi().createAccountEx(name, name, level, AccountStatus.Active);
        return name;
    }

    /** A session put as the shard list does after a choice. */
    @NotNull
    public static String session(@NotNull String login) throws Exception {
        SessionHolder holder = SessionHolder.get(TestServer.context());
        Session session = holder.createSession(TestServer.context().getDbContextRead().getAccountManager()
                .loadDataSet(login), new int[0]);
        // Until it is put in the holder, the session cannot be found by its id.
        holder.putSession(session);
        return session.getSessionId();
    }

    /** A client of the auth port, logging in with the configured login version. */
    @NotNull
    public static GameClient client() throws Exception {
        return new GameClient(TestServer.HOST, TestServer.port("auth"), 1);
    }

    @NotNull
    public static LoginResultMsg login(@NotNull GameClient client, @NotNull String login) throws Exception {
        // The password is the login, as account() creates it.
        LoginResultMsg result = client.loginSequence(login, login);
        assertEquals(LoginResult.LOGINSUCCESS, result.getResult());
        return result;
    }

    /** The shard as the client's next shard list shows it, or null. */
    @Nullable
    public static ShardInfo listed(@NotNull GameClient client, @NotNull String shardName) throws Exception {
        // An empty shard name asks for the list rather than a place. A cast failure means another
        // answer came.
        client.chooseShard("");
        for (ShardInfo info : ((ShardListMsg) client.receive()).getShards()) {
            if (info.getShardName().equals(shardName)) {
                return info;
            }
        }
        return null;
    }

    /** Logs in, chooses the shard and returns the session id its host/port answer makes valid. */
    @NotNull
    public static String enter(@NotNull String login, @NotNull String shardName) throws Exception {
        try (GameClient client = client()) {
            // The session id comes from the login result; choosing the shard must then answer with
            // a host and port.
            String sessionId = login(client, login).getSessionId();
            client.chooseShard(shardName);
            assertTrue(client.shardAnswer() instanceof HostPortMsg);
            return sessionId;
        }
    }

    @NotNull
    public static ShardsHolder shards() throws Exception {
        return ShardsHolder.get(TestServer.context());
    }

    public static void await(@NotNull Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times, 100 ms apart, so about 10 s. The condition must stand being
        // called repeatedly.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        // A last call after the loop lets the final state decide the outcome.
        assertTrue("condition not met in 10 s", condition.call());
    }
}
