/*
 * Reads and stores per-account, per-shard avatar counts in the account_shard_info table through
 * the shared DBContextJDBCImpl. Reads go through db.load with the static query helper and read as
 * the row mapper. Saves go through db.saveDataSet, which picks the insert or the update statement.
 */
package accountserver.accountdb.jdbcimpl;

import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.query;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.readId;

import accountserver.accountdb.dataset.AccountShardInfoDataSet;
import accountserver.accountdb.manager.AccountShardInfoManager;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class AccountShardInfoManagerJDBCImpl implements AccountShardInfoManager {
    @NotNull
    private final DBContextJDBCImpl db;

    AccountShardInfoManagerJDBCImpl(@NotNull final DBContextJDBCImpl db) {
        this.db = db;
    }

    @NotNull
    public List<AccountShardInfoDataSet> readListByAccountId(@NotNull final PersistentResourceId accountId)
            throws ServiceUnavailableException, DatasetLoadingException {
        // Rows come back in id order, and an account with no rows yields an empty list rather than
        // an error.
        return db.load("shard infos of account " + accountId, c -> query(c, AccountShardInfoManagerJDBCImpl::read,
                "SELECT id, account_id, shard_name, avatars_count FROM account_shard_info WHERE account_id = ? ORDER BY id",
                accountId.getLongId()));
    }

    public void saveDataSet(@NotNull final AccountShardInfoDataSet info) throws DatasetSavingException, ServiceUnavailableException {
        // If a new data set names an account and shard pair that already has a row, ON CONFLICT
        // merges it into that row, and RETURNING gives the existing id, which becomes the data
        // set's id. The values follow the placeholder order shared by both statements, and the id
        // is appended for the update.
        db.saveDataSet("shard info " + info.getShardName() + " of account " + info.getAccountId(), info,
                "INSERT INTO account_shard_info (avatars_count, account_id, shard_name) VALUES (?, ?, ?)"
                        + " ON CONFLICT (account_id, shard_name) DO UPDATE SET avatars_count = EXCLUDED.avatars_count RETURNING id",
                "UPDATE account_shard_info SET avatars_count = ?, account_id = ?, shard_name = ? WHERE id = ?",
                info.getAvatarsCount(), info.getAccountId().getLongId(), info.getShardName());
    }

    @NotNull
    private static AccountShardInfoDataSet read(@NotNull final ResultSet row) throws SQLException {
        final AccountShardInfoDataSet info = new AccountShardInfoDataSet(readId(row, "id"),
                row.getString("shard_name"), readId(row, "account_id"));
        // getInt turns a NULL avatars_count into 0.
        info.setAvatarsCount(row.getInt("avatars_count"));
        return info;
    }
}
