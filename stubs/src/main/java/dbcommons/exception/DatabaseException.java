// Stand-in for the maker's dbcommons library: the base of the checked database errors.
package dbcommons.exception;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseException extends Exception {
    public DatabaseException(@NotNull final String message) {
        super(message);
    }

    public DatabaseException(@NotNull final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
