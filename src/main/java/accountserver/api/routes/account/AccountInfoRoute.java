/*
 * Reads a user name from the request JSON, asks the shared account implementation for that
 * account's info, and has the returned result write itself into the response JSON.
 */
package accountserver.api.routes.account;

import accountserver.api.AccountAPIImplementation;

import api.APIRoute;
import api.account.AccountInfoResult;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

public class AccountInfoRoute extends APIRoute {
    private final transient AccountAPIImplementation accountAPIImplementation;

    public AccountInfoRoute(AccountAPIImplementation accountAPIImplementation) {
        this.accountAPIImplementation = accountAPIImplementation;
    }

    @Override
    protected void post(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        // getString throws if the key is absent, so a request without userName fails before any
        // lookup runs.
        String userName = reqData.getString("userName");

        AccountInfoResult result = accountAPIImplementation.getAccountInfo(userName);

        result.writeJson(resData);
    }
}
