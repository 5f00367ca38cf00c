// Stand-in for the maker's net library: the answer to a version check (bare fields: boolean, int).
package net.version;

import ioBase.CppSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public class VersionCheckedMsg implements CppSerializable {
    private boolean goodVersion;
    private int version;

    public VersionCheckedMsg() {
    }

    public VersionCheckedMsg(boolean goodVersion, int version) {
        this.goodVersion = goodVersion;
        this.version = version;
    }

    public boolean isGoodVersion() {
        return goodVersion;
    }

    /** The version of the side that checked. */
    public int getVersion() {
        return version;
    }

    @Override
    public void readCpp(@NotNull SerializationDataInput in) throws SerializationException {
        goodVersion = in.readBoolean();
        version = in.readInt();
    }

    @Override
    public void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException {
        out.writeBoolean(goodVersion);
        out.writeInt(version);
    }

    @NotNull
    @Override
    public String toString() {
        return "VersionCheckedMsg{goodVersion=" + goodVersion + ", version=" + version + '}';
    }
}
