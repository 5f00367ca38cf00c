// Stand-in for the maker's api library: an account's status.
package api.account;

import api.APIResult;
import api.ExecuteResult;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountStatusResult extends ExecuteResult {
    @NotNull private final AccountStatus accountStatus;

    public AccountStatusResult(@NotNull APIResult status, @Nullable String reason, @NotNull AccountStatus accountStatus) {
        super(status, reason);
        this.accountStatus = accountStatus;
    }

    @Override
    public void writeJson(@NotNull JSONObject json) {
        super.writeJson(json);
        json.put("accountStatus", accountStatus.name());
    }
}
