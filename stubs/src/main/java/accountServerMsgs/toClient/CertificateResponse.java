// Stand-in for the maker's accountServerMsgs library: the server's answer to a certificate seed; null data when it has no certificate.
package accountServerMsgs.toClient;

import accountServerMsgs.AccountServerFactories;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CertificateResponse implements IdedCppSerializable, AccountServerFactories.ServerEvent {
    public static final short ID = 6;

    @Nullable
    private byte[] data;

    public CertificateResponse() {
    }

    public CertificateResponse(@Nullable byte[] data) {
        this.data = data;
    }

    public short getID() {
        return ID;
    }

    @Nullable
    public byte[] getData() {
        return data;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        data = in.readBytes();
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeBytes(data);
    }

    @Override
    @NotNull
    public String toString() {
        return "CertificateResponse(" + (data == null ? "no certificate" : data.length + " bytes") + ')';
    }
}
