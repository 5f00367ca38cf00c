/*
 * Answers a shard's request for server ids. It draws the requested number of ids for that shard
 * name from the shard manager, one call per id, and sends them all back in a single ServersIDMsg
 * that is flushed at once.
 */
package accountserver.listeners;

import accountShardCommons.idRequesting.RequestServerIDMsg;
import accountShardCommons.idRequesting.ServersIDMsg;

import accountserver.accountdb.DBContext;
import accountserver.listeners.shardHandlers.MsgHandler;

import asserts.Verify;

import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import ioBase.CppOutSerializable;

import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;

public class RequestServerIDMsgHandler extends MsgHandler<RequestServerIDMsg> {
    @NotNull
    private final QueueOutPipe<CppOutSerializable> out;
    @NotNull
    private final DBContext dbContext;

    public RequestServerIDMsgHandler(@NotNull QueueOutPipe<CppOutSerializable> out, @NotNull DBContext dbContext) {
        super(RequestServerIDMsg.class);
        this.out = out;
        this.dbContext = dbContext;
    }

    @Override
    public void handle(@NotNull RequestServerIDMsg msg) {
        try {
            String shardName = msg.getShardName();
            // A count of zero yields an empty array and an empty reply.
            short[] idsArray = new short[msg.getServersCount()];
            for (int i = 0; i < idsArray.length; ++i) {
                // Each id comes from a separate call, in array order; the cast keeps only the low
                // 16 bits, so values above 32767 do not pass unchanged.
                idsArray[i] = (short) dbContext.getShardManager().getAndIncrementServerId(shardName);
            }
            out.addMsgToQueue(new ServersIDMsg(idsArray));
            out.flushAndSend();
        } catch (ServiceUnavailableException e) {
            // On either failure nothing is queued, because the reply is built only after the loop
            // ends.
            Verify.fail("failed to request server id", e);
        } catch (DatasetSavingException e) {
            Verify.fail("failed to request server id", e);
        }
    }

}
