// Stand-in for the maker's accountShardCommons library: whether an account's current access level was changed, and why not.
package accountShardCommons.access;

import accountShardCommons.MsgFields;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

import replicationAnnotations.AccessLevel;

public class ResponseSetCurrentAccessLevel implements IdedCppSerializable {
    private static final short ID = 124;

    @NotNull
    private String accountName = "";
    @NotNull
    private AccessLevel accessLevel = AccessLevel.User;
    private boolean success;
    @NotNull
    private String reason = "";

    public ResponseSetCurrentAccessLevel() {
    }

    public ResponseSetCurrentAccessLevel(@NotNull String accountName, @NotNull AccessLevel accessLevel,
                                         boolean success, @NotNull String reason) {
        this.accountName = accountName;
        this.accessLevel = accessLevel;
        this.success = success;
        this.reason = reason;
    }

    @NotNull
    public String getAccountName() {
        return accountName;
    }

    @NotNull
    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    public boolean isSuccess() {
        return success;
    }

    /** Empty on success. */
    @NotNull
    public String getReason() {
        return reason;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        accountName = MsgFields.readString(in);
        accessLevel = MsgFields.readEnum(in, AccessLevel.values());
        success = in.readBoolean();
        reason = MsgFields.readString(in);
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(accountName);
        MsgFields.writeEnum(out, accessLevel);
        out.writeBoolean(success);
        out.writeString(reason);
    }
}
