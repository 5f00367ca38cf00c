// Stand-in for the maker's net library: one accepted TCP connection.
package net.interfaces;

import java.io.IOException;
import java.net.Socket;

import net.connectConfig.ConnectParams;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tools.concurrent.ThreadSafe;

@ThreadSafe
public interface Connection {
    /** Unique among the connections of the running net engine. */
    int getID();

    @Nullable
    Socket socket();

    @NotNull
    String getRemoteIP();

    @NotNull
    String getName();

    void setName(@NotNull String name);

    @NotNull
    ConnectParams getParams();

    /** Closes the socket; the first call tells the listener and the close callback, later ones do nothing. */
    void close(@NotNull String reason, @Nullable Exception e);

    boolean isClosed();

    /** The next received frame goes to {@code pipe}; then {@link InputPipe#attached()} is called. */
    void attachInputPipe(@NotNull InputPipe pipe);

    @Nullable
    InputPipe getInputPipe();

    void attachOutputPipe(@NotNull QueueOutPipe<?> pipe);

    /** Run once when the connection closes; null removes it. */
    void attachCloseCallback(@Nullable Runnable callback);

    /** Writes whole frames; concurrent calls never interleave. */
    void send(@NotNull byte[] frames, int length) throws IOException;

    /** Closes the connection with {@code reason} after {@code ms}; replaces the previous timeout, -1 for none. */
    void setTimeout(int ms, @NotNull String reason, @Nullable Exception e);

    /** Runs {@code callback} after {@code ms}; replaces the previous timeout, -1 for none. */
    void setTimeoutWithCallback(int ms, @NotNull Runnable callback);

    /** Suspends the current timeout. */
    void cancelTimeout();

    /** Arms again, from now, the timeout set last. */
    void restoreTimeout();
}
