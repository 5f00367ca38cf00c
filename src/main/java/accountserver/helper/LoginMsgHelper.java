/*
 * Handles client login for the account server. login first checks the client version and then
 * authenticates with user name, password and remote IP, while quickLogin authenticates by user
 * name alone. Both pass the result to performLogin. On success it reads the account's edition
 * resource ids, creates a session, switches the connection's input to a ShardListPipe and returns
 * a LoginResultMsg for the caller to send. On each failure a LoginResultMsg carrying the failure
 * code is queued and flushed straight to the client, and null is returned. The helper is
 * registered with createAndAdd and fetched with get.
 */
package accountserver.helper;

import accountServerMsgs.fromClient.LoginMsg;
import accountServerMsgs.toClient.LoginResultMsg;

import accountShardCommons.LoginResult;

import accountserver.accountdb.DBContextReadOnly;
import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.authenticator.AuthInfo;
import accountserver.authenticator.Authenticator;
import accountserver.authenticator.AuthenticatorException;
import accountserver.context.AccountServerContext;
import accountserver.context.AccountServerObj;
import accountserver.session.Session;
import accountserver.session.SessionHolder;
import accountserver.shard.ShardListPipe;

import asserts.Verify;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.ServiceUnavailableException;

import ioBase.CppOutSerializable;

import net.interfaces.Connection;
import net.interfaces.QueueOutPipe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tools.concurrent.ThreadSafe;
import tools.functors.pairs.PairSimple;

public class LoginMsgHelper implements AccountServerObj {
  @NotNull
  private static final Logger log = Logger.getLogger(LoginMsgHelper.class);

  private static int s_accountContextId = -1;

  @NotNull
  private final AccountServerContext context;

  @NotNull
  private final SessionHolder sessionHolder;

  /**
   * Read side of the database, used only to load edition resource ids.
   */
  @NotNull
  private final DBContextReadOnly dbContext;

  /**
   * Example: with 5 here, a client sending version 4 gets WRONGVERSION, and the reason text quotes
   * both numbers.
   */
  private final int versionToCheckOnLogin;

  @NotNull
  public static LoginMsgHelper get(@NotNull final AccountServerContext context) {
    return context.sure(s_accountContextId);
  }

  public static void createAndAdd(
      @NotNull final AccountServerContext context, final int versionToCheckOnLogin) {
    final LoginMsgHelper loginMsgHelper = new LoginMsgHelper(context, versionToCheckOnLogin);
    context.add(s_accountContextId, loginMsgHelper);
  }

  public LoginMsgHelper(
      @NotNull final AccountServerContext context, final int versionToCheckOnLogin) {
    this.context = context;
    this.versionToCheckOnLogin = versionToCheckOnLogin;
    // Resolved once at construction, so SessionHolder has to be available in the context before
    // this helper is created.
    sessionHolder = SessionHolder.get(context);
    dbContext = context.getDbContextRead();
  }

  /**
   * Returns the success message for the caller to send, or null once a failure result has already
   * been written to outPipe.
   */
  @Nullable
  @ThreadSafe
  public LoginResultMsg login(
      @NotNull final Connection connection,
      @NotNull final QueueOutPipe<CppOutSerializable> outPipe,
      @NotNull final LoginMsg loginMsg) {
    // a non-positive version disables the check
    if (versionToCheckOnLogin > 0 && loginMsg.getVersionNumber() != versionToCheckOnLogin) {
      sendRawLoginResult(
          outPipe,
          LoginResult.WRONGVERSION,
          "on login version check failed, server version is "
              + versionToCheckOnLogin
              + ", but client version is "
              + loginMsg.getVersionNumber(),
          loginMsg.getUserName());
      return null;
    }
    // Authenticator exceptions are reported through Verify.fail and answered with SERVERERROR
    // instead of being propagated.
    try {
      final Authenticator.AuthenticationResult authResult =
          context
              .getAuthenticator()
              .authenticate(
                  new AuthInfo(
                      loginMsg.getUserName(), loginMsg.getPassword(), connection.getRemoteIP()));
      return performLogin(connection, outPipe, loginMsg.getUserName(), authResult);
    } catch (final AuthenticatorException e) {
      Verify.fail(e.getMessage() + " (" + connection + ')', e);
      sendRawLoginResult(
          outPipe,
          LoginResult.SERVERERROR,
          "can't load data-set: " + e.getMessage(),
          loginMsg.getUserName());
      return null;
    }
  }

  /**
   * Works like login but has no version check and no password; it relies on the authenticator's
   * quickAuthenticate for the name the client sent.
   */
  @Nullable
  @ThreadSafe
  public LoginResultMsg quickLogin(
      @NotNull final Connection connection,
      @NotNull final QueueOutPipe<CppOutSerializable> outPipe,
      @NotNull final String userNameFromClient) {
    try {
      return performLogin(
          connection,
          outPipe,
          userNameFromClient,
          context.getAuthenticator().quickAuthenticate(userNameFromClient));
    } catch (final AuthenticatorException e) {
      Verify.fail(e.getMessage() + " (" + connection + ')', e);
      sendRawLoginResult(
          outPipe,
          LoginResult.SERVERERROR,
          "can't load data-set: " + e.getMessage(),
          userNameFromClient);
      return null;
    }
  }

