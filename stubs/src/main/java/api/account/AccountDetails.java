// Stand-in for the maker's api library: where an account is (last shard, online flags).
package api.account;

import api.APIResult;
import api.ExecuteResult;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountDetails extends ExecuteResult {
    @NotNull private final String accountName;
    @NotNull private final String lastShardName;
    private final boolean onAccountServer;
    private final boolean onShard;

    public AccountDetails(@NotNull APIResult status, @Nullable String reason, @NotNull String accountName,
            @Nullable String lastShardName, boolean onAccountServer, boolean onShard) {
        super(status, reason);
        this.accountName = accountName;
        this.lastShardName = lastShardName != null ? lastShardName : "";
        this.onAccountServer = onAccountServer;
        this.onShard = onShard;
    }

    @NotNull
    public String getAccountName() {
        return accountName;
    }

    @NotNull
    public String getLastShardName() {
        return lastShardName;
    }

    public boolean isOnAccountServer() {
        return onAccountServer;
    }

    public boolean isOnShard() {
        return onShard;
    }

    @Override
    public void writeJson(@NotNull JSONObject json) {
        super.writeJson(json);
        json.put("accountName", accountName);
        json.put("lastShardName", lastShardName);
        json.put("onAccountServer", onAccountServer);
        json.put("onShard", onShard);
    }
}
