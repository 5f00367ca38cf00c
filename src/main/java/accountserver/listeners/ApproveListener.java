/*
 * Accepts front-end connections for the account server and routes their messages to account and
 * shard bookkeeping. newConnection gives each connection a queued output pipe and a
 * version-checking input pipe that wraps a per-connection ShardServerInput, then registers the
 * connection with the connected-clients holder. ShardServerInput deserializes each incoming
 * message and dispatches it by class to an inner handler, which reads or writes account records
 * through the DB contexts and replies through the same output pipe. A FrontEndInfo message sets
 * the shard name that later handlers use and registers the shard; before it arrives, handlers work
 * with a default info. connectionClosed removes the connection from both the shard and client
 * holders.
 */
package accountserver.listeners;

import accountServerMsgs.ShardInfo;

import accountShardCommons.AccountAvatarNumberMsg;
import accountShardCommons.AccountFrontEndMsg;
import accountShardCommons.AccountServerMsg;
import accountShardCommons.AccountServerShardWrapMsg;
import accountShardCommons.ApproveSessionReq;
import accountShardCommons.ApproveSessionResult;
import accountShardCommons.ClientLostMsg;
import accountShardCommons.FactionCount;
import accountShardCommons.FrontEndInfo;
import accountShardCommons.LoginResult;
import accountShardCommons.ModifyAccountFlagsMsg;
import accountShardCommons.MsgFrontEndStats;
import accountShardCommons.UserNumberOnFrontEndMsg;

import accountserver.accountdb.DBContext;
import accountserver.accountdb.dataset.AccountDataSet;
import accountserver.accountdb.dataset.AccountShardInfoDataSet;
import accountserver.accountdb.manager.AccountManager;
import accountserver.accountdb.manager.AccountManagerReadOnly;
import accountserver.accountdb.manager.AccountShardInfoManager;
import accountserver.clientQueues.ToShardQueue;
import accountserver.context.AccountServerContext;
import accountserver.context.AccountServerObj;
import accountserver.listeners.shardHandlers.ChangeShardLockHandler;
import accountserver.listeners.shardHandlers.GetAccountInfoHandler;
import accountserver.listeners.shardHandlers.MsgHandler;
import accountserver.listeners.shardHandlers.SetCurrentAccessLevelHandler;
import accountserver.shard.ShardsHolder;

import api.account.AggregatedAccountAPI;

import asserts.Verify;

import clientMsgsFactory.ClientMsgFactory;

import dbcommons.dataset.PersistentResourceId;
import dbcommons.exception.DatasetLoadingException;
import dbcommons.exception.DatasetSavingException;
import dbcommons.exception.ServiceUnavailableException;

import ioBase.CppOutSerializable;
import ioBase.CppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationException;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;

import net.NetVersion;
import net.helpers.DefaultHandlers;
import net.interfaces.Connection;
import net.interfaces.InputPipe;
import net.interfaces.NetListener;
import net.interfaces.QueueOutPipe;
import net.pipes.QueueOutPipeImpl;
import net.pipes.msgQueues.ThreadSafeMsgQueue;
import net.pipes.outSerializators.CppOutSerializator;
import net.version.VersionCheckInputPipe;
import net.version.VersionCheckedMsg;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import replicationAnnotations.AccessLevel;

import system.base.Context;
import system.base.handlers.Dispatcher;
import system.base.handlers.DispatcherImpl;

import tools.concurrent.ThreadSafe;

/**
 * One listener serves all front-end connections and is also stored in the server context, so other
 * objects can reach it through get.
 */
public class ApproveListener implements NetListener, AccountServerObj {
    @NotNull
    private static final Logger log = Logger.getLogger(ApproveListener.class);
    @NotNull
    private static final ClientMsgFactory<CppSerializable, AccountServerMsg> msgFactory =
            new ClientMsgFactory<>(CppSerializable.class, AccountServerMsg.class);
    /**
     * Context key under which addToContext stores this listener and get looks it up, so the two
     * must always use the same value.
     */
    private static int s_accountContextId = -1;

