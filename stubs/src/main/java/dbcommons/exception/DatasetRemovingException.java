// Stand-in for the maker's dbcommons library: a data set could not be deleted.
package dbcommons.exception;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatasetRemovingException extends DatabaseException {
    public DatasetRemovingException(@NotNull final String message) {
        super(message);
    }

    public DatasetRemovingException(@NotNull final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
