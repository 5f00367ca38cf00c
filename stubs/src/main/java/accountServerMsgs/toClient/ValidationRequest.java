// Stand-in for the maker's accountServerMsgs library: the seed, one hash block long, the client must hash.
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;
import accountShardCommons.MsgFields;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class ValidationRequest implements IdedCppSerializable, AccountServerFactories.ServerEvent {
    public static final short ID = 3;

    @NotNull
    private byte[] seed = new byte[0];

    public ValidationRequest() {
    }

    public ValidationRequest(@NotNull byte[] seed) {
        this.seed = seed;
    }

    public short getID() {
        return ID;
    }

    @NotNull
    public byte[] getSeed() {
        return seed;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        seed = MsgFields.readBytes(in);
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeBytes(seed);
    }

    @Override
    @NotNull
    public String toString() {
        return "ValidationRequest(" + seed.length + "-byte seed)";
    }
}
