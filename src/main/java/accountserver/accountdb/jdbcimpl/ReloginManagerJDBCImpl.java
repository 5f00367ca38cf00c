/*
 * Stores relogin tokens in the relogin table, each tying a relogin id to a login until an
 * expire_time in epoch milliseconds. Lookups hide expired rows by comparing with the current time,
 * and removeExpired deletes them in bulk, so expired tokens stop working before they are purged.
 */
package accountserver.accountdb.jdbcimpl;

import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.queryFirst;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.readId;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.update;

import accountserver.accountdb.dataset.ReloginDataSet;
import accountserver.accountdb.manager.ReloginManager;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetRemovingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ReloginManagerJDBCImpl implements ReloginManager {
    @NotNull
    private final DBContextJDBCImpl db;

    ReloginManagerJDBCImpl(@NotNull final DBContextJDBCImpl db) {
        this.db = db;
    }

    @Nullable
    public ReloginDataSet readRelogin(@NotNull final String reloginId) throws ServiceUnavailableException, DatasetLoadingException {
        // The boundary matches removeExpired: a token whose expire_time equals the current time
        // can no longer be read here, and a purge at that time deletes it.
        return db.load("relogin " + reloginId, c -> queryFirst(c,
                row -> new ReloginDataSet(readId(row, "id"), row.getString("relogin_id"),
                        row.getString("login"), row.getLong("expire_time")),
                "SELECT id, relogin_id, login, expire_time FROM relogin WHERE relogin_id = ? AND expire_time > ?",
                reloginId, System.currentTimeMillis()));
    }

    public void saveDataSet(@NotNull final ReloginDataSet relogin) throws DatasetSavingException, ServiceUnavailableException {
        // Values are in the placeholder order of both statements, and the id is appended for the
        // update.
        db.saveDataSet("relogin of " + relogin.getLogin(), relogin,
                "INSERT INTO relogin (relogin_id, login, expire_time) VALUES (?, ?, ?) RETURNING id",
                "UPDATE relogin SET relogin_id = ?, login = ?, expire_time = ? WHERE id = ?",
                relogin.getReloginId(), relogin.getLogin(), relogin.getExpireTime());
    }

    public void removeDataSet(@NotNull final PersistentResourceId id) throws ServiceUnavailableException, DatasetRemovingException {
        db.removeById("relogin", "DELETE FROM relogin WHERE id = ?", id);
    }

    public void removeExpired(final long now) throws ServiceUnavailableException, DatasetRemovingException {
        try {
            // Calls execute directly instead of removeById, so deleting zero rows is not an error,
            // and the deleted count is discarded.
            db.execute(c -> update(c, "DELETE FROM relogin WHERE expire_time <= ?", now));
        } catch (SQLException e) {
            // Only SQL errors are wrapped; ServiceUnavailableException from execute passes
            // through.
            throw new DatasetRemovingException("can't remove expired relogins", e);
        }
    }
}
