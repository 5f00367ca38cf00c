package accountserver.accountdb.dataset;

import api.sanctions.SanctionType;

import dbcommons.dataset.PersistentResourceId;

import org.jetbrains.annotations.NotNull;

/**
 * A sanction of one type on one account. It is switched off rather than deleted when cancelled;
 * the expire time is in milliseconds since the epoch.
 */
public class SanctionDataSet extends PersistentDataSet {
    @NotNull
    private final PersistentResourceId accountId;
    @NotNull
    private final SanctionType sanctionType;
    /**
     * Cancelling sets this to false; the row stays.
     */
    private boolean on;
    /**
     * Starts at 0, so checkBan is false for any now >= 0 until an expire time is set.
     */
    private long expireTime;
    @NotNull
    private String reason = "";
    @NotNull
    private String gmName = "";

    public SanctionDataSet(@NotNull final PersistentResourceId accountId, @NotNull final SanctionType sanctionType) {
        this(PersistentResourceId.invalid(), accountId, sanctionType);
    }

    public SanctionDataSet(@NotNull final PersistentResourceId persistentId, @NotNull final PersistentResourceId accountId,
                           @NotNull final SanctionType sanctionType) {
        super(persistentId);
        this.accountId = accountId;
        this.sanctionType = sanctionType;
    }

    /**
     * True while the sanction is on and its expire time has not come yet.
     */
    public boolean checkBan(final long now) {
        // Strict comparison: with expireTime 1000 the ban holds at now 999 but not at 1000.
        return on && now < expireTime;
    }

    @NotNull
    public PersistentResourceId getAccountId() {
        return accountId;
    }

    @NotNull
    public SanctionType getSanctionType() {
        return sanctionType;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(final boolean on) {
        this.on = on;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(final long expireTime) {
        this.expireTime = expireTime;
    }

    @NotNull
    public String getReason() {
        return reason;
    }

    public void setReason(@NotNull final String reason) {
        this.reason = reason;
    }

    @NotNull
    public String getGmName() {
        return gmName;
    }

    public void setGmName(@NotNull final String gmName) {
        this.gmName = gmName;
    }
}
