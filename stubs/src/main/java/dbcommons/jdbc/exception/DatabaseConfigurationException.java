// Stand-in for the maker's dbcommons library: the JDBC settings are missing or unreadable.
package dbcommons.jdbc.exception;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseConfigurationException extends Exception {
    public DatabaseConfigurationException(@NotNull final String message) {
        super(message);
    }

    public DatabaseConfigurationException(@NotNull final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
