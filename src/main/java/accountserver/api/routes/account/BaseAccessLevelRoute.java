/*
 * Sets an account's base access level from a put request that carries a user name and an access
 * level name, then writes the execution result into the response JSON.
 */
package accountserver.api.routes.account;

import accountserver.api.AccountAPIImplementation;

import api.APIRoute;
import api.ExecuteResult;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

import replicationAnnotations.AccessLevel;

public class BaseAccessLevelRoute extends APIRoute {
    private final transient AccountAPIImplementation accountAPIImplementation;

    public BaseAccessLevelRoute(AccountAPIImplementation accountAPIImplementation) {
        this.accountAPIImplementation = accountAPIImplementation;
    }
    
    @Override
    protected void put(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        String userName = reqData.getString("userName");
        // The level string must match an AccessLevel constant name exactly. Otherwise valueOf
        // throws and setBaseAccessLevel never runs.
        AccessLevel accessLevel = AccessLevel.valueOf(reqData.getString("accessLevel"));

        ExecuteResult result = accountAPIImplementation.setBaseAccessLevel(userName, accessLevel);

        result.writeJson(resData);
    }
}
