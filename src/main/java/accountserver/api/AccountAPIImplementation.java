/*
 * Reads and writes account records through the server context, using the write database context
 * for changes and the read context for lookups. Passwords are stored as a random salt plus a hash
 * that PasswordHelper computes with the account's hash algorithm, and setPasswordInDataSet and
 * checkPasswordInDataSet are the two places that handle them. Database and hashing exceptions are
 * handed to Verify.fail, and the method then returns an ExecuteResult or a similar result object
 * carrying an APIResult code, so most calls report failure through a status. Hash-algorithm and
 * hash-import calls are forwarded to an AccountAndHashAPIImpl built from the same context. Bulk
 * creation goes through the inner AccountCreator, which checks or prepares every account before
 * saving the new ones in batches.
 */
package accountserver.api;

import accountShardCommons.FrontEndInfo;

import accountserver.accountdb.DBCache;
import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.context.AccountServerContext;
import accountserver.exception.HashCreationException;
import accountserver.helper.PasswordHelper;
import accountserver.listeners.ConnectedClientsHolder;
import accountserver.session.SessionHolder;
import accountserver.shard.ShardsHolder;

import api.APIResult;
import api.ExecuteResult;
import api.account.AccountAndHashAPIInterface;
import api.account.AccountDetails;
import api.account.AccountDetailsEx;
import api.account.AccountInfoResult;
import api.account.AccountStatus;
import api.account.AccountStatusResult;
import api.account.AggregatedAccountAPI;
import api.account.FrontEndDetails;
import api.account.HashAlgoInfo;

import asserts.Verify;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatabaseException;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;
import dbcommons.exception.UniqueAttributeDuplicatedException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import replicationAnnotations.AccessLevel;

/**
 * Provides API for accounts. Uses Context to access DB.
 */
public class AccountAPIImplementation implements AggregatedAccountAPI {
    @NotNull private static final Logger logger = Logger.getLogger(AccountAPIImplementation.class);
    /**
     * One generator shared by every instance; setPasswordInDataSet draws one double from it per
     * password to build the salt.
     */
    @NotNull private static final SecureRandom saltRandom = new SecureRandom();

    /**
     * Supplies both database contexts, the DB cache and the session, client and shard holders used
     * below.
     */
    @NotNull private final transient AccountServerContext context;
    @NotNull private final transient AccountAndHashAPIInterface accountAndHashAPI;

    /**
     * The delegate gets the same context, so forwarded hash operations see the same databases as
     * this class.
     */
    public AccountAPIImplementation(@NotNull AccountServerContext context) {
        this.context = context;
        accountAndHashAPI = new AccountAndHashAPIImpl(context);
    }

