/*
 * Joins one account row to one collection edition row. The no-argument constructor and the setters
 * let the loader fill a row, and let a new link be built before addAccountEdition assigns its
 * generated id.
 */
package accountserver.accountdb.dataset;

import dbcommons.dataset.PersistentResourceId;

import org.jetbrains.annotations.NotNull;

/**
 * Links an account to a collection edition; an account may hold several.
 */
public class AccountEdition extends PersistentDataSet {
    @NotNull
    private PersistentResourceId accountId = PersistentResourceId.invalid();
    /**
     * Id of the collection_edition row, not its int resource id; readAccountEditionResIds maps it
     * through that table.
     */
    @NotNull
    private PersistentResourceId editionId = PersistentResourceId.invalid();

    public AccountEdition() {
        super(PersistentResourceId.invalid());
    }

    @NotNull
    public PersistentResourceId getAccountId() {
        return accountId;
    }

    public void setAccountId(@NotNull final PersistentResourceId accountId) {
        this.accountId = accountId;
    }

    @NotNull
    public PersistentResourceId getEditionId() {
        return editionId;
    }

    public void setEditionId(@NotNull final PersistentResourceId editionId) {
        this.editionId = editionId;
    }
}
