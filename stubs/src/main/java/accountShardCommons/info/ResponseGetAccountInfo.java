// Stand-in for the maker's accountShardCommons library: an account's details, sent back to whoever asked for them.
package accountShardCommons.info;

import accountShardCommons.MsgFields;

import api.APIResult;
import api.account.AccountDetailsEx;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import replicationAnnotations.AccessLevel;

public class ResponseGetAccountInfo implements IdedCppSerializable {
    private static final short ID = 125;

    private long requestorLegatId;
    @Nullable
    private AccountDetailsEx details = null;

    public ResponseGetAccountInfo() {
    }

    public ResponseGetAccountInfo(long requestorLegatId, @NotNull AccountDetailsEx details) {
        this.requestorLegatId = requestorLegatId;
        this.details = details;
    }

    public long getRequestorLegatId() {
        return requestorLegatId;
    }

    @Nullable
    public AccountDetailsEx getDetails() {
        return details;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        requestorLegatId = in.readLong();
        APIResult status = MsgFields.readEnum(in, APIResult.values());
        String reason = in.readString();
        String accountName = in.readString();
        String lastShardName = in.readString();
        boolean onAccountServer = in.readBoolean();
        boolean onShard = in.readBoolean();
        AccessLevel accessLevel = MsgFields.readEnumOrNull(in, AccessLevel.values());
        AccessLevel currentAccessLevel = MsgFields.readEnumOrNull(in, AccessLevel.values());
        details = new AccountDetailsEx(status, reason, accountName, lastShardName, onAccountServer, onShard,
                accessLevel, currentAccessLevel);
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        AccountDetailsEx d = details;
        if (d == null) {
            throw new SerializationException("no account details to send");
        }
        out.writeLong(requestorLegatId);
        MsgFields.writeEnum(out, d.getStatus());
        out.writeString(d.getReason());
        out.writeString(d.getAccountName());
        out.writeString(d.getLastShardName());
        out.writeBoolean(d.isOnAccountServer());
        out.writeBoolean(d.isOnShard());
        MsgFields.writeEnum(out, d.getAccessLevel());
        MsgFields.writeEnum(out, d.getCurrentAccessLevel());
    }
}
