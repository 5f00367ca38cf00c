// Stand-in for the maker's api library: one collection edition, its resource id and info text.
package api.collectionEditions;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionEditionInfo {
    private final int resourceId;
    @NotNull private final String info;

    public CollectionEditionInfo(int resourceId, @Nullable String info) {
        this.resourceId = resourceId;
        this.info = info != null ? info : "";
    }

    public void writeJson(@NotNull JSONObject json) {
        json.put("resourceId", resourceId);
        json.put("info", info);
    }
}
