// Stand-in for the maker's api library: putting, cancelling and listing sanctions on accounts.
package api.sanctions;

import api.ExecuteResult;

import org.jetbrains.annotations.NotNull;

public interface SanctionsInterface {
    @NotNull
    ExecuteResult putSanction(@NotNull String login, @NotNull SanctionType sanction, long expireTime,
            @NotNull String reason, @NotNull String gmName);

    @NotNull
    ExecuteResult cancelSanction(@NotNull String login, @NotNull SanctionType sanction, @NotNull String reason,
            @NotNull String gmName);

    @NotNull
    SanctionInfoResult getSanctionsInfo(@NotNull String login);
}