    @NotNull
    private final ShardsHolder shardsHolder;
    @NotNull
    private final ConnectedClientsHolder clientHolder;
    /**
     * Volatile so that a shutDown call on one thread is seen by isTimeToDie on another without
     * locking; nothing here resets it to false.
     */
    private volatile boolean timeToDie = false;

    /**
     * Used for all writes, and for the reads that come before a write in the same handler.
     */
    @NotNull
    private final DBContext dbContext;
    /**
     * Used here only by AvatarNumberHandler, for the name-to-id lookup.
     */
    @NotNull
    private final DBContext dbContextRead;
    @NotNull
    private final AggregatedAccountAPI accountApi;

    @NotNull
    public static ApproveListener get(@NotNull Context<AccountServerObj> context) {
        return context.sure(s_accountContextId);
    }

    /**
     * Takes the shared shard and client holders, the DB contexts and the account API from the
     * server context; every connection's handlers share these.
     */
    public ApproveListener(@NotNull AccountServerContext context) {
        this.shardsHolder = ShardsHolder.get(context);
        this.clientHolder = ConnectedClientsHolder.get(context);
        this.dbContext = context.getDbContext();
        this.dbContextRead = context.getDbContextRead();
        this.accountApi = context.getAccountApi();
    }

    @Override
    public void connectionClosed(@NotNull Connection connection, @NotNull String reason, @Nullable Exception e) {
        Socket frontEndSocket = connection.socket();
        // The socket may be null, so the log line falls back to a generic message instead of
        // printing it.
        if (frontEndSocket == null) {
            log.info("connection to unknown front end lost, reason: " + reason);
        } else {
            log.info("connection to frontend " + frontEndSocket + " lost, reason: " + reason);
        }
        // Both holders are cleaned up on every close, whether or not the front end ever sent its
        // FrontEndInfo; the client holder is keyed by the same connection id that newConnection
        // registered.
        shardsHolder.remove(connection);
        clientHolder.shardLost(connection.getID());
    }

    @Override
    public void newConnection(@NotNull Connection connection) {
        // The queue is thread-safe, so handlers can add replies from any thread; queued messages
        // go out only when flushAndSend is called.
        final QueueOutPipe<CppOutSerializable> out =
                new QueueOutPipeImpl<>(connection, new CppOutSerializator(), new ThreadSafeMsgQueue<>(), DefaultHandlers.create());
        connection.attachOutputPipe(out);
        log.info("frontEnd " + connection.socket() + " connected");
        // ShardServerInput is given to the version-check pipe as its inner input, and
        // versionChecked receives the outcome of the check.
        final InputPipe versionChecker = new VersionCheckInputPipe(NetVersion.frontEndAccountServer(), connection, new ShardServerInput(connection, out)) {
            @Override
            public void versionChecked(boolean isGoodVersion, int ourVersion, int clientVersion) {
                if (!isGoodVersion) {
                    log.info("Invalid client version. Our version = " + ourVersion + ", client version = " + clientVersion);
                }
                // The reply is sent even when the version is bad, so the front end learns our
                // version; it is flushed at once rather than waiting for other traffic.
                out.addMsgToQueue(new VersionCheckedMsg(isGoodVersion, ourVersion));
                out.flushAndSend();
            }
        };
        connection.attachInputPipe(versionChecker);
        // Registers the connection's id together with its output pipe; connectionClosed later
        // calls shardLost with the same id.
        clientHolder.shardConnected(connection.getID(), out);
    }

    public void addToContext(@NotNull Context<AccountServerObj> context) {
        context.add(s_accountContextId, this);
    }

    /**
     * @return true once {@link #shutDown()} has been called
     */
    @ThreadSafe
    public boolean isTimeToDie() {
        return timeToDie;
    }

    @ThreadSafe
    public void shutDown() {
        timeToDie = true;
    }

