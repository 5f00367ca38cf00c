package accountserver.accountdb.manager;

import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.accountdb.dataset.AccountEdition;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.ServiceUnavailableException;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only queries on accounts. Every call can fail with ServiceUnavailableException when the
 * database is out of reach.
 */
public interface AccountManagerReadOnly {
    /** Null when no account has this login. */
    @Nullable
    AccountDataSet loadDataSet(@NotNull String login) throws ServiceUnavailableException, DatasetLoadingException;

    /** An id with no account is a DatasetLoadingException. */
    @NotNull
    AccountDataSet loadDataSet(@NotNull PersistentResourceId id) throws ServiceUnavailableException, DatasetLoadingException;

    /**
     * Null when no account has this login. AccountUtilsTest relies on this after a refused create.
     */
    @Nullable
    PersistentResourceId readIdByname(@NotNull String login) throws ServiceUnavailableException, DatasetLoadingException;

    /** Ids of all accounts, in ascending order. */
    @NotNull
    List<PersistentResourceId> enumerateEntities() throws ServiceUnavailableException, DatasetLoadingException;

    /** Resource ids of the editions linked to the account, in the order they were linked. */
    @NotNull
    int[] readAccountEditionResIds(@NotNull PersistentResourceId accountId) throws ServiceUnavailableException, DatasetLoadingException;

    @NotNull
    List<AccountEdition> readAccountEditions(@NotNull PersistentResourceId accountId) throws ServiceUnavailableException, DatasetLoadingException;
}
