/*
 * Stores relogin records. A record is found by its relogin id string and removed either singly by
 * its persistent id or in bulk once it has expired.
 */
package accountserver.accountdb.manager;

import accountserver.accountdb.dataset.ReloginDataSet;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetRemovingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ReloginManager {
    /**
     * The result is nullable, so a caller must handle the case where no record matches the relogin
     * id.
     */
    @Nullable
    ReloginDataSet readRelogin(@NotNull String reloginId) throws ServiceUnavailableException, DatasetLoadingException;

    void saveDataSet(@NotNull ReloginDataSet relogin) throws DatasetSavingException, ServiceUnavailableException;

    /**
     * Removes by persistent id, not by the relogin id string that readRelogin takes.
     */
    void removeDataSet(@NotNull PersistentResourceId id) throws ServiceUnavailableException, DatasetRemovingException;

    /** Removes every relogin id whose expire time is not after now. */
    void removeExpired(long now) throws ServiceUnavailableException, DatasetRemovingException;
}
