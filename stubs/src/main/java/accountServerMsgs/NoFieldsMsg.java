// Stand-in for the maker's accountServerMsgs library: a message without fields, whose id alone says it.
package accountServerMsgs;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;

import org.jetbrains.annotations.NotNull;

public abstract class NoFieldsMsg implements IdedCppSerializable {
    private final short id;

    protected NoFieldsMsg(short id) {
        this.id = id;
    }

    public short getID() {
        return id;
    }

    public void readCpp(@NotNull SerializationDataInput in) {
    }

    public void writeCpp(@NotNull SerializationDataOutput out) {
    }

    @Override
    @NotNull
    public String toString() {
        return getClass().getSimpleName();
    }
}
