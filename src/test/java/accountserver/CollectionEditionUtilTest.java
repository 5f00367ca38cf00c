/*
 * Runs the collection-edition command-line tool through its main and checks the log text it
 * prints. The effect is then confirmed by reading the database through the db handle that
 * AccountUtilsTest opens. Each test makes its own editions, with random unused resource ids, and
 * its own accounts, with unique names, so tests do not depend on one another or on rows left by
 * earlier runs. connect must run before any test and close after all of them, since every helper
 * here reads db.
 */
package accountserver;

import accountserver.accountdb.dataset.CollectionEdition;

import dbcommons.dataset.PersistentResourceId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static accountserver.AccountUtilsTest.db;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** CollectionEditionUtil run through its main as `java accountserver.CollectionEditionUtil config/tools.xml <command> ...`. */
public class CollectionEditionUtilTest {
    private static final Random RANDOM = new Random();

    @BeforeClass
    public static void connect() throws Exception {
        // Opens the shared db handle in AccountUtilsTest; find and attached read through it.
        AccountUtilsTest.connect();
    }

    @AfterClass
    public static void close() {
        AccountUtilsTest.close();
    }

    @NotNull
    private static String tool(@NotNull String... args) {
        // Returns what AccountUtilsTest.run gives back for the tool's main called with these
        // arguments; the tests search that text for log lines.
        return AccountUtilsTest.run(CollectionEditionUtil::main, args);
    }

    /** A resource id no other edition has, as a string. */
    @NotNull
    private static String resourceId() throws Exception {
        while (true) {
            // The id falls between 100,000,000 and 1,099,999,999, well inside int. That range does
            // not overlap the 1,500,000,000 and up range ApiRoutesTest uses, so the two test
            // classes never pick the same id.
            final int id = 100_000_000 + RANDOM.nextInt(1_000_000_000);
            // Retries until no stored edition has the id. Each check scans every edition, so the
            // cost grows with the table.
            if (find(id) == null) {
                return String.valueOf(id);
            }
        }
    }

    @Nullable
    private static CollectionEdition find(int resourceId) throws Exception {
        // Linear scan that loads each edition and returns the first with a matching resource id,
        // or null when none matches.
        for (PersistentResourceId id : db.getCollectionEditionManager().enumerateEntities()) {
            final CollectionEdition edition = db.getCollectionEditionManager().loadDataSet(id);
            if (edition.getResourceId() == resourceId) {
                return edition;
            }
        }
        return null;
    }

    @NotNull
    private static String edition() throws Exception {
        final String res = resourceId();
        // Adds with no info file, so the stored info is the empty string, as add checks.
        tool("add", res);
        return res;
    }

    @NotNull
    private static String account() {
        final String login = TestServer.uniqueName("ce");
        // Creates the account through the AccountUtils tool rather than the database, the same way
        // an operator would.
        AccountUtilsTest.run(AccountUtils::main, "create", login);
        return login;
    }

    @NotNull
    private static int[] attached(@NotNull String login) throws Exception {
        // Resolves the login to its persistent id, then reads the resource ids of the editions
        // attached to that account.
        return db.getAccountManager().readAccountEditionResIds(db.getAccountManager().readIdByname(login));
    }

    @Test
    public void helpWithoutCommand() {
        final String out = tool();
        // Passes the whole output as the failure message so a mismatch shows what the tool
        // actually printed.
        assertTrue(out, out.contains("INFO - Commands:\nINFO -   list    shows all collection editions\n"));
        assertTrue(out.contains("INFO -   detach <integer collection edition resource id> <account name>\n"));
        assertTrue(tool("zap").contains("ERROR - Unknown command: zap"));
    }

    @Test
    public void list() throws Exception {
        final String res = edition();
        // An edition added without info lists with nothing between "info = " and the line break.
        assertTrue(tool("list").contains("INFO -   resource id = " + res + ", info = \n"));
    }

