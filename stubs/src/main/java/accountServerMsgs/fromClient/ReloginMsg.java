// Stand-in for the maker's accountServerMsgs library: a login by relogin id, with the client's RSA public key and certificate seed, read bare.
package accountServerMsgs.fromClient;

import accountShardCommons.MsgFields;

import ioBase.CppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class ReloginMsg implements CppSerializable {
    @NotNull
    private String reloginId = "";
    @NotNull
    private byte[] modulus = new byte[0];
    @NotNull
    private byte[] exponent = new byte[0];
    @NotNull
    private byte[] certificateRequest = new byte[0];

    public ReloginMsg() {
    }

    public ReloginMsg(@NotNull String reloginId, @NotNull byte[] modulus, @NotNull byte[] exponent,
                      @NotNull byte[] certificateRequest) {
        this.reloginId = reloginId;
        this.modulus = modulus;
        this.exponent = exponent;
        this.certificateRequest = certificateRequest;
    }

    @NotNull
    public String getReloginId() {
        return reloginId;
    }

    @NotNull
    public byte[] getModulus() {
        return modulus;
    }

    @NotNull
    public byte[] getExponent() {
        return exponent;
    }

    /** The certificate seed. */
    @NotNull
    public byte[] getCertificateRequest() {
        return certificateRequest;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        reloginId = MsgFields.readString(in);
        modulus = MsgFields.readBytes(in);
        exponent = MsgFields.readBytes(in);
        certificateRequest = MsgFields.readBytes(in);
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeString(reloginId);
        out.writeBytes(modulus);
        out.writeBytes(exponent);
        out.writeBytes(certificateRequest);
    }

    @Override
    @NotNull
    public String toString() {
        return "ReloginMsg(" + reloginId + ')';
    }
}
