/*
 * Builds a fresh AccountAPIImplementation on the running server's context before each test and
 * calls its methods directly, with the results checked through its status codes and follow-up
 * calls. The tests cover batch account creation, account details seen through a live session, and
 * accounts made from precomputed hashes with a per-account salt or an operator algorithm. Names
 * come from uniqueName, so the shared database may keep rows from earlier runs.
 */
package accountserver.api;

import accountserver.TestServer;
import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.session.SessionHolder;

import api.APIResult;
import api.account.AccountStatus;
import api.account.HashAlgoInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.junit.Before;
import org.junit.Test;

import replicationAnnotations.AccessLevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The account API calls that no route reaches, on the running server's database. */
public class AccountAPIImplementationTest {
    private AccountAPIImplementation api;

    @Before
    public void setUp() throws Exception {
        // TestServer.context starts the shared server if it is not running yet.
        api = new AccountAPIImplementation(TestServer.context());
    }

    @NotNull
    private static String sha1(@NotNull String text) throws Exception {
        // BigInteger with signum 1 reads the digest as unsigned, and %040x pads to 40 hex digits,
        // so leading zero bytes survive; a digest starting 0x0a prints "0a".
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, digest));
    }

    @Test
    public void createAccountsBatch() throws Exception {
        String prefix = TestServer.uniqueName("batch");
        assertEquals(APIResult.SUCCESS, api.createAccounts(prefix, "pw", AccessLevel.Master, 1, 3).getStatus());
        // The batch appends each number to the prefix and to the password, so account prefix3 has
        // password "pw3".
        assertEquals(APIResult.SUCCESS, api.checkPassword(prefix + 3, "pw3").getStatus());
        assertEquals(AccessLevel.Master, api.getAccountDetailsEx(prefix + 2).getAccessLevel());
        // Repeating the same batch over accounts that already match is still reported as success.
        assertEquals(APIResult.SUCCESS, api.createAccounts(prefix, "pw", AccessLevel.Master, 1, 3).getStatus());

        // These batches clash with existing accounts that have a different password or access
        // level and fail. The check of prefix4 shows the failed batch left that name uncreated.
        assertEquals(APIResult.FAILED, api.createAccounts(prefix, "other", AccessLevel.Master, 3, 2).getStatus());
        assertEquals(APIResult.FAILED, api.createAccounts(prefix, "pw", AccessLevel.User, 3, 2).getStatus());
        assertEquals(APIResult.NOTFOUND, api.checkPassword(prefix + 4, "pw4").getStatus());
    }

    @Test
    public void accountDetailsSeeSessions() throws Exception {
        String name = TestServer.uniqueName("details");
        assertEquals(APIResult.SUCCESS, api.createAccount(name, "pw").getStatus());
        assertFalse(api.getAccountDetails(name).isOnAccountServer());

        AccountDataSet account = TestServer.context().getDbContext().getAccountManager().loadDataSet(name);
        SessionHolder sessions = SessionHolder.get(TestServer.context());
        // Registers a session for the account in the server's SessionHolder; getAccountDetails
        // then reports the account as on the account server.
        sessions.putSession(sessions.createSession(account, new int[0]));
        assertTrue(api.getAccountDetails(name).isOnAccountServer());
        assertEquals(APIResult.NOTFOUND, api.getAccountDetails(name + "b").getStatus());
    }

    @Test
    public void accountsMadeFromHashes() throws Exception {
        long sha1Id = api.addAlgorithm("SHA-1", false, "UTF-8");
        // Adding the same algorithm definition again returns the id it already has.
        assertEquals(sha1Id, api.addAlgorithm("SHA-1", false, "UTF-8"));
        HashAlgoInfo info = Arrays.stream(api.getAlgorithms()).filter(a -> a.getId() == sha1Id).findFirst().orElse(null);
        assertEquals("SHA-1", info.getName());
        assertFalse(info.isSaltThenPassword());
        assertTrue(Arrays.stream(api.getAlgorithms()).anyMatch(a -> a.getName().equals("SHA-256")));

        String name = TestServer.uniqueName("hash");
        // The hash is SHA-1 of the password followed by the salt, and checkPassword accepts it. So
        // saltThenPassword false means the password comes first.
        assertEquals(APIResult.SUCCESS, api.createAccountWithHashAndSalt(name, sha1("pw1" + "salt1"), "salt1", sha1Id,
                AccessLevel.User, AccountStatus.Active).getStatus());
        assertEquals(APIResult.SUCCESS, api.checkPassword(name, "pw1").getStatus());
        assertEquals(APIResult.ALREADYEXISTS, api.createAccountWithHashAndSalt(name, "h", "s", sha1Id,
                AccessLevel.User, AccountStatus.Active).getStatus());
        // An algorithm id with no stored algorithm is rejected as INVALID_ARGUMENT before anything
        // is saved.
        assertEquals(APIResult.INVALID_ARGUMENT, api.createAccountWithHashAndSalt(name + "b", "h", "s", -5,
                AccessLevel.User, AccountStatus.Active).getStatus());
        assertEquals(APIResult.SUCCESS, api.modifyAccountHashAndSalt(name, sha1("pw2" + "salt2"), "salt2", sha1Id).getStatus());
        assertEquals(APIResult.SUCCESS, api.checkPassword(name, "pw2").getStatus());
        // Modifying a missing account gives INVALID_ARGUMENT here, not NOTFOUND.
        assertEquals(APIResult.INVALID_ARGUMENT, api.modifyAccountHashAndSalt(name + "b", "h", "s", sha1Id).getStatus());

        String tag = TestServer.uniqueName("operator");
        // The tag is not registered yet, so no account can be made with it.
        assertEquals(APIResult.INVALID_ARGUMENT, api.createAccountWithHash(name + "b", "h", tag,
                AccessLevel.User, AccountStatus.Active).getStatus());
        // Registering binds the tag to a salt and an algorithm; the hash then given is SHA-1 of
        // "pw3" followed by that salt.
        assertEquals(APIResult.SUCCESS, api.registerOperatorAlgorithm(tag, "opsalt", sha1Id).getStatus());
        assertEquals(APIResult.SUCCESS, api.createAccountWithHash(name + "b", sha1("pw3opsalt"), tag,
                AccessLevel.User, AccountStatus.Active).getStatus());
        assertEquals(APIResult.SUCCESS, api.checkPassword(name + "b", "pw3").getStatus());
        // Registering the tag again with a new salt replaces it. Hashes made after that use
        // "opsalt2", and the account's old password pw2 stops matching.
        assertEquals(APIResult.SUCCESS, api.registerOperatorAlgorithm(tag, "opsalt2", sha1Id).getStatus());
        assertEquals(APIResult.SUCCESS, api.modifyAccountHash(name, sha1("pw4opsalt2"), tag).getStatus());
        assertEquals(APIResult.SUCCESS, api.checkPassword(name, "pw4").getStatus());
        assertEquals(APIResult.FAILED, api.checkPassword(name, "pw2").getStatus());
    }
}
