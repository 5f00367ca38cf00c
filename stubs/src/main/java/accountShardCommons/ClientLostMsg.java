// Stand-in for the maker's accountShardCommons library: a front-end reports that a client left, with its last avatar.
package accountShardCommons;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientLostMsg extends AccountFrontEndMsg {
    private static final short ID = 101;

    @NotNull
    private String userName = "";
    @Nullable
    private String avatarName = null;

    public ClientLostMsg() {
    }

    public ClientLostMsg(@NotNull String userName, @Nullable String avatarName) {
        this.userName = userName;
        this.avatarName = avatarName;
    }

    @NotNull
    public String getUserName() {
        return userName;
    }

    @Nullable
    public String getAvatarName() {
        return avatarName;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        userName = MsgFields.readString(in);
        avatarName = in.readString();
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(userName);
        out.writeString(avatarName);
    }
}
