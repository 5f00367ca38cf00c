// Stand-in for the maker's accountServerMsgs library: the client leaves instead of choosing a shard.
package accountServerMsgs.fromClient;

import accountServerMsgs.AccountServerFactories;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;

import org.jetbrains.annotations.NotNull;

public class ExitGameMsg implements IdedCppSerializable, AccountServerFactories.ClientCmd {
    public static final short ID = 21;

    public ExitGameMsg() {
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
        return "ExitGameMsg";
    }
}
