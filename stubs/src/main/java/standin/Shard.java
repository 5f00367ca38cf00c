// Stand-in for a shard front-end: registers on the approve port, sends one front-end message per command line, prints what it receives.
package standin;

import accountShardCommons.AccountAvatarNumberMsg;
import accountShardCommons.ApproveSessionReq;
import accountShardCommons.ChangeShardLock;
import accountShardCommons.ClientLostMsg;
import accountShardCommons.FrontEndInfo;
import accountShardCommons.ModifyAccountFlagsMsg;
import accountShardCommons.MsgFrontEndStats;
import accountShardCommons.UserNumberOnFrontEndMsg;
import accountShardCommons.access.RequestSetCurrentAccessLevel;
import accountShardCommons.idRequesting.RequestServerIDMsg;
import accountShardCommons.info.RequestGetAccountInfo;

import clientMsgsFactory.ClientMsgFactory;

import identity.Address;

import io.cppSerialization.SerializationInParams;
import io.cppSerialization.SerializationOutParams;
import io.cppSerialization.cppStreams.CppObjectInput;
import io.cppSerialization.cppStreams.CppObjectOutputBuff;

import ioBase.IdedCppSerializable;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.NetVersion;
import net.version.VersionCheckedMsg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import replicationAnnotations.AccessLevel;

import tools.reflection.objectsFactory.ObjectSerializatorImpl;

/** Frames are a big-endian int length and the payload; an empty frame is a ping. */
public class Shard implements Closeable {
    private static final int PING_PERIOD_MS = 20000;
    @NotNull
    private static final ClientMsgFactory<IdedCppSerializable, IdedCppSerializable> answers =
            new ClientMsgFactory<>(IdedCppSerializable.class, IdedCppSerializable.class);

