// Stand-in for the maker's accountShardCommons library: a front-end asks to change an account's current access level.
package accountShardCommons.access;

import accountShardCommons.AccountFrontEndMsg;
import accountShardCommons.MsgFields;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

import replicationAnnotations.AccessLevel;

public class RequestSetCurrentAccessLevel extends AccountFrontEndMsg {
    private static final short ID = 108;

    @NotNull
    private String accountName = "";
    @NotNull
    private AccessLevel accessLevel = AccessLevel.User;

    public RequestSetCurrentAccessLevel() {
    }

    public RequestSetCurrentAccessLevel(@NotNull String accountName, @NotNull AccessLevel accessLevel) {
        this.accountName = accountName;
        this.accessLevel = accessLevel;
    }

    @NotNull
    public String getAccountName() {
        return accountName;
    }

    @NotNull
    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        accountName = MsgFields.readString(in);
        accessLevel = MsgFields.readEnum(in, AccessLevel.values());
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(accountName);
        MsgFields.writeEnum(out, accessLevel);
    }
}
