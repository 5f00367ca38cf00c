/*
 * Routes sanction requests for one account to SanctionAPIImpl: post fetches the account's sanction
 * info, put applies a sanction and delete cancels one. Each handler pulls its fields from reqData,
 * turns the sanction text into a SanctionType, calls the API once and writes the result object
 * into resData.
 */
package accountserver.api.routes.sanctions;

import accountserver.api.SanctionAPIImpl;

import api.APIRoute;
import api.ExecuteResult;
import api.sanctions.SanctionInfoResult;
import api.sanctions.SanctionType;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

public class SanctionsRoute extends APIRoute {
    private final transient SanctionAPIImpl sanctionAPI;

    public SanctionsRoute(final SanctionAPIImpl sanctionsAPIImpl) {
        this.sanctionAPI = sanctionsAPIImpl;
    }

    @Override
    protected void post(final @NotNull JSONObject reqData, final @NotNull JSONObject resData) {
        final String userName = reqData.getString("userName");

        final SanctionInfoResult result = this.sanctionAPI.getSanctionsInfo(userName);

        result.writeJson(resData);
    }

    @Override
    protected void delete(final @NotNull JSONObject reqData, final @NotNull JSONObject resData) {
        final String userName = reqData.getString("userName");
        // Enum.valueOf needs the exact constant name, e.g. "Ban"; any other text, including a
        // different letter case, throws IllegalArgumentException before the API is called.
        final SanctionType sanction = Enum.valueOf(SanctionType.class, reqData.getString("sanction"));
        final String reason = reqData.getString("reason");
        final String gmName = reqData.getString("gmName");

        final ExecuteResult result = this.sanctionAPI.cancelSanction(userName, sanction, reason, gmName);

        result.writeJson(resData);
    }

    @Override
    protected void put(final @NotNull JSONObject reqData, final @NotNull JSONObject resData) {
        final String userName = reqData.getString("userName");
        final SanctionType sanction = Enum.valueOf(SanctionType.class, reqData.getString("sanction"));
        final String reason = reqData.getString("reason");
        final String gmName = reqData.getString("gmName");
        // Only put also needs expireTime, read as a long, and passes it on to putSanction together
        // with the other fields.
        final long expireTime = reqData.getLong("expireTime");

        final ExecuteResult result = this.sanctionAPI.putSanction(userName, sanction, expireTime, reason, gmName);

        result.writeJson(resData);
    }
}
