/*
 * Write side of collection editions. It adds save and remove to the enumerate-and-load calls
 * inherited from CollectionEditionManagerReadOnly.
 */
package accountserver.accountdb.manager;

import accountserver.accountdb.dataset.CollectionEdition;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetRemovingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import org.jetbrains.annotations.NotNull;

public interface CollectionEditionManager extends CollectionEditionManagerReadOnly {
    /**
     * A failed store is a DatasetSavingException. An unreachable database is a
     * ServiceUnavailableException.
     */
    void saveDataSet(@NotNull CollectionEdition edition) throws DatasetSavingException, ServiceUnavailableException;

    /** Also unlinks the edition from every account. */
    void removeDataSet(@NotNull PersistentResourceId id) throws DatasetRemovingException, ServiceUnavailableException;
}