    private final Socket socket;
    private final DataOutputStream out;
    private final DataInputStream in;
    /** Every message received, in order; a String when the connection ends. */
    @NotNull
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    /** Connects, checks the version (its answer is the first message received) and registers the shard. */
    public Shard(@NotNull String host, int approvePort, @NotNull String shardName, @NotNull String shardHost,
                 int shardPort, int maxUsers) throws IOException {
        socket = new Socket(host, approvePort);
        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());
        write(ByteBuffer.allocate(4).putInt(NetVersion.frontEndAccountServer()));
        VersionCheckedMsg checked = new VersionCheckedMsg();
        checked.readCpp(input(readFrame()));
        received.add(checked);
        daemon(this::readLoop);
        daemon(this::pingLoop);
        send(new FrontEndInfo(shardHost, shardPort, shardName, shardName, maxUsers, 0));
    }

    /** Sends the front-end message of one command line (see the usage). */
    public void command(@NotNull String line) throws IOException {
        String[] a = line.trim().split("\\s+");
        IdedCppSerializable msg;
        switch (a[0]) {
            case "approve": msg = new ApproveSessionReq(a[1], a[2]); break;
            case "lost": msg = new ClientLostMsg(a[1], a.length > 2 ? a[2] : null); break;
            case "avatars": msg = new AccountAvatarNumberMsg(a[1], Integer.parseInt(a[2])); break;
            case "flags":
                msg = new ModifyAccountFlagsMsg(a[1].equals("on") ? ModifyAccountFlagsMsg.ModificationType.TURNON :
                        ModifyAccountFlagsMsg.ModificationType.TURNOFF, a[2], Integer.parseInt(a[3]));
                break;
            case "users": msg = new UserNumberOnFrontEndMsg(Integer.parseInt(a[1])); break;
            case "stats":
                int[] ids = new int[a.length - 2];
                int[] counts = new int[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    String[] pair = a[i + 2].split(":");
                    ids[i] = Integer.parseInt(pair[0]);
                    counts[i] = Integer.parseInt(pair[1]);
                }
                msg = new MsgFrontEndStats(Integer.parseInt(a[1]), ids, counts);
                break;
            case "ids": msg = new RequestServerIDMsg(a[1], Integer.parseInt(a[2])); break;
            case "access": msg = new RequestSetCurrentAccessLevel(a[1], AccessLevel.valueOf(a[2])); break;
            case "info": msg = new RequestGetAccountInfo(0, a[1]); break;
            case "lock":
                Address address = null;
                if (a.length > 3) {
                    String[] parts = a[3].split(":");
                    address = new Address(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
                }
                msg = new ChangeShardLock(ChangeShardLock.LockLevel.valueOf(a[1]),
                        ChangeShardLock.LockStatus.valueOf(a[2]), address);
                break;
            default: throw new IllegalArgumentException("unknown command: " + line);
        }
        send(msg);
    }

    /** Sends one message as [short id][fields] in a frame. */
    public void send(@NotNull IdedCppSerializable msg) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        CppObjectOutputBuff data = new CppObjectOutputBuff(buffer, new SerializationOutParams(0));
        data.writeShort(msg.getID());
        msg.writeCpp(data);
        write(buffer);
    }

    /** The bytes before the buffer's position, as one frame. */
    private void write(@NotNull ByteBuffer frame) throws IOException {
        synchronized (out) {
            out.writeInt(frame.position());
            out.write(frame.array(), 0, frame.position());
            out.flush();
        }
    }

    private static void daemon(@NotNull Runnable body) {
        Thread thread = new Thread(body, "shard stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Nullable
    public Object next(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** One line: the message's own toString, else its class name and fields. */
    @NotNull
    public static String describe(@Nullable Object o) {
        if (o == null || o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Enum) {
            return String.valueOf(o);
        }
        if (o.getClass().isArray()) {
            StringJoiner items = new StringJoiner(", ", "[", "]");
            for (int i = 0; i < Array.getLength(o); i++) {
                items.add(describe(Array.get(o, i)));
            }
            return items.toString();
        }
        try {
            if (o.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return o.toString();
            }
            StringJoiner fields = new StringJoiner(", ", o.getClass().getSimpleName() + '{', "}");
            for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        fields.add(f.getName() + '=' + describe(f.get(o)));
                    }
                }
            }
            return fields.toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @NotNull
    private byte[] readFrame() throws IOException {
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return frame;
    }

    @NotNull
    private static CppObjectInput input(@NotNull byte[] frame) {
        return new CppObjectInput(ByteBuffer.wrap(frame), new SerializationInParams(ObjectSerializatorImpl.simpleInstance(), 0));
    }

    private void readLoop() {
        try {
            while (true) {
                byte[] frame = readFrame();
                if (frame.length > 0) {
                    received.add(answers.deserializeObj(input(frame)));
                }
            }
        } catch (IOException e) {
            received.add("closed: " + e);
        }
    }

    private void pingLoop() {
        try {
            while (!socket.isClosed()) {
                Thread.sleep(PING_PERIOD_MS);
                write(ByteBuffer.allocate(0));
            }
        } catch (IOException | InterruptedException e) {
            // the connection is gone; the reader reports it
        }
    }

    public static void main(@NotNull String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("usage: standin.Shard <host> <approvePort> <shardName> <shardHost> <shardPort> <maxUsers>");
            System.exit(2);
        }
        Shard shard = new Shard(args[0], Integer.parseInt(args[1]), args[2], args[3], Integer.parseInt(args[4]),
                Integer.parseInt(args[5]));
        daemon(() -> {
            try {
                while (true) {
                    System.out.println(describe(shard.received.take()));
                }
            } catch (InterruptedException e) {
                // exiting
            }
        });
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = lines.readLine()) != null; ) {
            if (!line.isBlank()) {
                try {
                    shard.command(line);
                } catch (RuntimeException e) {
                    System.err.println("bad command '" + line + "': " + e);
                }
            }
        }
        Thread.sleep(1000);
        shard.close();
    }
}
