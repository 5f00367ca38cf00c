// Stand-in for the maker's system library: flushes the log appenders that buffer their output.
package system.base;

import java.io.Flushable;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

public final class LogFileAppender {
    private LogFileAppender() {
    }

    public static void flushAppenders() {
        Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();
            if (appender instanceof Flushable) {
                try {
                    ((Flushable) appender).flush();
                } catch (IOException e) {
                    System.err.println("can't flush log appender " + appender.getName() + ": " + e);
                }
            }
        }
    }
}
