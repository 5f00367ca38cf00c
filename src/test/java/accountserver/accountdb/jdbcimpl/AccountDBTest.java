/*
 * Opens one DBContext from config/accountdb.xml for the class and checks the JDBC account
 * database's rules through its managers. Tests add rows under uniqueName names, so they do not
 * collide with data left by other runs. One test builds a throwaway schema from sql/accountdb.sql
 * to see how context creation reacts to the default hash algorithm and to a schema version
 * mismatch, and drops the schema in finally. The others cover account insert and update with a
 * unique login, flag bits, relogin expiry, one sanction per account and type, avatar counts per
 * shard and server id counters per shard.
 */
package accountserver.accountdb.jdbcimpl;

import accountserver.TestServer;
import accountserver.accountdb.AccountServerFactory;
import accountserver.accountdb.DBContext;
import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.accountdb.dataset.AccountShardInfoDataSet;
import accountserver.accountdb.dataset.ReloginDataSet;
import accountserver.accountdb.dataset.SanctionDataSet;
import accountserver.accountdb.manager.AccountManager;
import accountserver.helper.AccountHelper;

import api.sanctions.SanctionType;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.InvalidVersionException;
import dbcommons.exception.UniqueAttributeDuplicatedException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.configuration.XMLConfiguration;
import org.jetbrains.annotations.NotNull;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import replicationAnnotations.AccessLevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules of the JDBC account database that the server and the tools rest on, on the real PostgreSQL. */
public class AccountDBTest {
    private static final String SETTINGS = "config/accountdb.xml";
    private static DBContext db;
    private static AccountManager accounts;

    @BeforeClass
    public static void connect() throws Exception {
        db = AccountHelper.createAccountFactory(SETTINGS).createContext();
        accounts = db.getAccountManager();
    }

    @AfterClass
    public static void close() {
        db.close();
    }

    @NotNull
    private static AccountDataSet account(@NotNull String login) {
        // An invalid persistent id makes saveDataSet insert a new row;
        // accountInsertUpdateAndUniqueLogin shows the id becomes valid afterwards.
        final AccountDataSet account = new AccountDataSet(PersistentResourceId.invalid());
        account.setLogin(login);
        // Each new account takes the database's default hash algorithm from the context cache.
        account.setHashAlgorithm(db.getCache().getDefaultHashAlgorithm());
        return account;
    }

    @NotNull
    private static AccountDataSet saved(@NotNull String prefix) throws Exception {
        final AccountDataSet account = account(TestServer.uniqueName(prefix));
        // saveDataSet writes the new persistent id back into this same object, which callers read
        // afterwards.
        accounts.saveDataSet(account);
        return account;
    }

    @Test
    public void versionCheckAndDefaultAlgorithmOnAThrowawaySchema() throws Exception {
        final XMLConfiguration settings = new XMLConfiguration(SETTINGS);
        // A lower-case prefix plus digits, usable as an unquoted identifier in the SQL built by
        // concatenation below.
        final String schema = TestServer.uniqueName("dbtest");
        final String url = settings.getString("jdbc[@url]");
        try (Connection c = DriverManager.getConnection(url, settings.getString("jdbc[@user]"), settings.getString("jdbc[@password]"));
             Statement st = c.createStatement()) {
            st.execute("CREATE SCHEMA " + schema);
            try {
                // Makes the script's tables land in the new schema instead of the shared one.
                st.execute("SET search_path TO " + schema);
                // Runs the whole script in a single execute call.
                st.execute(new String(Files.readAllBytes(Paths.get("sql/accountdb.sql")), "UTF-8"));
                // Clears every default flag so the inserted SHA-1 row is the only default. The
                // count of 2 below means the script itself seeds one algorithm besides this one.
                st.execute("UPDATE hash_algorithm SET is_default = false");
                st.execute("INSERT INTO hash_algorithm (name, salt_then_password, charset_name, is_default)"
                        + " VALUES ('SHA-1', false, 'UTF-8', true)");
                // currentSchema makes the new context read the throwaway schema. The settings go
                // to a temporary file because the factory takes a file path.
                settings.setProperty("jdbc[@url]", url + "?currentSchema=" + schema);
                final File file = File.createTempFile("accountdb", ".xml");
                file.deleteOnExit();
                settings.save(file);

                final DBContext context = AccountHelper.createAccountFactory(file.getPath()).createContext();
                assertEquals("SHA-1", context.getCache().getDefaultHashAlgorithm().getName());
                assertEquals(2, context.getCache().getHashAlgorithms().size());
                context.close();

                // A version one above what the code expects must make createContext throw
                // InvalidVersionException. A missing schema_version table must do the same.
                st.execute("UPDATE schema_version SET version = version + 1");
                assertInvalidVersion(AccountHelper.createAccountFactory(file.getPath()));
                st.execute("DROP TABLE schema_version");
                assertInvalidVersion(AccountHelper.createAccountFactory(file.getPath()));
            } finally {
                // CASCADE drops every table the script made along with the schema, even when an
                // assertion above failed.
                st.execute("DROP SCHEMA " + schema + " CASCADE");
            }
        }
    }

