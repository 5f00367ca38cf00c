// Stand-in for the maker's accountShardCommons library: how many users of a front-end play one faction.
package accountShardCommons;

import org.jetbrains.annotations.NotNull;

public class FactionCount {
    private final int factionResourceId;
    private final int count;

    public FactionCount(int factionResourceId, int count) {
        this.factionResourceId = factionResourceId;
        this.count = count;
    }

    public int getFactionResourceId() {
        return factionResourceId;
    }

    public int getCount() {
        return count;
    }

    @Override
    @NotNull
    public String toString() {
        return factionResourceId + ":" + count;
    }
}
