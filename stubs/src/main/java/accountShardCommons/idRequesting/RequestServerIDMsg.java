// Stand-in for the maker's accountShardCommons library: a front-end asks for ids for the servers of a shard.
package accountShardCommons.idRequesting;

import accountShardCommons.AccountFrontEndMsg;
import accountShardCommons.MsgFields;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class RequestServerIDMsg extends AccountFrontEndMsg {
    private static final short ID = 107;

    @NotNull
    private String shardName = "";
    private int serversCount;

    public RequestServerIDMsg() {
    }

    public RequestServerIDMsg(@NotNull String shardName, int serversCount) {
        this.shardName = shardName;
        this.serversCount = serversCount;
    }

    @NotNull
    public String getShardName() {
        return shardName;
    }

    public int getServersCount() {
        return serversCount;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        shardName = MsgFields.readString(in);
        serversCount = in.readInt();
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(shardName);
        out.writeInt(serversCount);
    }
}