    /**
     * Changes password for given user.
     *
     * @param userName    user name to change password
     * @param newPassword new password for user
     * @return API execute status
     */
    @NotNull
    public ExecuteResult changePassword(@NotNull String userName, @NotNull String newPassword) {
        // Loads through the write context because the record is saved back; an unknown name
        // returns NOTFOUND before anything is hashed or written.
        try {
            AccountDataSet dataSet = context.getDbContext().getAccountManager().loadDataSet(userName);
            if (dataSet == null) {
                return new ExecuteResult(APIResult.NOTFOUND, "account not found");
            }
            // Replaces the salt as well as the hash, keeping the stored hash algorithm, so the old
            // password no longer matches after the save.
            setPasswordInDataSet(dataSet, newPassword);
            context.getDbContext().getAccountManager().saveDataSet(dataSet);
            return new ExecuteResult(APIResult.SUCCESS, "OK");
        } catch (HashCreationException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.CRYPTERROR, "hash creation error");
        } catch (DatasetSavingException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.DBERROR, "can't save data to DB");
        } catch (ServiceUnavailableException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.DBERROR, "DB is unavailable");
        } catch (DatasetLoadingException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.DBERROR, "can't load data");
        }
    }

    /**
     * Checks password for given user.
     *
     * @param userName user name to check password for
     * @param password password to check
     * @return SUCCESS if password is correct, FAILED if password is wrong, NOTFOUND if account not found
     */
    @NotNull
    public ExecuteResult checkPassword(@NotNull String userName, @NotNull String password) {
        // Uses the read context because nothing is written here.
        try {
            AccountDataSet dataSet = context.getDbContextRead().getAccountManager().loadDataSet(userName);
            if (dataSet == null) {
                return new ExecuteResult(APIResult.NOTFOUND, "account not found");
            }
            // Recomputes the hash from the given password with the stored salt and algorithm and
            // compares it with the stored hash as strings.
            return checkPasswordInDataSet(dataSet, password) ?
                    new ExecuteResult(APIResult.SUCCESS, "OK") :
                    new ExecuteResult(APIResult.FAILED, "wrong password");
        } catch (HashCreationException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.CRYPTERROR, "hash creation error");
        } catch (ServiceUnavailableException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.DBERROR, "DB is unavailable");
        } catch (DatasetLoadingException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.DBERROR, "can't load data");
        }
    }

    /**
     * Creates account with given userName and password and User access level.
     * @param userName new account user name
     * @param password new account password
     * @return result of the operation
     */
    @NotNull
    public ExecuteResult createAccount(@NotNull String userName, @NotNull String password) {
        return createAccountWithAccessLevel(userName, password, AccessLevel.User);
    }

    /**
     * A DBERROR result carries the exception message, and an unknown name gives NOTFOUND with the
     * name in the reason.
     */
    @NotNull
    public AccountInfoResult getAccountInfo(@NotNull String userName) {
        AccountDataSet account;
        try {
            account = context.getDbContextRead().getAccountManager().loadDataSet(userName);
        } catch (DatabaseException e) {
            Verify.fail(e);
            return new AccountInfoResult(APIResult.DBERROR, e.getMessage());
        }
        return account != null ?
                new AccountInfoResult(account.getLogin(), account.getLastShardName()) :
                new AccountInfoResult(APIResult.NOTFOUND, "account not found: " + userName);
    }
    /**
     * Built from getAccountDetailsEx minus the two access levels, so a failed or not-found lookup
     * passes its status and reason straight through.
     */
    @NotNull
    public AccountDetails getAccountDetails(@NotNull String accountName) {
        AccountDetailsEx details = getAccountDetailsEx(accountName);
        return new AccountDetails(
                details.getStatus(),
                details.getReason(),
                details.getAccountName(),
                details.getLastShardName(),
                details.isOnAccountServer(),
                details.isOnShard()
        );
    }
    /**
     * Returns null either when the account has no client connection or when ShardsHolder has no
     * static front-end info for that connection id.
     */
    @Nullable
    public FrontEndDetails getFrontEndByAccountName(@NotNull String accountName) {
        final Integer connId = ConnectedClientsHolder.get(context).getClientConnectionId(accountName);
        if (connId == null) {
            return null;
        }
        final FrontEndInfo staticInfo = ShardsHolder.get(context).getStaticInfo(connId);
        if (staticInfo == null) {
            return null;
        }
        return new FrontEndDetails(staticInfo.getHost(), staticInfo.getPort());
    }
    /**
     * Same as createAccountEx with the status fixed to Active.
     */
    @NotNull
    public ExecuteResult createAccountWithAccessLevel(
            @NotNull String userName,
            @NotNull String password,
            @NotNull AccessLevel acccesLevel) {
        return createAccountEx(userName, password, acccesLevel, AccountStatus.Active);
    }

    public int getMaxUsersOnShard(@NotNull String shardName) {
        return ShardsHolder.get(context).getMaxUsersOnShard(shardName);
    }

    /**
     * Zero is accepted as a limit and only negatives are rejected; a false answer from
     * ShardsHolder is reported as an unknown shard.
     */
    @NotNull
    public ExecuteResult setMaxUsersOnShard(@NotNull String shardName, int newLimit) {
        if (newLimit < 0)
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "new limit should be >= 0");
        return ShardsHolder.get(context).setMaxUsersOnShard(shardName, newLimit) ?
                new ExecuteResult(APIResult.SUCCESS, "") :
                new ExecuteResult(APIResult.FAILED, "Shard " + shardName + " not found");
    }

    /**
     * The log shows the inclusive suffix range, e.g. startSuffix 5 and count 3 give [5, 7]. A
     * fresh AccountCreator per call keeps its failureReason from leaking between calls.
     */
    @Override
    @NotNull
    public ExecuteResult createAccounts(
            @NotNull String namePrefix,
            @NotNull String passwordPrefix,
            @NotNull AccessLevel accessLevel,
            int startSuffix,
            int count) {
        logger.info("Creating accounts with prefix = " + namePrefix + " and access level = " + accessLevel
                + " and suffix in [" + startSuffix + ", " + (startSuffix + count - 1) + ']');
        AccountCreator creator = new AccountCreator();
        ExecuteResult result = creator.createAccounts(namePrefix, passwordPrefix, accessLevel, startSuffix, count);
        if (result.getStatus() == APIResult.SUCCESS) {
            logger.info("Accounts created");
        }else{
            logger.warn(result.getStatus() + ": " + result.getReason());
        }
        return result;
    }

    /**
     * On NOTFOUND the result is filled with an empty shard name, both presence flags false and
     * both access levels User. Otherwise presence on this server comes from SessionHolder sessions
     * and presence on a shard from ConnectedClientsHolder.
     */
    @NotNull
    @Override
    public AccountDetailsEx getAccountDetailsEx(@NotNull String accountName) {
        AccountDataSet account;
        try {
            account = context.getDbContextRead().getAccountManager().loadDataSet(accountName);
        } catch (DatabaseException e) {
            Verify.fail(e);
            return AccountDetailsEx.createFailed(accountName, e.getMessage());
        }
        if (account == null) {
            return new AccountDetailsEx(
                    APIResult.NOTFOUND, "Account not found: " + accountName,
                    accountName, "", false, false,
                    AccessLevel.User, AccessLevel.User
            );
        }
        final boolean onAccountServer = SessionHolder.get(context).hasSessionOf(accountName);
        final ConnectedClientsHolder connectedClientsHolder = ConnectedClientsHolder.get(context);
        final boolean onShard = connectedClientsHolder.hasClient(accountName);
        return new AccountDetailsEx(
                APIResult.SUCCESS, "", accountName, account.getLastShardName(),
                onAccountServer, onShard,
                account.getAccessLevel(), account.getCurrentAccessLevel()
        );
    }

    /**
     * Changes the base level first, then resets the current level to the base if the new base no
     * longer allows it, so the saved record always has a current level that its base allows.
     */
    @NotNull
    @Override
    public ExecuteResult setBaseAccessLevel(@NotNull String accountName, @NotNull AccessLevel level) {
        try {
            AccountDataSet account = context.getDbContext().getAccountManager().loadDataSet(accountName);
            if (account == null) {
                return new ExecuteResult(APIResult.NOTFOUND, "Account not found: " + accountName);
            }
            account.setAccessLevel(level);
            if (!account.getAccessLevel().accessLevelAllowed(account.getCurrentAccessLevel())) {
                account.setCurrentAccessLevel(account.getAccessLevel());
            }
            context.getDbContext().getAccountManager().saveDataSet(account);
            return new ExecuteResult(APIResult.SUCCESS, "");
        } catch (DatabaseException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.DBERROR, e.getMessage());
        }
    }

    /**
     * A level the base level does not allow is rejected with INVALID_ARGUMENT and the record is
     * not saved.
     */
    @NotNull
    @Override
    public ExecuteResult setCurrentAccessLevel(@NotNull String accountName, @NotNull AccessLevel level) {
        try {
            AccountDataSet account = context.getDbContext().getAccountManager().loadDataSet(accountName);
            if (account == null) {
                return new ExecuteResult(APIResult.NOTFOUND, "Account not found: " + accountName);
            }
            if (!account.getAccessLevel().accessLevelAllowed(level)) {
                return new ExecuteResult(APIResult.INVALID_ARGUMENT,
                        "Cannot set current access level to " + level +
                                " because base access level is " + account.getAccessLevel());
            }
            account.setCurrentAccessLevel(level);
            context.getDbContext().getAccountManager().saveDataSet(account);
            return new ExecuteResult(APIResult.SUCCESS, "");
        } catch (DatabaseException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.DBERROR, e.getMessage());
        }
    }

    /**
     * Blank checks reject null, empty and whitespace-only names or passwords before any database
     * work. The new record starts with an invalid resource id and is stored through saveDataSet; a
     * duplicate login surfaces as UniqueAttributeDuplicatedException and becomes ALREADYEXISTS.
     */
    @NotNull
    @Override
    public ExecuteResult createAccountEx(
            @NotNull String userName,
            @NotNull String password,
            @NotNull AccessLevel acccesLevel,
            @NotNull AccountStatus status) {
        if (StringUtils.isBlank(userName))
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Username cannot be blank");
        if (StringUtils.isBlank(password))
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Password cannot be blank");
        try {

            AccountDataSet dataSet = new AccountDataSet(PersistentResourceId.invalid());
            dataSet.setLogin(userName);

            final DBCache cache = context.getDbContext().getCache();
            // Must precede setPasswordInDataSet, which hashes with whatever algorithm the record
            // already holds.
            dataSet.setHashAlgorithm(cache.getDefaultHashAlgorithm());

            setPasswordInDataSet(dataSet, password);
            dataSet.setAccessLevel(acccesLevel);
            dataSet.setStatus(status);

            context.getDbContext().getAccountManager().saveDataSet(dataSet);
            return new ExecuteResult(APIResult.SUCCESS, "OK");
        } catch (HashCreationException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.CRYPTERROR, "hash creation error");
        } catch (UniqueAttributeDuplicatedException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.ALREADYEXISTS, "account already exists");
        } catch (DatasetSavingException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.DBERROR, "can't save data to DB");
        } catch (ServiceUnavailableException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.DBERROR, "DB is unavailable");
        }
    }

    /**
     * NOTFOUND and DBERROR results report Inactive as a placeholder status.
     */
    @NotNull
    @Override
    public AccountStatusResult getAccountStatus(@NotNull String login) {
        try {
            AccountDataSet account = context.getDbContextRead().getAccountManager().loadDataSet(login);
            return account == null ?
                    new AccountStatusResult(APIResult.NOTFOUND, "Account not found: " + login, AccountStatus.Inactive) :
                    new AccountStatusResult(APIResult.SUCCESS, "", account.getStatus());
        } catch (DatabaseException e) {
            Verify.fail(e);
            return new AccountStatusResult(APIResult.DBERROR, e.getMessage(), AccountStatus.Inactive);
        }
    }

    @NotNull
    @Override
    public ExecuteResult setAccountStatus(@NotNull String login, @NotNull AccountStatus newStatus) {
        try {
            // Loaded through the write context since the changed status is saved back.
            final AccountDataSet account = context.getDbContext().getAccountManager().loadDataSet(login);
            if (account == null) {
                return ExecuteResult.notFound(login);
            }
            account.setStatus(newStatus);
            context.getDbContext().getAccountManager().saveDataSet(account);
            return ExecuteResult.success();
        } catch (DatabaseException e) {
            Verify.fail(e);
            return new ExecuteResult(APIResult.DBERROR, e.getMessage());
        }
    }

    /**
     * Unlike the methods above, this and addAlgorithm let DatabaseException propagate to the
     * caller instead of mapping it to a status.
     */
    @NotNull
    @Override
    public HashAlgoInfo[] getAlgorithms() throws DatabaseException {
        return accountAndHashAPI.getAlgorithms();
    }

    @Override
    public long addAlgorithm(@NotNull String name, boolean saltThenPwd, @NotNull String charsetName) throws DatabaseException {
        return accountAndHashAPI.addAlgorithm(name, saltThenPwd, charsetName);
    }

    /**
     * The remaining hash operations are forwarded unchanged to the delegate, which does its own
     * validation and error mapping.
     */
    @NotNull
    @Override
    public ExecuteResult createAccountWithHashAndSalt(@NotNull String userName, @NotNull String hash, @NotNull String salt, long hashAlgorithmId, @NotNull AccessLevel acccesLevel, @NotNull AccountStatus status) {
        return accountAndHashAPI.createAccountWithHashAndSalt(userName, hash, salt, hashAlgorithmId, acccesLevel, status);
    }

    @NotNull
    @Override
    public ExecuteResult createAccountWithHash(@NotNull String userName, @NotNull String hash, @NotNull String operatorTag, @NotNull AccessLevel acccesLevel, @NotNull AccountStatus status) {
        return accountAndHashAPI.createAccountWithHash(userName, hash, operatorTag, acccesLevel, status);
    }

    @NotNull
    @Override
    public ExecuteResult modifyAccountHashAndSalt(@NotNull String userName, @NotNull String newHash, @NotNull String salt, long hashAlgorithmId) {
        return accountAndHashAPI.modifyAccountHashAndSalt(userName, newHash, salt, hashAlgorithmId);
    }

    @NotNull
    @Override
    public ExecuteResult modifyAccountHash(@NotNull String userName, @NotNull String newHash, @NotNull String operatorTag) {
        return accountAndHashAPI.modifyAccountHash(userName, newHash, operatorTag);
    }

    @NotNull
    @Override
    public ExecuteResult registerOperatorAlgorithm(@NotNull String operatorTag, @NotNull String salt, long hashAlgorithmId) {
        return accountAndHashAPI.registerOperatorAlgorithm(operatorTag, salt, hashAlgorithmId);
    }

    private boolean checkPasswordInDataSet(@NotNull AccountDataSet dataSet, @NotNull String password)
            throws HashCreationException {
        // Hashing with the stored salt and algorithm reproduces the stored hash only when the
        // password matches.
        return PasswordHelper.getHash(password, dataSet.getSalt(), dataSet.getHashAlgorithm()).
                equals(dataSet.getPasswordHash());
    }

    private void setPasswordInDataSet(@NotNull AccountDataSet dataSet, @NotNull String password)
            throws HashCreationException {
        // The salt is the hex text of a random double in [0, 1), e.g. 0.5 becomes "0x1.0p-1"; each
        // call gives a new salt, so the same password hashes differently on each change.
        String salt = Double.toHexString(saltRandom.nextDouble());
        dataSet.setSalt(salt);
        dataSet.setPasswordHash(PasswordHelper.getHash(password, salt, dataSet.getHashAlgorithm()));
    }

    /**
     * Holds a failure reason that checkExistingAccount sets and createAccounts reads once
     * prepareAccounts reports false, so one instance serves one bulk request.
     */
    private class AccountCreator {
        @NotNull private String failureReason = "";
        /**
         * Number of records sent to addAccounts in one call.
         */
        private static final int ACCOUNT_BUNDLE_SIZE = 100;

        @SuppressWarnings("AccessStaticViaInstance")
        @NotNull
        public ExecuteResult createAccounts(
                @NotNull String namePrefix,
                @NotNull String passwordPrefix,
                @NotNull AccessLevel accessLevel,
                int startSuffix,
                int count) {
            // Runs in two phases: every name is checked or prepared before anything is written, so
            // a mismatching existing account stops the request with nothing saved, while a
            // database error during the batch loop leaves earlier batches already stored.
            try {
                List<AccountDataSet> accounts = new ArrayList<>(count);
                if (!prepareAccounts(namePrefix, passwordPrefix, accessLevel, startSuffix, count, accounts)) {
                    return new ExecuteResult(APIResult.FAILED, failureReason);
                }
                // When every requested account already exists and matches, nothing is written and
                // the call still succeeds.
                if (!accounts.isEmpty()) {
                    // The array is reused for full batches and replaced only when a slice is
                    // shorter, so addAccounts always receives an array whose length equals the
                    // batch. For 250 new accounts the slices are [0,100), [100,200) and [200,250),
                    // the last going into a fresh 50-element array.
                    AccountDataSet[] array = new AccountDataSet[ACCOUNT_BUNDLE_SIZE];
                    for (int from = 0; from < accounts.size(); ) {
                        // Clamps the last slice to the list end so subList stays in range.
                        int to = from + ACCOUNT_BUNDLE_SIZE;
                        if (to > accounts.size()) {
                            to = accounts.size();
                        }
                        final List<AccountDataSet> acc = accounts.subList(from, to);
                        if (array.length != acc.size()) {
                            array = new AccountDataSet[acc.size()];
                        }
                        acc.toArray(array);
                        context.getDbContext().getAccountManager().addAccounts(array);
                        // Advances to the next slice; the loop ends once the clamped end reaches
                        // the list size.
                        from = to;
                    }
                }
            } catch (HashCreationException e) {
                Verify.fail(e);
                return new ExecuteResult(APIResult.FAILED, e.getMessage());
            } catch (DatabaseException e) {
                Verify.fail(e);
                return new ExecuteResult(APIResult.FAILED, e.getMessage());
            }
            return new ExecuteResult(APIResult.SUCCESS, "");
        }

        /**
         * An existing account is accepted only if the generated password checks out against its
         * stored hash and its base access level equals the requested one; its status and current
         * level are not compared. On mismatch the reason names the login and the method returns
         * false.
         */
        private boolean checkExistingAccount(
                @NotNull AccountDataSet account,
                @NotNull String password,
                @NotNull AccessLevel accessLevel) throws HashCreationException {
            if (!checkPasswordInDataSet(account, password)) {
                failureReason = "Account " + account.getLogin() + " has another password";
                return false;
            }
            if (account.getAccessLevel() != accessLevel) {
                failureReason = "Account " + account.getLogin()
                        + " has another access level (" + account .getAccessLevel() + ')';
                return false;
            }
            return true;
        }
        /**
         * Builds names and passwords from the same suffix, e.g. prefixes "bot" and "pw" with
         * startSuffix 7 give bot7/pw7, bot8/pw8 and so on. Existing matching accounts are skipped
         * rather than re-saved, so repeating a request with the same arguments adds only the
         * missing ones; the first mismatch ends the loop and the caller discards the list.
         */
        private boolean prepareAccounts(
                @NotNull String namePrefix,
                @NotNull String passwordPrefix,
                @NotNull AccessLevel accessLevel,
                int startSuffix,
                int count,
                @NotNull List<AccountDataSet> accounts
        ) throws HashCreationException, ServiceUnavailableException, DatasetLoadingException {
            for (int i = 0; i < count; ++i) {
                final String userName = namePrefix + (startSuffix + i);
                final String password = passwordPrefix + (startSuffix + i);
                // Loads through the write context, matching the context the batches are later
                // saved to.
                AccountDataSet account = context.getDbContext().getAccountManager().loadDataSet(userName);
                if (account != null) {
                    if (!checkExistingAccount(account, password, accessLevel))
                        return false;
                } else {
                    // New records mirror createAccountEx: default hash algorithm set before
                    // hashing, Active status, and an invalid resource id until addAccounts stores
                    // them.
                    AccountDataSet newAccount = new AccountDataSet(PersistentResourceId.invalid());
                    newAccount.setLogin(userName);
                    newAccount.setAccessLevel(accessLevel);
                    final DBCache cache = context.getDbContext().getCache();
                    newAccount.setHashAlgorithm(cache.getDefaultHashAlgorithm());
                    setPasswordInDataSet(newAccount, password);
                    newAccount.setStatus(AccountStatus.Active);
                    accounts.add(newAccount);
                }
            }
            return true;
        }
    }
}
