// Stand-in for the maker's ioBase library: a message could not be read or written.
package ioBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SerializationException extends java.io.IOException {
    public SerializationException(@NotNull String message) {
        super(message);
    }

    public SerializationException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