    /**
     * Holds the state of one front-end connection: the connection, its output pipe, the front
     * end's info once received, and a dispatcher that maps each message class to its handler.
     */
    private final class ShardServerInput implements InputPipe {
        @NotNull
        private final Connection connection;
        @NotNull
        private final QueueOutPipe<CppOutSerializable> out;
        /**
         * Null until FrontEndInfoHandler runs; volatile so that handlers on other threads see the
         * update. Read it through getFrontEndInfo.
         */
        @Nullable
        private volatile FrontEndInfo frontEndInfo = null;
        @NotNull
        private final Dispatcher dispatcher = new DispatcherImpl();

        /**
         * Registers the handlers known from the start; ChangeShardLockHandler is added later by
         * FrontEndInfoHandler because it needs the ToShardQueue that exists only after the shard
         * registers.
         */
        public ShardServerInput(@NotNull Connection connection, @NotNull QueueOutPipe<CppOutSerializable> out) {
            this.connection = connection;
            this.out = out;
            addHandler(new ApproveReqHandler());
            addHandler(new AvatarNumberHandler());
            addHandler(new ModifyAccountFlagsHandler());
            addHandler(new ClientLostHandler());
            addHandler(new UserNumberHandler());
            addHandler(new FrontEndStatsHandler());
            addHandler(new FrontEndInfoHandler());
            addHandler(new RequestServerIDMsgHandler(out, dbContext));
            addHandler(new SetCurrentAccessLevelHandler(dbContext, out));
            addHandler(new GetAccountInfoHandler(accountApi, out));
        }

        @Override
        public void receiveData(@NotNull SerializationDataInput in) {
            try {
                dispatcher.handle(msgFactory.deserializeObj(in));
            } catch (SerializationException e) {
                Socket socket = connection.socket();
                Verify.fail("Serialization error frontEnd <-> accountServer (connection to " +
                        (socket != null ? socket.getInetAddress() : "unknown") + " frontend)", e);
                connection.close("serialization frontEnd <-> accountServer error " + e.getMessage(), e);
            }
        }

        @NotNull
        public FrontEndInfo getFrontEndInfo() {
            // Falls back to the shared default info, so callers never get null, even before
            // FrontEndInfo arrives.
            return frontEndInfo != null ? frontEndInfo : FrontEndInfo.DEFAULT_FRONT_END_INFO;
        }

        /**
         * The dispatcher key is the class the handler declares, so each message type reaches only
         * the handler registered for its class.
         */
        private <T extends AccountFrontEndMsg> void addHandler(@NotNull MsgHandler<T> handler) {
            dispatcher.addHandler(handler.getHandledClass(), handler);
        }

        /**
         * Records how many avatars a user has on this connection's shard. It looks up the account
         * id by name and stops with a warning if the name is unknown, then searches the account's
         * per-shard records for one whose name matches the shard. For example, with records for
         * shards A and B and a connection to B, B's record is updated; a connection to C creates
         * and saves a new record for C.
         */
        private class AvatarNumberHandler extends MsgHandler<AccountAvatarNumberMsg> {
            public AvatarNumberHandler() {
                super(AccountAvatarNumberMsg.class);
            }

            @Override
            public void handle(@NotNull AccountAvatarNumberMsg msg) {
                AccountManagerReadOnly accountManager = dbContextRead.getAccountManager();
                AccountShardInfoManager shardInfoManager = dbContext.getAccountShardInfoManager();
                String userName = msg.getUserName();
                try {
                    PersistentResourceId id = accountManager.readIdByname(userName);
                    if (id == null) {
                        Verify.warning("Account " + userName + " not found.");
                        return;
                    }
                    Collection<AccountShardInfoDataSet> infoList = shardInfoManager.readListByAccountId(id);
                    AccountShardInfoDataSet infoToUpdate = null;
                    String shardName = getFrontEndInfo().getShardName();
                    for (AccountShardInfoDataSet info : infoList) {
                        if (info.getShardName().equals(shardName)) {
                            infoToUpdate = info;
                            break;
                        }
                    }
                    if (infoToUpdate == null) {
                        infoToUpdate = new AccountShardInfoDataSet(shardName, id);
                    }
                    infoToUpdate.setAvatarsCount(msg.getAvatarNumber());
                    shardInfoManager.saveDataSet(infoToUpdate);
                } catch (ServiceUnavailableException e) {
                    Verify.fail("Db unavailable", e);
                } catch (DatasetLoadingException e) {
                    Verify.fail("can't load data-set", e);
                } catch (DatasetSavingException e) {
                    Verify.fail("can't save data-set", e);
                }
            }
        }

