/*
 * Reads and stores account sanctions in the sanction table, each keyed by account and sanction
 * type. Both loaders share the SELECT prefix, which already filters on account, and the read
 * mapper. Saving goes through DBContextJDBCImpl.saveDataSet with an upsert as the insert.
 */
package accountserver.accountdb.jdbcimpl;

import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.query;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.queryFirst;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.readId;

import accountserver.accountdb.dataset.SanctionDataSet;
import accountserver.accountdb.manager.SanctionManager;

import api.sanctions.SanctionType;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SanctionManagerJDBCImpl implements SanctionManager {
    /**
     * Ends in WHERE account_id = ?, so appended text must start with AND or ORDER BY, and the
     * account id is always the first parameter.
     */
    private static final String SELECT =
            "SELECT id, account_id, sanction_type, is_on, expire_time, reason, gm_name FROM sanction WHERE account_id = ?";

    @NotNull
    private final DBContextJDBCImpl db;

    SanctionManagerJDBCImpl(@NotNull final DBContextJDBCImpl db) {
        this.db = db;
    }

    @NotNull
    public SanctionDataSet[] loadByAccountId(@NotNull final PersistentResourceId accountId)
            throws ServiceUnavailableException, DatasetLoadingException {
        final List<SanctionDataSet> sanctions = db.load("sanctions of account " + accountId,
                c -> query(c, SanctionManagerJDBCImpl::read, SELECT + " ORDER BY id", accountId.getLongId()));
        // An account without sanctions gives an empty array.
        return sanctions.toArray(new SanctionDataSet[0]);
    }

    @Nullable
    public SanctionDataSet loadSanction(@NotNull final PersistentResourceId accountId, @NotNull final SanctionType type)
            throws ServiceUnavailableException, DatasetLoadingException {
        // The ON CONFLICT target in saveDataSet requires a unique index on account_id and
        // sanction_type, so at most one row matches and queryFirst needs no ordering.
        return db.load(type + " of account " + accountId, c -> queryFirst(c, SanctionManagerJDBCImpl::read,
                SELECT + " AND sanction_type = ?", accountId.getLongId(), type.name()));
    }

    public void saveDataSet(@NotNull final SanctionDataSet sanction) throws DatasetSavingException, ServiceUnavailableException {
        // A new data set for an account and type that already has a row overwrites that row's
        // state and takes its id from RETURNING. The type is stored by its enum name.
        db.saveDataSet(sanction.getSanctionType() + " of account " + sanction.getAccountId(), sanction,
                "INSERT INTO sanction (account_id, sanction_type, is_on, expire_time, reason, gm_name) VALUES (?, ?, ?, ?, ?, ?)"
                        + " ON CONFLICT (account_id, sanction_type) DO UPDATE SET is_on = EXCLUDED.is_on,"
                        + " expire_time = EXCLUDED.expire_time, reason = EXCLUDED.reason, gm_name = EXCLUDED.gm_name RETURNING id",
                "UPDATE sanction SET account_id = ?, sanction_type = ?, is_on = ?, expire_time = ?, reason = ?, gm_name = ? WHERE id = ?",
                sanction.getAccountId().getLongId(), sanction.getSanctionType().name(), sanction.isOn(),
                sanction.getExpireTime(), sanction.getReason(), sanction.getGmName());
    }

    @NotNull
    private static SanctionDataSet read(@NotNull final ResultSet row) throws SQLException {
        final SanctionDataSet sanction = new SanctionDataSet(readId(row, "id"),
                readId(row, "account_id"), SanctionType.valueOf(row.getString("sanction_type")));
        sanction.setOn(row.getBoolean("is_on"));
        // A NULL expire_time reads as 0, and a NULL is_on reads as false.
        sanction.setExpireTime(row.getLong("expire_time"));
        sanction.setReason(row.getString("reason"));
        sanction.setGmName(row.getString("gm_name"));
        return sanction;
    }
}
