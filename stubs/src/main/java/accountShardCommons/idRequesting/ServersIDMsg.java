// Stand-in for the maker's accountShardCommons library: the server ids the account server gave a shard.
package accountShardCommons.idRequesting;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class ServersIDMsg implements IdedCppSerializable {
    private static final short ID = 123;

    @NotNull
    private short[] ids = new short[0];

    public ServersIDMsg() {
    }

    public ServersIDMsg(@NotNull short[] ids) {
        this.ids = ids;
    }

    @NotNull
    public short[] getIds() {
        return ids;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        int size = in.readInt();
        if (size < 0 || size * 2L > in.available()) {
            throw new SerializationException("bad server id count " + size);
        }
        ids = new short[size];
        for (int i = 0; i < size; ++i) {
            ids[i] = in.readShort();
        }
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeInt(ids.length);
        for (short id : ids) {
            out.writeShort(id);
        }
    }
}
