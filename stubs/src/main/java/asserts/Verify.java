// Stand-in for the maker's asserts library: reports broken expectations to the log and returns.
package asserts;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Verify {
    @NotNull
    private static final Logger log = Logger.getLogger(Verify.class);

    private Verify() {
    }

    public static void fail(@NotNull String message) {
        log.error(message);
    }

    public static void fail(@NotNull String message, @Nullable Throwable e) {
        log.error(message, e);
    }

    public static void fail(@NotNull Throwable e) {
        log.error(e.getMessage(), e);
    }

    public static void warning(@NotNull String message) {
        log.warn(message);
    }

    public static void warning(@NotNull String message, @Nullable Throwable e) {
        log.warn(message, e);
    }
}
