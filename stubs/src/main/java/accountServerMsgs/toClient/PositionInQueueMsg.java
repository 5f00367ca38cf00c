// Stand-in for the maker's accountServerMsgs library: the client's place in the queue it waits in.
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class PositionInQueueMsg implements IdedCppSerializable, AccountServerFactories.ServerEvent {
    public static final short ID = 4;

    private int position;

    public PositionInQueueMsg() {
    }

    public PositionInQueueMsg(int position) {
        this.position = position;
    }

    public short getID() {
        return ID;
    }

    public int getPosition() {
        return position;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        position = in.readInt();
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeInt(position);
    }

    @Override
    @NotNull
    public String toString() {
        return "PositionInQueueMsg(" + position + ')';
    }
}
