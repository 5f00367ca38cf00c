/*
 * Sets an account's current access level from a put request. It reads the same fields as the base
 * access level route but calls setCurrentAccessLevel, then writes the execution result into the
 * response JSON.
 */
package accountserver.api.routes.account;

import accountserver.api.AccountAPIImplementation;

import api.APIRoute;
import api.ExecuteResult;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

import replicationAnnotations.AccessLevel;

public class CurrentAccessLevelRoute extends APIRoute {
    private final transient AccountAPIImplementation accountAPIImplementation;

    public CurrentAccessLevelRoute(AccountAPIImplementation accountAPIImplementation) {
        this.accountAPIImplementation = accountAPIImplementation;
    }
    
    @Override
    protected void put(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        String userName = reqData.getString("userName");
        // An unknown level name makes valueOf throw IllegalArgumentException, so the setter is
        // reached only with a valid AccessLevel.
        AccessLevel accessLevel = AccessLevel.valueOf(reqData.getString("accessLevel"));

        ExecuteResult result = accountAPIImplementation.setCurrentAccessLevel(userName, accessLevel);

        result.writeJson(resData);
    }
}
