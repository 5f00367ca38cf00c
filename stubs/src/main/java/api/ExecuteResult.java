// Stand-in for the maker's api library: the status and reason every API call answers with.
package api;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExecuteResult {
    @NotNull private final APIResult status;
    @NotNull private final String reason;

    public ExecuteResult(@NotNull APIResult status, @Nullable String reason) {
        this.status = status;
        this.reason = reason != null ? reason : "";
    }

    @NotNull
    public static ExecuteResult success() {
        return new ExecuteResult(APIResult.SUCCESS, "");
    }

    @NotNull
    public static ExecuteResult notFound(@NotNull String name) {
        return new ExecuteResult(APIResult.NOTFOUND, "not found: " + name);
    }

    @NotNull
    public APIResult getStatus() {
        return status;
    }

    @NotNull
    public String getReason() {
        return reason;
    }

    public void writeJson(@NotNull JSONObject json) {
        json.put("status", status.name());
        json.put("reason", reason);
    }
}
