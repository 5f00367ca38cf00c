// Stand-in for the maker's io library: writes one message (big-endian) into a byte buffer.
package io.cppSerialization.cppStreams;

import io.cppSerialization.SerializationOutParams;

import ioBase.CppOutSerializable;
import ioBase.SerializationDataOutput;
import ioBase.SerializationException;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes from the buffer's position on, so the position tells how much was written. A write past
 * the capacity throws a SerializationException whose cause is a BufferOverflowException.
 */
public class CppObjectOutputBuff implements SerializationDataOutput {
    @NotNull
    private final ByteBuffer buffer;
    @NotNull
    private final SerializationOutParams params;

    public CppObjectOutputBuff(@NotNull ByteBuffer buffer, @NotNull SerializationOutParams params) {
        this.buffer = buffer.order(ByteOrder.BIG_ENDIAN);
        this.params = params;
    }

    @NotNull
    public SerializationOutParams getParams() {
        return params;
    }

    @Override
    public void writeBoolean(boolean value) throws SerializationException {
        writeByte(value ? 1 : 0);
    }

    @Override
    public void writeByte(int value) throws SerializationException {
        room(1);
        buffer.put((byte) value);
    }

    @Override
    public void writeShort(int value) throws SerializationException {
        room(2);
        buffer.putShort((short) value);
    }

    @Override
    public void writeInt(int value) throws SerializationException {
        room(4);
        buffer.putInt(value);
    }

    @Override
    public void writeLong(long value) throws SerializationException {
        room(8);
        buffer.putLong(value);
    }

    @Override
    public void writeString(@Nullable String value) throws SerializationException {
        writeBytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void writeBytes(@Nullable byte[] value) throws SerializationException {
        if (value == null) {
            writeInt(-1);
            return;
        }
        room(4 + value.length);
        buffer.putInt(value.length);
        buffer.put(value);
    }

    @Override
    public void writeObject(@NotNull CppOutSerializable value) throws SerializationException {
        value.writeCpp(this);
    }

    private void room(int count) throws SerializationException {
        if (buffer.remaining() < count) {
            throw new SerializationException("message does not fit in " + buffer.capacity() + " bytes",
                    new BufferOverflowException());
        }
    }
}
