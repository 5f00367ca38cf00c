/*
 * Checks a login and password against the account store. quickAuthenticate loads the account by
 * login and maps its status and any active ban to a ResultCode. authenticate builds on it: only
 * when that step gives SUCCESS does it hash the supplied password with the account's salt and
 * algorithm and compare it with the stored hash. Store and hashing failures are rethrown as
 * AuthenticatorException. The class keeps no mutable state; each call reads fresh data through the
 * context's database managers.
 */
package accountserver.authenticator.nivalimpl;

import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.accountdb.dataset.SanctionDataSet;
import accountserver.authenticator.AuthInfo;
import accountserver.authenticator.Authenticator;
import accountserver.authenticator.AuthenticatorContext;
import accountserver.authenticator.AuthenticatorException;
import accountserver.exception.HashCreationException;
import accountserver.helper.PasswordHelper;

import api.account.AccountStatus;
import api.sanctions.SanctionType;

import asserts.Verify;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.ServiceUnavailableException;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tools.concurrent.ThreadSafe;

@SuppressWarnings("JavaDoc")
@ThreadSafe
public class AuthenticatorNivalImpl extends Authenticator {
    @NotNull
    private static final Logger log = Logger.getLogger(AuthenticatorNivalImpl.class);

    public AuthenticatorNivalImpl(@NotNull final AuthenticatorContext context, @NotNull final Configuration config) {
        super(context);
    }

    @Override
    @NotNull
    public AuthenticationResult authenticate(@NotNull final AuthInfo authInfo) throws AuthenticatorException {
        // BANNED, INACTIVE, WRONGAUTH and ERROR results are returned unchanged, so the password is
        // never hashed for them.
        final AuthenticationResult quickAuthResult = quickAuthenticate(authInfo.getLogin());
        if (!quickAuthResult.getResultCode().equals(ResultCode.SUCCESS)) {
            return quickAuthResult;
        }

        try {
            // In this class's quickAuthenticate, a SUCCESS result always carries the loaded
            // account; this check enforces that rule.
            final AccountDataSet account=quickAuthResult.getAccount();
            if (account==null) {
                throw new AuthenticatorException("Account can't be null in success authentication.");
            }

            final String proposedHash = PasswordHelper.getHash(
                    authInfo.getPassword(),
                    account.getSalt(),
                    account.getHashAlgorithm()
            );

            // Plain string equality of the two hashes; a mismatch gives WRONGAUTH with no account,
            // the same code as an unknown login.
            if (proposedHash.equals(account.getPasswordHash())) {
                return new AuthenticationResult(ResultCode.SUCCESS, account);
            }
            return new AuthenticationResult(ResultCode.WRONGAUTH, null);
        } catch (HashCreationException e) {
            // The login is appended to the message so the failing account can be identified.
            throw new AuthenticatorException(e.getMessage() + " (" + authInfo.getLogin() + ')', e);
        }
    }

    @Override
    @NotNull
    public AuthenticationResult quickAuthenticate(@NotNull final String login) throws AuthenticatorException {
        final AccountDataSet account;

        try {
            account=getContext().getDbContext().getAccountManager().loadDataSet(login);
        } catch (ServiceUnavailableException e) {
            throw new AuthenticatorException(e);
        } catch (DatasetLoadingException e) {
            throw new AuthenticatorException(e);
        }
        // A null account is treated as an unknown login.
        if (account!=null) {
            if (account.getStatus() == AccountStatus.Active) {
                final SanctionDataSet sanction = getBanSanction(account.getPersistentId());
                // The ban counts only when checkBan is true for the current time: an Active
                // account whose ban record fails checkBan still gets SUCCESS. BANNED keeps the
                // account attached, unlike INACTIVE.
                if (sanction != null && sanction.checkBan(System.currentTimeMillis())) {
                    return new AuthenticationResult(ResultCode.BANNED, account);
                }

                return new AuthenticationResult(ResultCode.SUCCESS, account);
            }
            else if (account.getStatus() == AccountStatus.Inactive) {
                return new AuthenticationResult(ResultCode.INACTIVE, null);
            }
            else {
                // Any other account status is not supported here; see enum AccountStatus.
                Verify.fail("Unsupported account status ("+account.getStatus()+") for user "+account.getLogin());
                // Reached only if Verify.fail returns; the caller then gets ERROR with no account.
                return new AuthenticationResult(ResultCode.ERROR, null);
            }
        }
        else {
            log.info(login + " (" + login + ") not found");
            return new AuthenticationResult(ResultCode.WRONGAUTH, null);
        }
    }

    @Nullable
    @ThreadSafe
    private SanctionDataSet getBanSanction(@NotNull PersistentResourceId accountId) throws AuthenticatorException {
        try {
            return getContext().getDbContext().getSanctionManager().loadSanction(accountId, SanctionType.Ban);
        } catch (ServiceUnavailableException e) {
            throw new AuthenticatorException(e);
        } catch (DatasetLoadingException e) {
            throw new AuthenticatorException(e);
        }
    }
}
