// Stand-in for the maker's accountServerMsgs library: the server is about to drop the client, and why.
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;
import accountServerMsgs.DisconnectReason;
import accountShardCommons.MsgFields;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class DisconnectFromAccSrvMsg implements IdedCppSerializable, AccountServerFactories.ServerEvent {
    public static final short ID = 11;

    @NotNull
    private DisconnectReason reason = DisconnectReason.InactivityTimeoutElapsed;
    @NotNull
    private String message = "";

    public DisconnectFromAccSrvMsg() {
    }

    public DisconnectFromAccSrvMsg(@NotNull DisconnectReason reason, @NotNull String message) {
        this.reason = reason;
        this.message = message;
    }

    public short getID() {
        return ID;
    }

    @NotNull
    public DisconnectReason getReason() {
        return reason;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        reason = MsgFields.readEnum(in, DisconnectReason.values());
        message = MsgFields.readString(in);
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeInt(reason.ordinal());
        out.writeString(message);
    }

    @Override
    @NotNull
    public String toString() {
        return "DisconnectFromAccSrvMsg(" + reason + ", " + message + ')';
    }
}
