/*
 * Counts one account's avatars on one shard. The shard name and the account id are fixed at
 * construction because they identify the row, so only the count changes; it starts at 0.
 */
package accountserver.accountdb.dataset;

import dbcommons.dataset.PersistentResourceId;

import org.jetbrains.annotations.NotNull;

/**
 * How many avatars an account has on one shard; at most one row per account and shard.
 */
public class AccountShardInfoDataSet extends PersistentDataSet {
    @NotNull
    private final String shardName;
    @NotNull
    private final PersistentResourceId accountId;
    private int avatarsCount;

    /**
     * For a row not yet saved: the id stays invalid until a save assigns one.
     */
    public AccountShardInfoDataSet(@NotNull final String shardName, @NotNull final PersistentResourceId accountId) {
        this(PersistentResourceId.invalid(), shardName, accountId);
    }

    /**
     * For a row read back from the database with its known id.
     */
    public AccountShardInfoDataSet(@NotNull final PersistentResourceId persistentId, @NotNull final String shardName,
                                   @NotNull final PersistentResourceId accountId) {
        super(persistentId);
        this.shardName = shardName;
        this.accountId = accountId;
    }

    @NotNull
    public String getShardName() {
        return shardName;
    }

    @NotNull
    public PersistentResourceId getAccountId() {
        return accountId;
    }

    public int getAvatarsCount() {
        return avatarsCount;
    }

    public void setAvatarsCount(final int avatarsCount) {
        this.avatarsCount = avatarsCount;
    }
}
