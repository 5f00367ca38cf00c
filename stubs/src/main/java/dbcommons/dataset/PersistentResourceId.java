// Stand-in for the maker's dbcommons library: the database id of a stored data set.
package dbcommons.dataset;

import org.jetbrains.annotations.NotNull;

public final class PersistentResourceId {
    private static final long INVALID_ID = -1;

    private final long id;

    public PersistentResourceId(final long id) {
        this.id = id;
    }

    /** The id of a data set that has not been stored yet. */
    @NotNull
    public static PersistentResourceId invalid() {
        return new PersistentResourceId(INVALID_ID);
    }

    public boolean isValid() {
        return id != INVALID_ID;
    }

    public long getLongId() {
        return id;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof PersistentResourceId && ((PersistentResourceId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    @NotNull
    public String toString() {
        return String.valueOf(id);
    }
}
