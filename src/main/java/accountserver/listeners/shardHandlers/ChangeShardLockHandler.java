/*
 * Applies a shard lock change to the to-shard queue: entry at the message's lock-level flag is
 * closed when the status is Locked and opened otherwise. After that, when the message carries a
 * responsee address, a LockChangedResponse for that address is queued and flushed through the out
 * pipe.
 */
package accountserver.listeners.shardHandlers;

import accountShardCommons.AccountServerShardWrapMsg;
import accountShardCommons.ChangeShardLock;
import accountShardCommons.LockChangedResponse;

import accountserver.clientQueues.ToShardQueue;

import identity.Address;

import ioBase.CppOutSerializable;

import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;

public class ChangeShardLockHandler  extends MsgHandler<ChangeShardLock> {
  @NotNull
  private final ToShardQueue queue;
  @NotNull
  private final QueueOutPipe<CppOutSerializable> outPipe;

  public ChangeShardLockHandler( @NotNull ToShardQueue queue, @NotNull QueueOutPipe<CppOutSerializable> outPipe ) {
    super(ChangeShardLock.class);
    this.queue = queue;
    this.outPipe = outPipe;
  }

  @Override
  public void handle( @NotNull ChangeShardLock obj ) {
    int flag = obj.getLockLevel().getFlag();
    if (obj.getLockStatus().equals(ChangeShardLock.LockStatus.Locked)) {
      queue.closeEnter(flag);
    } else {
      queue.openEnter(flag);
    }
    Address address = obj.getResponseeAddress();
    // A null address means no confirmation is sent, but the queue change above has already been
    // made.
    if (address != null) {
      outPipe.addMsgToQueue(new AccountServerShardWrapMsg(new LockChangedResponse(address)));
      outPipe.flushAndSend();
    }
  }
}
