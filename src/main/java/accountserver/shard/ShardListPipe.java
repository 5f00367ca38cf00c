/*
 * Handles a logged-in client's shard choice. Each message is either ExitGameMsg, which closes the
 * connection, or ChooseShardMsg. An empty shard name requests the shard list, sent with the
 * account's avatar count per shard read from the DB. A name places the client in that shard's
 * ClientQueue, and an UnexpectedDataInputPipe guards the connection while it waits. The queue
 * callback then either registers the session and sends the shard's host and port, or reattaches
 * this pipe with ShardNotFoundMsg. An inactivity timeout, set at construction and on reattach,
 * sends a disconnect message if the client waits too long to choose.
 */
package accountserver.shard;

import accountServerMsgs.DisconnectReason;
import accountServerMsgs.ShardInfo;
import accountServerMsgs.fromClient.ChooseShardMsg;
import accountServerMsgs.fromClient.ExitGameMsg;
import accountServerMsgs.toClient.DisconnectFromAccSrvMsg;
import accountServerMsgs.toClient.HostPortMsg;
import accountServerMsgs.toClient.ShardIsOverloaded;
import accountServerMsgs.toClient.ShardListMsg;
import accountServerMsgs.toClient.ShardNotFoundMsg;

import accountserver.accountdb.DBContextReadOnly;
import accountserver.accountdb.dataset.AccountShardInfoDataSet;
import accountserver.accountdb.manager.AccountShardInfoManagerReadOnly;
import accountserver.clientQueues.ClientQueue;
import accountserver.context.AccountServerContext;
import accountserver.pipes.UnexpectedDataInputPipe;
import accountserver.session.Session;
import accountserver.session.SessionHolder;

import asserts.Verify;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatabaseException;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.ServiceUnavailableException;

import gnu.trove.THashMap;
import gnu.trove.TObjectIntHashMap;

import ioBase.CppOutSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationException;

