// Stand-in for the maker's accountShardCommons library: the account server confirms a shard lock change.
package accountShardCommons;

import identity.Address;

import ioBase.IdedCppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class LockChangedResponse implements IdedCppSerializable {
    private static final short ID = 122;

    @NotNull
    private Address responseeAddress = new Address();

    public LockChangedResponse() {
    }

    public LockChangedResponse(@NotNull Address responseeAddress) {
        this.responseeAddress = responseeAddress;
    }

    @NotNull
    public Address getResponseeAddress() {
        return responseeAddress;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        responseeAddress = in.readObject(new Address());
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeObject(responseeAddress);
    }
}
