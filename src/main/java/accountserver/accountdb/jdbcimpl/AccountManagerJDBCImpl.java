/*
 * Reads and writes accounts and their edition links over JDBC for a DBContextJDBCImpl. Each public
 * method builds SQL and a row mapper and passes them, as a lambda on a connection, to the
 * context's load, save or removeById, along with a label naming what is touched. The static
 * helpers query, queryFirst, insert, update and inTransaction run the statements. Rows become
 * AccountDataSet objects through read, and values gives the column values in the order that the
 * INSERT and UPDATE statements list them.
 */
package accountserver.accountdb.jdbcimpl;

import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.inTransaction;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.insert;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.query;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.queryFirst;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.readId;
import static accountserver.accountdb.jdbcimpl.DBContextJDBCImpl.update;

import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.accountdb.dataset.AccountEdition;
import accountserver.accountdb.manager.AccountManager;

import api.account.AccountStatus;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetRemovingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import replicationAnnotations.AccessLevel;

class AccountManagerJDBCImpl implements AccountManager {
    /**
     * Inner-joins the account's hash algorithm under columns prefixed h_, so read can build the
     * HashAlgorithm from the same row; an account whose hash_algorithm_id has no matching row is
     * not returned.
     */
    private static final String SELECT = "SELECT a.*, h.id AS h_id, h.name AS h_name,"
            + " h.salt_then_password AS h_salt_then_password, h.charset_name AS h_charset_name"
            + " FROM account a JOIN hash_algorithm h ON h.id = a.hash_algorithm_id";
    /**
     * Thirteen placeholders, one for each entry of values and in the same order; reordering only
     * one of the two stores fields in the wrong columns.
     */
    private static final String INSERT = "INSERT INTO account (login, salt, password_hash, hash_algorithm_id,"
            + " access_level, current_access_level, status, flags, last_shard_name, last_ip, last_shard_enter,"
            + " last_shard_quit, last_avatar_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Sets the same thirteen columns in the same order as INSERT, then takes the account id as the
     * fourteenth parameter.
     */
    private static final String UPDATE = "UPDATE account SET login = ?, salt = ?, password_hash = ?, hash_algorithm_id = ?,"
            + " access_level = ?, current_access_level = ?, status = ?, flags = ?, last_shard_name = ?, last_ip = ?,"
            + " last_shard_enter = ?, last_shard_quit = ?, last_avatar_name = ? WHERE id = ?";
    /**
     * Shared by readAccountEditions, which appends its own WHERE and ORDER BY; the selected
     * columns are the ones readEdition reads by name.
     */
    private static final String SELECT_EDITION = "SELECT id, account_id, edition_id FROM account_edition";

    @NotNull
    private final DBContextJDBCImpl db;

    AccountManagerJDBCImpl(@NotNull final DBContextJDBCImpl db) {
        this.db = db;
    }

    /**
     * Gives null when no account has the login, unlike the id variant below.
     */
    @Nullable
    public AccountDataSet loadDataSet(@NotNull final String login) throws ServiceUnavailableException, DatasetLoadingException {
        return db.load("account " + login, c -> queryFirst(c, AccountManagerJDBCImpl::read,
                SELECT + " WHERE a.login = ?", login));
    }

    @NotNull
    public AccountDataSet loadDataSet(@NotNull final PersistentResourceId id) throws ServiceUnavailableException, DatasetLoadingException {
        final AccountDataSet account = db.load("account " + id, c -> queryFirst(c, AccountManagerJDBCImpl::read,
                SELECT + " WHERE a.id = ?", id.getLongId()));
        // A missing id is reported as a DatasetLoadingException rather than as null.
        if (account == null) {
            throw new DatasetLoadingException("no account with id " + id);
        }
        return account;
    }

