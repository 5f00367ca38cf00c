package accountserver.accountdb.manager;

import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import org.jetbrains.annotations.NotNull;

/**
 * Moving the counter is a write, so this can throw DatasetSavingException even though it returns a
 * value.
 */
public interface ShardManager {
    /**
     * Returns the next server id of the shard and moves its counter on; the first id of a shard is 1.
     * The counter is kept in the database, so ids stay unique across restarts.
     */
    int getAndIncrementServerId(@NotNull String shardName) throws ServiceUnavailableException, DatasetSavingException;
}
