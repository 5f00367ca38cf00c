// Stand-in for the maker's ioBase library: big-endian reader of one received message.
package ioBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SerializationDataInput {
    boolean readBoolean() throws SerializationException;

    byte readByte() throws SerializationException;

    short readShort() throws SerializationException;

    int readInt() throws SerializationException;

    long readLong() throws SerializationException;

    @Nullable
    String readString() throws SerializationException;

    @Nullable
    byte[] readBytes() throws SerializationException;

    /** Reads the fields of {@code value} and returns it. */
    @NotNull
    <T extends CppInSerializable> T readObject(@NotNull T value) throws SerializationException;

    /** Bytes of the current message not read yet. */
    int available();

    /** Skips the rest of the current message. */
    void skipMsg() throws SerializationException;
}
