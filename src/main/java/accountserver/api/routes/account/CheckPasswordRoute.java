/*
 * Checks a user name and password pair sent by post and writes the execution result of that check
 * into the response JSON. The route keeps no state beyond the shared account implementation.
 */
package accountserver.api.routes.account;

import accountserver.api.AccountAPIImplementation;

import api.APIRoute;
import api.ExecuteResult;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

public class CheckPasswordRoute extends APIRoute {
    /**
     * Marked transient, so Java serialization of the route leaves this reference out.
     */
    private final transient AccountAPIImplementation accountAPIImplementation;

    public CheckPasswordRoute(AccountAPIImplementation accountAPIImplementation) {
        this.accountAPIImplementation = accountAPIImplementation;
    }

    @Override
    protected void post(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        String userName = reqData.getString("userName");
        String password = reqData.getString("password");

        ExecuteResult result = accountAPIImplementation.checkPassword(userName, password);

        result.writeJson(resData);
    }
}
