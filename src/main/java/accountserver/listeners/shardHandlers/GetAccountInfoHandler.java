/*
 * Answers a shard's account-info request. Details for the named account are fetched from the
 * aggregated account API and returned in a ResponseGetAccountInfo keyed by the requestor's legat
 * id, wrapped in an AccountServerShardWrapMsg for the shard channel.
 */
package accountserver.listeners.shardHandlers;

import accountShardCommons.AccountServerShardWrapMsg;
import accountShardCommons.info.RequestGetAccountInfo;
import accountShardCommons.info.ResponseGetAccountInfo;

import api.account.AccountDetailsEx;
import api.account.AggregatedAccountAPI;

import ioBase.CppOutSerializable;

import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;

public class GetAccountInfoHandler extends MsgHandler<RequestGetAccountInfo> {
  @NotNull
  private final AggregatedAccountAPI accountApi;
  @NotNull
  private final QueueOutPipe<CppOutSerializable> out;

  public GetAccountInfoHandler( @NotNull AggregatedAccountAPI accountApi, @NotNull QueueOutPipe<CppOutSerializable> out ) {
    super(RequestGetAccountInfo.class);
    this.accountApi = accountApi;
    this.out = out;
  }


  @Override
  public void handle( @NotNull RequestGetAccountInfo obj ) {
    AccountDetailsEx details = accountApi.getAccountDetailsEx(obj.getAccountName());
    ResponseGetAccountInfo response = new ResponseGetAccountInfo(obj.getRequestorLegatId(), details);
    out.addMsgToQueue(new AccountServerShardWrapMsg(response));
    // The response is queued and then flushed in the same call, so each request is answered by its
    // own send.
    out.flushAndSend();
  }
}
