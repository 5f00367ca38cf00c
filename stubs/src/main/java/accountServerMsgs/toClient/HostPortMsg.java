// Stand-in for the maker's accountServerMsgs library: where the client goes to enter the chosen shard.
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;
import accountShardCommons.MsgFields;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class HostPortMsg implements IdedCppSerializable, AccountServerFactories.ServerEvent {
    public static final short ID = 8;

    @NotNull
    private String host = "";
    private short port;

    public HostPortMsg() {
    }

    public HostPortMsg(@NotNull String host, short port) {
        this.host = host;
        this.port = port;
    }

    public short getID() {
        return ID;
    }

    @NotNull
    public String getHost() {
        return host;
    }

    /** The port narrowed to a short; read it back with {@code & 0xFFFF}. */
    public short getPort() {
        return port;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        host = MsgFields.readString(in);
        port = in.readShort();
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(host);
        out.writeShort(port);
    }

    @Override
    @NotNull
    public String toString() {
        return "HostPortMsg(" + host + ':' + (port & 0xFFFF) + ')';
    }
}
