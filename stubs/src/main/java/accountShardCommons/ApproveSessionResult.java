// Stand-in for the maker's accountShardCommons library: the account server's answer to a session approval.
package accountShardCommons;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

import replicationAnnotations.AccessLevel;

public class ApproveSessionResult implements IdedCppSerializable {
    private static final short ID = 120;

    @NotNull
    private String sessionId = "";
    @NotNull
    private LoginResult result = LoginResult.SERVERERROR;
    @NotNull
    private String login = "";
    @NotNull
    private AccessLevel accessLevel = AccessLevel.User;
    @NotNull
    private AccessLevel currentAccessLevel = AccessLevel.User;
    @NotNull
    private int[] collectionEditionResIds = new int[0];

    public ApproveSessionResult() {
    }

    public ApproveSessionResult(@NotNull String sessionId, @NotNull LoginResult result, @NotNull String login,
                                @NotNull AccessLevel accessLevel, @NotNull AccessLevel currentAccessLevel) {
        this(sessionId, result, login, accessLevel, currentAccessLevel, new int[0]);
    }

    public ApproveSessionResult(@NotNull String sessionId, @NotNull LoginResult result, @NotNull String login,
                                @NotNull AccessLevel accessLevel, @NotNull AccessLevel currentAccessLevel,
                                @NotNull int[] collectionEditionResIds) {
        this.sessionId = sessionId;
        this.result = result;
        this.login = login;
        this.accessLevel = accessLevel;
        this.currentAccessLevel = currentAccessLevel;
        this.collectionEditionResIds = collectionEditionResIds;
    }

    @NotNull
    public String getSessionId() {
        return sessionId;
    }

    @NotNull
    public LoginResult getResult() {
        return result;
    }

    public void setResult(@NotNull LoginResult result) {
        this.result = result;
    }

    @NotNull
    public String getLogin() {
        return login;
    }

    @NotNull
    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    @NotNull
    public AccessLevel getCurrentAccessLevel() {
        return currentAccessLevel;
    }

    @NotNull
    public int[] getCollectionEditionResIds() {
        return collectionEditionResIds;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        sessionId = MsgFields.readString(in);
        result = MsgFields.readEnum(in, LoginResult.values());
        login = MsgFields.readString(in);
        accessLevel = MsgFields.readEnum(in, AccessLevel.values());
        currentAccessLevel = MsgFields.readEnum(in, AccessLevel.values());
        int size = in.readInt();
        if (size < 0 || size * 4L > in.available()) {
            throw new SerializationException("bad collection edition count " + size);
        }
        collectionEditionResIds = new int[size];
        for (int i = 0; i < size; ++i) {
            collectionEditionResIds[i] = in.readInt();
        }
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(sessionId);
        MsgFields.writeEnum(out, result);
        out.writeString(login);
        MsgFields.writeEnum(out, accessLevel);
        MsgFields.writeEnum(out, currentAccessLevel);
        out.writeInt(collectionEditionResIds.length);
        for (int id : collectionEditionResIds) {
            out.writeInt(id);
        }
    }
}