        /**
         * Turns the given flags on (TURNON) or off (TURNOFF) for the named user; any other type is
         * reported as a failure and nothing is changed.
         */
        private class ModifyAccountFlagsHandler extends MsgHandler<ModifyAccountFlagsMsg> {
            public ModifyAccountFlagsHandler() {
                super(ModifyAccountFlagsMsg.class);
            }

            @Override
            public void handle(@NotNull ModifyAccountFlagsMsg msg) {
                AccountManager accountManager = dbContext.getAccountManager();
                try {
                    switch (msg.getType()) {
                        case TURNON:
                            accountManager.flagsOn(msg.getUserName(), msg.getFlags());
                            break;
                        case TURNOFF:
                            accountManager.flagsOff(msg.getUserName(), msg.getFlags());
                            break;
                        default:
                            Verify.fail("Unknown status modification type: " + msg.getType());
                    }
                } catch (ServiceUnavailableException e) {
                    Verify.fail("Db unavailable", e);
                } catch (DatasetSavingException e) {
                    Verify.fail("can't save data-set", e);
                }
            }
        }

        /**
         * Removes the user from the client holder for this connection, then stores the quit time
         * and the last avatar name on the account.
         */
        private class ClientLostHandler extends MsgHandler<ClientLostMsg> {
            public ClientLostHandler() {
                super(ClientLostMsg.class);
            }

            @Override
            public void handle(@NotNull ClientLostMsg obj) {
                String userName = obj.getUserName();
                String avatarName = obj.getAvatarName();
                clientHolder.clientLost(connection.getID(), userName);
                logQuitShard(userName, avatarName);
            }

            /**
             * An unknown user name saves nothing and logs nothing; a null avatar name is stored as
             * given.
             */
            private void logQuitShard(@NotNull String userName, @Nullable String avatarName) {
                AccountManager accountManager = dbContext.getAccountManager();
                try {
                    PersistentResourceId id = accountManager.readIdByname(userName);
                    AccountDataSet dataSet = id != null ? dbContext.getAccountManager().loadDataSet(id) : null;
                    if (dataSet != null) {
                        dataSet.setLastShardQuit(System.currentTimeMillis());
                        dataSet.setLastAvatarName(avatarName);
                        accountManager.saveDataSet(dataSet);
                    }
                } catch (ServiceUnavailableException e) {
                    Verify.fail("Db unavailable", e);
                } catch (DatasetLoadingException e) {
                    Verify.fail("can't load data-set", e);
                } catch (DatasetSavingException e) {
                    Verify.fail("can't save data-set", e);
                }
            }
        }

        /**
         * Approves a client session for this shard. The client holder first checks the session id
         * against this connection. A successful result for a plain User is downgraded to
         * SERVERISOVERLOADED when the shard is full; for example, with a limit of 1000 and a
         * population of 1000, a User is refused, while a population of 999, or a higher access
         * level, passes on to logEnterShard.
         */
        private class ApproveReqHandler extends MsgHandler<ApproveSessionReq> {
            public ApproveReqHandler() {
                super(ApproveSessionReq.class);
            }

            @Override
            public void handle(@NotNull ApproveSessionReq obj) {
                String sessionId = obj.getSessionId();
                ApproveSessionResult result = clientHolder.checkAndAddClient(connection.getID(), sessionId);
                if (result.getResult() == LoginResult.LOGINSUCCESS) {
                    // The shard is found by the shard name from the front end's info; if no shard
                    // matches that name, no capacity limit is applied.
                    ShardInfo shardInfo = shardsHolder.getShards().get(getFrontEndInfo().getShardName());
                    if (result.getAccessLevel() == AccessLevel.User && shardInfo != null &&
                            shardInfo.getPopulation() >= shardInfo.getMaxUsersOnShard()) {
                        result.setResult(LoginResult.SERVERISOVERLOADED);
                    } else {
                        logEnterShard(result.getLogin(), obj.getClientIp());
                    }
                }
                // Covers failures from both the session check and the capacity check, so every
                // refused session is logged.
                if (result.getResult() != LoginResult.LOGINSUCCESS) {
                    logFailure(result);
                }

                // The result is always sent back, wrapped, whether it is a success or a failure.
                out.addMsgToQueue(new AccountServerShardWrapMsg(result));
                out.flushAndSend();
            }

