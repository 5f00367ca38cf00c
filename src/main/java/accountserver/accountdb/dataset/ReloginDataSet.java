package accountserver.accountdb.dataset;

import dbcommons.dataset.PersistentResourceId;

import org.jetbrains.annotations.NotNull;

/**
 * A relogin id handed to a client at login, valid for one quick login until its expire time
 * (milliseconds since the epoch).
 */
public class ReloginDataSet extends PersistentDataSet {
    @NotNull
    private final String reloginId;
    @NotNull
    private final String login;
    /**
     * All fields are final, so a different expire time needs a new object.
     */
    private final long expireTime;

    public ReloginDataSet(@NotNull final String reloginId, @NotNull final String login, final long expireTime) {
        // The id stays invalid until the first save.
        this(PersistentResourceId.invalid(), reloginId, login, expireTime);
    }

    public ReloginDataSet(@NotNull final PersistentResourceId persistentId, @NotNull final String reloginId,
                          @NotNull final String login, final long expireTime) {
        super(persistentId);
        this.reloginId = reloginId;
        this.login = login;
        this.expireTime = expireTime;
    }

    @NotNull
    public String getReloginId() {
        return reloginId;
    }

    @NotNull
    public String getLogin() {
        return login;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
