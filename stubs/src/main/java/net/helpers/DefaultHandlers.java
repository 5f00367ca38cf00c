// Stand-in for the maker's net library: an out pipe's usual reaction to failures: report and close.
package net.helpers;

import asserts.Verify;

import ioBase.SerializationException;

import java.io.IOException;

import net.interfaces.Connection;
import net.pipes.QueueOutPipeImpl;

import org.jetbrains.annotations.NotNull;

public class DefaultHandlers<T> implements QueueOutPipeImpl.Handlers<T> {
    @NotNull
    public static <T> DefaultHandlers<T> create() {
        return new DefaultHandlers<>();
    }

    @Override
    public void serializationFailed(@NotNull Connection connection, @NotNull T msg, @NotNull SerializationException e) {
        Verify.fail("can't serialize " + msg + " for " + connection, e);
        connection.close("serialization error: " + e.getMessage(), e);
    }

    @Override
    public void sendFailed(@NotNull Connection connection, @NotNull IOException e) {
        connection.close("send error: " + e.getMessage(), e);
    }
}
