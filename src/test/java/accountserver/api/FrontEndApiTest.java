package accountserver.api;

import accountShardCommons.ApproveSessionResult;
import accountShardCommons.LoginResult;

import accountserver.TestServer;

import api.account.FrontEndDetails;

import java.net.http.HttpResponse;

import org.junit.Test;

import replicationAnnotations.AccessLevel;

import standin.Shard;

import static accountserver.listeners.FrontEnds.*;
import static org.junit.Assert.*;

public class FrontEndApiTest {
    @Test
    public void maxUsersOnShardIsSetAndRead() throws Exception {
        String name = TestServer.uniqueName("sh");
        try (Shard shard = shard(name, 7001, 50)) {
            sync(shard);
            HttpResponse<String> response = TestServer.api("PUT", "/maxUsersOnShard",
                    "{\"shardName\":\"" + name + "\",\"limit\":7}");
            assertEquals("SUCCESS", TestServer.json(response).getString("status"));
            // The shard connected with a limit of 50, so reading 7 back shows the PUT replaced it
            // under the same shard name.
            assertEquals(7, new AccountAPIImplementation(TestServer.context()).getMaxUsersOnShard(name));
        }
    }

    @Test
    public void frontEndOfAccountInGame() throws Exception {
        String user = account(AccessLevel.User);
        AccountAPIImplementation api = new AccountAPIImplementation(TestServer.context());
        try (Shard shard = shard(TestServer.uniqueName("sh"), 7005, 50)) {
            // Before any approval the account has no front end, so the lookup is null.
            assertNull(api.getFrontEndByAccountName(user));
            shard.command("approve " + session(user) + " 127.0.0.4");
            assertEquals(LoginResult.LOGINSUCCESS, expect(shard, ApproveSessionResult.class).getResult());
            FrontEndDetails details = api.getFrontEndByAccountName(user);
            assertEquals(SHARD_HOST + ":7005", details.getHost() + ':' + details.getPort());
        }
    }

    @Test
    public void shardsInfoListsFrontEndsWithRealIpAndNetInfoTheEngine() throws Exception {
        String name = TestServer.uniqueName("sh");
        AccountStatusAPIImpl status = new AccountStatusAPIImpl(shards());
        try (Shard shard = shard(name, 7001, 50)) {
            sync(shard);
            String info = status.getShardsInfo();
            assertTrue(info, info.contains("shard=" + name + " (" + name + "), " + SHARD_HOST + ":7001, realIP=127.0.0.1"));
            String net = status.getNetInfo();
            assertTrue(net, net.contains("approve server on /127.0.0.1:" + TestServer.port("approve")));
        }
        // Runs after the try block has closed the shard; the shard listing must eventually lose
        // the name.
        await(() -> !status.getShardsInfo().contains(name));
    }
}
