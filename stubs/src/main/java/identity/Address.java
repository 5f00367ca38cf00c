// Stand-in for the maker's identity library: where an object lives in a shard cluster, as server id and object id.
package identity;

import ioBase.CppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Address implements CppSerializable {
    private int serverId;
    private long objectId;

    public Address() {
    }

    public Address(int serverId, long objectId) {
        this.serverId = serverId;
        this.objectId = objectId;
    }

    public int getServerId() {
        return serverId;
    }

    public long getObjectId() {
        return objectId;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        serverId = in.readInt();
        objectId = in.readLong();
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeInt(serverId);
        out.writeLong(objectId);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof Address && ((Address) o).serverId == serverId && ((Address) o).objectId == objectId;
    }

    @Override
    public int hashCode() {
        return 31 * serverId + Long.hashCode(objectId);
    }

    /** As {@code serverId:objectId}. */
    @Override
    @NotNull
    public String toString() {
        return serverId + ":" + objectId;
    }
}
