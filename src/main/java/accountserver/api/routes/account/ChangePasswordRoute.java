/*
 * Changes a user's password from a put request that carries the user name and the new password,
 * then writes the execution result into the response JSON.
 */
package accountserver.api.routes.account;

import accountserver.api.AccountAPIImplementation;

import api.APIRoute;
import api.ExecuteResult;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

public class ChangePasswordRoute extends APIRoute {
    private final transient AccountAPIImplementation accountAPIImplementation;

    public ChangePasswordRoute(AccountAPIImplementation accountAPIImplementation) {
        this.accountAPIImplementation = accountAPIImplementation;
    }

    @Override
    protected void put(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        String userName = reqData.getString("userName");
        // Both fields are read before the call, so a request missing either key throws from
        // getString and no change is attempted.
        String password = reqData.getString("password");

        ExecuteResult result = accountAPIImplementation.changePassword(userName, password);

        result.writeJson(resData);
    }
}
