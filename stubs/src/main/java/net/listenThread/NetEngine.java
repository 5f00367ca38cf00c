// Stand-in for the maker's net library: TCP servers whose connections carry length-framed messages.
package net.listenThread;

import asserts.Verify;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.connectConfig.ConnectParams;
import net.connection.TimeoutsHolder;
import net.interfaces.NetListener;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tools.concurrent.ThreadSafe;

/**
 * Each server has an accept thread, each connection a reader thread, and one timer thread runs
 * the connections' timeouts. A frame is a big-endian int length and that many payload bytes.
 */
@ThreadSafe
public final class NetEngine {
    @NotNull
    private static final Logger log = Logger.getLogger(NetEngine.class);
    private static final int TIMER_TICK_MS = 20;
    @Nullable
    private static NetEngine instance;

    @NotNull
    private final Thread.UncaughtExceptionHandler handler;
    @NotNull
    private final TimeoutsHolder timeouts = new TimeoutsHolder();
    @NotNull
    private final List<Server> servers = new CopyOnWriteArrayList<>();
    @NotNull
    private final Set<SocketConnection> connections = ConcurrentHashMap.newKeySet();
    @NotNull
    private final Thread timer;
    private volatile boolean stopped = false;

    private NetEngine(@NotNull Thread.UncaughtExceptionHandler handler) {
        this.handler = handler;
        this.timer = daemon("net timeouts", this::runTimer);
        timer.start();
    }

    /**
     * Starts the engine; exceptions escaping pipes, listeners and timeouts go to {@code handler}.
     * Fails while an engine runs: shutDown first.
     */
    public static synchronized void create(@NotNull Thread.UncaughtExceptionHandler handler) throws IOException {
        if (instance != null) {
            throw new IOException("net engine already created");
        }
        instance = new NetEngine(handler);
    }

    public static void createServerOnPort(@NotNull String name, @NotNull NetListener listener,
                                          @NotNull ConnectParams params) throws IOException {
        NetEngine engine = running();
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(params.getHostPort().getHost()),
                params.getHostPort().getPort()));
        Server server = engine.new Server(name, listener, params, serverSocket);
        engine.servers.add(server);
        server.acceptThread.start();
        log.info(name + " listens on " + serverSocket.getLocalSocketAddress());
    }

    /** Closes the servers and their connections and stops the timer. */
    public static void shutDown() {
        NetEngine engine;
        synchronized (NetEngine.class) {
            engine = instance;
            instance = null;
        }
        if (engine == null) {
            return;
        }
        engine.stopped = true;
        engine.timer.interrupt();
        for (Server server : engine.servers) {
            server.close();
        }
        for (SocketConnection connection : engine.connections) {
            connection.close("net engine shut down", null);
        }
    }

    @NotNull
    public static String getNetInfo() throws IOException {
        NetEngine engine = running();
        StringBuilder info = new StringBuilder();
        for (Server server : engine.servers) {
            info.append(server.name).append(" on ").append(server.serverSocket.getLocalSocketAddress()).append('\n');
            for (SocketConnection connection : engine.connections) {
                if (connection.getParams() == server.params) {
                    info.append("  ").append(connection.describe()).append('\n');
                }
            }
        }
        info.append(engine.connections.size()).append(" connections, ").append(engine.timeouts.size())
                .append(" pending timeouts\n");
        return info.toString();
    }

    @NotNull
    TimeoutsHolder getTimeouts() {
        return timeouts;
    }

    void removeConnection(@NotNull SocketConnection connection) {
        connections.remove(connection);
    }

    void unhandled(@NotNull Throwable e) {
        handler.uncaughtException(Thread.currentThread(), e);
    }

    @NotNull
    private static synchronized NetEngine running() throws IOException {
        if (instance == null) {
            throw new IOException("net engine is not running");
        }
        return instance;
    }

    @NotNull
    private static Thread daemon(@NotNull String name, @NotNull Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }

    private void runTimer() {
        while (!stopped) {
            try {
                timeouts.tick();
            } catch (RuntimeException | Error e) {
                unhandled(e);
            }
            try {
                Thread.sleep(TIMER_TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private final class Server {
        @NotNull
        private final String name;
        @NotNull
        private final NetListener listener;
        @NotNull
        private final ConnectParams params;
        @NotNull
        private final ServerSocket serverSocket;
        @NotNull
        private final Thread acceptThread;

        private Server(@NotNull String name, @NotNull NetListener listener, @NotNull ConnectParams params,
                       @NotNull ServerSocket serverSocket) {
            this.name = name;
            this.listener = listener;
            this.params = params;
            this.serverSocket = serverSocket;
            this.acceptThread = daemon(name + " accept", this::acceptLoop);
        }

        private void acceptLoop() {
            while (!stopped) {
                Socket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    if (!stopped && !serverSocket.isClosed()) {
                        Verify.fail(name + ": accept failed", e);
                        continue;
                    }
                    return;
                }
                if (stopped) {
                    closeQuietly(socket);
                    return;
                }
                try {
                    SocketConnection connection = new SocketConnection(socket, params, listener, NetEngine.this);
                    connections.add(connection);
                    daemon(name + " " + connection.getID(), connection::readLoop).start();
                } catch (IOException e) {
                    Verify.warning(name + ": can't set up the connection from " + socket.getRemoteSocketAddress(), e);
                    closeQuietly(socket);
                }
            }
        }

        private void closeQuietly(@NotNull Socket socket) {
            try {
                socket.close();
            } catch (IOException closeError) {
                log.warn("error while closing " + socket, closeError);
            }
        }

        /** Returns once the accept thread has ended, so the port takes no more connections. */
        private void close() {
            try {
                serverSocket.close();
            } catch (IOException e) {
                log.warn("error while closing " + name, e);
            }
            try {
                acceptThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
