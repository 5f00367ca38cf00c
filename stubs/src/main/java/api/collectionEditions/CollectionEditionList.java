// Stand-in for the maker's api library: all collection editions.
package api.collectionEditions;

import api.APIResult;
import api.ExecuteResult;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionEditionList extends ExecuteResult {
    @NotNull private final CollectionEditionInfo[] editions;

    public CollectionEditionList(@NotNull APIResult status, @Nullable String reason) {
        this(status, reason, new CollectionEditionInfo[0]);
    }

    public CollectionEditionList(@NotNull APIResult status, @Nullable String reason,
            @NotNull CollectionEditionInfo[] editions) {
        super(status, reason);
        this.editions = editions;
    }

    @Override
    public void writeJson(@NotNull JSONObject json) {
        super.writeJson(json);
        final JSONArray array = new JSONArray();
        for (CollectionEditionInfo edition : editions) {
            final JSONObject item = new JSONObject();
            edition.writeJson(item);
            array.add(item);
        }
        json.put("collectionEditions", array);
    }
}
