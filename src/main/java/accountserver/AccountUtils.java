/*
 * Command-line entry point that loads an XML config file, finds the UtilCmd whose name equals the
 * second argument and runs its executor. The executor works against the account database config
 * file named under accountDB.cfgFile. The whole argument array, config file and command name
 * included, is handed to the executor, which then closes its database.
 */
package accountserver;

import accountserver.exception.HashCreationException;

import asserts.Verify;

import dbcommons.exception.DatabaseException;
import dbcommons.jdbc.exception.DatabaseConfigurationException;

import io.replay.CfgCreator;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.jetbrains.annotations.NotNull;

/** Account util.
 * Usage:
 *
 * java accountserver.AccountUtils <config file> <command> <args...>
 */
public class AccountUtils {
    @NotNull
    private static final Logger log = Logger.getLogger(AccountUtils.class);

    static {
        // Runs when the class loads, so every log line from the tool is also printed to standard
        // output.
        Logger.getRootLogger().addAppender(
                new ConsoleAppender(new SimpleLayout(), "System.out"));
    }

    /**
     * Looks up args[1] among the UtilCmd values, and the first name match wins. Hash and database
     * errors are reported with Verify.fail and are not rethrown, so closeDb still runs after them.
     * An unknown name is only logged.
     */
    private static void executeCmd(@NotNull SubnodeConfiguration config, @NotNull String[] args) {
        final String accountDbConfig = config.getString("accountDB.cfgFile");

        //Parse command
        String cmdName = args[1];
        UtilCmd cmdWrapper = null;
        UtilCmd.CmdExecutorAbstract cmdToExecute = null;
        for (UtilCmd cmd : UtilCmd.values()) {
            if (cmd.getCmdName().equals(cmdName)) {
                cmdWrapper = cmd;
                cmdToExecute = cmd.getExecutor();
                break;
            }
        }

        if (cmdToExecute != null) {
            log.info("Executing " + cmdWrapper.getCmdName());
            //Launch command
            try {
                cmdToExecute.execute(args, accountDbConfig);
            } catch (HashCreationException e) {
                Verify.fail("Hash error", e);
            } catch (DatabaseConfigurationException e) {
                Verify.fail("DB configuration error", e);
            } catch (DatabaseException e) {
                Verify.fail("DB error", e);
            }
            cmdToExecute.closeDb();
            log.info("Done");
        } else {
            log.info("Unknown command: " + cmdName);
        }
    }

    public static void main(@NotNull String[] args) {
        // executeCmd reads args[1], so a config file and a command name are both required.
        if (args.length < 2) {
            log.info("Not enough arguments.");
            return;
        }

        SubnodeConfiguration config;

        // load configuration
        try {
            XMLConfiguration fullConfig = new XMLConfiguration(args[0]);
            config = CfgCreator.subNode(fullConfig, "");
        } catch (ConfigurationException e) {
            // A config file that cannot be read ends the tool without running any command.
            Verify.fail("can't read cfg file " + args[0], e);
            return;
        }

        executeCmd(config, args);
    }
}
