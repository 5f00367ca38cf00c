// Stand-in for the maker's api library: account details with the base and current access levels.
package api.account;

import api.APIResult;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import replicationAnnotations.AccessLevel;

public class AccountDetailsEx extends AccountDetails {
    @NotNull private final AccessLevel accessLevel;
    @NotNull private final AccessLevel currentAccessLevel;

    public AccountDetailsEx(@NotNull APIResult status, @Nullable String reason, @NotNull String accountName,
            @Nullable String lastShardName, boolean onAccountServer, boolean onShard,
            @NotNull AccessLevel accessLevel, @NotNull AccessLevel currentAccessLevel) {
        super(status, reason, accountName, lastShardName, onAccountServer, onShard);
        this.accessLevel = accessLevel;
        this.currentAccessLevel = currentAccessLevel;
    }

    @NotNull
    public static AccountDetailsEx createFailed(@NotNull String accountName, @Nullable String reason) {
        return new AccountDetailsEx(APIResult.FAILED, reason, accountName, "", false, false,
                AccessLevel.User, AccessLevel.User);
    }

    @NotNull
    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    @NotNull
    public AccessLevel getCurrentAccessLevel() {
        return currentAccessLevel;
    }

    @Override
    public void writeJson(@NotNull JSONObject json) {
        super.writeJson(json);
        json.put("accessLevel", accessLevel.name());
        json.put("currentAccessLevel", currentAccessLevel.name());
    }
}
