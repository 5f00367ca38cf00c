/*
 * Creates an account from a post request. The request must supply all four of user name, password,
 * initial access level and account status. The execution result is written into the response JSON.
 */
package accountserver.api.routes.account;

import accountserver.api.AccountAPIImplementation;

import api.APIRoute;
import api.ExecuteResult;
import api.account.AccountStatus;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

import replicationAnnotations.AccessLevel;

public class CreateAccountRoute extends APIRoute {
    private final transient AccountAPIImplementation accountAPIImplementation;

    public CreateAccountRoute(AccountAPIImplementation accountAPIImplementation) {
        this.accountAPIImplementation = accountAPIImplementation;
    }
    
    @Override
    protected void post(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        String userName = reqData.getString("userName");
        String password = reqData.getString("password");
        // Both enum fields are parsed by exact constant name before createAccountEx runs, so a
        // misspelled level or status throws and no account is created.
        AccessLevel accessLevel = AccessLevel.valueOf(reqData.getString("accessLevel"));
        AccountStatus accountStatus = AccountStatus.valueOf(reqData.getString("accountStatus"));

        ExecuteResult result = accountAPIImplementation.createAccountEx(userName, password, accessLevel, accountStatus);

        result.writeJson(resData);
    }
}
