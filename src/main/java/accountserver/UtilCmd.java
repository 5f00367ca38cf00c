/*
 * Command-line account utility in which each constant pairs a command word with an executor that
 * reads its own arguments from index 2 of args, with the account database config passed
 * separately. An executor opens its DBContext on the first getAccountContext call and reuses it
 * afterwards, so callers should call closeDb once the command has finished. Create, Modify and
 * SetPassword write accounts through the AccountManager, List logs every stored login, and Help
 * prints each command word followed by that executor's getHelp text.
 */
package accountserver;

import accountserver.accountdb.AccountServerFactory;
import accountserver.accountdb.DBContext;
import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.accountdb.dataset.HashAlgorithm;
import accountserver.accountdb.manager.AccountManager;
import accountserver.exception.HashCreationException;
import accountserver.helper.AccountHelper;
import accountserver.helper.PasswordHelper;

import api.account.AccountStatus;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DBContextCreationException;
import dbcommons.exception.DatabaseException;
import dbcommons.exception.InvalidVersionException;
import dbcommons.jdbc.exception.DatabaseConfigurationException;

import java.security.SecureRandom;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import replicationAnnotations.AccessLevel;

public enum UtilCmd {
    Create("create", new CreateExecutor()),
    Modify("modify", new ModifyExecutor()),
    SetPassword("setpassword", new SetPasswordExecutor()),
    List("list", new ListExecutor()),
    Help("help", new HelpExecutor());

    @NotNull
    private final static Logger log = Logger.getLogger(UtilCmd.class);
    /**
     * Executors read only from this index onward; indexes 0 and 1 of args are never read here, so
     * a command needs at least three elements.
     */
    private static final int FIRST_ARGUMENT = 2;
    @NotNull
    private static final SecureRandom SALT_RANDOM = new SecureRandom();

    @NotNull
    private final String cmdName;
    @NotNull
    private final transient CmdExecutorAbstract executor;

    private UtilCmd(@NotNull final String cmdName, @NotNull CmdExecutorAbstract executor) {
        this.cmdName = cmdName;
        this.executor = executor;
    }

    @NotNull
    public String getCmdName() {
        return cmdName;
    }

    @NotNull
    public CmdExecutorAbstract getExecutor() {
        return executor;
    }

    /**
     * Base for all executors; it holds the context that getAccountContext creates lazily and
     * closeDb releases.
     */
    public static abstract class CmdExecutorAbstract {
        @Nullable
        private DBContext accountContext;

        /**
         * Does nothing if getAccountContext was never called.
         */
        public void closeDb() {
            if (accountContext != null) {
                accountContext.close();
            }
        }

        public abstract void execute(@NotNull final String[] args, @NotNull final String accountDbConfig) throws DatabaseException, DatabaseConfigurationException, HashCreationException;


        /**
         * The first call builds a factory from accountDbConfig and creates the context; later
         * calls return that same context and ignore the config they are given.
         */
        @NotNull
        public DBContext getAccountContext(@NotNull final String accountDbConfig) throws InvalidVersionException, DBContextCreationException, DatabaseConfigurationException {
            if (accountContext == null) {
                final AccountServerFactory accountFactory = AccountHelper.createAccountFactory(accountDbConfig);
                accountContext = accountFactory.createContext();
            }
            return accountContext;
        }

        /**
         * Executors without usage text keep this empty string, and Help then prints only the
         * command word.
         */
        @NotNull
        public String getHelp() {
            return "";
        }
    }

    // command implementations
    private static class CreateExecutor extends CmdExecutorAbstract {
        @Override
        public void execute(@NotNull final String[] args, @NotNull final String accountDbConfig) throws DatabaseException, DatabaseConfigurationException, HashCreationException {
            int i = FIRST_ARGUMENT;
            final String userName = args[i];
            ++i;
            final AccessLevel accessLevel;
            // The access level is optional and defaults to User; valueOf needs the exact constant
            // name, such as "Master", so "master" is logged as invalid and nothing is created.
            if (i >= args.length) {
                accessLevel = AccessLevel.User;
            } else {
                try {
                    accessLevel = AccessLevel.valueOf(args[i]);
                } catch (IllegalArgumentException ex) {
                    log.error("Invalid access level " + args[i], ex);
                    return;
                }
            }

            // now create the account
            final AccountDataSet accountDataSet = new AccountDataSet(PersistentResourceId.invalid());
            accountDataSet.setLogin(userName);
            // generate salt
            final String salt = Double.toHexString(SALT_RANDOM.nextDouble());
            accountDataSet.setSalt(salt);

            final HashAlgorithm algorithm = getAccountContext(accountDbConfig).getCache().getDefaultHashAlgorithm();
            accountDataSet.setHashAlgorithm(algorithm);
            // The hash uses the user name as the password, so the new account's password equals
            // its login until SetPassword replaces it.
            accountDataSet.setPasswordHash(PasswordHelper.getHash(userName, salt, algorithm));
            accountDataSet.setAccessLevel(accessLevel);
            accountDataSet.setStatus(AccountStatus.Active);

            // save
            getAccountContext(accountDbConfig).getAccountManager().saveDataSet(accountDataSet);
        }

        @Override
        @NotNull
        public String getHelp() {
            return "<account name> [User|Master|Developer]";
        }
    }

