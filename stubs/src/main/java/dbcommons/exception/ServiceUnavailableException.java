// Stand-in for the maker's dbcommons library: the database cannot be reached.
package dbcommons.exception;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceUnavailableException extends DatabaseException {
    public ServiceUnavailableException(@NotNull final String message) {
        super(message);
    }

    public ServiceUnavailableException(@NotNull final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
