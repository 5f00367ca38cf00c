// Stand-in for the maker's dbcommons library: a data set could not be written.
package dbcommons.exception;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatasetSavingException extends DatabaseException {
    public DatasetSavingException(@NotNull final String message) {
        super(message);
    }

    public DatasetSavingException(@NotNull final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
