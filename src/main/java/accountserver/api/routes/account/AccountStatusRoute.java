/*
 * Serves one account's status in two ways. The post handler reads a user name and writes the
 * looked-up status into the response. The put handler also reads a status name, sets that status,
 * and writes the execution result back.
 */
package accountserver.api.routes.account;

import accountserver.api.AccountAPIImplementation;

import api.APIRoute;
import api.ExecuteResult;
import api.account.AccountStatus;
import api.account.AccountStatusResult;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

public class AccountStatusRoute extends APIRoute {
    private final transient AccountAPIImplementation accountAPIImplementation;

    public AccountStatusRoute(AccountAPIImplementation accountAPIImplementation) {
        this.accountAPIImplementation = accountAPIImplementation;
    }
    
    @Override
    protected void post(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        String userName = reqData.getString("userName");

        AccountStatusResult result = accountAPIImplementation.getAccountStatus(userName);

        result.writeJson(resData);
    }

    @Override
    protected void put(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        String userName = reqData.getString("userName");
        // valueOf needs the exact enum constant name, case included. An unknown name throws
        // IllegalArgumentException before setAccountStatus is called, so nothing is changed.
        AccountStatus accountStatus = AccountStatus.valueOf(reqData.getString("accountStatus"));

        ExecuteResult result = accountAPIImplementation.setAccountStatus(userName, accountStatus);

        result.writeJson(resData);
    }
}
