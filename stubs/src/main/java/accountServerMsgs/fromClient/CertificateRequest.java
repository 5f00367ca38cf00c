// Stand-in for the maker's accountServerMsgs library: the client's certificate challenge seed, read bare after RSA decryption.
package accountServerMsgs.fromClient;

import accountShardCommons.MsgFields;

import ioBase.CppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class CertificateRequest implements CppSerializable {
    @NotNull
    private byte[] seed = new byte[0];

    public CertificateRequest() {
    }

    public CertificateRequest(@NotNull byte[] seed) {
        this.seed = seed;
    }

    @NotNull
    public byte[] getSeed() {
        return seed;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        seed = MsgFields.readBytes(in);
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeBytes(seed);
    }

    @Override
    @NotNull
    public String toString() {
        return "CertificateRequest(" + seed.length + "-byte seed)";
    }
}
