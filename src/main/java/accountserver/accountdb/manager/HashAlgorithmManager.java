/*
 * Write-only store for hash algorithm records, with a single save call and no lookup of its own.
 */
package accountserver.accountdb.manager;

import accountserver.accountdb.dataset.HashAlgorithm;

import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import org.jetbrains.annotations.NotNull;

public interface HashAlgorithmManager {
    void saveDataSet(@NotNull HashAlgorithm algorithm) throws DatasetSavingException, ServiceUnavailableException;
}
