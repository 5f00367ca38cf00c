/*
 * Maps collection editions to the collection_edition table: listing ids, loading one by id, saving
 * and deleting. Each call is delegated to the shared DBContextJDBCImpl, which owns the connection
 * and turns SQL errors into the dataset exceptions. read is the single row mapper used for
 * loading.
 */
package accountserver.accountdb.jdbcimpl;

import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.query;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.queryFirst;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.readId;

import accountserver.accountdb.dataset.CollectionEdition;
import accountserver.accountdb.manager.CollectionEditionManager;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetRemovingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class CollectionEditionManagerJDBCImpl implements CollectionEditionManager {
    @NotNull
    private final DBContextJDBCImpl db;

    CollectionEditionManagerJDBCImpl(@NotNull final DBContextJDBCImpl db) {
        this.db = db;
    }

    @NotNull
    public List<PersistentResourceId> enumerateEntities() throws ServiceUnavailableException, DatasetLoadingException {
        // Only ids are fetched, in ascending order, so callers can load each edition later with
        // loadDataSet.
        return db.load("collection edition ids", c -> query(c, row -> readId(row, "id"),
                "SELECT id FROM collection_edition ORDER BY id"));
    }

    @NotNull
    public CollectionEdition loadDataSet(@NotNull final PersistentResourceId id) throws ServiceUnavailableException, DatasetLoadingException {
        final CollectionEdition edition = db.load("collection edition " + id, c -> queryFirst(c,
                CollectionEditionManagerJDBCImpl::read, "SELECT id, resource_id, info FROM collection_edition WHERE id = ?",
                id.getLongId()));
        // queryFirst gives null for an unknown id, and here that becomes an error, so callers of
        // loadDataSet never receive null.
        if (edition == null) {
            throw new DatasetLoadingException("no collection edition with id " + id);
        }
        return edition;
    }

    public void saveDataSet(@NotNull final CollectionEdition edition) throws DatasetSavingException, ServiceUnavailableException {
        // The insert has no ON CONFLICT clause, so if the table has a unique constraint, a clash
        // surfaces as UniqueAttributeDuplicatedException from DBContextJDBCImpl.save.
        db.saveDataSet("collection edition " + edition.getResourceId(), edition,
                "INSERT INTO collection_edition (resource_id, info) VALUES (?, ?) RETURNING id",
                "UPDATE collection_edition SET resource_id = ?, info = ? WHERE id = ?",
                edition.getResourceId(), edition.getInfo());
    }

    public void removeDataSet(@NotNull final PersistentResourceId id) throws DatasetRemovingException, ServiceUnavailableException {
        // An id with no row fails with DatasetRemovingException instead of passing silently.
        db.removeById("collection edition", "DELETE FROM collection_edition WHERE id = ?", id);
    }

    @NotNull
    private static CollectionEdition read(@NotNull final ResultSet row) throws SQLException {
        final CollectionEdition edition = new CollectionEdition();
        edition.setPersistentId(readId(row, "id"));
        // A NULL resource_id reads as 0 through getInt, and info may be null.
        edition.setResourceId(row.getInt("resource_id"));
        edition.setInfo(row.getString("info"));
        return edition;
    }
}
