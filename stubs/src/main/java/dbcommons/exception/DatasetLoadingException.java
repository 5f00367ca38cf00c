// Stand-in for the maker's dbcommons library: a data set could not be read.
package dbcommons.exception;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatasetLoadingException extends DatabaseException {
    public DatasetLoadingException(@NotNull final String message) {
        super(message);
    }

    public DatasetLoadingException(@NotNull final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
