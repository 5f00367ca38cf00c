/*
 * Hands out per-shard server ids from the shard_server_id table through one upsert statement run
 * by DBContextJDBCImpl.save.
 */
package accountserver.accountdb.jdbcimpl;

import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.insert;

import accountserver.accountdb.manager.ShardManager;

import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import org.jetbrains.annotations.NotNull;

class ShardManagerJDBCImpl implements ShardManager {
    @NotNull
    private final DBContextJDBCImpl db;

    ShardManagerJDBCImpl(@NotNull final DBContextJDBCImpl db) {
        this.db = db;
    }

    /**
     * The first call for a shard inserts next_id 2 and returns 1. The next call raises next_id to
     * 3 and returns 2, and so on.
     */
    public int getAndIncrementServerId(@NotNull final String shardName) throws ServiceUnavailableException, DatasetSavingException {
        // One statement, so concurrent callers (even other servers) never get the same id.
        return db.save("server id of shard " + shardName, c -> insert(c,
                "INSERT INTO shard_server_id (shard_name, next_id) VALUES (?, 2) ON CONFLICT (shard_name)"
                        + " DO UPDATE SET next_id = shard_server_id.next_id + 1 RETURNING next_id - 1", shardName)).intValue();
    }
}
