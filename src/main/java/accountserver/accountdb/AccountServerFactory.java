package accountserver.accountdb;

import asserts.Verify;

import dbcommons.exception.DBContextCreationException;
import dbcommons.exception.InvalidVersionException;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.configuration.Configuration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the database contexts. The implementation is named by {@code db[@factory]} and built through
 * its constructor taking the path of its settings file, {@code db[@config]}.
 */
public abstract class AccountServerFactory {
    /**
     * Returns null, after reporting why, when the configuration names no usable factory or the
     * factory cannot read its settings.
     */
    @Nullable
    public static AccountServerFactory createInstance(@NotNull final Configuration config) {
        // Both keys are needed: the class names the implementation and the path is the only
        // argument its constructor gets.
        final String className = config.getString("db[@factory]");
        final String settingsPath = config.getString("db[@config]");
        if (className == null || settingsPath == null) {
            Verify.fail("db[@factory] and db[@config] must both be configured");
            return null;
        }
        try {
            // The class must extend AccountServerFactory and have a public constructor taking one
            // String, or the second catch reports it.
            return Class.forName(className).asSubclass(AccountServerFactory.class)
                    .getConstructor(String.class).newInstance(settingsPath);
        } catch (InvocationTargetException e) {
            // An exception thrown by the constructor itself arrives wrapped, so its cause is what
            // gets reported.
            Verify.fail("can't create account server factory " + className, e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            Verify.fail("can't create account server factory " + className, e);
        }
        return null;
    }

    @NotNull
    public abstract DBContext createContext() throws InvalidVersionException, DBContextCreationException;

    /** A context whose writes all fail; for the reading side of the server. */
    @NotNull
    public abstract DBContext createReadOnlyContext() throws InvalidVersionException, DBContextCreationException;
}
