// Stand-in for the maker's api library: account creation and change by ready password hashes.
package api.account;

import api.ExecuteResult;

import dbcommons.exception.DatabaseException;

import org.jetbrains.annotations.NotNull;

import replicationAnnotations.AccessLevel;

public interface AccountAndHashAPIInterface {
    @NotNull
    HashAlgoInfo[] getAlgorithms() throws DatabaseException;

    long addAlgorithm(@NotNull String name, boolean saltThenPwd, @NotNull String charsetName) throws DatabaseException;

    @NotNull
    ExecuteResult createAccountWithHashAndSalt(@NotNull String userName, @NotNull String hash, @NotNull String salt,
            long hashAlgorithmId, @NotNull AccessLevel acccesLevel, @NotNull AccountStatus status);

    @NotNull
    ExecuteResult createAccountWithHash(@NotNull String userName, @NotNull String hash, @NotNull String operatorTag,
            @NotNull AccessLevel acccesLevel, @NotNull AccountStatus status);

    @NotNull
    ExecuteResult modifyAccountHashAndSalt(@NotNull String userName, @NotNull String newHash, @NotNull String salt,
            long hashAlgorithmId);

    @NotNull
    ExecuteResult modifyAccountHash(@NotNull String userName, @NotNull String newHash, @NotNull String operatorTag);

    @NotNull
    ExecuteResult registerOperatorAlgorithm(@NotNull String operatorTag, @NotNull String salt, long hashAlgorithmId);
}
