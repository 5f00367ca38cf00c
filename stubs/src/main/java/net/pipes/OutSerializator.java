// Stand-in for the maker's net library: writes an outgoing message into its frame.
package net.pipes;

import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import org.jetbrains.annotations.NotNull;

public interface OutSerializator<T> {
    void serializeMsg(@NotNull T msg, @NotNull SerializationDataOutput out) throws SerializationException;
}
