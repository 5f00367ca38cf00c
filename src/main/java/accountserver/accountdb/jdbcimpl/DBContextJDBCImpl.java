/*
 * Runs every database call of the account store. Each JDBC manager built in the field initializers
 * keeps this context and hands it a SqlWork lambda through load, save, saveDataSet or removeById,
 * and all of these end in execute. execute takes the object's lock, opens a connection if none is
 * held and runs the lambda, which builds its statements with the static helpers prepare, update,
 * insert, query and queryFirst. A plain SQLException is translated into the matching dataset
 * exception, while a lost connection becomes ServiceUnavailableException; inTransaction groups
 * several statements into one commit.
 */
package accountserver.accountdb.jdbcimpl;

import accountserver.accountdb.DBCache;
import accountserver.accountdb.DBContext;
import accountserver.accountdb.dataset.PersistentDataSet;
import accountserver.accountdb.manager.AccountManager;
import accountserver.accountdb.manager.AccountShardInfoManager;
import accountserver.accountdb.manager.CollectionEditionManager;
import accountserver.accountdb.manager.HashAlgorithmManager;
import accountserver.accountdb.manager.OperatorAlgorithmManager;
import accountserver.accountdb.manager.ReloginManager;
import accountserver.accountdb.manager.SanctionManager;
import accountserver.accountdb.manager.ShardManager;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetRemovingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;
import dbcommons.exception.UniqueAttributeDuplicatedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tools.concurrent.ThreadSafe;

/**
 * One JDBC connection shared by all the managers of the context. Every statement runs under the
 * context's lock, so the context can be used from any thread. A lost connection is reported as
 * ServiceUnavailableException and reopened on the next call, as is one released by close().
 */
@ThreadSafe
public class DBContextJDBCImpl implements DBContext {
    @NotNull
    private static final Logger log = Logger.getLogger(DBContextJDBCImpl.class);
    /**
     * SQLSTATE for a unique constraint violation; save looks for it so it can report duplicates
     * separately from other failures.
     */
    private static final String UNIQUE_VIOLATION = "23505";

    /**
     * Work that execute runs on the current connection while the context's lock is held.
     */
    interface SqlWork<T> {
        T run(@NotNull Connection connection) throws SQLException;
    }

    /**
     * Maps the row the cursor is on. query advances the cursor itself, so a reader that calls next
     * would skip rows.
     */
    interface RowReader<T> {
        @NotNull
        T read(@NotNull ResultSet row) throws SQLException;
    }

    @NotNull
    private final AccountServerFactoryJDBCImpl factory;
    private final boolean readOnly;
    @NotNull
    private final DBCache cache;
    /**
     * Null while disconnected. It is set in execute, cleared in dropConnection, and touched only
     * from the synchronized execute and close.
     */
    @Nullable
    private Connection connection;

    /**
     * Field initializers run before the constructor body, so factory, connection and cache are
     * still null at this point; a manager constructor may only keep the reference.
     */
    @NotNull
    private final AccountManager accountManager = new AccountManagerJDBCImpl(this);
    @NotNull
    private final AccountShardInfoManager accountShardInfoManager = new AccountShardInfoManagerJDBCImpl(this);
    @NotNull
    private final CollectionEditionManager collectionEditionManager = new CollectionEditionManagerJDBCImpl(this);
    @NotNull
    private final SanctionManager sanctionManager = new SanctionManagerJDBCImpl(this);
    @NotNull
    private final ReloginManager reloginManager = new ReloginManagerJDBCImpl(this);
    @NotNull
    private final HashAlgorithmManager hashAlgorithmManager = new HashAlgorithmManagerJDBCImpl(this);
    @NotNull
    private final OperatorAlgorithmManager operatorAlgorithmManager = new OperatorAlgorithmManagerJDBCImpl(this);
    @NotNull
    private final ShardManager shardManager = new ShardManagerJDBCImpl(this);

    /**
     * readOnly is kept so that a reconnect in execute asks the factory for the same kind of
     * connection.
     */
    DBContextJDBCImpl(@NotNull final AccountServerFactoryJDBCImpl factory, @NotNull final Connection connection,
                      final boolean readOnly, @NotNull final DBCache cache) {
        this.factory = factory;
        this.connection = connection;
        this.readOnly = readOnly;
        this.cache = cache;
    }

    @NotNull
    public AccountManager getAccountManager() {
        return accountManager;
    }

