// Stand-in for the maker's accountServerMsgs library: the outcome of a login; on success the session, the relogin id and the account's last visit.
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;
import accountShardCommons.MsgFields;

import accountShardCommons.LoginResult;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoginResultMsg implements IdedCppSerializable, AccountServerFactories.ServerEvent {
    public static final short ID = 1;

    @NotNull
    private LoginResult result = LoginResult.SERVERERROR;
    @NotNull
    private String reason = "";
    @NotNull
    private String userName = "";
    @Nullable
    private String sessionId;
    @Nullable
    private String reloginId;
    @Nullable
    private String lastShardName;
    @Nullable
    private String lastIp;
    private long lastShardEnter;
    private long lastShardQuit;
    @Nullable
    private String lastAvatarName;
    private int flags;

    public LoginResultMsg() {
    }

    /** A successful login. */
    public LoginResultMsg(@NotNull String sessionId, @NotNull String reloginId, @NotNull String userName,
                          @Nullable String lastShardName, @Nullable String lastIp, long lastShardEnter,
                          long lastShardQuit, @Nullable String lastAvatarName, int flags) {
        this.result = LoginResult.LOGINSUCCESS;
        this.sessionId = sessionId;
        this.reloginId = reloginId;
        this.userName = userName;
        this.lastShardName = lastShardName;
        this.lastIp = lastIp;
        this.lastShardEnter = lastShardEnter;
        this.lastShardQuit = lastShardQuit;
        this.lastAvatarName = lastAvatarName;
        this.flags = flags;
    }

    /** A refused login. */
    public LoginResultMsg(@NotNull LoginResult result, @NotNull String reason, @NotNull String userName) {
        this.result = result;
        this.reason = reason;
        this.userName = userName;
    }

    public short getID() {
        return ID;
    }

    @NotNull
    public LoginResult getResult() {
        return result;
    }

    @NotNull
    public String getReason() {
        return reason;
    }

    @NotNull
    public String getUserName() {
        return userName;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    @Nullable
    public String getReloginId() {
        return reloginId;
    }

    @Nullable
    public String getLastShardName() {
        return lastShardName;
    }

    @Nullable
    public String getLastIp() {
        return lastIp;
    }

    public long getLastShardEnter() {
        return lastShardEnter;
    }

    public long getLastShardQuit() {
        return lastShardQuit;
    }

    @Nullable
    public String getLastAvatarName() {
        return lastAvatarName;
    }

    public int getFlags() {
        return flags;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        result = MsgFields.readEnum(in, LoginResult.values());
        reason = MsgFields.readString(in);
        userName = MsgFields.readString(in);
        sessionId = in.readString();
        reloginId = in.readString();
        lastShardName = in.readString();
        lastIp = in.readString();
        lastShardEnter = in.readLong();
        lastShardQuit = in.readLong();
        lastAvatarName = in.readString();
        flags = in.readInt();
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeInt(result.ordinal());
        out.writeString(reason);
        out.writeString(userName);
        out.writeString(sessionId);
        out.writeString(reloginId);
        out.writeString(lastShardName);
        out.writeString(lastIp);
        out.writeLong(lastShardEnter);
        out.writeLong(lastShardQuit);
        out.writeString(lastAvatarName);
        out.writeInt(flags);
    }

    @Override
    @NotNull
    public String toString() {
        return result == LoginResult.LOGINSUCCESS ?
                "LoginResultMsg(" + result + ", user " + userName + ", session " + sessionId + ", relogin " +
                        reloginId + ", last shard " + lastShardName + ", last ip " + lastIp + ", entered " +
                        lastShardEnter + ", quit " + lastShardQuit + ", last avatar " + lastAvatarName +
                        ", flags " + flags + ')' :
                "LoginResultMsg(" + result + ", " + reason + ", user " + userName + ')';
    }
}