    // modify executor
    private static class ModifyExecutor extends CmdExecutorAbstract {
        @Override
        public void execute(@NotNull final String[] args, @NotNull final String accountDbConfig) throws DatabaseException, DatabaseConfigurationException, HashCreationException {
            int i = FIRST_ARGUMENT;
            final String userName = args[i];
            ++i;
            final AccessLevel accessLevel;
            // Unlike Create, the base access level is required here.
            if (i >= args.length) {
                log.error("New access level wasn't specified");
                return;
            } else {
                try {
                    accessLevel = AccessLevel.valueOf(args[i]);
                } catch (IllegalArgumentException ex) {
                    log.error("Invalid access level " + args[i], ex);
                    return;
                }
            }
            ++i;
            @Nullable
            AccessLevel currentAccessLevel = null;
            // When a current level is given, it must be allowed by the new base level; the pair is
            // checked before the account is loaded, so a bad pair touches no data.
            if (i < args.length) { // true if set current access level as well
                try {
                    currentAccessLevel = AccessLevel.valueOf(args[i]);
                } catch (IllegalArgumentException ex) {
                    log.error("Invalid access level " + args[i], ex);
                    return;
                }
                if (!accessLevel.accessLevelAllowed(currentAccessLevel)) {
                    log.error("Cannot set current access to " + currentAccessLevel + " together with base access = " + accessLevel);
                    return;
                }
            }

            final AccountDataSet accountDataSet = getAccountContext(accountDbConfig).getAccountManager().loadDataSet(userName);
            // loadDataSet returns null for an unknown name, and the command then stops without
            // saving.
            if (accountDataSet == null) {
                log.error("Account " + userName + " not found");
                return;
            }

            log.info("Before:");
            printAccountAccess(accountDataSet);

            accountDataSet.setAccessLevel(accessLevel);
            // With no explicit current level, the stored one is kept unless the new base level
            // disallows it, in which case it is reset to the base level.
            if (currentAccessLevel != null) {
                accountDataSet.setCurrentAccessLevel(currentAccessLevel);
            } else if (!accessLevel.accessLevelAllowed(accountDataSet.getCurrentAccessLevel())) {
                accountDataSet.setCurrentAccessLevel(accessLevel);
            }
            getAccountContext(accountDbConfig).getAccountManager().saveDataSet(accountDataSet);
            log.info("After:");
            printAccountAccess(accountDataSet);
        }

        private void printAccountAccess(@NotNull final AccountDataSet account) {
            log.info("Base access level = " + account.getAccessLevel());
            log.info("Current access level = " + account.getCurrentAccessLevel());
        }

        @Override
        @NotNull
        public String getHelp() {
            return "<account name> <base access level: User|Master|Developer> [current access level: User|Master|Developer]";
        }
    }

    // set-password executor
    private static class SetPasswordExecutor extends CmdExecutorAbstract {
        @Override
        public void execute(@NotNull final String[] args, @NotNull final String accountDbConfig) throws DatabaseException, DatabaseConfigurationException, HashCreationException {
            // args[2] is the account name and args[3] the new password; both are required.
            final String userName = args[FIRST_ARGUMENT];
            final String password = args[FIRST_ARGUMENT + 1];
            final AccountDataSet account;
            // try to read
            final AccountManager manager = getAccountContext(accountDbConfig).getAccountManager();
            final PersistentResourceId id = manager.readIdByname(userName);
            // An unknown name produces a new account that has only a login and the default
            // algorithm set, while an existing account keeps its own algorithm.
            if (id == null) {
                account = new AccountDataSet(PersistentResourceId.invalid());
                account.setLogin(userName);
                account.setHashAlgorithm(getAccountContext(accountDbConfig).getCache().getDefaultHashAlgorithm());
            } else {
                account = manager.loadDataSet(id);
            }

            final HashAlgorithm algorithm = account.getHashAlgorithm();
            // A fresh salt is made on every call, so setting the same password twice stores two
            // different hashes.
            final String salt = Double.toHexString(SALT_RANDOM.nextDouble());
            account.setSalt(salt);
            account.setPasswordHash(PasswordHelper.getHash(password, salt, algorithm));
            // Saves either the new or the loaded account.
            manager.saveDataSet(account);
        }
    }

    // list executor
    private static class ListExecutor extends CmdExecutorAbstract {
        @Override
        public void execute(@NotNull final String[] args, @NotNull final String accountDbConfig) throws DatabaseConfigurationException, DatabaseException {
            final DBContext context = getAccountContext(accountDbConfig);
            final List<PersistentResourceId> ids = context.getAccountManager().enumerateEntities();

            AccountDataSet dataSet;

            // Each id is loaded in turn only to log its login.
            for (PersistentResourceId id : ids) {
                dataSet = context.getAccountManager().loadDataSet(id);
                log.info(dataSet.getLogin());
            }
        }
    }

    // help executor
    private static class HelpExecutor extends CmdExecutorAbstract {
        @Override
        public void execute(@NotNull final String[] args, @NotNull final String accountDbConfig) {
            // Walks every constant in declaration order, Help included.
            for (UtilCmd cmd : UtilCmd.values()) {
                final StringBuilder info = new StringBuilder(cmd.getCmdName());
                final String help = cmd.getExecutor().getHelp();
                if (!help.isEmpty()) {
                    info.append(' ').append(help);
                }
                log.info(info);
            }
        }
    }


}
