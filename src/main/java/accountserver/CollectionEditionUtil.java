/*
 * Command-line tool that manages collection editions in the account database and their links to
 * accounts. main loads the XML config named by the first argument and passes the remaining
 * arguments to perform. perform opens a writable database context from accountDB.cfgFile and
 * dispatches on the command word to list, add, remove, list_attached, attach or detach. Editions
 * are looked up by integer resource id through a scan of all stored editions, and accounts by
 * name. Wrong argument counts and missing editions or accounts are logged, and the command returns
 * without changes; any exception escaping perform is logged by main.
 */
package accountserver;

import accountserver.accountdb.AccountServerFactory;
import accountserver.accountdb.DBContext;
import accountserver.accountdb.dataset.AccountEdition;
import accountserver.accountdb.dataset.CollectionEdition;
import accountserver.helper.AccountHelper;

import asserts.Verify;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DBContextCreationException;
import dbcommons.exception.DatabaseException;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.InvalidVersionException;
import dbcommons.exception.ServiceUnavailableException;
import dbcommons.jdbc.exception.DatabaseConfigurationException;

import io.replay.CfgCreator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionEditionUtil {
    @NotNull
    private static final Logger log = Logger.getLogger(AccountUtils.class);

    static {
        // Runs when the class loads, so every log line from the tool is also printed to standard
        // output.
        Logger.getRootLogger().addAppender(
                new ConsoleAppender(new SimpleLayout(), "System.out"));
    }

    public static void main(@NotNull String[] args) {
        if (args.length == 0) {
            log.info("Not enough arguments.");
            log.info("At least one argument required: <config file name>");
            return;
        }

        SubnodeConfiguration config;

        // load configuration
        try {
            XMLConfiguration fullConfig = new XMLConfiguration(args[0]);
            config = CfgCreator.subNode(fullConfig, "");
        } catch (ConfigurationException e) {
            Verify.fail("can't read cfg file " + args[0], e);
            return;
        }

        try {
            // Drops the config file name so that params[0] is the command; for example, args
            // [cfg.xml, attach, 5, bob] become params [attach, 5, bob].
            perform(config, Arrays.copyOfRange(args, 1, args.length));
        } catch (Exception e) {
            // Catching Exception also covers NumberFormatException from a non-numeric resource id,
            // so such input is logged and never reaches the caller.
            log.error("Failed to perform: " + e.getMessage(), e);
        }
    }

    private static void perform(@NotNull Configuration config, @NotNull String[] params)
            throws DatabaseException, IOException, DatabaseConfigurationException
    {
        // With no command, the help is printed without opening the database.
        if (params.length == 0) {
            printHelp();
            return;
        }

        // The context is opened before the command word is checked, so even an unknown command
        // needs a reachable database.
        final DBContext context = createContext(config);

        final String command = params[0];
        log.info("Performing " + command);

        // Continuing the example, params [attach, 5, bob] give command attach and commandParams
        // [5, bob].
        final String[] commandParams = Arrays.copyOfRange(params, 1, params.length);

        if (command.equals("list")) {
            listEditions(context, commandParams);
        }
        else if (command.equals("add")) {
            addEdition(context, commandParams);
        }
        else if (command.equals("remove")) {
            removeEdition(context, commandParams);
        }
        else if (command.equals("list_attached")) {
            listAttachedEditions(context, commandParams);
        }
        else if (command.equals("attach")) {
            attachEditionToAccount(context, commandParams);
        }
        else if (command.equals("detach")) {
            detachEditionFromAccount(context, commandParams);
        }
        else {
            log.error("Unknown command: " + command);
        }
    }

    /**
     * Loads every enumerated edition one at a time to log its resource id and info; commandParams
     * is ignored.
     */
    private static void listEditions(@NotNull DBContext context, @NotNull String[] commandParams)
            throws ServiceUnavailableException, DatasetLoadingException
    {
        final List<PersistentResourceId> editionIds = context.getCollectionEditionManager().enumerateEntities();
        log.info("Editions found: " + editionIds.size());
        for (PersistentResourceId editionId : editionIds) {
            final CollectionEdition edition = context.getCollectionEditionManager().loadDataSet(editionId);
            log.info("  resource id = " + edition.getResourceId() + ", info = " + edition.getInfo());
        }
    }

    /**
     * Needs exactly one argument, the account name; a name with no account id is logged as a
     * warning.
     */
    private static void listAttachedEditions(@NotNull DBContext context, @NotNull String[] commandParams)
            throws DatabaseException
    {
        if (commandParams.length != 1) {
            log.error("Arguments required: <account name>");
            return;
        }

        final String accountName = commandParams[0];
        final PersistentResourceId accountId = context.getAccountManager().readIdByname(accountName);
        if (accountId == null) {
            log.warn("Account not found by name = " + accountName);
            return;
        }

        // Only the edition resource ids stored for the account are read here, not the editions
        // themselves.
        final int[] resourceIds = context.getAccountManager().readAccountEditionResIds(accountId);

        if (resourceIds.length > 0) {
            log.info("Attached editions (resource ids) for account " + accountName + ':');
            for (int resourceId : resourceIds) {
                log.info("  " + resourceId);
            }
        }
        else {
            log.info("No editions attached to account " + accountName);
        }
    }

    /**
     * Needs an edition resource id and an account name. It removes the first link of that account
     * whose edition id equals the edition's persistent id, then stops, so each call removes at
     * most one link.
     */
    private static void detachEditionFromAccount(@NotNull DBContext context, @NotNull String[] commandParams)
            throws DatabaseException
    {
        if (commandParams.length != 2) {
            log.error("Arguments required: <edition resource id> <account name>");
            return;
        }

        // A non-numeric id makes parseInt throw NumberFormatException, which propagates up to
        // main.
        final int resourceId = Integer.parseInt(commandParams[0]);
        final CollectionEdition edition = findEditionByResource(context, resourceId);
        if (edition == null) {
            log.warn("Edition not found by resource id = " + resourceId);
            return;
        }

        final String accountName = commandParams[1];
        final PersistentResourceId accountId = context.getAccountManager().readIdByname(accountName);
        if (accountId == null) {
            log.warn("Account not found by name = " + accountName);
            return;
        }

        for (AccountEdition accountEdition : context.getAccountManager().readAccountEditions(accountId)) {
            if (accountEdition.getEditionId().equals(edition.getPersistentId())) {
                context.getAccountManager().removeAccountEdition(accountEdition.getPersistentId());
                log.info("Edition " + resourceId + " detached from account " + accountName);
                return;
            }
        }

        // Reached when both edition and account exist but no link between them was found.
        log.warn("Edition not found for resource id = " + resourceId + " and account name = " + accountName);
    }

    /**
     * Needs an edition resource id and an account name. No existing link is looked up first; each
     * successful call saves a new AccountEdition record that joins the account id with the
     * edition's persistent id.
     */
    private static void attachEditionToAccount(@NotNull DBContext context, @NotNull String[] commandParams)
            throws DatabaseException
    {
        if (commandParams.length != 2) {
            log.error("Arguments required: <edition resource id> <account name>");
            return;
        }

        final int resourceId = Integer.parseInt(commandParams[0]);
        final CollectionEdition edition = findEditionByResource(context, resourceId);
        if (edition == null) {
            log.warn("Edition not found by resource id = " + resourceId);
            return;
        }

        final String accountName = commandParams[1];
        final PersistentResourceId accountId = context.getAccountManager().readIdByname(accountName);
        if (accountId == null) {
            log.warn("Account not found by name = " + accountName);
            return;
        }

        final AccountEdition accountEdition = new AccountEdition();
        accountEdition.setAccountId(accountId);
        accountEdition.setEditionId(edition.getPersistentId());

        context.getAccountManager().addAccountEdition(accountEdition);
        log.info("Edition " + resourceId + " attached to account " + accountName);
    }

    /**
     * Accepts one or two arguments. The info is the first line of the given UTF-8 file, or an
     * empty string when no file is named. No existing edition with the same resource id is
     * checked; findEditionByResource later warns about such duplicates.
     */
    private static void addEdition(
            @NotNull DBContext context, @NotNull String[] commandParams)
            throws IOException, DatasetSavingException, ServiceUnavailableException
    {
        if (commandParams.length < 1 || commandParams.length > 2) {
            log.error("Arguments required: " +
                    "<resource id> [<info file name with utf8 text>]");
            return;
        }

        final int resourceId = Integer.parseInt(commandParams[0]);

        String info = commandParams.length > 1
                ? loadInfo(commandParams[1])
                : "";

        final CollectionEdition edition = new CollectionEdition();
        edition.setResourceId(resourceId);
        edition.setInfo(info);

        context.getCollectionEditionManager().saveDataSet(edition);

        log.info("Edition added");
    }

    /**
     * Returns only the first line of the file, decoded as UTF-8. An empty file gives a null line
     * and therefore an IOException, and try-with-resources closes the reader and the stream on
     * every path.
     */
    @NotNull
    private static String loadInfo(@NotNull String fileName) throws IOException {
        try (final FileInputStream in = new FileInputStream(fileName);
             final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            final String line = reader.readLine();
            if (line == null) {
                throw new IOException("Failed to read from file " + fileName + ", null string received");
            }
            return line;
        }
    }

    /**
     * Scans every stored edition and keeps the first whose resource id matches, logging a warning
     * for each later match; returns null when none match. Each call loads every edition once, so
     * cost grows with the number of editions.
     */
    @Nullable
    private static CollectionEdition findEditionByResource(@NotNull DBContext context, int resourceId)
            throws DatabaseException
    {
        CollectionEdition found = null;
        final List<PersistentResourceId> editionIds = context.getCollectionEditionManager().enumerateEntities();
        for (PersistentResourceId editionId : editionIds) {
            final CollectionEdition edition = context.getCollectionEditionManager().loadDataSet(editionId);
            if (edition.getResourceId() == resourceId) {
                if (found == null) {
                    found = edition;
                }
                else {
                    log.warn("Two editions (id=" + found.getPersistentId() + " and id=" + edition.getPersistentId()
                            + ") have same resource id: " + resourceId);
                }
            }
        }
        return found;
    }

    /**
     * Needs exactly one resource id; only the edition that findEditionByResource returns, the
     * first match, is removed.
     */
    private static void removeEdition(@NotNull DBContext context, @NotNull String[] commandParams)
            throws DatabaseException
    {
        if (commandParams.length != 1) {
            log.error("Arguments required: <resource id>");
            return;
        }

        final int resourceId = Integer.parseInt(commandParams[0]);
        final CollectionEdition edition = findEditionByResource(context, resourceId);
        if (edition != null) {
            context.getCollectionEditionManager().removeDataSet(edition.getPersistentId());
            log.info("Edition removed, resource id was " + resourceId);
        }
        else {
            log.warn("Edition not found by resource id = " + resourceId);
        }
    }

    /**
     * Builds the account factory from the accountDB.cfgFile path in the config and returns a
     * writable context from it.
     */
    @NotNull
    private static DBContext createContext(@NotNull Configuration config)
            throws DatabaseConfigurationException, InvalidVersionException, DBContextCreationException
    {
        final AccountServerFactory accountFactory =
                AccountHelper.createAccountFactory(config.getString("accountDB.cfgFile"));
        return accountFactory.createContext();
    }

    /**
     * Printed when no command is given; it lists every command that perform dispatches.
     */
    private static void printHelp() {
        log.info("Commands:");
        log.info("  list    shows all collection editions");
        log.info("  add <integer collection edition resource id> [<info file name with utf8 text>]");
        log.info("  remove <integer collection edition resource id>");
        log.info("  list_attached <account name>  shows all collection editions attached to account");
        log.info("  attach <integer collection edition resource id> <account name>");
        log.info("    attaches edition to account");
        log.info("  detach <integer collection edition resource id> <account name>");
        log.info("    detaches edition from account");
    }
}
