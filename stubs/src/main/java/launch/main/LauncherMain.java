// Stand-in for the maker's launch library: loads the server config, starts the server and runs its tick loop.
package launch.main;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import launch.ApplicationStarter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import tools.commons.cfgLoad.ServerBaseConfig;

public final class LauncherMain {
    @NotNull
    private static final Logger log = Logger.getLogger(LauncherMain.class);

    private LauncherMain() {
    }

    /** args[0] is the server config file. Returns when the starter is no longer alive. */
    public static void launch(@NotNull final ApplicationStarter starter, @NotNull String[] args) throws IOException {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        if (args.length < 1) {
            throw new IOException("usage: <server config file>");
        }
        ServerBaseConfig cfg = ServerBaseConfig.load(args[0]);
        final CountDownLatch loopEnded = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                starter.shutdown();
                try {
                    loopEnded.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "shutdown"));
        try {
            starter.start(args[0], cfg);
            while (starter.isAlive()) {
                Thread.sleep(starter.tick());
            }
        } catch (InterruptedException e) {
            log.warn("main loop interrupted", e);
        } finally {
            starter.shutdown();
            loopEnded.countDown();
        }
    }
}
