/*
 * Read access to collection editions: callers list the ids with enumerateEntities, then load each
 * edition by its id.
 */
package accountserver.accountdb.manager;

import accountserver.accountdb.dataset.CollectionEdition;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.ServiceUnavailableException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CollectionEditionManagerReadOnly {
    /**
     * These ids are what loadDataSet takes. An id whose edition is removed between the two calls
     * makes loadDataSet throw rather than return null.
     */
    @NotNull
    List<PersistentResourceId> enumerateEntities() throws ServiceUnavailableException, DatasetLoadingException;

    /** An id with no edition is a DatasetLoadingException. */
    @NotNull
    CollectionEdition loadDataSet(@NotNull PersistentResourceId id) throws ServiceUnavailableException, DatasetLoadingException;
}
