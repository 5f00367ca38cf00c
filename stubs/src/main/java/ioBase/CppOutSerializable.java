// Stand-in for the maker's ioBase library: an object that writes its fields into a message.
package ioBase;

import org.jetbrains.annotations.NotNull;

public interface CppOutSerializable {
    void writeCpp(@NotNull SerializationDataOutput out) throws SerializationException;
}
