// Stand-in for the maker's accountShardCommons library: a front-end turns an account's flag bits on or off.
package accountShardCommons;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class ModifyAccountFlagsMsg extends AccountFrontEndMsg {
    private static final short ID = 103;

    public enum ModificationType {
        TURNON, TURNOFF
    }

    @NotNull
    private ModificationType type = ModificationType.TURNON;
    @NotNull
    private String userName = "";
    private int flags;

    public ModifyAccountFlagsMsg() {
    }

    public ModifyAccountFlagsMsg(@NotNull ModificationType type, @NotNull String userName, int flags) {
        this.type = type;
        this.userName = userName;
        this.flags = flags;
    }

    @NotNull
    public ModificationType getType() {
        return type;
    }

    @NotNull
    public String getUserName() {
        return userName;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        type = MsgFields.readEnum(in, ModificationType.values());
        userName = MsgFields.readString(in);
        flags = in.readInt();
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        MsgFields.writeEnum(out, type);
        out.writeString(userName);
        out.writeInt(flags);
    }
}
