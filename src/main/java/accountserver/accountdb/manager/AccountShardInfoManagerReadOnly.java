/*
 * Read side of the per-shard account rows: it gives every row stored for one account, and
 * AccountShardInfoManager builds on it to add saving.
 */
package accountserver.accountdb.manager;

import accountserver.accountdb.dataset.AccountShardInfoDataSet;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.ServiceUnavailableException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface AccountShardInfoManagerReadOnly {
    /**
     * The list is declared not null, so callers can iterate without a null check. A database
     * outage and a failed load come as two separate checked exceptions.
     */
    @NotNull
    List<AccountShardInfoDataSet> readListByAccountId(@NotNull PersistentResourceId accountId)
            throws ServiceUnavailableException, DatasetLoadingException;
}
