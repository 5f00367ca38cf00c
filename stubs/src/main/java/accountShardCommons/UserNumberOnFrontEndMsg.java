// Stand-in for the maker's accountShardCommons library: a front-end reports how many users it holds.
package accountShardCommons;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class UserNumberOnFrontEndMsg extends AccountFrontEndMsg {
    private static final short ID = 104;

    private int userNumber;

    public UserNumberOnFrontEndMsg() {
    }

    public UserNumberOnFrontEndMsg(int userNumber) {
        this.userNumber = userNumber;
    }

    public int getUserNumber() {
        return userNumber;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        userNumber = in.readInt();
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeInt(userNumber);
    }
}