    @Test
    public void add() throws Exception {
        final String res = resourceId();
        final File info = File.createTempFile("edition", ".txt");
        info.deleteOnExit();
        // Writes two UTF-8 lines with accented and CJK characters. The assertion below expects
        // exactly the first line back, unchanged, so the tool must decode UTF-8 and store only up
        // to the first line break.
        Files.write(info.toPath(), "Édition spéciale — 限定\nsecond line\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(tool("add", res, info.getPath()).contains("INFO - Edition added"));
        assertEquals("Édition spéciale — 限定", find(Integer.parseInt(res)).getInfo());

        final String plain = edition();
        assertEquals("", find(Integer.parseInt(plain)).getInfo());

        // With no arguments the tool prints usage as an error instead of adding anything.
        assertTrue(tool("add").contains("ERROR - Arguments required: <resource id> [<info file name with utf8 text>]"));
    }

    @Test
    public void remove() throws Exception {
        final String res = edition();
        final String login = account();
        // Attaches the edition first so the remove below must also clear the account's attachment.
        tool("attach", res, login);
        assertTrue(tool("remove", res).contains("INFO - Edition removed, resource id was " + res));
        assertNull(find(Integer.parseInt(res)));
        // Removing an edition leaves no dangling attachment; the account ends with an empty id
        // array.
        assertArrayEquals(new int[0], attached(login));

        // A second remove of the same id finds nothing and only warns.
        assertTrue(tool("remove", res).contains("WARN - Edition not found by resource id = " + res));
        assertTrue(tool("remove").contains("ERROR - Arguments required: <resource id>"));
    }

    @Test
    public void listAttached() throws Exception {
        final String first = edition();
        final String second = edition();
        final String login = account();
        assertTrue(tool("list_attached", login).contains("INFO - No editions attached to account " + login));
        // Attaches second before first. The expected listing keeps that order, so the output
        // follows attach order, not resource id order; the ids are random, so either could be
        // larger.
        tool("attach", second, login);
        tool("attach", first, login);
        assertTrue(tool("list_attached", login).contains("INFO - Attached editions (resource ids) for account "
                + login + ":\nINFO -   " + second + "\nINFO -   " + first + "\n"));

        // Appending "no" gives a name no account was created with.
        assertTrue(tool("list_attached", login + "no").contains("WARN - Account not found by name = " + login + "no"));
        assertTrue(tool("list_attached").contains("ERROR - Arguments required: <account name>"));
    }

    @Test
    public void attach() throws Exception {
        final String res = edition();
        final String login = account();
        assertTrue(tool("attach", res, login).contains("INFO - Edition " + res + " attached to account " + login));
        assertArrayEquals(new int[]{Integer.parseInt(res)}, attached(login));

        final String missing = resourceId();
        // A fresh id from resourceId has no edition, so attach warns rather than creating one.
        assertTrue(tool("attach", missing, login).contains("WARN - Edition not found by resource id = " + missing));
        assertTrue(tool("attach", res, login + "no").contains("WARN - Account not found by name = " + login + "no"));
        assertTrue(tool("attach", res).contains("ERROR - Arguments required: <edition resource id> <account name>"));
        // None of the failed attaches added a row; only the first successful one remains.
        assertEquals(1, attached(login).length);
    }

    @Test
    public void detach() throws Exception {
        final String res = edition();
        final String kept = edition();
        final String login = account();
        tool("attach", res, login);
        tool("attach", kept, login);
        // Detaching res must leave the other attachment, kept, in place.
        assertTrue(tool("detach", res, login).contains("INFO - Edition " + res + " detached from account " + login));
        assertArrayEquals(new int[]{Integer.parseInt(kept)}, attached(login));

        // Detaching a pair that is no longer attached gives a different warning from a missing
        // edition. The next check, with an id that has no edition, shows the other message.
        assertTrue(tool("detach", res, login).contains(
                "WARN - Edition not found for resource id = " + res + " and account name = " + login));
        final String missing = resourceId();
        assertTrue(tool("detach", missing, login).contains("WARN - Edition not found by resource id = " + missing));
        // Only one argument, so the tool asks for both the resource id and the account name.
        assertTrue(tool("detach", kept).contains("ERROR - Arguments required: <edition resource id> <account name>"));
    }
}
