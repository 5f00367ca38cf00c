// Stand-in for the maker's accountServerMsgs library: an RSA public key, as the big-endian bytes of its modulus and exponent.
package accountServerMsgs;

import accountShardCommons.MsgFields;

import ioBase.CppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class RSAPublicKeyMsg implements CppSerializable {
    @NotNull
    private byte[] modulus = new byte[0];
    @NotNull
    private byte[] exponent = new byte[0];

    public RSAPublicKeyMsg() {
    }

    public RSAPublicKeyMsg(@NotNull byte[] modulus, @NotNull byte[] exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    @NotNull
    public byte[] getModulus() {
        return modulus;
    }

    @NotNull
    public byte[] getExponent() {
        return exponent;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        modulus = MsgFields.readBytes(in);
        exponent = MsgFields.readBytes(in);
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeBytes(modulus);
        out.writeBytes(exponent);
    }

    @Override
    @NotNull
    public String toString() {
        return "RSAPublicKeyMsg(" + modulus.length + "-byte modulus, " + exponent.length + "-byte exponent)";
    }
}
