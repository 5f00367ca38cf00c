// Stand-in for the maker's tools library: a network setting could not be found out.
package tools.commons.net;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NetException extends IOException {
    public NetException(@NotNull String message) {
        super(message);
    }

    public NetException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
