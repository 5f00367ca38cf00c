package accountserver.accountdb.manager;

import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.accountdb.dataset.AccountEdition;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetRemovingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import org.jetbrains.annotations.NotNull;

/**
 * This adds the writes to AccountManagerReadOnly. DBContextJDBCImpl creates one instance per
 * context, so every call shares that context's connection and lock.
 */
public interface AccountManager extends AccountManagerReadOnly {
    /**
     * Inserts an account whose id is invalid and sets the new id on it, otherwise updates it. A login
     * that is already taken is a UniqueAttributeDuplicatedException.
     */
    void saveDataSet(@NotNull AccountDataSet account) throws DatasetSavingException, ServiceUnavailableException;

    /** Inserts all the new accounts in one transaction: either all are stored or none. */
    void addAccounts(@NotNull AccountDataSet[] accounts) throws DatasetSavingException, ServiceUnavailableException;

    void flagsOn(@NotNull String login, int flags) throws ServiceUnavailableException, DatasetSavingException;

    void flagsOff(@NotNull String login, int flags) throws ServiceUnavailableException, DatasetSavingException;

    void addAccountEdition(@NotNull AccountEdition edition) throws DatasetSavingException, ServiceUnavailableException;

    void removeAccountEdition(@NotNull PersistentResourceId id) throws DatasetRemovingException, ServiceUnavailableException;
}
