package accountserver.listeners;

import accountShardCommons.AccountServerShardWrapMsg;
import accountShardCommons.ApproveSessionResult;
import accountShardCommons.KickClientFromShard;
import accountShardCommons.LoginResult;

import accountserver.context.AccountServerContext;
import accountserver.context.AccountServerObj;
import accountserver.session.Session;
import accountserver.session.SessionHolder;

import ioBase.CppOutSerializable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import replicationAnnotations.AccessLevel;

/**
 * Tracks which shard connection each logged-in user is on and the output pipe to every connected
 * shard, so a second login can kick the first.
 */
public class ConnectedClientsHolder implements AccountServerObj {

    private static int s_accountContextId = -1;

    @NotNull
    public static ConnectedClientsHolder get(@NotNull AccountServerContext context) {
        return context.sure(s_accountContextId);
    }

    public static void createAndAdd(@NotNull AccountServerContext context) {
        ConnectedClientsHolder connectedClientsHolder = new ConnectedClientsHolder(context);
        context.add(s_accountContextId, connectedClientsHolder);
    }

    @NotNull
    private final SessionHolder sessionHolder;
    @NotNull
    private final Map<String, Integer> userToShard = new ConcurrentHashMap<String, Integer>();
    @NotNull
    private final Map<Integer, QueueOutPipe<CppOutSerializable>> pipesToShards = new ConcurrentHashMap<Integer, QueueOutPipe<CppOutSerializable>>();

    private ConnectedClientsHolder(@NotNull AccountServerContext context) {
        this.sessionHolder = SessionHolder.get(context);
    }

    @NotNull
    public ApproveSessionResult checkAndAddClient(int id, @NotNull String sessionId) {
        // The session is consumed here, so one session id can approve at most one shard login.
        Session session = sessionHolder.findAndRemoveSession(sessionId);
        if (session == null) {
            return new ApproveSessionResult(sessionId, LoginResult.WRONGAUTHINFO, "unknown", AccessLevel.User, AccessLevel.User);
        }
        String userName = session.getLogin();
        // putIfAbsent stores the id only while no login holds the user, in one step: if another
        // login holds it, even one stored by another thread just now, this one is a conflict.
        Integer idInMap = userToShard.putIfAbsent(userName, id);
        if (idInMap == null) {
            return new ApproveSessionResult(sessionId, LoginResult.LOGINSUCCESS, userName, session.getAccessLevel(), session.getCurrentAccessLevel(), session.getCollectionEditionResIds());
        }
        // On a conflict the existing entry is kicked and removed, so the user's next attempt
        // can succeed; this attempt still fails.
        kickUserFromShard(userName, idInMap);
        return new ApproveSessionResult(sessionId, LoginResult.OTHERCLIENTINGAME, userName, session.getAccessLevel(), session.getCurrentAccessLevel());
    }

    public void clientLost(int id, @NotNull String userName) {
        // Only the connection that owns the entry may clear it, so a late loss from a kicked
        // connection does not remove a newer login; remove(key, value) checks the owner in one step.
        userToShard.remove(userName, id);
    }

    @Nullable
    public Integer getClientConnectionId(@NotNull String userName) {
        return userToShard.get(userName);
    }

    public boolean hasClient(@NotNull String userName) {
        return userToShard.containsKey(userName);
    }

    public void shardConnected(int id, @NotNull QueueOutPipe<CppOutSerializable> outPipe) {
        pipesToShards.put(id, outPipe);
    }

    public void shardLost(int id) {
        pipesToShards.remove(id);
        for (String userName : userToShard.keySet()) {
            // Removes the entry only while it holds this id; one that another thread removes or
            // replaces in the meantime is left alone.
            userToShard.remove(userName, id);
        }
    }

    private void kickUserFromShard(@NotNull String userName, int id) {
        // Only the kicked connection's entry goes, not a newer login's.
        userToShard.remove(userName, id);
        QueueOutPipe<CppOutSerializable> outPipe = pipesToShards.get(id);
        // If the shard is already gone there is nothing to notify; the map entry is still removed.
        if (outPipe == null) {
            return;
        }
        outPipe.addMsgToQueue(new AccountServerShardWrapMsg(new KickClientFromShard(userName)));
        outPipe.flushAndSend();
    }
}
