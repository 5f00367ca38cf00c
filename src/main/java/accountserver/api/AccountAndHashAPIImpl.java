/*
 * Server-side API that manages hash algorithms, operator records (a tag mapped to a salt and an
 * algorithm id) and accounts whose password hashes are computed elsewhere. Writes go through the
 * writable DBContext and its cache of hash algorithms, while getAlgorithms reads from the
 * read-only context's cache. Each tag-based method looks up the operator record and passes its
 * salt and algorithm id to the matching salt-and-id method, which validates its input, resolves
 * the algorithm from the cache and saves. Database failures go to Verify.fail and come back as
 * ExecuteResult codes rather than being thrown.
 */
package accountserver.api;

import accountserver.accountdb.DBContext;
import accountserver.accountdb.DBContextReadOnly;
import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.accountdb.dataset.HashAlgorithm;
import accountserver.accountdb.dataset.OperatorAlgorithm;
import accountserver.accountdb.manager.AccountManager;
import accountserver.accountdb.manager.OperatorAlgorithmManager;
import accountserver.context.AccountServerContext;

import api.APIResult;
import api.ExecuteResult;
import api.account.AccountAndHashAPIInterface;
import api.account.AccountStatus;
import api.account.HashAlgoInfo;

import asserts.Verify;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatabaseException;
import dbcommons.exception.UniqueAttributeDuplicatedException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import replicationAnnotations.AccessLevel;

public class AccountAndHashAPIImpl implements AccountAndHashAPIInterface {

    @NotNull
    private final DBContext context;
    /**
     * Used only by getAlgorithms; every other method uses context, so an algorithm added by
     * addAlgorithm shows up there only if this cache holds it too.
     */
    @NotNull
    private final DBContextReadOnly contextRead;

    public AccountAndHashAPIImpl(@NotNull final AccountServerContext serverContext) {
        context = serverContext.getDbContext();
        contextRead = serverContext.getDbContextRead();
    }

    @NotNull
    @Override
    public HashAlgoInfo[] getAlgorithms() throws DatabaseException {
        final List<HashAlgoInfo> algorithms = new ArrayList<>();
        // Each cached algorithm becomes a HashAlgoInfo carrying its long id, name, salt-order flag
        // and charset, in the order of the map's values().
        for(HashAlgorithm algorithm : contextRead.getCache().getHashAlgorithms().values()) {
            algorithms.add(new HashAlgoInfo(algorithm.getPersistentId().getLongId(), algorithm.getName(), algorithm.isSaltThenPassword(), algorithm.getCharsetName()));
        }
        return algorithms.toArray( new HashAlgoInfo[algorithms.size()]);
    }

    @Override
    public long addAlgorithm(@NotNull final String name, final boolean saltThenPwd, @NotNull final String charsetName) throws DatabaseException {
        // Looking up an algorithm is idempotent against the cache: an entry matching on name, salt
        // order and charset returns its existing id, so a second call with the same three values
        // adds nothing.
        for(HashAlgorithm algorithm : context.getCache().getHashAlgorithms().values()) {
            if (algorithm.getName().equals(name) && algorithm.isSaltThenPassword() == saltThenPwd && algorithm.getCharsetName().equals(charsetName))  {
                return algorithm.getPersistentId().getLongId();
            }
        }

        final HashAlgorithm algorithm = new HashAlgorithm();
        algorithm.setName(name);
        algorithm.setSaltThenPassword(saltThenPwd);
        algorithm.setCharsetName(charsetName);
        context.getHashAlgorithmManager().saveDataSet(algorithm);
        // The cache key is the id read after saveDataSet, so this put has to follow the save.
        context.getCache().getHashAlgorithms().put(algorithm.getPersistentId(), algorithm);
        return algorithm.getPersistentId().getLongId();
    }

    @NotNull
    @Override
    public ExecuteResult createAccountWithHashAndSalt(
            @NotNull final String userName,
            @NotNull final String hash,
            @NotNull final String salt,
            final long hashAlgorithmId,
            @NotNull final AccessLevel acccesLevel,
            @NotNull final AccountStatus status) {
        // The checks run in order and return at the first blank value without touching the DB;
        // isBlank also rejects whitespace-only strings such as "  ".
        if (StringUtils.isBlank(userName)) {
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Username cannot be blank");
        }
        if(StringUtils.isBlank(hash)) {
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Hash cannot be blank");
        }
        if(StringUtils.isBlank(salt)) {
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Salt cannot be blank");
        }

        // The algorithm id is resolved only from the writable context's cache; the database is not
        // queried.
        final HashAlgorithm algorithm = context.getCache().getHashAlgorithms().get(new PersistentResourceId(hashAlgorithmId));
        if (algorithm == null) {
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Hash algorithm not found by id = " + hashAlgorithmId);
        }

        try {
            final AccountDataSet account = new AccountDataSet(PersistentResourceId.invalid());
            account.setLogin(userName);
            account.setSalt(salt);
            account.setPasswordHash(hash);
            account.setHashAlgorithm(algorithm);
            account.setAccessLevel(acccesLevel);
            account.setStatus(status);

            context.getAccountManager().saveDataSet(account);
            return new ExecuteResult(APIResult.SUCCESS, "OK");
        } catch (UniqueAttributeDuplicatedException ex) {
            Verify.fail(ex);
            return new ExecuteResult(APIResult.ALREADYEXISTS, "account already exists");
        } catch (DatabaseException ex) {
            Verify.fail(ex);
            return new ExecuteResult(APIResult.DBERROR, "can't save data to DB");
        }
    }

