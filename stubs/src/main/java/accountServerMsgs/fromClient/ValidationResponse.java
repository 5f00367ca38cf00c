// Stand-in for the maker's accountServerMsgs library: the client's validation hash of the server's seed, read bare.
package accountServerMsgs.fromClient;

import accountShardCommons.MsgFields;

import ioBase.CppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class ValidationResponse implements CppSerializable {
    @NotNull
    private byte[] hashValue = new byte[0];

    public ValidationResponse() {
    }

    public ValidationResponse(@NotNull byte[] hashValue) {
        this.hashValue = hashValue;
    }

    @NotNull
    public byte[] getHashValue() {
        return hashValue;
    }

    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        hashValue = MsgFields.readBytes(in);
    }

    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeBytes(hashValue);
    }

    @Override
    @NotNull
    public String toString() {
        return "ValidationResponse(" + hashValue.length + "-byte hash)";
    }
}
