/*
 * Persists hash algorithm settings in hash_algorithm. saveDataSet goes through the context like
 * the other managers. readAll and readDefault take a bare Connection and neither lock nor
 * translate errors, so they are meant to run inside a SqlWork passed to DBContextJDBCImpl.execute,
 * load or save. Both share the SELECT column list and the read mapper.
 */
package accountserver.accountdb.jdbcimpl;

import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.query;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.queryFirst;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.readId;

import accountserver.accountdb.dataset.HashAlgorithm;
import accountserver.accountdb.manager.HashAlgorithmManager;

import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HashAlgorithmManagerJDBCImpl implements HashAlgorithmManager {
    /**
     * Has no WHERE clause, so callers append either ORDER BY or a full WHERE ... ORDER BY.
     */
    private static final String SELECT = "SELECT id, name, salt_then_password, charset_name FROM hash_algorithm";

    @NotNull
    private final DBContextJDBCImpl db;

    HashAlgorithmManagerJDBCImpl(@NotNull final DBContextJDBCImpl db) {
        this.db = db;
    }

    public void saveDataSet(@NotNull final HashAlgorithm algorithm) throws DatasetSavingException, ServiceUnavailableException {
        db.saveDataSet("hash algorithm " + algorithm.getName(), algorithm,
                "INSERT INTO hash_algorithm (name, salt_then_password, charset_name) VALUES (?, ?, ?) RETURNING id",
                "UPDATE hash_algorithm SET name = ?, salt_then_password = ?, charset_name = ? WHERE id = ?",
                algorithm.getName(), algorithm.isSaltThenPassword(), algorithm.getCharsetName());
    }

    @NotNull
    static List<HashAlgorithm> readAll(@NotNull final Connection c) throws SQLException {
        return query(c, HashAlgorithmManagerJDBCImpl::read, SELECT + " ORDER BY id");
    }

    @Nullable
    static HashAlgorithm readDefault(@NotNull final Connection c) throws SQLException {
        // When several rows are flagged is_default, the lowest id wins; when none is flagged, the
        // result is null.
        return queryFirst(c, HashAlgorithmManagerJDBCImpl::read, SELECT + " WHERE is_default ORDER BY id");
    }

    /** Reads the id, name, salt_then_password and charset_name columns, each with the given prefix. */
    @NotNull
    static HashAlgorithm read(@NotNull final ResultSet row, @NotNull final String prefix) throws SQLException {
        // Example: with prefix "ha_", the columns read are ha_id, ha_name, ha_salt_then_password
        // and ha_charset_name, the way a joined query would alias them.
        final HashAlgorithm algorithm = new HashAlgorithm();
        algorithm.setPersistentId(readId(row, prefix + "id"));
        algorithm.setName(row.getString(prefix + "name"));
        // getBoolean returns false for SQL NULL.
        algorithm.setSaltThenPassword(row.getBoolean(prefix + "salt_then_password"));
        algorithm.setCharsetName(row.getString(prefix + "charset_name"));
        return algorithm;
    }

    @NotNull
    private static HashAlgorithm read(@NotNull final ResultSet row) throws SQLException {
        return read(row, "");
    }
}
