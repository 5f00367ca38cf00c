// Stand-in for the maker's api library: the account API as a whole, hash operations included.
package api.account;

import api.ExecuteResult;

import org.jetbrains.annotations.NotNull;

import replicationAnnotations.AccessLevel;

public interface AggregatedAccountAPI extends AccountAndHashAPIInterface {
    @NotNull
    ExecuteResult createAccounts(@NotNull String namePrefix, @NotNull String passwordPrefix,
            @NotNull AccessLevel accessLevel, int startSuffix, int count);

    @NotNull
    AccountDetailsEx getAccountDetailsEx(@NotNull String accountName);

    @NotNull
    ExecuteResult setBaseAccessLevel(@NotNull String accountName, @NotNull AccessLevel level);

    @NotNull
    ExecuteResult setCurrentAccessLevel(@NotNull String accountName, @NotNull AccessLevel level);

    @NotNull
    ExecuteResult createAccountEx(@NotNull String userName, @NotNull String password,
            @NotNull AccessLevel acccesLevel, @NotNull AccountStatus status);

    @NotNull
    AccountStatusResult getAccountStatus(@NotNull String login);

    @NotNull
    ExecuteResult setAccountStatus(@NotNull String login, @NotNull AccountStatus newStatus);
}
