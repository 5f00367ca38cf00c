// Stand-in for the maker's dbcommons library: the database schema version is not the expected one.
package dbcommons.exception;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InvalidVersionException extends DatabaseException {
    public InvalidVersionException(@NotNull final String message) {
        super(message);
    }

    public InvalidVersionException(@NotNull final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
