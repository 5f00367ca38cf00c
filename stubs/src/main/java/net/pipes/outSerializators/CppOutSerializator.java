// Stand-in for the maker's net library: writes a message as its short id (when it has one), then its fields.
package net.pipes.outSerializators;

import ioBase.CppOutSerializable;
import ioBase.IdedCppSerializable;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import net.pipes.OutSerializator;

import org.jetbrains.annotations.NotNull;

public class CppOutSerializator implements OutSerializator<CppOutSerializable> {
    @Override
    public void serializeMsg(@NotNull CppOutSerializable msg, @NotNull SerializationDataOutput out)
            throws SerializationException {
        if (msg instanceof IdedCppSerializable) {
            out.writeShort(((IdedCppSerializable) msg).getID());
        }
        msg.writeCpp(out);
    }
}
