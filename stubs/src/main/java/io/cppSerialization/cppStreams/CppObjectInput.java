// Stand-in for the maker's io library: reads one message (big-endian) out of a byte buffer.
package io.cppSerialization.cppStreams;

import io.cppSerialization.SerializationInParams;

import ioBase.CppInSerializable;
import ioBase.SerializationDataInput;
import ioBase.SerializationException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CppObjectInput implements SerializationDataInput {
    @NotNull
    private final ByteBuffer buffer;
    @NotNull
    private final SerializationInParams params;

    /** Reads the bytes from the buffer's position to its limit. */
    public CppObjectInput(@NotNull ByteBuffer buffer, @NotNull SerializationInParams params) {
        this.buffer = buffer.order(ByteOrder.BIG_ENDIAN);
        this.params = params;
    }

    @NotNull
    public SerializationInParams getParams() {
        return params;
    }

    @Override
    public boolean readBoolean() throws SerializationException {
        return readByte() != 0;
    }

    @Override
    public byte readByte() throws SerializationException {
        need(1);
        return buffer.get();
    }

    @Override
    public short readShort() throws SerializationException {
        need(2);
        return buffer.getShort();
    }

    @Override
    public int readInt() throws SerializationException {
        need(4);
        return buffer.getInt();
    }

    @Override
    public long readLong() throws SerializationException {
        need(8);
        return buffer.getLong();
    }

    @Nullable
    @Override
    public String readString() throws SerializationException {
        byte[] bytes = readBytes();
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Nullable
    @Override
    public byte[] readBytes() throws SerializationException {
        int length = readInt();
        if (length == -1) {
            return null;
        }
        if (length < 0) {
            throw new SerializationException("negative length " + length);
        }
        need(length);
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    @NotNull
    @Override
    public <T extends CppInSerializable> T readObject(@NotNull T value) throws SerializationException {
        value.readCpp(this);
        return value;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }

    @Override
    public void skipMsg() {
        buffer.position(buffer.limit());
    }

    private void need(int count) throws SerializationException {
        if (buffer.remaining() < count) {
            throw new SerializationException("message too short: " + count + " bytes needed, " +
                    buffer.remaining() + " left");
        }
    }
}
