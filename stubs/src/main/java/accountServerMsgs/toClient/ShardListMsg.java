// Stand-in for the maker's accountServerMsgs library: the shards the client can choose from.
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;
import accountServerMsgs.ShardInfo;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class ShardListMsg implements IdedCppSerializable, AccountServerFactories.ServerEvent {
    public static final short ID = 7;

    @NotNull
    private ShardInfo[] shards = new ShardInfo[0];

    public ShardListMsg() {
    }

    public ShardListMsg(@NotNull ShardInfo[] shards) {
        this.shards = shards;
    }

    public short getID() {
        return ID;
    }

    @NotNull
    public ShardInfo[] getShards() {
        return shards;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        int count = in.readInt();
        // every shard takes more than 4 bytes
        if (count < 0 || count > in.available() / 4) {
            throw new SerializationException("wrong shard number " + count);
        }
        shards = new ShardInfo[count];
        for (int i = 0; i < count; i++) {
            shards[i] = in.readObject(new ShardInfo());
        }
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeInt(shards.length);
        for (ShardInfo shard : shards) {
            out.writeObject(shard);
        }
    }

    @Override
    @NotNull
    public String toString() {
        return "ShardListMsg" + Arrays.toString(shards);
    }
}