    @NotNull
    public AccountShardInfoManager getAccountShardInfoManager() {
        return accountShardInfoManager;
    }

    @NotNull
    public CollectionEditionManager getCollectionEditionManager() {
        return collectionEditionManager;
    }

    @NotNull
    public SanctionManager getSanctionManager() {
        return sanctionManager;
    }

    @NotNull
    public ReloginManager getReloginManager() {
        return reloginManager;
    }

    @NotNull
    public HashAlgorithmManager getHashAlgorithmManager() {
        return hashAlgorithmManager;
    }

    @NotNull
    public OperatorAlgorithmManager getOperatorAlgorithmManager() {
        return operatorAlgorithmManager;
    }

    @NotNull
    public ShardManager getShardManager() {
        return shardManager;
    }

    @NotNull
    public DBCache getCache() {
        return cache;
    }

    public synchronized void close() {
        dropConnection();
    }

    <T> T load(@NotNull final String what, @NotNull final SqlWork<T> work)
            throws ServiceUnavailableException, DatasetLoadingException {
        // Only SQLException is wrapped. ServiceUnavailableException from execute passes through,
        // so callers can tell an outage from a failed query.
        try {
            return execute(work);
        } catch (SQLException e) {
            throw new DatasetLoadingException("can't load " + what, e);
        }
    }

    <T> T save(@NotNull final String what, @NotNull final SqlWork<T> work)
            throws ServiceUnavailableException, DatasetSavingException {
        try {
            return execute(work);
        } catch (SQLException e) {
            // SQLException iterates over its chained next exceptions and their causes, so a unique
            // violation reported deeper in the chain is still found.
            for (Throwable t : e) {
                if (t instanceof SQLException && UNIQUE_VIOLATION.equals(((SQLException) t).getSQLState())) {
                    throw new UniqueAttributeDuplicatedException("can't save " + what + ": " + t.getMessage(), e);
                }
            }
            throw new DatasetSavingException("can't save " + what, e);
        }
    }

    /**
     * Inserts the data set when its id is invalid and sets the generated id on it, otherwise updates
     * its row. The insert ends with RETURNING id, the update with WHERE id = ?; both take the values.
     */
    void saveDataSet(@NotNull final String what, @NotNull final PersistentDataSet dataSet, @NotNull final String insertSql,
                     @NotNull final String updateSql, @NotNull final Object... values)
            throws ServiceUnavailableException, DatasetSavingException {
        final PersistentResourceId id = dataSet.getPersistentId();
        if (!id.isValid()) {
            // The id is set on the data set only after the insert succeeds. On failure the data
            // set keeps its invalid id, so a retry inserts again.
            final long newId = save(what, c -> insert(c, insertSql, values));
            dataSet.setPersistentId(new PersistentResourceId(newId));
            return;
        }
        // Example: values (a, b, c) with id 7 become (a, b, c, 7), which fills the update's last
        // placeholder, WHERE id = ?.
        final Object[] withId = Arrays.copyOf(values, values.length + 1);
        withId[values.length] = id.getLongId();
        // A row count of 0 means the id names no row, for example one deleted in the meantime;
        // this is reported instead of the change being silently lost.
        if (save(what, c -> update(c, updateSql, withId)) == 0) {
            throw new DatasetSavingException("can't save " + what + ": no row with id " + id);
        }
    }

    /** Deleting a row that is not there fails, so a row can be taken away only once. */
    void removeById(@NotNull final String what, @NotNull final String deleteSql, @NotNull final PersistentResourceId id)
            throws ServiceUnavailableException, DatasetRemovingException {
        final int removed;
        try {
            // Calls execute directly, so failures become DatasetRemovingException rather than the
            // saving exceptions that save produces.
            removed = execute(c -> update(c, deleteSql, id.getLongId()));
        } catch (SQLException e) {
            throw new DatasetRemovingException("can't remove " + what + ' ' + id, e);
        }
        if (removed == 0) {
            throw new DatasetRemovingException("can't remove " + what + ": no row with id " + id);
        }
    }

