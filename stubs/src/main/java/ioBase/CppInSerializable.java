// Stand-in for the maker's ioBase library: an object that reads its fields from a message.
package ioBase;

import org.jetbrains.annotations.NotNull;

public interface CppInSerializable {
    void readCpp(@NotNull SerializationDataInput in) throws SerializationException;
}
