/*
 * Handles a shard request to change an account's current access level. handle delegates to
 * setCurrentAccessLevel, which loads the account through the database context, checks the
 * requested level against the account's base level and stores it, returning a success flag with a
 * reason. handle then sends that outcome back to the shard together with the account name and the
 * requested level.
 */
package accountserver.listeners.shardHandlers;

import accountShardCommons.AccountServerShardWrapMsg;
import accountShardCommons.access.RequestSetCurrentAccessLevel;
import accountShardCommons.access.ResponseSetCurrentAccessLevel;

import accountserver.accountdb.DBContext;
import accountserver.accountdb.dataset.AccountDataSet;

import asserts.Verify;

import dbcommons.exception.DatabaseException;

import ioBase.CppOutSerializable;

import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;

import replicationAnnotations.AccessLevel;

import tools.functors.pairs.Pair;

public class SetCurrentAccessLevelHandler extends MsgHandler<RequestSetCurrentAccessLevel> {
  @NotNull
  private final DBContext dbContext;
  @NotNull
  private final QueueOutPipe<CppOutSerializable> out;

  public SetCurrentAccessLevelHandler( @NotNull DBContext dbContext, @NotNull QueueOutPipe<CppOutSerializable> out ) {
    super(RequestSetCurrentAccessLevel.class);
    this.dbContext = dbContext;
    this.out = out;
  }

  @Override
  public void handle( @NotNull RequestSetCurrentAccessLevel obj ) {
    Pair<Boolean, String> result = setCurrentAccessLevel(obj.getAccountName(), obj.getAccessLevel());
    ResponseSetCurrentAccessLevel response =
        new ResponseSetCurrentAccessLevel(obj.getAccountName(), obj.getAccessLevel(), result.getFirst(), result.getSecond());
    out.addMsgToQueue(new AccountServerShardWrapMsg(response));
    out.flushAndSend();
  }

  @NotNull
  private Pair<Boolean, String> setCurrentAccessLevel( @NotNull String accountName, @NotNull AccessLevel accessLevel ) {
    try {
      AccountDataSet account = dbContext.getAccountManager().loadDataSet(accountName);
      if (account == null) {
        return new Pair<>(false, "Account not found: " + accountName);
      }
      if (!account.getAccessLevel().accessLevelAllowed(accessLevel)) {
        return new Pair<>(false, "Cannot set current access level to " + accessLevel + " because base access level is " + account.getAccessLevel());
      }
      // Saving only on an actual change skips a database write when the requested level equals the
      // stored current level.
      if( account.getCurrentAccessLevel() != accessLevel ) {
        account.setCurrentAccessLevel(accessLevel);
        dbContext.getAccountManager().saveDataSet(account);
      }
      return new Pair<>(true, "");

    } catch (DatabaseException e) {
      Verify.fail(e);
      return new Pair<>(false, e.getMessage());
    }
  }
}
