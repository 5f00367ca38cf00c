/*
 * Looks up and stores operator_algorithm rows, each pairing an operator tag with a salt and the id
 * of a hash algorithm row. Both calls go through the shared DBContextJDBCImpl, and read maps a row
 * back into an OperatorAlgorithm.
 */
package accountserver.accountdb.jdbcimpl;

import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.queryFirst;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.readId;

import accountserver.accountdb.dataset.OperatorAlgorithm;
import accountserver.accountdb.manager.OperatorAlgorithmManager;

import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class OperatorAlgorithmManagerJDBCImpl implements OperatorAlgorithmManager {
    @NotNull
    private final DBContextJDBCImpl db;

    OperatorAlgorithmManagerJDBCImpl(@NotNull final DBContextJDBCImpl db) {
        this.db = db;
    }

    @Nullable
    public OperatorAlgorithm readByTag(@NotNull final String operatorTag) throws ServiceUnavailableException, DatasetLoadingException {
        // Returns null when no row carries this tag.
        return db.load("operator algorithm " + operatorTag, c -> queryFirst(c, OperatorAlgorithmManagerJDBCImpl::read,
                "SELECT id, operator_tag, salt, hash_algorithm_id FROM operator_algorithm WHERE operator_tag = ?", operatorTag));
    }

    public void saveDataSet(@NotNull final OperatorAlgorithm algorithm) throws DatasetSavingException, ServiceUnavailableException {
        // The hash algorithm reference is stored as its raw long id, and read rebuilds it into a
        // PersistentResourceId. The values follow the placeholder order of both statements, with
        // the row id appended for the update.
        db.saveDataSet("operator algorithm " + algorithm.getOperatorTag(), algorithm,
                "INSERT INTO operator_algorithm (operator_tag, salt, hash_algorithm_id) VALUES (?, ?, ?) RETURNING id",
                "UPDATE operator_algorithm SET operator_tag = ?, salt = ?, hash_algorithm_id = ? WHERE id = ?",
                algorithm.getOperatorTag(), algorithm.getSalt(), algorithm.getHashAlgorithmId().getLongId());
    }

    @NotNull
    private static OperatorAlgorithm read(@NotNull final ResultSet row) throws SQLException {
        final OperatorAlgorithm algorithm = new OperatorAlgorithm();
        algorithm.setPersistentId(readId(row, "id"));
        algorithm.setOperatorTag(row.getString("operator_tag"));
        // The salt is stored and read back as a plain string column.
        algorithm.setSalt(row.getString("salt"));
        // A NULL hash_algorithm_id reads back as an id built from 0.
        algorithm.setHashAlgorithmId(readId(row, "hash_algorithm_id"));
        return algorithm;
    }
}
