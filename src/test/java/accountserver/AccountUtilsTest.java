/*
 * Runs the AccountUtils command-line tool in-process and checks both what it logs and what ends up
 * in the account database. run captures the root logger's output for the calling thread only, puts
 * the config path first in the arguments, and fails on any database-error text. Tests then match
 * log lines exactly and reload accounts through one DBContext opened per class. Names come from
 * TestServer.uniqueName so repeated runs do not collide.
 */
package accountserver;

import accountserver.accountdb.DBContext;
import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.helper.AccountHelper;
import accountserver.helper.PasswordHelper;

import java.io.StringWriter;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import replicationAnnotations.AccessLevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** AccountUtils run through its main as `java accountserver.AccountUtils config/tools.xml <command> ...`. */
public class AccountUtilsTest {
    /**
     * Shared by every test. It is opened in connect and closed in close, so a test must not close
     * it.
     */
    static DBContext db;

    @BeforeClass
    public static void connect() throws Exception {
        db = AccountHelper.createAccountFactory("config/accountdb.xml").createContext();
    }

    @AfterClass
    public static void close() {
        db.close();
    }

    /** What the tool logged on this thread while it ran with config/tools.xml and these arguments. */
    @NotNull
    static String run(@NotNull Consumer<String[]> main, @NotNull String... args) {
        final StringWriter out = new StringWriter();
        final WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
        final String thread = Thread.currentThread().getName();
        // Events from other threads would otherwise reach the same writer. The filter keeps only
        // the calling thread's events, so the captured text holds just this tool run.
        appender.addFilter(new Filter() {
            @Override
            public int decide(LoggingEvent event) {
                return thread.equals(event.getThreadName()) ? NEUTRAL : DENY;
            }
        });
        // For example, the arguments {"list"} become {"config/tools.xml", "list"}, which matches
        // the tool's expected argument order.
        final String[] full = new String[args.length + 1];
        full[0] = "config/tools.xml";
        System.arraycopy(args, 0, full, 1, args.length);
        Logger.getRootLogger().addAppender(appender);
        // The appender is removed in finally so that a main that throws does not leave it attached
        // for later tests.
        try {
            main.accept(full);
        } finally {
            Logger.getRootLogger().removeAppender(appender);
        }
        // "DB error" or "Failed to perform" anywhere in the output fails the test, with the whole
        // log as the message. This holds even for commands expected to report user errors.
        assertFalse(out.toString(), out.toString().contains("DB error") || out.toString().contains("Failed to perform"));
        return out.toString();
    }

    @NotNull
    private static String tool(@NotNull String... args) {
        return run(AccountUtils::main, args);
    }

    static boolean checkPassword(@NotNull String login, @NotNull String password) throws Exception {
        final AccountDataSet account = db.getAccountManager().loadDataSet(login);
        // Recomputes the candidate's hash with the account's own salt and algorithm and compares
        // it to the stored hash. The account must exist, since loadDataSet gives null for an
        // unknown login.
        return PasswordHelper.getHash(password, account.getSalt(), account.getHashAlgorithm()).equals(account.getPasswordHash());
    }

    @Test
    public void create() throws Exception {
        final String name = TestServer.uniqueName("cr");
        // The tool is given no password, and the checks below show the new account's password
        // equals its name.
        tool("create", name, "Master");
        final AccountDataSet account = db.getAccountManager().loadDataSet(name);
        assertEquals(AccessLevel.Master, account.getAccessLevel());
        assertEquals(db.getCache().getDefaultHashAlgorithm().getPersistentId(), account.getHashAlgorithm().getPersistentId());
        assertTrue(checkPassword(name, name));
        assertFalse(checkPassword(name, name + "x"));

        final String bad = TestServer.uniqueName("crbad");
        // An unknown level is logged as an error and must not leave an account behind.
        assertTrue(tool("create", bad, "God").contains("ERROR - Invalid access level God"));
        assertNull(db.getAccountManager().readIdByname(bad));
    }

    @Test
    public void modify() throws Exception {
        final String name = TestServer.uniqueName("mod");
        // With no level given, the account starts as User, as the expected "Before:" block shows.
        tool("create", name);
        final String out = tool("modify", name, "Developer", "Master");
        // Matches the exact log block, so any change to the tool's wording or to SimpleLayout's
        // "LEVEL - message" format breaks this check.
        assertTrue(out, out.contains("Before:\nINFO - Base access level = User\nINFO - Current access level = User\n"
                + "INFO - After:\nINFO - Base access level = Developer\nINFO - Current access level = Master\n"));
        assertEquals(AccessLevel.Master, db.getAccountManager().loadDataSet(name).getCurrentAccessLevel());

        // A current level above the base level is refused, and the base level set earlier,
        // Developer, stays in place.
        assertTrue(tool("modify", name, "User", "Master")
                .contains("Cannot set current access to Master together with base access = User"));
        assertEquals(AccessLevel.Developer, db.getAccountManager().loadDataSet(name).getAccessLevel());

        // a lower base level takes the current level down with it
        tool("modify", name, "User");
        assertEquals(AccessLevel.User, db.getAccountManager().loadDataSet(name).getCurrentAccessLevel());

        // An unknown account name is an ERROR line in the log, not an exception.
        assertTrue(tool("modify", name + "no", "User").contains("ERROR - Account " + name + "no not found"));
    }

    @Test
    public void setPassword() throws Exception {
        final String name = TestServer.uniqueName("pw");
        // setpassword on a name that does not exist yet creates the account with level User, as
        // the next assertion checks.
        tool("setpassword", name, "first");
        assertTrue(checkPassword(name, "first"));
        assertEquals(AccessLevel.User, db.getAccountManager().loadDataSet(name).getAccessLevel());

        tool("setpassword", name, "second");
        assertTrue(checkPassword(name, "second"));
        assertFalse(checkPassword(name, "first"));
    }

    @Test
    public void list() {
        final String a = TestServer.uniqueName("lsa");
        final String b = TestServer.uniqueName("lsb");
        tool("create", a);
        tool("create", b);
        final String out = tool("list");
        // Expects a, created first, before b. If b were missing, indexOf gives -1 and this fails,
        // but a missing a would pass, so the next line checks a separately.
        assertTrue(out, out.indexOf("INFO - " + a + "\n") < out.indexOf("INFO - " + b + "\n"));
        assertTrue(out, out.contains("INFO - " + a + "\n"));
    }

    @Test
    public void help() {
        // The help text is matched verbatim, including the argument hints and the order of
        // commands.
        assertTrue(tool("help").contains("INFO - create <account name> [User|Master|Developer]\n"
                + "INFO - modify <account name> <base access level: User|Master|Developer>"
                + " [current access level: User|Master|Developer]\nINFO - setpassword\nINFO - list\nINFO - help\n"));
    }

    @Test
    public void unknownCommandAndMissingArguments() {
        // Both cases are logged at INFO, not ERROR.
        assertTrue(tool("frob").contains("INFO - Unknown command: frob"));
        assertTrue(tool().contains("INFO - Not enough arguments."));
    }
}
