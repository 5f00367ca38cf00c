/*
 * Describes one collection edition row: a free-text info string, and the int resource id that
 * readAccountEditionResIds returns for each edition an account holds.
 */
package accountserver.accountdb.dataset;

import dbcommons.dataset.PersistentResourceId;

import org.jetbrains.annotations.NotNull;

/**
 * A collection edition, known to clients and shards by its int resource id.
 */
public class CollectionEdition extends PersistentDataSet {
    private int resourceId;
    @NotNull
    private String info = "";

    /**
     * Built empty and filled by setters, with an invalid id until it is saved.
     */
    public CollectionEdition() {
        super(PersistentResourceId.invalid());
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(final int resourceId) {
        this.resourceId = resourceId;
    }

    @NotNull
    public String getInfo() {
        return info;
    }

    public void setInfo(@NotNull final String info) {
        this.info = info;
    }
}
