// Stand-in for the maker's accountServerMsgs library: the chosen shard is not there (any more).
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;

import org.jetbrains.annotations.NotNull;

public class ShardNotFoundMsg implements IdedCppSerializable, AccountServerFactories.ServerEvent {
    public static final short ID = 9;

    public ShardNotFoundMsg() {
    }

    public short getID() {
        return ID;
    }

    /** No fields: the id alone says it. */
    public void readCpp(@NotNull SerializationDataInput in) {
    }

    public void writeCpp(@NotNull SerializationDataOutput out) {
    }

    @Override
    @NotNull
    public String toString() {
        return "ShardNotFoundMsg";
    }
}
