// Stand-in for the maker's accountShardCommons library: a front-end asks for an account's details on behalf of one of its objects.
package accountShardCommons.info;

import accountShardCommons.AccountFrontEndMsg;
import accountShardCommons.MsgFields;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class RequestGetAccountInfo extends AccountFrontEndMsg {
    private static final short ID = 109;

    private long requestorLegatId;
    @NotNull
    private String accountName = "";

    public RequestGetAccountInfo() {
    }

    public RequestGetAccountInfo(long requestorLegatId, @NotNull String accountName) {
        this.requestorLegatId = requestorLegatId;
        this.accountName = accountName;
    }

    public long getRequestorLegatId() {
        return requestorLegatId;
    }

    @NotNull
    public String getAccountName() {
        return accountName;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        requestorLegatId = in.readLong();
        accountName = MsgFields.readString(in);
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeLong(requestorLegatId);
        out.writeString(accountName);
    }
}
