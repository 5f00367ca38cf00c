// Stand-in for the maker's accountShardCommons library: the account server tells a front-end to drop a user.
package accountShardCommons;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class KickClientFromShard implements IdedCppSerializable {
    private static final short ID = 121;

    @NotNull
    private String userName = "";

    public KickClientFromShard() {
    }

    public KickClientFromShard(@NotNull String userName) {
        this.userName = userName;
    }

    @NotNull
    public String getUserName() {
        return userName;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        userName = MsgFields.readString(in);
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(userName);
    }
}
