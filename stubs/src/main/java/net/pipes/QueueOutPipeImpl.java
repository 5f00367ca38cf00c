// Stand-in for the maker's net library: an out pipe that frames its queued messages and writes them.
package net.pipes;

import io.cppSerialization.SerializationOutParams;
import io.cppSerialization.cppStreams.CppObjectOutputBuff;

import ioBase.SerializationException;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import net.interfaces.Connection;
import net.interfaces.QueueOutPipe;
import net.pipes.msgQueues.ThreadSafeMsgQueue;

import org.jetbrains.annotations.NotNull;

import tools.concurrent.ThreadSafe;

@ThreadSafe
public class QueueOutPipeImpl<T> implements QueueOutPipe<T> {
    private static final int INITIAL_BUFFER = 4096;
    private static final int MAX_BUFFER = 16 << 20;
    private static final int SERIALIZATION_VERSION = 1;

    /** What the pipe does when a message can't be written or the socket write fails. */
    public interface Handlers<T> {
        void serializationFailed(@NotNull Connection connection, @NotNull T msg, @NotNull SerializationException e);

        void sendFailed(@NotNull Connection connection, @NotNull IOException e);
    }

    @NotNull
    private final Connection connection;
    @NotNull
    private final OutSerializator<T> serializator;
    @NotNull
    private final ThreadSafeMsgQueue<T> queue;
    @NotNull
    private final Handlers<T> handlers;
    /** Guarded by this; grows when a flush does not fit. */
    @NotNull
    private ByteBuffer buffer = ByteBuffer.allocate(INITIAL_BUFFER);

    public QueueOutPipeImpl(@NotNull Connection connection, @NotNull OutSerializator<T> serializator,
                            @NotNull ThreadSafeMsgQueue<T> queue, @NotNull Handlers<T> handlers) {
        this.connection = connection;
        this.serializator = serializator;
        this.queue = queue;
        this.handlers = handlers;
    }

    @Override
    public void addMsgToQueue(@NotNull T msg) {
        queue.add(msg);
    }

    @Override
    public synchronized void flushAndSend() {
        buffer.clear();
        for (T msg = queue.poll(); msg != null; msg = queue.poll()) {
            if (connection.isClosed()) {
                continue;
            }
            try {
                writeFrame(msg);
            } catch (SerializationException e) {
                handlers.serializationFailed(connection, msg, e);
            }
        }
        if (buffer.position() == 0 || connection.isClosed()) {
            return;
        }
        try {
            connection.send(buffer.array(), buffer.position());
        } catch (IOException e) {
            handlers.sendFailed(connection, e);
        }
    }

    @Override
    public int getQueueSize() {
        return queue.size();
    }

    /** Appends the message's frame, growing the buffer until the message fits. */
    private void writeFrame(@NotNull T msg) throws SerializationException {
        while (true) {
            int start = buffer.position();
            try {
                if (buffer.remaining() < 4) {
                    throw new SerializationException("no room for the frame length", new BufferOverflowException());
                }
                buffer.position(start + 4);
                serializator.serializeMsg(msg, new CppObjectOutputBuff(buffer, new SerializationOutParams(SERIALIZATION_VERSION)));
                buffer.putInt(start, buffer.position() - start - 4);
                return;
            } catch (SerializationException e) {
                buffer.position(start);
                if (!(e.getCause() instanceof BufferOverflowException) || buffer.capacity() >= MAX_BUFFER) {
                    throw e;
                }
                ByteBuffer bigger = ByteBuffer.allocate(buffer.capacity() * 2);
                buffer.flip();
                bigger.put(buffer);
                buffer = bigger;
            }
        }
    }
}