    private static void assertInvalidVersion(@NotNull AccountServerFactory factory) throws Exception {
        try {
            // Closes the context in case creation wrongly succeeds, then fails the test.
            factory.createContext().close();
            fail("context on another schema version");
        } catch (InvalidVersionException expected) {
        }
    }

    @Test
    public void accountInsertUpdateAndUniqueLogin() throws Exception {
        final AccountDataSet account = saved("acc");
        final String login = account.getLogin();
        final PersistentResourceId id = account.getPersistentId();
        assertTrue(id.isValid());
        assertEquals(id, accounts.readIdByname(login));

        account.setAccessLevel(AccessLevel.Developer);
        account.setLastAvatarName("hero");
        // A second save with a valid id updates the existing row and keeps its id.
        accounts.saveDataSet(account);
        assertEquals(id, account.getPersistentId());
        final AccountDataSet loaded = accounts.loadDataSet(id);
        assertEquals(AccessLevel.Developer, loaded.getAccessLevel());
        assertEquals("hero", loaded.getLastAvatarName());

        try {
            // A new data set with an existing login is rejected by the unique login rule.
            accounts.saveDataSet(account(login));
            fail("second account with login " + login);
        } catch (UniqueAttributeDuplicatedException expected) {
        }
        final AccountDataSet gone = account(TestServer.uniqueName("gone"));
        // No row has id Long.MAX_VALUE, so the update fails. The check in catch shows the failed
        // save did not insert the login either.
        gone.setPersistentId(new PersistentResourceId(Long.MAX_VALUE));
        try {
            accounts.saveDataSet(gone);
            fail("update of a missing row");
        } catch (DatasetSavingException expected) {
            assertNull(accounts.readIdByname(gone.getLogin()));
        }
    }

    @Test
    public void flagsOnAndOff() throws Exception {
        final AccountDataSet account = saved("flags");
        final String login = account.getLogin();
        // Trace from a new account's flags of 0: OR 0b101 gives 0b101, OR 0b010 gives 0b111, and
        // clearing 0b001 leaves 0b110.
        accounts.flagsOn(login, 0b101);
        accounts.flagsOn(login, 0b010);
        accounts.flagsOff(login, 0b001);
        assertEquals(0b110, accounts.loadDataSet(account.getPersistentId()).getFlags());
        try {
            // An unknown login makes flagsOn throw instead of doing nothing.
            accounts.flagsOn(login + "no", 1);
            fail("flags of an unknown account");
        } catch (DatasetSavingException expected) {
        }
    }

    @Test
    public void reloginExpiry() throws Exception {
        final long now = System.currentTimeMillis();
        final String live = TestServer.uniqueName("live");
        final String old = TestServer.uniqueName("old");
        // live expires ten minutes after now; old expired ten seconds before now.
        final ReloginDataSet relogin = new ReloginDataSet(live, "someone", now + 600_000);
        db.getReloginManager().saveDataSet(relogin);
        db.getReloginManager().saveDataSet(new ReloginDataSet(old, "someone", now - 10_000));

        final ReloginDataSet read = db.getReloginManager().readRelogin(live);
        assertNotNull(read);
        assertEquals("someone", read.getLogin());
        assertEquals(now + 600_000, read.getExpireTime());
        // readRelogin returns null once the expire time has passed, even while the row is still
        // stored.
        assertNull("past its expiry", db.getReloginManager().readRelogin(old));

        // The cutoff equals old's expire time and old's row goes, so rows whose expire time equals
        // the argument are removed; live, ten minutes ahead, stays.
        db.getReloginManager().removeExpired(now - 10_000);
        assertEquals(0, reloginRows(old));
        assertEquals(1, reloginRows(live));
        // Removes by the persistent id that saveDataSet assigned to relogin.
        db.getReloginManager().removeDataSet(relogin.getPersistentId());
        assertNull(db.getReloginManager().readRelogin(live));
    }

