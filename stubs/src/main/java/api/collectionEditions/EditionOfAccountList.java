// Stand-in for the maker's api library: the resource ids of the editions linked to an account.
package api.collectionEditions;

import api.APIResult;
import api.ExecuteResult;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditionOfAccountList extends ExecuteResult {
    @NotNull private final int[] editionResourceIds;

    public EditionOfAccountList(@NotNull APIResult status, @Nullable String reason) {
        this(status, reason, new int[0]);
    }

    public EditionOfAccountList(@NotNull APIResult status, @Nullable String reason, @NotNull int[] editionResourceIds) {
        super(status, reason);
        this.editionResourceIds = editionResourceIds;
    }

    @Override
    public void writeJson(@NotNull JSONObject json) {
        super.writeJson(json);
        json.put("editionResourceIds", JSONArray.fromObject(editionResourceIds));
    }
}
