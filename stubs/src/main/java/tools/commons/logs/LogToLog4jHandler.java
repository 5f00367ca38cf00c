// Stand-in for the maker's tools library: forwards java.util.logging records to log4j.
package tools.commons.logs;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class LogToLog4jHandler extends Handler {
    @NotNull private static final Formatter formatter = new SimpleFormatter();

    /**
     * Replaces the handlers of the java.util.logging root logger by one that passes records at or
     * above the level to log4j.
     */
    public static void setup(@NotNull Level level) {
        final java.util.logging.Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        final LogToLog4jHandler handler = new LogToLog4jHandler();
        handler.setLevel(level);
        root.addHandler(handler);
        root.setLevel(level);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        final String name = record.getLoggerName();
        final Logger logger = name != null ? Logger.getLogger(name) : Logger.getRootLogger();
        logger.log(toLog4j(record.getLevel()), formatter.formatMessage(record), record.getThrown());
    }

    @NotNull
    private static org.apache.log4j.Level toLog4j(@NotNull Level level) {
        final int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return org.apache.log4j.Level.ERROR;
        }
        if (value >= Level.WARNING.intValue()) {
            return org.apache.log4j.Level.WARN;
        }
        if (value >= Level.INFO.intValue()) {
            return org.apache.log4j.Level.INFO;
        }
        if (value >= Level.FINE.intValue()) {
            return org.apache.log4j.Level.DEBUG;
        }
        return org.apache.log4j.Level.TRACE;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
