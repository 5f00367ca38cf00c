// Stand-in for the maker's replicationAnnotations library: account access levels, lowest first.
package replicationAnnotations;

import org.jetbrains.annotations.NotNull;

public enum AccessLevel {
    User, Master, Developer;

    /** A base level allows every level up to itself. */
    public boolean accessLevelAllowed(@NotNull AccessLevel level) {
        return level.ordinal() <= ordinal();
    }
}
