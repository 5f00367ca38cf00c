// Stand-in for the maker's net library: receives the messages of a connection, one frame a call.
package net.interfaces;

import ioBase.SerializationDataInput;

import org.jetbrains.annotations.NotNull;

public interface InputPipe {
    /** One received message; {@code in} holds exactly its bytes. */
    void receiveData(@NotNull SerializationDataInput in);

    /** Called by {@link Connection#attachInputPipe} once this pipe receives the connection's input. */
    default void attached() {
    }
}
