// Stand-in for the maker's accountShardCommons library: a front-end asks to approve a client's session.
package accountShardCommons;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class ApproveSessionReq extends AccountFrontEndMsg {
    private static final short ID = 100;

    @NotNull
    private String sessionId = "";
    @NotNull
    private String clientIp = "";

    public ApproveSessionReq() {
    }

    public ApproveSessionReq(@NotNull String sessionId, @NotNull String clientIp) {
        this.sessionId = sessionId;
        this.clientIp = clientIp;
    }

    @NotNull
    public String getSessionId() {
        return sessionId;
    }

    @NotNull
    public String getClientIp() {
        return clientIp;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        sessionId = MsgFields.readString(in);
        clientIp = MsgFields.readString(in);
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(sessionId);
        out.writeString(clientIp);
    }
}
