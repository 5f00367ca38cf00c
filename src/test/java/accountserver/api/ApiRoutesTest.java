/*
 * Drives each JSON route of the API through TestServer.api on the running server's HTTP port. call
 * builds a body from alternating key and value arguments, requires HTTP 200 and returns the parsed
 * answer, and status picks its "status" field, the name of the result. Accounts, editions and
 * shards get unique names or random ids, so tests do not clash with rows already in the database.
 * The last tests cover the 405 and 400 answers and a restart with the API port set to -1, after
 * which the server is restarted with defaults.
 */
package accountserver.api;

import accountserver.TestServer;
import accountserver.accountdb.dataset.CollectionEdition;
import accountserver.accountdb.manager.CollectionEditionManager;
import accountserver.authenticator.AuthInfo;
import accountserver.authenticator.Authenticator;
import accountserver.authenticator.Authenticator.ResultCode;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Every route of the JSON API through the running server's HTTP port. */
public class ApiRoutesTest {
    @NotNull
    private static JSONObject call(@NotNull String method, @NotNull String route, @NotNull Object... keyValues) throws Exception {
        JSONObject body = new JSONObject();
        // Reads the arguments as key, value pairs; an odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put(keyValues[i], keyValues[i + 1]);
        }
        // GET requests send no body, so their JSON is built but not used.
        HttpResponse<String> response = TestServer.api(method, route, "GET".equals(method) ? null : body.toString());
        // The response body becomes the failure message, so a non-200 answer shows the server's
        // reason.
        assertEquals(response.body(), 200, response.statusCode());
        return TestServer.json(response);
    }

    @NotNull
    private static String status(@NotNull String method, @NotNull String route, @NotNull Object... keyValues) throws Exception {
        return call(method, route, keyValues).getString("status");
    }

    @NotNull
    private static String newAccount(@NotNull String password) throws Exception {
        String name = TestServer.uniqueName("api");
        // All four fields are sent; methodNotOverriddenAndBadBodies shows a missing userName gives
        // HTTP 400, not a status.
        assertEquals("SUCCESS", status("POST", "/createAccount", "userName", name, "password", password,
                "accessLevel", "User", "accountStatus", "Active"));
        return name;
    }

    @Test
    public void createCheckAndChangePassword() throws Exception {
        String name = newAccount("pw1");
        assertEquals("ALREADYEXISTS", status("POST", "/createAccount", "userName", name, "password", "x",
                "accessLevel", "User", "accountStatus", "Active"));
        // A blank user name and an empty password are both rejected before any account is made.
        assertEquals("INVALID_ARGUMENT", status("POST", "/createAccount", "userName", " ", "password", "x",
                "accessLevel", "User", "accountStatus", "Active"));
        assertEquals("INVALID_ARGUMENT", status("POST", "/createAccount", "userName", name + "b", "password", "",
                "accessLevel", "User", "accountStatus", "Active"));
        assertEquals("SUCCESS", status("POST", "/checkPassword", "userName", name, "password", "pw1"));
        assertEquals("FAILED", status("POST", "/checkPassword", "userName", name, "password", "pw2"));
        assertEquals("NOTFOUND", status("POST", "/checkPassword", "userName", name + "b", "password", "pw1"));

        // The password is changed with PUT and checked with POST; afterwards only the new password
        // matches.
        assertEquals("SUCCESS", status("PUT", "/changePassword", "userName", name, "password", "pw2"));
        assertEquals("SUCCESS", status("POST", "/checkPassword", "userName", name, "password", "pw2"));
        assertEquals("FAILED", status("POST", "/checkPassword", "userName", name, "password", "pw1"));
        assertEquals("NOTFOUND", status("PUT", "/changePassword", "userName", name + "b", "password", "pw2"));
    }

    @Test
    public void accountInfoDetailsAndStatus() throws Exception {
        String name = newAccount("pw");
        JSONObject info = call("POST", "/accountInfo", "userName", name);
        assertEquals("SUCCESS", info.getString("status"));
        assertEquals(name, info.getString("accountName"));
        assertEquals("NOTFOUND", status("POST", "/accountInfo", "userName", name + "b"));

        JSONObject details = call("POST", "/accountDetails", "userName", name);
        assertEquals(name, details.getString("accountName"));
        assertEquals("User", details.getString("currentAccessLevel"));
        assertEquals("NOTFOUND", status("POST", "/accountDetails", "userName", name + "b"));

        assertEquals("Active", call("POST", "/accountStatus", "userName", name).getString("accountStatus"));
        assertEquals("SUCCESS", status("PUT", "/accountStatus", "userName", name, "accountStatus", "Inactive"));
        assertEquals("Inactive", call("POST", "/accountStatus", "userName", name).getString("accountStatus"));
        assertEquals("NOTFOUND", status("PUT", "/accountStatus", "userName", name + "b", "accountStatus", "Active"));
    }

    @Test
    public void accessLevelRules() throws Exception {
        String name = newAccount("pw");
        // With base level User the current level cannot be raised to Master; once the base is
        // Developer, it can.
        assertEquals("INVALID_ARGUMENT", status("PUT", "/currentAccessLevel", "userName", name, "accessLevel", "Master"));
        assertEquals("SUCCESS", status("PUT", "/baseAccessLevel", "userName", name, "accessLevel", "Developer"));
        assertEquals("SUCCESS", status("PUT", "/currentAccessLevel", "userName", name, "accessLevel", "Master"));
        JSONObject details = call("POST", "/accountDetails", "userName", name);
        assertEquals("Developer", details.getString("accessLevel"));
        assertEquals("Master", details.getString("currentAccessLevel"));

        // Changing the base level here moves the current level with it, up to Master and then down
        // to User.
        assertEquals("SUCCESS", status("PUT", "/baseAccessLevel", "userName", name, "accessLevel", "Master"));
        assertEquals("Master", call("POST", "/accountDetails", "userName", name).getString("currentAccessLevel"));
        assertEquals("SUCCESS", status("PUT", "/baseAccessLevel", "userName", name, "accessLevel", "User"));
        assertEquals("User", call("POST", "/accountDetails", "userName", name).getString("currentAccessLevel"));
        assertEquals("NOTFOUND", status("PUT", "/baseAccessLevel", "userName", name + "b", "accessLevel", "User"));
        assertEquals("NOTFOUND", status("PUT", "/currentAccessLevel", "userName", name + "b", "accessLevel", "User"));
    }

    @Test
    public void maxUsersOnShardRefusals() throws Exception {
        String shard = TestServer.uniqueName("noShard");
        // A negative limit is refused outright; a limit of 0 for a shard that does not exist fails
        // instead.
        assertEquals("INVALID_ARGUMENT", status("PUT", "/maxUsersOnShard", "shardName", shard, "limit", -1));
        assertEquals("FAILED", status("PUT", "/maxUsersOnShard", "shardName", shard, "limit", 0));
    }

    @Test
    public void collectionEditionsOfAccount() throws Exception {
        // Ranges from 1,500,000,000 to 2,099,999,999, still below Integer.MAX_VALUE and clear of
        // the ids CollectionEditionUtilTest picks.
        int resourceId = 1_500_000_000 + ThreadLocalRandom.current().nextInt(600_000_000);
        CollectionEdition edition = new CollectionEdition();
        edition.setResourceId(resourceId);
        edition.setInfo("test edition");
        CollectionEditionManager manager = TestServer.context().getDbContext().getCollectionEditionManager();
        // The edition is stored directly through the manager, and finally removes it so the
        // edition list does not keep it.
        manager.saveDataSet(edition);
        try {
            JSONObject item = new JSONObject();
            item.put("resourceId", resourceId);
            item.put("info", "test edition");
            // contains compares whole JSON objects, so the listed item must hold exactly these
            // resourceId and info values.
            assertTrue(call("GET", "/collectionEditions").getJSONArray("collectionEditions").contains(item));

            String name = newAccount("pw");
            assertEquals("SUCCESS", status("PUT", "/accountCollectionEditions", "userName", name, "editionResourceId", resourceId));
            assertEquals("[" + resourceId + "]", call("POST", "/accountCollectionEditions", "userName", name)
                    .getJSONArray("editionResourceIds").toString());
            assertEquals("SUCCESS", status("DELETE", "/accountCollectionEditions", "userName", name, "editionResourceId", resourceId));
            // Detaching an edition that is no longer attached fails rather than reporting success.
            assertEquals("FAILED", status("DELETE", "/accountCollectionEditions", "userName", name, "editionResourceId", resourceId));
            assertTrue(call("POST", "/accountCollectionEditions", "userName", name).getJSONArray("editionResourceIds").isEmpty());

            // No edition was created with resourceId + 1, and attaching it is INVALID_ARGUMENT,
            // while an unknown user is NOTFOUND.
            assertEquals("INVALID_ARGUMENT", status("PUT", "/accountCollectionEditions", "userName", name, "editionResourceId", resourceId + 1));
            assertEquals("NOTFOUND", status("PUT", "/accountCollectionEditions", "userName", name + "b", "editionResourceId", resourceId));
            assertEquals("NOTFOUND", status("POST", "/accountCollectionEditions", "userName", name + "b"));
        } finally {
            manager.removeDataSet(edition.getPersistentId());
        }
    }

    @Test
    public void banRefusesLoginUntilCancelledOrExpired() throws Exception {
        String name = newAccount("pw");
        Authenticator authenticator = TestServer.context().getAuthenticator();
        // One hour from now, so the ban is active for the rest of the test.
        long future = System.currentTimeMillis() + 3_600_000;
        assertEquals("SUCCESS", status("PUT", "/sanctions", "userName", name, "sanction", "Ban", "reason", "spam",
                "gmName", "gm", "expireTime", future));
        // Even the correct password is refused while the ban is on.
        assertEquals(ResultCode.BANNED, authenticator.authenticate(new AuthInfo(name, "pw", "127.0.0.1")).getResultCode());
        JSONObject sanction = call("POST", "/sanctions", "userName", name).getJSONArray("sanctions").getJSONObject(0);
        assertTrue(sanction.getBoolean("on"));
        assertEquals(future, sanction.getLong("expireTime"));

        // DELETE turns the ban off but keeps the row, which the next check still lists with on set
        // to false.
        assertEquals("SUCCESS", status("DELETE", "/sanctions", "userName", name, "sanction", "Ban", "reason", "ok", "gmName", "gm"));
        assertEquals(ResultCode.SUCCESS, authenticator.quickAuthenticate(name).getResultCode());
        assertFalse(call("POST", "/sanctions", "userName", name).getJSONArray("sanctions").getJSONObject(0).getBoolean("on"));

        // A ban whose expire time has already passed does not block login.
        assertEquals("SUCCESS", status("PUT", "/sanctions", "userName", name, "sanction", "Ban", "reason", "old",
                "gmName", "gm", "expireTime", System.currentTimeMillis() - 1000));
        assertEquals(ResultCode.SUCCESS, authenticator.authenticate(new AuthInfo(name, "pw", "127.0.0.1")).getResultCode());

        String other = newAccount("pw");
        // other has no sanction to cancel, so DELETE gives NOTFOUND, as does any call for a user
        // that does not exist.
        assertEquals("NOTFOUND", status("DELETE", "/sanctions", "userName", other, "sanction", "Ban", "reason", "r", "gmName", "gm"));
        assertEquals("NOTFOUND", status("PUT", "/sanctions", "userName", other + "b", "sanction", "Ban", "reason", "r",
                "gmName", "gm", "expireTime", future));
        assertEquals("NOTFOUND", status("POST", "/sanctions", "userName", other + "b"));
    }

    @Test
    public void methodNotOverriddenAndBadBodies() throws Exception {
        // Each route answers a method it does not handle with HTTP 405.
        String[][] refused = {{"GET", "/createAccount"}, {"DELETE", "/accountStatus"}, {"POST", "/collectionEditions"}};
        for (String[] methodRoute : refused) {
            HttpResponse<String> response = TestServer.api(methodRoute[0], methodRoute[1], "{}");
            assertEquals(methodRoute[1], 405, response.statusCode());
        }
        // A body without userName and one with an access level that does not exist both get HTTP
        // 400 and a non-empty reason.
        String[] badBodies = {"{\"password\":\"pw\",\"accessLevel\":\"User\",\"accountStatus\":\"Active\"}",
                "{\"userName\":\"u\",\"password\":\"pw\",\"accessLevel\":\"Admin\",\"accountStatus\":\"Active\"}"};
        for (String body : badBodies) {
            HttpResponse<String> response = TestServer.api("POST", "/createAccount", body);
            assertEquals(body, 400, response.statusCode());
            assertFalse(TestServer.json(response).getString("reason").isEmpty());
        }
    }

    @Test
    public void noApiServerWithPortMinusOne() throws Exception {
        try {
            // An api port of -1 starts the server without its Jetty server. finally restarts with
            // defaults so later tests have the API port again, on new free ports.
            TestServer.restart(Map.of("api[@port]", -1), Map.of());
            assertNull(TestServer.context().getJettyServer());
        } finally {
            TestServer.restart(Map.of(), Map.of());
        }
    }
}
