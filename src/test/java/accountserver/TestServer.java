/*
 * Keeps one account server per JVM in static fields that only synchronized methods change. start
 * boots the server lazily through restart. restart writes temporary copies of the build and server
 * configurations with three free ports and any overrides, runs LauncherMain.launch on a daemon
 * thread, and polls the starter's private accountContext field until it is set. stop calls
 * shutdown and joins that thread. port and context call start first, so any helper boots the
 * server on demand, and port reads the same configuration object restart saved.
 */
package accountserver;

import accountserver.context.AccountServerContext;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import launch.main.LauncherMain;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.XMLConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the account server for the tests the way AccountServerMain does (LauncherMain and the
 * starter), once per test JVM, on free ports, against the database that sql/prepare.sh prepared.
 */
public final class TestServer {
    public static final String HOST = "127.0.0.1";

    private static AccountServerStarter starter;
    private static Thread launcher;
    /**
     * The server configuration last written by restart; port reads the chosen ports from it, and
     * each restart replaces it.
     */
    private static XMLConfiguration server;

    private TestServer() {
    }

    /** The running server, started with config/server.xml and config/build.xml on free ports. */
    @NotNull
    public static synchronized AccountServerStarter start() throws Exception {
        if (starter == null) {
            // Empty maps mean the configuration files are used as they are, apart from the free
            // ports.
            restart(Map.of(), Map.of());
        }
        return starter;
    }

    /** Stops the running server, if any, and starts one with these settings changed. */
    public static synchronized void restart(@NotNull Map<String, Object> serverProps,
                                            @NotNull Map<String, Object> buildProps) throws Exception {
        stop();
        XMLConfiguration build = new XMLConfiguration("config/build.xml");
        // Keys are XMLConfiguration property keys such as "api[@port]"; each value overwrites the
        // file's value.
        buildProps.forEach(build::setProperty);
        File buildFile = File.createTempFile("build", ".xml");
        buildFile.deleteOnExit();
        build.save(buildFile);
        server = new XMLConfiguration("config/server.xml");
        // Points the server configuration at the rewritten build file so the build overrides take
        // effect.
        server.setProperty("[@build]", buildFile.getPath());
        // freePort binds port 0, reads the port the system picked and closes the socket, so the
        // port is released again before the server binds it.
        server.setProperty("auth[@port]", freePort());
        server.setProperty("approve[@port]", freePort());
        server.setProperty("api[@port]", freePort());
        // Overrides are applied after the free ports, so a caller can replace a port;
        // ApiRoutesTest sets the api port to -1 this way.
        serverProps.forEach(server::setProperty);
        File serverFile = File.createTempFile("server", ".xml");
        serverFile.deleteOnExit();
        server.save(serverFile);

        final AccountServerStarter newStarter = new AccountServerStarter();
        launcher = new Thread(() -> {
            try {
                LauncherMain.launch(newStarter, new String[]{serverFile.getPath()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "launcher");
        // A daemon thread does not keep the JVM alive if a test run ends without calling stop.
        launcher.setDaemon(true);
        launcher.start();
        // Polls at most 300 times 100 ms, about 30 seconds, and stops early if the launcher thread
        // dies or the context appears.
        for (int i = 0; i < 300 && launcher.isAlive() && contextOf(newStarter) == null; i++) {
            Thread.sleep(100);
        }
        // Checked again after the loop, so both a timeout and a launcher that exited early end
        // here. starter stays null because stop already cleared it.
        if (contextOf(newStarter) == null) {
            throw new IllegalStateException("account server did not start");
        }
        // starter is set only after the context exists, so start never hands out a server that is
        // still booting.
        starter = newStarter;
    }

    /** Shuts the running server down as SIGTERM does and waits for its main loop to end. */
    public static synchronized void stop() throws InterruptedException {
        if (starter != null) {
            starter.shutdown();
            // Waits at most 10 seconds. starter is cleared either way, so the next start builds a
            // new server.
            launcher.join(10000);
            starter = null;
        }
    }

    @NotNull
    public static Thread launcher() {
        return launcher;
    }

    @NotNull
    public static AccountServerContext context() throws Exception {
        return contextOf(start());
    }

    public static int port(@NotNull String key) throws Exception {
        start();
        return server.getInt(key + "[@port]");
    }

    @NotNull
    public static String uniqueName(@NotNull String prefix) {
        // Appends System.nanoTime() so names made at different moments differ, which lets tests
        // add rows to a database that keeps data from earlier runs.
        return prefix + System.nanoTime();
    }

    /** Sends the JSON body (null for none) to the API route and returns the status and the JSON answer. */
    @NotNull
    public static HttpResponse<String> api(@NotNull String method, @NotNull String route, String body) throws Exception {
        // A null body sends no body at all, which ApiRoutesTest uses for GET requests.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + HOST + ':' + port("api") + route))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        // The returned response carries any status code; callers check 200, 400 or 405 themselves.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @NotNull
    public static JSONObject json(@NotNull HttpResponse<String> response) {
        return JSONObject.fromObject(response.body());
    }

    private static AccountServerContext contextOf(@NotNull AccountServerStarter starter) throws Exception {
        // Reads the starter's private field by reflection; it is null until the starter has built
        // its context.
        Field field = AccountServerStarter.class.getDeclaredField("accountContext");
        field.setAccessible(true);
        return (AccountServerContext) field.get(starter);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
