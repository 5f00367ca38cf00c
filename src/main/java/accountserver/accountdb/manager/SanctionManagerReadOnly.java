/*
 * Reads the sanctions stored for an account, either all of them at once or the one of a given
 * type.
 */
package accountserver.accountdb.manager;

import accountserver.accountdb.dataset.SanctionDataSet;

import api.sanctions.SanctionType;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.ServiceUnavailableException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SanctionManagerReadOnly {
    /**
     * The array is declared not null, so callers can loop over it without a null check.
     */
    @NotNull
    SanctionDataSet[] loadByAccountId(@NotNull PersistentResourceId accountId) throws ServiceUnavailableException, DatasetLoadingException;

    /** Null when the account never had a sanction of this type. */
    @Nullable
    SanctionDataSet loadSanction(@NotNull PersistentResourceId accountId, @NotNull SanctionType type)
            throws ServiceUnavailableException, DatasetLoadingException;
}