    /**
     * Reads only the id column, so there is no hash algorithm join and an account is found even
     * without its algorithm row; gives null when the login is unknown.
     */
    @Nullable
    public PersistentResourceId readIdByname(@NotNull final String login) throws ServiceUnavailableException, DatasetLoadingException {
        return db.load("id of account " + login, c -> queryFirst(c, row -> readId(row, "id"),
                "SELECT id FROM account WHERE login = ?", login));
    }

    /**
     * Lists every account id in ascending order without loading the accounts.
     */
    @NotNull
    public List<PersistentResourceId> enumerateEntities() throws ServiceUnavailableException, DatasetLoadingException {
        return db.load("account ids", c -> query(c, row -> readId(row, "id"),
                "SELECT id FROM account ORDER BY id"));
    }

    @NotNull
    public int[] readAccountEditionResIds(@NotNull final PersistentResourceId accountId)
            throws ServiceUnavailableException, DatasetLoadingException {
        // Follows each link to its collection_edition row and takes that row's int resource id,
        // ordered by the link's own id.
        final List<Integer> ids = db.load("editions of account " + accountId, c -> query(c, row -> row.getInt(1),
                "SELECT e.resource_id FROM account_edition ae JOIN collection_edition e ON e.id = ae.edition_id"
                        + " WHERE ae.account_id = ? ORDER BY ae.id", accountId.getLongId()));
        // Unboxes into a primitive array; an account with no editions gives an empty array, never
        // null.
        final int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = ids.get(i);
        }
        return result;
    }

    @NotNull
    public List<AccountEdition> readAccountEditions(@NotNull final PersistentResourceId accountId)
            throws ServiceUnavailableException, DatasetLoadingException {
        return db.load("editions of account " + accountId, c -> query(c, AccountManagerJDBCImpl::readEdition,
                SELECT_EDITION + " WHERE account_id = ? ORDER BY id", accountId.getLongId()));
    }

    /**
     * Passes both the insert form, which returns the new id, and the update form; values throws
     * IllegalStateException before any SQL runs if the account has no hash algorithm.
     */
    public void saveDataSet(@NotNull final AccountDataSet account) throws DatasetSavingException, ServiceUnavailableException {
        db.saveDataSet("account " + account.getLogin(), account, INSERT + " RETURNING id", UPDATE, values(account));
    }

    public void addAccounts(@NotNull final AccountDataSet[] accounts) throws DatasetSavingException, ServiceUnavailableException {
        // All accounts go in one batch inside inTransaction, and the generated ids are paired with
        // the accounts by position.
        final long[] ids = db.save(accounts.length + " accounts", c -> inTransaction(c, t -> {
            // Naming the id column asks the driver to return it as a generated key for each
            // inserted row.
            try (PreparedStatement statement = t.prepareStatement(INSERT, new String[]{"id"})) {
                for (AccountDataSet account : accounts) {
                    final Object[] values = values(account);
                    for (int i = 0; i < values.length; ++i) {
                        statement.setObject(i + 1, values[i]);
                    }
                    statement.addBatch();
                }
                statement.executeBatch();
                final long[] newIds = new long[accounts.length];
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    for (int i = 0; i < newIds.length; ++i) {
                        // Fewer keys than accounts becomes an SQLException; for 3 accounts and 2
                        // keys, the message reads only 2 ids returned for 3 accounts.
                        if (!keys.next()) {
                            throw new SQLException("only " + i + " ids returned for " + accounts.length + " accounts");
                        }
                        newIds[i] = keys.getLong(1);
                    }
                }
                return newIds;
            }
        }));
        // Ids are set only after db.save returns, so when saving throws, no account in the array
        // gets an id.
        for (int i = 0; i < accounts.length; ++i) {
            accounts[i].setPersistentId(new PersistentResourceId(ids[i]));
        }
    }

    /**
     * Sets bits in the stored flags without reading the account: stored 0b0101 with flags 0b0010
     * becomes 0b0111.
     */
    public void flagsOn(@NotNull final String login, final int flags) throws ServiceUnavailableException, DatasetSavingException {
        updateFlags(login, "UPDATE account SET flags = flags | ? WHERE login = ?", flags);
    }

    /**
     * Clears bits: stored 0b0111 with flags 0b0010 becomes 0b0101; bits not in flags are kept.
     */
    public void flagsOff(@NotNull final String login, final int flags) throws ServiceUnavailableException, DatasetSavingException {
        updateFlags(login, "UPDATE account SET flags = flags & ~? WHERE login = ?", flags);
    }

    public void addAccountEdition(@NotNull final AccountEdition edition) throws DatasetSavingException, ServiceUnavailableException {
        // Inserts the link by its two ids and reads back the generated id, which is then set on
        // the edition.
        final long id = db.save("edition of account " + edition.getAccountId(), c -> insert(c,
                "INSERT INTO account_edition (account_id, edition_id) VALUES (?, ?) RETURNING id",
                edition.getAccountId().getLongId(), edition.getEditionId().getLongId()));
        edition.setPersistentId(new PersistentResourceId(id));
    }

    public void removeAccountEdition(@NotNull final PersistentResourceId id) throws DatasetRemovingException, ServiceUnavailableException {
        // Deletes by the link's own id, not by account or edition.
        db.removeById("account edition", "DELETE FROM account_edition WHERE id = ?", id);
    }

    private void updateFlags(@NotNull final String login, @NotNull final String sql, final int flags)
            throws ServiceUnavailableException, DatasetSavingException {
        // An update count of 0 means no row has the login; it is reported as a
        // DatasetSavingException instead of passing silently.
        if (db.save("flags of account " + login, c -> update(c, sql, flags, login)) == 0) {
            throw new DatasetSavingException("can't save flags: no account " + login);
        }
    }

    @NotNull
    private static Object[] values(@NotNull final AccountDataSet account) {
        // Enums are stored by name() and read back with valueOf, so renaming an AccessLevel or
        // AccountStatus constant makes existing rows fail to load with IllegalArgumentException.
        return new Object[]{account.getLogin(), account.getSalt(), account.getPasswordHash(),
                account.getHashAlgorithm().getPersistentId().getLongId(), account.getAccessLevel().name(),
                account.getCurrentAccessLevel().name(), account.getStatus().name(), account.getFlags(),
                account.getLastShardName(), account.getLastIp(), account.getLastShardEnter(), account.getLastShardQuit(),
                account.getLastAvatarName()};
    }

    @NotNull
    private static AccountDataSet read(@NotNull final ResultSet row) throws SQLException {
        final AccountDataSet account = new AccountDataSet(readId(row, "id"));
        account.setLogin(row.getString("login"));
        account.setSalt(row.getString("salt"));
        account.setPasswordHash(row.getString("password_hash"));
        // Reads the h_-prefixed algorithm columns of the joined row.
        account.setHashAlgorithm(HashAlgorithmManagerJDBCImpl.read(row, "h_"));
        account.setAccessLevel(AccessLevel.valueOf(row.getString("access_level")));
        account.setCurrentAccessLevel(AccessLevel.valueOf(row.getString("current_access_level")));
        account.setStatus(AccountStatus.valueOf(row.getString("status")));
        account.setFlags(row.getInt("flags"));
        account.setLastShardName(row.getString("last_shard_name"));
        account.setLastIp(row.getString("last_ip"));
        account.setLastShardEnter(row.getLong("last_shard_enter"));
        account.setLastShardQuit(row.getLong("last_shard_quit"));
        // getString returns null for a NULL column, and only this setter accepts null by its
        // annotation.
        account.setLastAvatarName(row.getString("last_avatar_name"));
        return account;
    }

    @NotNull
    private static AccountEdition readEdition(@NotNull final ResultSet row) throws SQLException {
        final AccountEdition edition = new AccountEdition();
        edition.setPersistentId(readId(row, "id"));
        edition.setAccountId(readId(row, "account_id"));
        edition.setEditionId(readId(row, "edition_id"));
        return edition;
    }
}
