/*
 * Builds account database contexts over JDBC from a URL, user and password read from an XML
 * settings file. Each context gets its own new connection. That connection is checked for the
 * expected schema version and, for read-only contexts, set to read-only transactions before use.
 * The hash algorithm cache is loaded by the first successful context and then shared. Any failure
 * after connecting closes the connection before the exception leaves createContext.
 */
package accountserver.accountdb.jdbcimpl;

import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.queryFirst;

import accountserver.accountdb.AccountServerFactory;
import accountserver.accountdb.DBCache;
import accountserver.accountdb.DBContext;
import accountserver.accountdb.dataset.HashAlgorithm;

import dbcommons.exception.DBContextCreationException;
import dbcommons.exception.InvalidVersionException;
import dbcommons.jdbc.exception.DatabaseConfigurationException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contexts on a PostgreSQL database. The settings file gives {@code jdbc[@url]}, {@code jdbc[@user]}
 * and {@code jdbc[@password]}. Every context has its own connection; the hash algorithm cache is read
 * once and shared by all of them.
 */
public class AccountServerFactoryJDBCImpl extends AccountServerFactory {
    @NotNull
    private static final Logger log = Logger.getLogger(AccountServerFactoryJDBCImpl.class);
    /** Must match the row of schema_version that sql/accountdb.sql creates. */
    public static final int SCHEMA_VERSION = 1;
    /**
     * PostgreSQL's SQLSTATE for an undefined table, used to tell a database without schema_version
     * apart from other query errors.
     */
    private static final String UNDEFINED_TABLE = "42P01";

    @NotNull
    private final String url;
    @NotNull
    private final String user;
    @NotNull
    private final String password;
    /**
     * Null until the first context reads it. It is guarded by the getCache lock and stays null if
     * that read fails, so a later context tries again.
     */
    @Nullable
    private DBCache cache;

    public AccountServerFactoryJDBCImpl(@NotNull final String settingsPath) throws DatabaseConfigurationException {
        final XMLConfiguration settings;
        try {
            settings = new XMLConfiguration(settingsPath);
        } catch (ConfigurationException e) {
            throw new DatabaseConfigurationException("can't read database settings " + settingsPath, e);
        }
        final String url = settings.getString("jdbc[@url]");
        if (url == null) {
            throw new DatabaseConfigurationException("jdbc[@url] is missing in " + settingsPath);
        }
        this.url = url;
        // User and password default to empty strings when absent; only the URL is required.
        user = settings.getString("jdbc[@user]", "");
        password = settings.getString("jdbc[@password]", "");
    }

    @Override
    @NotNull
    public DBContext createContext() throws InvalidVersionException, DBContextCreationException {
        return createContext(false);
    }

    @Override
    @NotNull
    public DBContext createReadOnlyContext() throws InvalidVersionException, DBContextCreationException {
        return createContext(true);
    }

    @NotNull
    Connection connect(final boolean readOnly) throws SQLException {
        // Opens a fresh connection on each call; the factory keeps no pool.
        final Connection connection = DriverManager.getConnection(url, user, password);
        if (readOnly) {
            try (Statement statement = connection.createStatement()) {
                // Makes every later transaction of this session read only, so the database itself
                // refuses writes.
                statement.execute("SET SESSION CHARACTERISTICS AS TRANSACTION READ ONLY");
            } catch (SQLException e) {
                // Closes the half-prepared connection before rethrowing so it does not leak.
                connection.close();
                throw e;
            }
        }
        return connection;
    }

    @NotNull
    private DBContext createContext(final boolean readOnly) throws InvalidVersionException, DBContextCreationException {
        final Connection connection;
        try {
            connection = connect(readOnly);
        } catch (SQLException e) {
            throw new DBContextCreationException("can't connect to " + url, e);
        }
        try {
            // The version is checked before the cache is read, so the hash algorithms are never
            // read from a database with the wrong schema.
            checkVersion(connection);
            final DBContext context = new DBContextJDBCImpl(this, connection, readOnly, getCache(connection));
            log.info("connected to " + url + (readOnly ? " (read only)" : ""));
            return context;
        } catch (SQLException e) {
            // Each failure after connecting closes the connection; SQL errors are wrapped, while
            // version and creation errors pass through unchanged.
            close(connection);
            throw new DBContextCreationException("can't prepare database context on " + url, e);
        } catch (InvalidVersionException | DBContextCreationException e) {
            close(connection);
            throw e;
        }
    }

    private static void checkVersion(@NotNull final Connection connection) throws SQLException, InvalidVersionException {
        final Integer version;
        try {
            version = queryFirst(connection, row -> row.getInt(1), "SELECT version FROM schema_version");
        } catch (SQLException e) {
            // Only a missing table becomes a version error; other SQL errors propagate and are
            // wrapped by createContext.
            if (UNDEFINED_TABLE.equals(e.getSQLState())) {
                throw new InvalidVersionException("the account database has no schema_version table", e);
            }
            throw e;
        }
        // A null version fails too, and checking it first keeps the unboxing in the comparison
        // from throwing NullPointerException. For example, a stored 2 gives schema version is 2,
        // expected 1.
        if (version == null || version != SCHEMA_VERSION) {
            throw new InvalidVersionException("account database schema version is " + version + ", expected " + SCHEMA_VERSION);
        }
    }

    /**
     * Synchronized so that contexts created at the same time read the algorithms only once and all
     * receive the same DBCache.
     */
    @NotNull
    private synchronized DBCache getCache(@NotNull final Connection connection) throws SQLException, DBContextCreationException {
        if (cache == null) {
            final List<HashAlgorithm> algorithms = HashAlgorithmManagerJDBCImpl.readAll(connection);
            final HashAlgorithm defaultAlgorithm = HashAlgorithmManagerJDBCImpl.readDefault(connection);
            // Without a default algorithm no cache is built and context creation fails, even if
            // other algorithms exist.
            if (defaultAlgorithm == null) {
                throw new DBContextCreationException("the account database has no default hash algorithm");
            }
            cache = new DBCache(algorithms, defaultAlgorithm);
        }
        return cache;
    }

    /**
     * Logs rather than throws, so a failing close does not replace the exception that caused it.
     */
    private static void close(@NotNull final Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            log.warn("can't close connection", e);
        }
    }
}
