// Stand-in for the maker's net library: a connection over a blocking socket, read by its own thread.
package net.listenThread;

import io.cppSerialization.SerializationInParams;
import io.cppSerialization.cppStreams.CppObjectInput;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.connectConfig.ConnectParams;
import net.connection.TimeoutsHolder;
import net.interfaces.Connection;
import net.interfaces.InputPipe;
import net.interfaces.NetListener;
import net.interfaces.QueueOutPipe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SocketConnection implements Connection {
    @NotNull
    private static final Logger log = Logger.getLogger(SocketConnection.class);
    @NotNull
    private static final AtomicInteger lastId = new AtomicInteger();
    /** Frames above this size are taken for a broken stream. */
    private static final int MAX_FRAME = 16 << 20;
    private static final int SERIALIZATION_VERSION = 1;

    private final int id = lastId.incrementAndGet();
    @NotNull
    private final Socket socket;
    @NotNull
    private final OutputStream out;
    @NotNull
    private final ConnectParams params;
    @NotNull
    private final NetListener listener;
    @NotNull
    private final NetEngine engine;
    @NotNull
    private final AtomicBoolean closed = new AtomicBoolean(false);
    @NotNull
    private volatile String name;
    @Nullable
    private volatile InputPipe inputPipe;
    @Nullable
    private volatile QueueOutPipe<?> outputPipe;
    @Nullable
    private volatile Runnable closeCallback;

    @NotNull
    private final Object timeoutLock = new Object();
    private int timeoutMs = -1;
    @Nullable
    private Runnable timeoutAction;
    @Nullable
    private TimeoutsHolder.Timeout timeout;
    private int timeoutGeneration = 0;

    SocketConnection(@NotNull Socket socket, @NotNull ConnectParams params, @NotNull NetListener listener,
                     @NotNull NetEngine engine) throws IOException {
        this.socket = socket;
        this.params = params;
        this.listener = listener;
        this.engine = engine;
        this.name = "connection " + id + " from " + socket.getRemoteSocketAddress();
        socket.setTcpNoDelay(params.getLag().getWriteLag() <= 0);
        socket.setSendBufferSize(params.getBuffSize().getSize());
        socket.setReceiveBufferSize(params.getBuffSize().getSize());
        if (params.getPingTimeout() > 0) {
            socket.setSoTimeout(params.getPingTimeout());
        }
        this.out = socket.getOutputStream();
    }

    /** The reader thread's body: tells the listener, then hands each frame to the current input pipe. */
    void readLoop() {
        try {
            listener.newConnection(this);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream(),
                    params.getBuffSize().getSize()));
            while (!isClosed()) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    close("connection closed by peer", null);
                    return;
                }
                if (length < 0 || length > MAX_FRAME) {
                    close("bad frame length " + length, null);
                    return;
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                // An empty frame is a ping: it only proves the peer is alive.
                if (length == 0) {
                    continue;
                }
                InputPipe pipe = inputPipe;
                if (pipe == null) {
                    close("data received before an input pipe was attached", null);
                    return;
                }
                pipe.receiveData(new CppObjectInput(ByteBuffer.wrap(frame),
                        new SerializationInParams(params.getSerializator(), SERIALIZATION_VERSION)));
            }
        } catch (SocketTimeoutException e) {
            close("ping timeout expired (" + params.getPingTimeout() + " ms)", e);
        } catch (IOException e) {
            close(isClosed() ? "closed" : "read error: " + e.getMessage(), e);
        } catch (RuntimeException | Error e) {
            close("unhandled exception " + e, e instanceof Exception ? (Exception) e : null);
            engine.unhandled(e);
        }
    }

    @Override
    public int getID() {
        return id;
    }

    @NotNull
    @Override
    public Socket socket() {
        return socket;
    }

    @NotNull
    @Override
    public String getRemoteIP() {
        return socket.getInetAddress().getHostAddress();
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    @Override
    public ConnectParams getParams() {
        return params;
    }

    @Override
    public void close(@NotNull String reason, @Nullable Exception e) {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        log.info(this + " closed: " + reason);
        dropTimeout();
        try {
            socket.close();
        } catch (IOException closeError) {
            log.warn("error while closing " + this, closeError);
        }
        engine.removeConnection(this);
        Runnable callback = closeCallback;
        if (callback != null) {
            callback.run();
        }
        listener.connectionClosed(this, reason, e);
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void attachInputPipe(@NotNull InputPipe pipe) {
        inputPipe = pipe;
        pipe.attached();
    }

    @Nullable
    @Override
    public InputPipe getInputPipe() {
        return inputPipe;
    }

    @Override
    public void attachOutputPipe(@NotNull QueueOutPipe<?> pipe) {
        outputPipe = pipe;
    }

    @Override
    public void attachCloseCallback(@Nullable Runnable callback) {
        closeCallback = callback;
    }

    @Override
    public void send(@NotNull byte[] frames, int length) throws IOException {
        synchronized (out) {
            out.write(frames, 0, length);
            out.flush();
        }
    }

    @Override
    public void setTimeout(int ms, @NotNull final String reason, @Nullable final Exception e) {
        setTimeoutWithCallback(ms, () -> close(reason, e));
    }

    @Override
    public void setTimeoutWithCallback(int ms, @NotNull Runnable callback) {
        synchronized (timeoutLock) {
            timeoutMs = ms;
            timeoutAction = callback;
            arm();
        }
    }

    @Override
    public void cancelTimeout() {
        dropTimeout();
    }

    @Override
    public void restoreTimeout() {
        synchronized (timeoutLock) {
            arm();
        }
    }

    @NotNull
    @Override
    public String toString() {
        return name + " (#" + id + ')';
    }

    @NotNull
    String describe() {
        InputPipe pipe = inputPipe;
        QueueOutPipe<?> outPipe = outputPipe;
        return "#" + id + ' ' + name + ", remote " + socket.getRemoteSocketAddress() + ", input " +
                (pipe == null ? "none" : pipe.getClass().getName()) + ", queued out " +
                (outPipe == null ? "none" : String.valueOf(outPipe.getQueueSize()));
    }

    /** Drops the pending timeout; called under timeoutLock or on its own. */
    private void dropTimeout() {
        synchronized (timeoutLock) {
            timeoutGeneration++;
            if (timeout != null) {
                timeout.cancel();
                timeout = null;
            }
        }
    }

    private void arm() {
        dropTimeout();
        final Runnable action = timeoutAction;
        if (timeoutMs < 0 || action == null || isClosed()) {
            return;
        }
        final int generation = timeoutGeneration;
        timeout = engine.getTimeouts().createTimeout(timeoutMs, () -> {
            synchronized (timeoutLock) {
                if (generation != timeoutGeneration) {
                    return;
                }
                timeout = null;
            }
            action.run();
        });
    }
}
