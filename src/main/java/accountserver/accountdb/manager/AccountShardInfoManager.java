package accountserver.accountdb.manager;

import accountserver.accountdb.dataset.AccountShardInfoDataSet;

import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import org.jetbrains.annotations.NotNull;

/**
 * Adds saving to the shard info reads. Since saving overwrites, there is at most one row per
 * account and shard.
 */
public interface AccountShardInfoManager extends AccountShardInfoManagerReadOnly {
    /** A new row for an account and shard that already have one overwrites that row. */
    void saveDataSet(@NotNull AccountShardInfoDataSet info) throws DatasetSavingException, ServiceUnavailableException;
}
