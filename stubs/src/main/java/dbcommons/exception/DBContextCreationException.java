// Stand-in for the maker's dbcommons library: a database context could not be opened.
package dbcommons.exception;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DBContextCreationException extends DatabaseException {
    public DBContextCreationException(@NotNull final String message) {
        super(message);
    }

    public DBContextCreationException(@NotNull final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