    @NotNull
    @Override
    public ExecuteResult createAccountWithHash(
            @NotNull final String userName,
            @NotNull final String hash,
            @NotNull final String operatorTag,
            @NotNull final AccessLevel acccesLevel,
            @NotNull final AccountStatus status) {
        final OperatorAlgorithm opAlgorithm;

        try {
            // readByTag returns null for an unknown tag, which is handled below as
            // INVALID_ARGUMENT.
            opAlgorithm = context.getOperatorAlgorithmManager().readByTag(operatorTag);
        } catch (DatabaseException ex) {
            Verify.fail(ex);
            return new ExecuteResult(APIResult.DBERROR, "Failed to read data from DB");
        }

        if (opAlgorithm == null) {
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Operator not found by tag: " + operatorTag);
        }

        // The salt and algorithm come from the operator record, so every account created under one
        // tag shares that tag's salt.
        return createAccountWithHashAndSalt(userName, hash, opAlgorithm.getSalt(), opAlgorithm.getHashAlgorithmId().getLongId(), acccesLevel, status);
    }

    @NotNull
    @Override
    public ExecuteResult modifyAccountHashAndSalt(
            @NotNull final String userName,
            @NotNull final String newHash,
            @NotNull final String salt,
            final long hashAlgorithmId) {
        // userName is not checked for blank here; an unknown name is reported as INVALID_ARGUMENT
        // after the load returns null.
        if (StringUtils.isBlank(newHash)) {
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Hash cannot be blank");
        }
        if(StringUtils.isBlank(salt)) {
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Salt cannot be blank");
        }

        final HashAlgorithm algorithm = context.getCache().getHashAlgorithms().get(new PersistentResourceId(hashAlgorithmId));
        if (algorithm == null) {
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Hash algorithm not found by id = " + hashAlgorithmId);
        }

        final AccountManager manager = context.getAccountManager();
        try {
            final AccountDataSet account = manager.loadDataSet(userName);
            if (account == null) {
                return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Account not found by name: " + userName);
            }

            // Only the salt, hash and algorithm change; the access level and status stay as they
            // are stored.
            account.setSalt(salt);
            account.setPasswordHash(newHash);
            account.setHashAlgorithm(algorithm);

            manager.saveDataSet(account);
            return new ExecuteResult(APIResult.SUCCESS, "OK");
        } catch (DatabaseException ex) {
            Verify.fail(ex);
            return new ExecuteResult(APIResult.DBERROR, "can't save data to DB");
        }
    }

    @NotNull
    @Override
    public ExecuteResult modifyAccountHash(
            @NotNull final String userName,
            @NotNull final String newHash,
            @NotNull final String operatorTag) {
        final OperatorAlgorithm opAlgorithm;

        try {
            opAlgorithm = context.getOperatorAlgorithmManager().readByTag(operatorTag);
        } catch (DatabaseException ex) {
            Verify.fail(ex);
            return new ExecuteResult(APIResult.DBERROR, "Failed to read data from DB");
        }

        if (opAlgorithm == null) {
            return new ExecuteResult(APIResult.INVALID_ARGUMENT, "Operator not found by tag: " + operatorTag);
        }

        // Delegates with the operator's salt and algorithm id, so the same validation and errors
        // apply.
        return modifyAccountHashAndSalt(userName, newHash, opAlgorithm.getSalt(), opAlgorithm.getHashAlgorithmId().getLongId());
    }

    @NotNull
    @Override
    public ExecuteResult registerOperatorAlgorithm(
            @NotNull final String operatorTag,
            @NotNull final String salt,
            final long hashAlgorithmId) {
        final OperatorAlgorithmManager manager = context.getOperatorAlgorithmManager();
        final OperatorAlgorithm opAlgorithm;
        try {
            opAlgorithm = manager.readByTag(operatorTag);
        } catch (DatabaseException ex) {
            Verify.fail(ex);
            return new ExecuteResult(APIResult.DBERROR, "Failed to read data from DB");
        }

        final OperatorAlgorithm ret;
        // Creates a record for a new tag or updates the existing one, so repeated calls leave one
        // record per tag.
        if (opAlgorithm == null) {
            ret = new OperatorAlgorithm();
            ret.setOperatorTag(operatorTag);
        } else {
            ret = opAlgorithm;
        }

        ret.setSalt(salt);
        // The id is stored as given; unlike the account methods, it is not checked against the
        // algorithm cache.
        ret.setHashAlgorithmId(new PersistentResourceId(hashAlgorithmId));
        try {
            manager.saveDataSet(ret);
        } catch (DatabaseException ex) {
            Verify.fail(ex);
            return new ExecuteResult(APIResult.DBERROR, "Failed to save data into DB");
        }

        return new ExecuteResult(APIResult.SUCCESS, "OK");
    }
}
