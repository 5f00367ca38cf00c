// Stand-in for the maker's accountShardCommons library: a front-end closes or opens its shard's entry at one level.
package accountShardCommons;

import identity.Address;

import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeShardLock extends AccountFrontEndMsg {
    private static final short ID = 110;

    /** Who holds a lock; each level is its own bit, so the entry opens only when every level is unlocked. */
    public enum LockLevel {
        Shard, Admin, Maintenance;

        public int getFlag() {
            return 1 << ordinal();
        }
    }

    public enum LockStatus {
        Locked, Unlocked
    }

    @NotNull
    private LockLevel lockLevel = LockLevel.Shard;
    @NotNull
    private LockStatus lockStatus = LockStatus.Unlocked;
    @Nullable
    private Address responseeAddress = null;

    public ChangeShardLock() {
    }

    /** A null address asks for no confirmation. */
    public ChangeShardLock(@NotNull LockLevel lockLevel, @NotNull LockStatus lockStatus,
                           @Nullable Address responseeAddress) {
        this.lockLevel = lockLevel;
        this.lockStatus = lockStatus;
        this.responseeAddress = responseeAddress;
    }

    @NotNull
    public LockLevel getLockLevel() {
        return lockLevel;
    }

    @NotNull
    public LockStatus getLockStatus() {
        return lockStatus;
    }

    @Nullable
    public Address getResponseeAddress() {
        return responseeAddress;
    }

    @Override
    public short getID() {
        return ID;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        lockLevel = MsgFields.readEnum(in, LockLevel.values());
        lockStatus = MsgFields.readEnum(in, LockStatus.values());
        responseeAddress = in.readBoolean() ? in.readObject(new Address()) : null;
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        MsgFields.writeEnum(out, lockLevel);
        MsgFields.writeEnum(out, lockStatus);
        Address address = responseeAddress;
        out.writeBoolean(address != null);
        if (address != null) {
            out.writeObject(address);
        }
    }
}