    private static int reloginRows(@NotNull String reloginId) throws Exception {
        // Casts to the JDBC implementation to count rows with plain SQL; queryFirst maps the first
        // result row with the given function.
        return ((DBContextJDBCImpl) db).execute(c -> DBContextJDBCImpl.queryFirst(c, row -> row.getInt(1),
                "SELECT count(*) FROM relogin WHERE relogin_id = ?", reloginId));
    }

    @Test
    public void sanctionPerAccountAndType() throws Exception {
        final PersistentResourceId id = saved("ban").getPersistentId();
        final PersistentResourceId other = saved("noban").getPersistentId();
        // A fresh account has no ban, so loadSanction returns null rather than an empty data set.
        assertNull(db.getSanctionManager().loadSanction(id, SanctionType.Ban));

        final SanctionDataSet ban = new SanctionDataSet(id, SanctionType.Ban);
        ban.setOn(true);
        ban.setExpireTime(1234L);
        ban.setReason("cheating");
        ban.setGmName("gm");
        db.getSanctionManager().saveDataSet(ban);
        // a new data set of the same type overwrites the stored one
        final SanctionDataSet again = new SanctionDataSet(id, SanctionType.Ban);
        again.setReason("again");
        db.getSanctionManager().saveDataSet(again);
        assertEquals(ban.getPersistentId(), again.getPersistentId());

        final SanctionDataSet[] all = db.getSanctionManager().loadByAccountId(id);
        assertEquals(1, all.length);
        // again never called setOn, so the stored row is off and carries again's reason. The
        // second save replaced every field instead of merging with the first.
        assertFalse(all[0].isOn());
        assertEquals("again", db.getSanctionManager().loadSanction(id, SanctionType.Ban).getReason());
        // Sanctions belong to one account; the other account sees none.
        assertEquals(0, db.getSanctionManager().loadByAccountId(other).length);
        assertNull(db.getSanctionManager().loadSanction(other, SanctionType.Ban));
    }

    @Test
    public void avatarCountsPerShard() throws Exception {
        final PersistentResourceId id = saved("avatars").getPersistentId();
        final String shardA = TestServer.uniqueName("shardA");
        final AccountShardInfoDataSet a = new AccountShardInfoDataSet(shardA, id);
        a.setAvatarsCount(2);
        db.getAccountShardInfoManager().saveDataSet(a);
        // The second shard row keeps the default avatar count, 0.
        db.getAccountShardInfoManager().saveDataSet(new AccountShardInfoDataSet(shardA + "b", id));
        // a new row for a shard that has one overwrites it
        final AccountShardInfoDataSet again = new AccountShardInfoDataSet(shardA, id);
        again.setAvatarsCount(3);
        db.getAccountShardInfoManager().saveDataSet(again);
        assertEquals(a.getPersistentId(), again.getPersistentId());

        final List<AccountShardInfoDataSet> infos = db.getAccountShardInfoManager().readListByAccountId(id);
        // Two shards, not three, because the second save for shardA replaced its row.
        assertEquals(2, infos.size());
        // shardA comes before its "b" variant, which both insertion order and name order give.
        assertEquals(shardA, infos.get(0).getShardName());
        assertEquals(3, infos.get(0).getAvatarsCount());
        assertEquals(0, infos.get(1).getAvatarsCount());
    }

    @Test
    public void serverIdCounterPerShard() throws Exception {
        final String shard = TestServer.uniqueName("ids");
        // A new shard name starts at 1, and each call returns the current value and then adds one.
        // The "b" shard has its own counter starting at 1.
        assertEquals(1, db.getShardManager().getAndIncrementServerId(shard));
        assertEquals(2, db.getShardManager().getAndIncrementServerId(shard));
        assertEquals(1, db.getShardManager().getAndIncrementServerId(shard + "b"));
        // A second context on the same settings continues at 3, so the counter lives in the
        // database, not in the context.
        final DBContext second = AccountHelper.createAccountFactory(SETTINGS).createContext();
        assertEquals("kept in the database", 3, second.getShardManager().getAndIncrementServerId(shard));
        second.close();
    }
}
