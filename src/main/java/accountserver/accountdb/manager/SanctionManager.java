package accountserver.accountdb.manager;

import accountserver.accountdb.dataset.SanctionDataSet;

import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import org.jetbrains.annotations.NotNull;

/**
 * Adds saving to the sanction reads. An account keeps at most one stored sanction per type.
 */
public interface SanctionManager extends SanctionManagerReadOnly {
    /** A new sanction of a type the account already has overwrites the stored one. */
    void saveDataSet(@NotNull SanctionDataSet sanction) throws DatasetSavingException, ServiceUnavailableException;
}
