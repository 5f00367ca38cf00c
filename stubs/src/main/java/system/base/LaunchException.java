// Stand-in for the maker's system library: a server could not be started.
package system.base;

import org.jetbrains.annotations.Nullable;

public class LaunchException extends RuntimeException {
    public LaunchException(@Nullable Throwable cause) {
        super(cause);
    }
}
