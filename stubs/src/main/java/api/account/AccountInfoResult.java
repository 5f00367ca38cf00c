// Stand-in for the maker's api library: an account's login and last shard.
package api.account;

import api.APIResult;
import api.ExecuteResult;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountInfoResult extends ExecuteResult {
    @NotNull private final String accountName;
    @NotNull private final String lastShardName;

    public AccountInfoResult(@NotNull String accountName, @Nullable String lastShardName) {
        super(APIResult.SUCCESS, "");
        this.accountName = accountName;
        this.lastShardName = lastShardName != null ? lastShardName : "";
    }

    public AccountInfoResult(@NotNull APIResult status, @Nullable String reason) {
        super(status, reason);
        accountName = "";
        lastShardName = "";
    }

    @Override
    public void writeJson(@NotNull JSONObject json) {
        super.writeJson(json);
        json.put("accountName", accountName);
        json.put("lastShardName", lastShardName);
    }
}