  /**
   * Protected and non-final, so a subclass may change where edition ids come from; performLogin
   * calls it for each successful authentication.
   */
  @NotNull
  @ThreadSafe
  protected int[] readAccountEditionResIds(@NotNull final PersistentResourceId accountId)
      throws ServiceUnavailableException, DatasetLoadingException {
    return dbContext.getAccountManager().readAccountEditionResIds(accountId);
  }

  /**
   * Converts an authentication result into a session. Non-success codes are mapped through
   * authResultToLoginResult. A success without an account is treated as a server error. Database
   * failures while reading edition ids are caught, answered with SERVERERROR, and fall through to
   * the final return null.
   */
  @Nullable
  @ThreadSafe
  private LoginResultMsg performLogin(
      @NotNull final Connection connection,
      @NotNull final QueueOutPipe<CppOutSerializable> outPipe,
      @NotNull final String userNameFromClient,
      @NotNull final Authenticator.AuthenticationResult authResult) {
    try {
      if (!authResult.getResultCode().equals(Authenticator.ResultCode.SUCCESS)) {
        final PairSimple<LoginResult, String> result =
            authResultToLoginResult(authResult.getResultCode());
        sendRawLoginResult(outPipe, result.getFirst(), result.getSecond(), userNameFromClient);
        return null;
      }
      final AccountDataSet dataSet = authResult.getAccount();
      if (dataSet == null) {
        Verify.fail("account can't be null if login success: " + authResult.getResultCode());
        sendRawLoginResult(
            outPipe,
            LoginResult.SERVERERROR,
            "account can't be null if login success: " + authResult.getResultCode(),
            userNameFromClient);
        return null;
      }
      final int[] collectionEditionResIds = readAccountEditionResIds(dataSet.getPersistentId());
      // The session is created only after the edition ids have loaded, so a database failure above
      // stops the login before any session exists.
      final Session session = sessionHolder.createSession(dataSet, collectionEditionResIds);
      log.info(
          dataSet.getLogin() + " (" + connection.getRemoteIP() + ") logined succesfully ");
      final LoginResultMsg loginResultMsg =
          new LoginResultMsg(
              session.getSessionId(),
              session.getReloginId(),
              dataSet.getLogin(),
              dataSet.getLastShardName(),
              dataSet.getLastIp(),
              dataSet.getLastShardEnter(),
              dataSet.getLastShardQuit(),
              dataSet.getLastAvatarName(),
              dataSet.getFlags());
      // further input from this connection goes to the shard list
      connection.attachInputPipe(new ShardListPipe(context, connection, outPipe, session));
      connection.attachCloseCallback(null);
      return loginResultMsg;
    } catch (final ServiceUnavailableException e) {
      Verify.fail(e.getMessage() + " (" + connection + ')', e);
      sendRawLoginResult(
          outPipe, LoginResult.SERVERERROR, "db error: " + e.getMessage(), userNameFromClient);
    } catch (final DatasetLoadingException e) {
      Verify.fail(e.getMessage() + " (" + connection + ')', e);
      sendRawLoginResult(
          outPipe,
          LoginResult.SERVERERROR,
          "can't load data-set: " + e.getMessage(),
          userNameFromClient);
    }
    return null;
  }

  /**
   * Maps each authenticator code to a client LoginResult and reason text; for example BANNED
   * yields BANNED with "Account banned". SUCCESS and any unlisted code are unexpected here, so
   * they trigger Verify.fail and become SERVERERROR.
   */
  @NotNull
  private PairSimple<LoginResult, String> authResultToLoginResult(
      @NotNull final Authenticator.ResultCode authResult) {
    switch (authResult) {
      case ERROR:
        return PairSimple.valueOf(LoginResult.SERVERERROR, "Error");
      case WRONGAUTH:
        return PairSimple.valueOf(LoginResult.WRONGAUTHINFO, "Authentification failed");
      case SUCCESS:
        {
          final String wrongSuccessString = "Can't handle success at this stage;";
          Verify.fail(wrongSuccessString);
          return PairSimple.valueOf(LoginResult.SERVERERROR, wrongSuccessString);
        }
      case INACTIVE:
        return PairSimple.valueOf(LoginResult.ACCOUNT_INACTIVE, "Account inactiove");
      case INACTIVETEMPORARY:
        return PairSimple.valueOf(
            LoginResult.ACCOUNT_INACTIVE_TEMPORARY, "Account temporary inactive");
      case BANNED:
        return PairSimple.valueOf(LoginResult.BANNED, "Account banned");
      default:
        {
          final String errorString = authResult + " is not handled.";
          Verify.fail(errorString);
          return PairSimple.valueOf(LoginResult.SERVERERROR, errorString);
        }
    }
  }

  /**
   * Queues the failure message and flushes it at once, so the client gets the result even though
   * the login methods return null.
   */
  @ThreadSafe
  private void sendRawLoginResult(
      @NotNull final QueueOutPipe<CppOutSerializable> outPipe,
      @NotNull final LoginResult result,
      @NotNull final String reason,
      @NotNull final String userName) {
    outPipe.addMsgToQueue(new LoginResultMsg(result, reason, userName));
    outPipe.flushAndSend();
  }
}
