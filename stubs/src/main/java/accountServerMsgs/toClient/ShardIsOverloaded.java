// Stand-in for the maker's accountServerMsgs library: the chosen shard's queue is full.
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;

import org.jetbrains.annotations.NotNull;

public class ShardIsOverloaded implements IdedCppSerializable, AccountServerFactories.ServerEvent {
    public static final short ID = 10;

    public ShardIsOverloaded() {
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
        return "ShardIsOverloaded";
    }
}