    /**
     * synchronized makes each work lambda the only user of the connection for its whole run, so a
     * slow lambda delays every other thread using this context.
     */
    synchronized <T> T execute(@NotNull final SqlWork<T> work) throws SQLException, ServiceUnavailableException {
        if (connection == null) {
            try {
                // A failed connect is reported as ServiceUnavailableException rather than
                // SQLException, so load and save do not wrap it as a dataset error.
                connection = factory.connect(readOnly);
            } catch (SQLException e) {
                throw new ServiceUnavailableException("can't connect to the account database", e);
            }
        }
        try {
            return work.run(connection);
        } catch (SQLException e) {
            if (isConnectionLost(e)) {
                dropConnection();
                throw new ServiceUnavailableException("lost the account database connection", e);
            }
            // Other SQL errors keep the connection and are rethrown for load, save or removeById
            // to translate.
            throw e;
        }
    }

    /** Runs the work as one transaction, rolled back when it fails. */
    static <T> T inTransaction(@NotNull final Connection c, @NotNull final SqlWork<T> work) throws SQLException {
        // This method takes no lock, so it must be called from a SqlWork run by execute.
        // Autocommit is switched off for the work and back on in finally, so the shared connection
        // returns to autocommit mode for later single statements. A commit that throws also leads
        // to a rollback, because committed stays false.
        c.setAutoCommit(false);
        boolean committed = false;
        try {
            final T result = work.run(c);
            c.commit();
            committed = true;
            return result;
        } finally {
            try {
                if (!committed) {
                    c.rollback();
                }
                c.setAutoCommit(true);
            } catch (SQLException e) {
                // Errors while ending the transaction are only logged, so the exception from the
                // work or the commit is the one that reaches the caller.
                log.warn("can't end transaction", e);
            }
        }
    }

    @NotNull
    static PreparedStatement prepare(@NotNull final Connection c, @NotNull final String sql, @NotNull final Object... values)
            throws SQLException {
        // The statement is returned open, and the caller closes it, as update, insert and query do
        // with try-with-resources. JDBC parameter indexes start at 1, hence i + 1.
        final PreparedStatement statement = c.prepareStatement(sql);
        for (int i = 0; i < values.length; ++i) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    static int update(@NotNull final Connection c, @NotNull final String sql, @NotNull final Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(c, sql, values)) {
            return statement.executeUpdate();
        }
    }

    /** Runs a statement that returns one number, such as INSERT ... RETURNING id. */
    static long insert(@NotNull final Connection c, @NotNull final String sql, @NotNull final Object... values) throws SQLException {
        // executeQuery is used because RETURNING yields a result set. The value is the first
        // column of the first row, and an empty result becomes an SQLException that save wraps.
        try (PreparedStatement statement = prepare(c, sql, values); ResultSet rows = statement.executeQuery()) {
            if (!rows.next()) {
                throw new SQLException("no id returned by " + sql);
            }
            return rows.getLong(1);
        }
    }

    @NotNull
    static <T> List<T> query(@NotNull final Connection c, @NotNull final RowReader<T> reader, @NotNull final String sql,
                             @NotNull final Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(c, sql, values); ResultSet rows = statement.executeQuery()) {
            final List<T> result = new ArrayList<>();
            while (rows.next()) {
                result.add(reader.read(rows));
            }
            return result;
        }
    }

    @Nullable
    static <T> T queryFirst(@NotNull final Connection c, @NotNull final RowReader<T> reader, @NotNull final String sql,
                            @NotNull final Object... values) throws SQLException {
        // Every matching row is still read and only the first is kept, so the SQL should narrow or
        // order the rows.
        final List<T> rows = query(c, reader, sql, values);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @NotNull
    static PersistentResourceId readId(@NotNull final ResultSet row, @NotNull final String column) throws SQLException {
        // getLong returns 0 for SQL NULL, so a NULL column gives an id built from 0.
        return new PersistentResourceId(row.getLong(column));
    }

    private boolean isConnectionLost(@NotNull final SQLException e) {
        final String state = e.getSQLState();
        // Class 08 is the SQL standard class for connection exceptions, and 57P codes are
        // PostgreSQL operator-intervention states such as admin shutdown. Any other code falls
        // back to asking the connection itself.
        if (state != null && (state.startsWith("08") || state.startsWith("57P"))) {
            return true;
        }
        try {
            return connection == null || connection.isClosed();
        } catch (SQLException ignored) {
            // If even isClosed fails, the connection is treated as lost.
            return true;
        }
    }

    private void dropConnection() {
        if (connection != null) {
            try {
                // A failed close is logged and the field is still cleared, so the next execute
                // opens a fresh connection.
                connection.close();
            } catch (SQLException e) {
                log.warn("can't close the account database connection", e);
            }
            connection = null;
        }
    }
}
