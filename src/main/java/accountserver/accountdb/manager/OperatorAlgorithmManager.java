package accountserver.accountdb.manager;

import accountserver.accountdb.dataset.OperatorAlgorithm;

import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Operator algorithms are keyed by an operator tag. The save contract allows one algorithm per
 * tag.
 */
public interface OperatorAlgorithmManager {
    /**
     * The result is nullable, so callers must check it before use when a tag may be unregistered.
     */
    @Nullable
    OperatorAlgorithm readByTag(@NotNull String operatorTag) throws ServiceUnavailableException, DatasetLoadingException;

    /** A new algorithm for a tag that is already registered is a UniqueAttributeDuplicatedException. */
    void saveDataSet(@NotNull OperatorAlgorithm algorithm) throws DatasetSavingException, ServiceUnavailableException;
}
