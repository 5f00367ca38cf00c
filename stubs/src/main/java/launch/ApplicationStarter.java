// Stand-in for the maker's launch library: the life cycle of a server that LauncherMain runs.
package launch;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import tools.commons.cfgLoad.ServerBaseConfig;

public abstract class ApplicationStarter {
    @NotNull
    private static final Logger log = Logger.getLogger(ApplicationStarter.class);
    @NotNull
    private final AtomicBoolean shutDown = new AtomicBoolean(false);

    public abstract void start(@NotNull String mapsFileName, @NotNull ServerBaseConfig cfg);

    public abstract boolean isAlive();

    /** One step of the main loop; returns how long to sleep before the next one, in ms. */
    public abstract long tick();

    protected abstract void shutdownSafe();

    /** Runs shutdownSafe once, whoever asks first. */
    public void shutdown() {
        if (shutDown.compareAndSet(false, true)) {
            log.info("shutting down");
            try {
                shutdownSafe();
            } catch (RuntimeException e) {
                log.error("error while shutting down", e);
            }
        }
    }
}
