package accountserver.accountdb.dataset;

import dbcommons.dataset.PersistentResourceId;

import org.jetbrains.annotations.NotNull;

/**
 * A row of the account database. The id stays invalid until the first save, which sets the id the
 * database generated.
 */
public abstract class PersistentDataSet {
    /**
     * Not final: the first save replaces the invalid id with the generated one, as addAccounts and
     * addAccountEdition do.
     */
    @NotNull
    private PersistentResourceId persistentId;

    protected PersistentDataSet(@NotNull final PersistentResourceId persistentId) {
        this.persistentId = persistentId;
    }

    @NotNull
    public PersistentResourceId getPersistentId() {
        return persistentId;
    }

    public void setPersistentId(@NotNull final PersistentResourceId persistentId) {
        this.persistentId = persistentId;
    }
}