            private void logFailure(@NotNull ApproveSessionResult result) {
                log.info("Cannot approve session for " + result.getLogin() + ": " + result.getResult());
            }

            /**
             * Stores the shard name, the client IP and the entry time on the account; an unknown
             * user name saves nothing.
             */
            private void logEnterShard(@NotNull String userName, @NotNull String clientIp) {
                AccountManager accountManager = dbContext.getAccountManager();
                try {
                    PersistentResourceId id = accountManager.readIdByname(userName);
                    AccountDataSet dataSet = id != null ? accountManager.loadDataSet(id) : null;
                    if (dataSet != null) {
                        dataSet.setLastShardName(getFrontEndInfo().getShardName());
                        dataSet.setLastIp(clientIp);
                        dataSet.setLastShardEnter(System.currentTimeMillis());
                        accountManager.saveDataSet(dataSet);
                    }
                } catch (ServiceUnavailableException e) {
                    Verify.fail("Db unavailable", e);
                } catch (DatasetLoadingException e) {
                    Verify.fail("can't load data-set", e);
                } catch (DatasetSavingException e) {
                    Verify.fail("can't save data-set", e);
                }
            }
        }

        /**
         * Registers the front end as a shard. When the socket is known, the IP the front end
         * reported is replaced by the socket's remote address. The info is then stored so that
         * later handlers see the real shard name, the shard is added to the holder, and the
         * shard-lock handler is registered with the queue that the holder returns.
         */
        private class FrontEndInfoHandler extends MsgHandler<FrontEndInfo> {
            public FrontEndInfoHandler() {
                super(FrontEndInfo.class);
            }

            @Override
            public void handle(@NotNull FrontEndInfo info) {
                Socket socket = connection.socket();
                if (socket != null) {
                    info.setRealIP(((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().getHostAddress());
                }
                frontEndInfo = info;
                ToShardQueue queue = shardsHolder.add(connection, info);
                addHandler(new ChangeShardLockHandler(queue, out));
                log.info("Shard " + info.getShardName() + " (" + info.getHost() + ':' + info.getPort() + ") connected");
            }
        }

        private class UserNumberHandler extends MsgHandler<UserNumberOnFrontEndMsg> {
            public UserNumberHandler() {
                super(UserNumberOnFrontEndMsg.class);
            }

            @Override
            public void handle(@NotNull UserNumberOnFrontEndMsg obj) {
                // Updates the user count on the current info, which is the default info if
                // FrontEndInfo has not yet arrived.
                getFrontEndInfo().setUserNumber(obj.getUserNumber());
            }
        }

        private class FrontEndStatsHandler extends MsgHandler<MsgFrontEndStats> {
            public FrontEndStatsHandler() {
                super(MsgFrontEndStats.class);
            }

            /**
             * Sets the user count, then pairs faction ids with counts by index. For example, ids
             * [7, 9] and counts [120, 80] give FactionCount(7,120) and FactionCount(9,80). The
             * length comes from the ids array, so the counts array must be at least that long.
             */
            @Override
            public void handle(@NotNull MsgFrontEndStats obj) {
                getFrontEndInfo().setUserNumber(obj.getUserNumber());
                final FactionCount[] factionCounts = new FactionCount[obj.getFactionResourceIds().length];
                for (int i = 0; i < factionCounts.length; ++i) {
                    factionCounts[i] = new FactionCount(obj.getFactionResourceIds()[i], obj.getFactionCounts()[i]);
                }
                getFrontEndInfo().setFactionCounts(factionCounts);
            }
        }
    }
}
