// Stand-in for the maker's ioBase library: big-endian writer of one message.
package ioBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SerializationDataOutput {
    void writeBoolean(boolean value) throws SerializationException;

    void writeByte(int value) throws SerializationException;

    void writeShort(int value) throws SerializationException;

    void writeInt(int value) throws SerializationException;

    void writeLong(long value) throws SerializationException;

    /** UTF-8 bytes behind an int length; null is written as length -1. */
    void writeString(@Nullable String value) throws SerializationException;

    /** Bytes behind an int length; null is written as length -1. */
    void writeBytes(@Nullable byte[] value) throws SerializationException;

    void writeObject(@NotNull CppOutSerializable value) throws SerializationException;
}
