/*
 * Sets the maximum number of users allowed on a named shard from a put request, then writes the
 * execution result into the response JSON.
 */
package accountserver.api.routes.account;

import accountserver.api.AccountAPIImplementation;

import api.APIRoute;
import api.ExecuteResult;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

public class MaxUsersOnShardRoute extends APIRoute {
    private final transient AccountAPIImplementation accountAPIImplementation;

    public MaxUsersOnShardRoute(AccountAPIImplementation accountAPIImplementation) {
        this.accountAPIImplementation = accountAPIImplementation;
    }
    
    @Override
    protected void put(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        String shardName = reqData.getString("shardName");
        // getInt throws if limit is missing or cannot be read as a number. The value is passed on
        // with no range check, so zero or a negative limit reaches setMaxUsersOnShard as sent.
        int limit = reqData.getInt("limit");

        ExecuteResult result = accountAPIImplementation.setMaxUsersOnShard(shardName, limit);

        result.writeJson(resData);
    }
}
