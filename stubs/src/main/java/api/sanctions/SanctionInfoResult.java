// Stand-in for the maker's api library: all sanctions of an account.
package api.sanctions;

import api.APIResult;
import api.ExecuteResult;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SanctionInfoResult extends ExecuteResult {
    @NotNull private final SanctionInfo[] sanctions;

    public SanctionInfoResult(@NotNull SanctionInfo[] sanctions) {
        super(APIResult.SUCCESS, "");
        this.sanctions = sanctions;
    }

    public SanctionInfoResult(@NotNull APIResult status, @Nullable String reason) {
        super(status, reason);
        sanctions = new SanctionInfo[0];
    }

    @Override
    public void writeJson(@NotNull JSONObject json) {
        super.writeJson(json);
        final JSONArray array = new JSONArray();
        for (SanctionInfo sanction : sanctions) {
            final JSONObject item = new JSONObject();
            sanction.writeJson(item);
            array.add(item);
        }
        json.put("sanctions", array);
    }
}
