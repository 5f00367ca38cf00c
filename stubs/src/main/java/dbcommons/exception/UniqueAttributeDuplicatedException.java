// Stand-in for the maker's dbcommons library: a write would duplicate a unique value.
package dbcommons.exception;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UniqueAttributeDuplicatedException extends DatasetSavingException {
    public UniqueAttributeDuplicatedException(@NotNull final String message) {
        super(message);
    }

    public UniqueAttributeDuplicatedException(@NotNull final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
