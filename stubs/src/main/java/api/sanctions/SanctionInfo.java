// Stand-in for the maker's api library: one sanction of an account.
package api.sanctions;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SanctionInfo {
    @NotNull private final String userName;
    @NotNull private final SanctionType sanction;
    private final boolean on;
    private final long expireTime;
    @NotNull private final String reason;
    @NotNull private final String gmName;

    public SanctionInfo(@NotNull String userName, @NotNull SanctionType sanction, boolean on, long expireTime,
            @Nullable String reason, @Nullable String gmName) {
        this.userName = userName;
        this.sanction = sanction;
        this.on = on;
        this.expireTime = expireTime;
        this.reason = reason != null ? reason : "";
        this.gmName = gmName != null ? gmName : "";
    }

    public void writeJson(@NotNull JSONObject json) {
        json.put("userName", userName);
        json.put("sanction", sanction.name());
        json.put("on", on);
        json.put("expireTime", expireTime);
        json.put("reason", reason);
        json.put("gmName", gmName);
    }
}
