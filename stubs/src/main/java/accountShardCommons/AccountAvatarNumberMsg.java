// Stand-in for the maker's accountShardCommons library: a front-end reports how many avatars an account has on its shard.
package accountShardCommons;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class AccountAvatarNumberMsg extends AccountFrontEndMsg {
    private static final short ID = 102;

    @NotNull
    private String userName = "";
    private int avatarNumber;

    public AccountAvatarNumberMsg() {
    }

    public AccountAvatarNumberMsg(@NotNull String userName, int avatarNumber) {
        this.userName = userName;
        this.avatarNumber = avatarNumber;
    }

    @NotNull
    public String getUserName() {
        return userName;
    }

    public int getAvatarNumber() {
        return avatarNumber;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        userName = MsgFields.readString(in);
        avatarNumber = in.readInt();
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(userName);
        out.writeInt(avatarNumber);
    }
}
