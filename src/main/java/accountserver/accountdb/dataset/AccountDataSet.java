/*
 * Holds one account row as a mutable bean, which AccountManagerJDBCImpl fills from a result set
 * and writes back field by field in a fixed order. Every field except the id and the hash
 * algorithm has a default, so a new account can be saved once it is given a hash algorithm. The
 * access levels and the status are stored by their constant names.
 */
package accountserver.accountdb.dataset;

import api.account.AccountStatus;

import dbcommons.dataset.PersistentResourceId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import replicationAnnotations.AccessLevel;

/**
 * One account. A new account is User/User and Active until set otherwise; the last-visit fields
 * start empty and are written when the account enters or leaves a shard.
 */
public class AccountDataSet extends PersistentDataSet {
    @NotNull
    private String login = "";
    @NotNull
    private String salt = "";
    @NotNull
    private String passwordHash = "";
    /**
     * Null only on an account built here and not yet given one; getHashAlgorithm throws in that
     * state instead of returning null.
     */
    @Nullable
    private HashAlgorithm hashAlgorithm;
    @NotNull
    private AccessLevel accessLevel = AccessLevel.User;
    @NotNull
    private AccessLevel currentAccessLevel = AccessLevel.User;
    @NotNull
    private AccountStatus status = AccountStatus.Active;
    /**
     * A bit set: AccountManagerJDBCImpl.flagsOn and flagsOff change bits in the stored row with OR
     * and AND NOT without loading the account, so a copy loaded earlier can differ from the
     * database.
     */
    private int flags;
    @NotNull
    private String lastShardName = "";
    @NotNull
    private String lastIp = "";
    /**
     * Both stay 0 until set; nothing here checks their unit or that quit follows enter.
     */
    private long lastShardEnter;
    private long lastShardQuit;
    /**
     * Unlike the other last-visit fields, this one is nullable and starts null rather than empty.
     */
    @Nullable
    private String lastAvatarName;

    /**
     * The id is fixed here for a loaded row; a new account passes an invalid id.
     */
    public AccountDataSet(@NotNull final PersistentResourceId persistentId) {
        super(persistentId);
    }

    @NotNull
    public String getLogin() {
        return login;
    }

    public void setLogin(@NotNull final String login) {
        this.login = login;
    }

    @NotNull
    public String getSalt() {
        return salt;
    }

    public void setSalt(@NotNull final String salt) {
        this.salt = salt;
    }

    @NotNull
    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(@NotNull final String passwordHash) {
        this.passwordHash = passwordHash;
    }

    /** Set on every loaded account; a new one must get it before hashing or saving. */
    @NotNull
    public HashAlgorithm getHashAlgorithm() {
        // Failing here also stops AccountManagerJDBCImpl.values, so an account without an
        // algorithm is neither inserted nor updated, and no SQL runs for it.
        if (hashAlgorithm == null) {
            throw new IllegalStateException("no hash algorithm set for account " + login);
        }
        return hashAlgorithm;
    }

    public void setHashAlgorithm(@NotNull final HashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    @NotNull
    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(@NotNull final AccessLevel accessLevel) {
        this.accessLevel = accessLevel;
    }

    @NotNull
    public AccessLevel getCurrentAccessLevel() {
        return currentAccessLevel;
    }

    public void setCurrentAccessLevel(@NotNull final AccessLevel currentAccessLevel) {
        this.currentAccessLevel = currentAccessLevel;
    }

    @NotNull
    public AccountStatus getStatus() {
        return status;
    }

    public void setStatus(@NotNull final AccountStatus status) {
        this.status = status;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(final int flags) {
        this.flags = flags;
    }

    @NotNull
    public String getLastShardName() {
        return lastShardName;
    }

    public void setLastShardName(@NotNull final String lastShardName) {
        this.lastShardName = lastShardName;
    }

    @NotNull
    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(@NotNull final String lastIp) {
        this.lastIp = lastIp;
    }

    public long getLastShardEnter() {
        return lastShardEnter;
    }

    public void setLastShardEnter(final long lastShardEnter) {
        this.lastShardEnter = lastShardEnter;
    }

    public long getLastShardQuit() {
        return lastShardQuit;
    }

    public void setLastShardQuit(final long lastShardQuit) {
        this.lastShardQuit = lastShardQuit;
    }

    @Nullable
    public String getLastAvatarName() {
        return lastAvatarName;
    }

    public void setLastAvatarName(@Nullable final String lastAvatarName) {
        this.lastAvatarName = lastAvatarName;
    }
}
