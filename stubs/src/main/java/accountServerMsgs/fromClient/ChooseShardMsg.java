// Stand-in for the maker's accountServerMsgs library: the client asks for the shard list (empty name) or a place on a shard.
package accountServerMsgs.fromClient;

import accountServerMsgs.AccountServerFactories;
import accountShardCommons.MsgFields;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class ChooseShardMsg implements IdedCppSerializable, AccountServerFactories.ClientCmd {
    public static final short ID = 20;

    @NotNull
    private String shardName = "";

    public ChooseShardMsg() {
    }

    public ChooseShardMsg(@NotNull String shardName) {
        this.shardName = shardName;
    }

    public short getID() {
        return ID;
    }

    @NotNull
    public String getShardName() {
        return shardName;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        shardName = MsgFields.readString(in);
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(shardName);
    }

    @Override
    @NotNull
    public String toString() {
        return "ChooseShardMsg(" + shardName + ')';
    }
}