import net.interfaces.Connection;
import net.interfaces.InputPipe;
import net.interfaces.QueueOutPipe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ShardListPipe implements InputPipe {
	@NotNull
	private static final Logger log = Logger.getLogger(ShardListPipe.class);
	private static final int INACTIVITY_TIMEOUT = 60000;
	private static final int DELIVER_MESSAGE_TIMEOUT = 10000;
	@NotNull
	private final ShardsHolder shardsHolder;
	@NotNull
	private final DBContextReadOnly dbContext;
	@NotNull
	private final SessionHolder sessionHolder;
	@NotNull
	private final Connection connection;
	@NotNull
	private final QueueOutPipe<CppOutSerializable> outPipe;
	@NotNull
	private final Session session;

	public ShardListPipe(@NotNull AccountServerContext context,  @NotNull Connection connection,
				  @NotNull QueueOutPipe<CppOutSerializable> outPipe, @NotNull Session session) {
		this.shardsHolder = ShardsHolder.get(context);
		this.sessionHolder = SessionHolder.get(context);
		this.dbContext = context.getDbContextRead();
		this.connection = connection;
		this.outPipe = outPipe;
		this.session = session;
		// Constructing the pipe starts the inactivity timer, so a client that never chooses a
		// shard is disconnected by InputTimeoutHandler.
		connection.setTimeoutWithCallback(INACTIVITY_TIMEOUT, new InputTimeoutHandler());
	}

	@Override
	public void receiveData(@NotNull SerializationDataInput in) {
		ChooseShardMsg msg = new ChooseShardMsg();
		ExitGameMsg exitMsg = new ExitGameMsg();
		try {
			// The id is read first to pick the message type, and readCpp then parses only the body
			// that follows.
			short messageId = in.readShort();
			if(messageId == exitMsg.getID()) {
				exitMsg.readCpp(in);
				connection.close("Client left game", null);
				return;
			}
			// Any id other than exit or choose-shard closes the connection.
			if (messageId != msg.getID()) {
				Verify.fail("Unexpected message id received: " + messageId);
				connection.close("Unexpected message id from client: " + messageId, null);
				return;
			}
			msg.readCpp(in);
			String shardName = msg.getShardName();

			if (shardName.isEmpty()) {
				sendShardList();
			} else {
				// Null means no queue under that name, which is answered with ShardNotFoundMsg.
				ClientQueue queue = shardsHolder.getQueue(shardName);
				if (queue != null) {
					// A false return from addInQueue means the shard queue refused the client,
					// which is reported as overload. The callback detached this pipe, so it is
					// attached again, with its inactivity timeout, and the client can choose again.
					if (!queue.addInQueue(outPipe, connection, new QueueCallback(shardName))) {
						connection.setTimeoutWithCallback(INACTIVITY_TIMEOUT, new InputTimeoutHandler());
						connection.attachInputPipe(this);
						sendMsg(new ShardIsOverloaded());
					}
				} else {
					Verify.warning("shard not found " + shardName);
					sendMsg(new ShardNotFoundMsg());
				}
			}

		} catch (SerializationException e) {
			Verify.fail("Serialization exception", e);
			connection.close("Serialization exception", e);
		} catch (DatabaseException e) {
			Verify.fail("Database exception", e);
			connection.close("Database exception", e);
		}
	}

	@NotNull
	protected TObjectIntHashMap<String> getAvatarOnShards(@NotNull PersistentResourceId id) throws ServiceUnavailableException, DatasetLoadingException {
		AccountShardInfoManagerReadOnly shardInfoManager = dbContext.getAccountShardInfoManager();
		TObjectIntHashMap<String> nameToNumber = new TObjectIntHashMap<String>();
		// One entry per DB record, so a repeated shard name keeps the last count put.
		for (AccountShardInfoDataSet dataSet : shardInfoManager.readListByAccountId(id))
			nameToNumber.put(dataSet.getShardName(), dataSet.getAvatarsCount());
		return nameToNumber;
	}

	@NotNull
	private ShardInfo[] prepareShardInfos(@NotNull ShardInfo[] shards, @NotNull PersistentResourceId id) throws ServiceUnavailableException, DatasetLoadingException {
		ShardInfo[] toReturn = new ShardInfo[shards.length];
		TObjectIntHashMap<String> nameToNumber = getAvatarOnShards(id);
		for (int i = 0; i < shards.length; ++i) {
			String shardName = shards[i].getShardName();
			// Shards with no DB record report zero; for example DB counts {A:2} and shards A, B
			// give 2 and 0.
			int avatarNumber = nameToNumber.contains(shardName) ? nameToNumber.get(shardName) : 0;
			toReturn[i] = ShardInfo.duplicateInfoWithAvatarNum(shards[i], avatarNumber);
		}
		return toReturn;
	}

	private void sendShardList() throws DatabaseException {
		THashMap<String, ShardInfo> infos = shardsHolder.getShards();
		// The array order follows the hash map's iteration order.
		ShardInfo[] shards = infos.values().toArray(new ShardInfo[infos.size()]);
		sendMsg(new ShardListMsg(prepareShardInfos(shards, session.getDbId())));
	}

	private void sendMsg(@NotNull CppOutSerializable msg) {
		outPipe.addMsgToQueue(msg);
		// Flushed at once so each reply goes out without waiting for more messages.
		outPipe.flushAndSend();
	}

	private class QueueCallback implements ClientQueue.QueuePassedCallback {
		@NotNull
		private final String shardName;

		public QueueCallback(@NotNull String shardName) {
			this.shardName = shardName;
			// Created before addInQueue runs, so this pipe is already replaced while the client
			// waits in the queue.
			UnexpectedDataInputPipe.attach(connection, -1, "waiting for place in shard queu");
		}

		@Override
		public void execute(boolean queueDroped) {
			THashMap<String, ShardInfo> shards = shardsHolder.getShards();
			ShardInfo shardInfo = shards.get(shardName);
			// The shard must still be listed and the queue must not have been dropped; otherwise
			// the client returns to shard selection.
			if (shardInfo != null && !queueDroped) {
				// The session is registered only on success, which also starts its session timeout
				// in SessionHolder.
				sessionHolder.putSession(session);
				sendMsg(createHostPortMsg(shardInfo));
			}
			else {
				connection.attachInputPipe(ShardListPipe.this);
				sendMsg(new ShardNotFoundMsg());
			}
			// Set in both branches after the reply is queued, so the connection runs under
			// DELIVER_MESSAGE_TIMEOUT from here.
			connection.setTimeout(DELIVER_MESSAGE_TIMEOUT, "deliver HostPortMsg timeout expired", null);
		}

		@NotNull
		private HostPortMsg createHostPortMsg(@NotNull ShardInfo shard) {
			// The port is narrowed to short, so values above 32767 wrap; for example 40000 becomes
			// -25536.
			HostPortMsg toReturn = new HostPortMsg(shard.getHost(), (short)shard.getPort());
			log.info(connection.getName() + " sent to " + toReturn + '(' + shard.getShardName() + ')');
			return toReturn;
		}
	}

	private class InputTimeoutHandler implements Runnable {
		@Override
		public void run() {
			String message = "too long inactivity time during shard selection";
			// Sends the disconnect reason and swaps in UnexpectedDataInputPipe, which closes the
			// connection after DELIVER_MESSAGE_TIMEOUT or on further input.
			UnexpectedDataInputPipe.sendAndAttach(connection, outPipe, new DisconnectFromAccSrvMsg(DisconnectReason.InactivityTimeoutElapsed, message),
					DELIVER_MESSAGE_TIMEOUT, message);
		}
	}
}
