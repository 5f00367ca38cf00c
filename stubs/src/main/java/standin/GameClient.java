// Stand-in for the game client: logs in to the account server (or relogs in by id), asks for the shard list and a shard, and prints every message it receives.
package standin;

import accountServerMsgs.AccountServerFactories;
import accountServerMsgs.RSAPublicKeyMsg;
import accountServerMsgs.fromClient.CertificateRequest;
import accountServerMsgs.fromClient.ChooseShardMsg;
import accountServerMsgs.fromClient.ExitGameMsg;
import accountServerMsgs.fromClient.LoginMsg;
import accountServerMsgs.fromClient.ReloginMsg;
import accountServerMsgs.fromClient.SolutionMsg;
import accountServerMsgs.fromClient.ValidationResponse;
import accountServerMsgs.toClient.CertificateResponse;
import accountServerMsgs.toClient.LoginResultMsg;
import accountServerMsgs.toClient.PositionInQueueMsg;
import accountServerMsgs.toClient.ProblemMsg;
import accountServerMsgs.toClient.RSAEncryptedMsg;
import accountServerMsgs.toClient.RSAEncryptedMsg.EncryptionMethod;
import accountServerMsgs.toClient.ValidationRequest;

import accountShardCommons.CryptoHelpers;
import accountShardCommons.LoginResult;

import io.cppSerialization.SerializationInParams;
import io.cppSerialization.SerializationOutParams;
import io.cppSerialization.cppStreams.CppObjectInput;
import io.cppSerialization.cppStreams.CppObjectOutputBuff;

import ioBase.CppInSerializable;
import ioBase.CppOutSerializable;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import net.NetVersion;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tools.crypto.ClientValidationHashImpl;
import tools.crypto.RSACryptException;
import tools.crypto.RSAUtils;
import tools.reflection.objectsFactory.ObjectSerializatorImpl;

/**
 * One connection; each public step is one part of the client's side, main composes them. main's
 * login version: property standin.loginVersion, else 1. Key files: property standin.keys, else keys.
 */
public class GameClient implements Closeable {
    private final String host;
    private final int port;
    private final int loginVersion;
    private final String keys = System.getProperty("standin.keys", "keys");
    private final SecureRandom random = new SecureRandom();
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    /** The client's own pair for this login. */
    private KeyPair ownKeys;
    private PublicKey sessionKey;

    public GameClient(@NotNull String host, int port, int loginVersion) {
        this.host = host;
        this.port = port;
        this.loginVersion = loginVersion;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: standin.GameClient <host> <authPort> <login> <password> [<shard>]\n" +
                    "       standin.GameClient <host> <authPort> --relogin <reloginId> [<shard>]");
            System.exit(2);
        }
        try (GameClient client = new GameClient(args[0], Integer.parseInt(args[1]), Integer.getInteger("standin.loginVersion", 1))) {
            LoginResultMsg result = client.loginSequence(args[2], args[3]);
            if (result == null || result.getResult() != LoginResult.LOGINSUCCESS) {
                System.exit(1);
            }
            client.chooseShard("");
            client.receive();
            if (args.length > 4) {
                client.chooseShard(args[4]);
                client.shardAnswer();
            }
        }
    }

    /** Up to the login result: a relogin when login is --relogin, else a full login. */
    @Nullable
    public LoginResultMsg loginSequence(@NotNull String login, @NotNull String password) throws Exception {
        connect();
        ProblemMsg problem;
        if (!handshake() || (problem = problem()) == null) {
            return null;
        }
        long[] factors = factorize(problem.getNumberToFactorize());
        solve(factors[0], factors[1]);
        LoginResultMsg refusal = validate(true);
        if (refusal != null || (refusal = queue()) != null) {
            return refusal;
        }
        if ("--relogin".equals(login)) {
            return relogin(password);
        }
        if (keyExchange()) {
            certificate();
        } else {
            print("no server key: the login goes out encrypted with the server's built-in key");
        }
        return login(login, password);
    }

    public void connect() throws IOException {
        socket = new Socket(host, port);
        socket.setSoTimeout(120000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Protocol version, then the digests of the two message lists; true when both are taken. */
    public boolean handshake() throws IOException {
        send(o -> o.writeInt(NetVersion.accountServer()));
        byte[] frame = frame();
        int version = frame == null ? -1 : input(frame).readInt();
        print("server version " + version);
        if (version != NetVersion.accountServer()) {
            return false;
        }
        send(o -> {
            o.writeInt(2);
            o.writeBytes(AccountServerFactories.getCmdInstance().getDigest());
            o.writeBytes(AccountServerFactories.getEventInstance().getDigest());
        });
        frame = frame();
        boolean match = frame != null && input(frame).readBoolean();
        print("message digests " + (match ? "match" : "differ"));
        return match;
    }

    @Nullable
    public ProblemMsg problem() throws IOException {
        return receive() instanceof ProblemMsg msg ? msg : null;
    }

    /** The smallest factor above 1 and its cofactor ({1, n} for a prime). */
    @NotNull
    public static long[] factorize(long n) {
        for (long p = 2; p * p <= n; p++) {
            if (n % p == 0) {
                return new long[]{p, n / p};
            }
        }
        return new long[]{1, n};
    }

    public void solve(long first, long second) throws IOException {
        send(new SolutionMsg(first, second));
    }

    /** Answers the validation request (a spoilt hash unless honest), or gives the refusal. */
    @Nullable
    public LoginResultMsg validate(boolean honest) throws Exception {
        Object msg = receive();
        if (!(msg instanceof ValidationRequest request)) {
            return refusal(msg);
        }
        byte[] hash = new ClientValidationHashImpl().getHash(request.getSeed());
        hash[0] ^= honest ? 0 : 1;
        send(new ValidationResponse(hash));
        return null;
    }

    /** Waits in the account queue until position 0 (null) or a refusal. */
    @Nullable
    public LoginResultMsg queue() throws IOException {
        Object msg;
        while ((msg = receive()) instanceof PositionInQueueMsg) {
            if (((PositionInQueueMsg) msg).getPosition() == 0) {
                return null;
            }
        }
        return refusal(msg);
    }

    /** Sends a fresh own key; true when the server's key for this login could be read back. */
    public boolean keyExchange() throws Exception {
        RSAPublicKey own = newOwnKeys();
        sendEncrypted(EncryptionMethod.SecretKey, serverBuiltInKey(),
                new RSAPublicKeyMsg(own.getModulus().toByteArray(), own.getPublicExponent().toByteArray()));
        if (!(receive() instanceof RSAEncryptedMsg msg)) {
            return false;
        }
        try {
            byte[] outer = CryptoHelpers.decryptRSA(cipher(Cipher.DECRYPT_MODE, RSAUtils.loadPrivateKey(
                    keys + "/rsa.client.modulus.bin", keys + "/rsa.client.prvExponent.bin")), msg.getData());
            RSAPublicKeyMsg key = input(CryptoHelpers.decryptRSA(cipher(Cipher.DECRYPT_MODE, ownKeys.getPrivate()), outer))
                    .readObject(new RSAPublicKeyMsg());
            sessionKey = CryptoHelpers.constructKey(key.getModulus(), key.getExponent());
            print("server key " + key);
            return true;
        } catch (RSACryptException e) {
            print("can't read the server key: " + e.getMessage());
            return false;
        }
    }

    /** Certificate request; true when the answer matches keys/certificate.bin. */
    public boolean certificate() throws Exception {
        byte[] seed = seed();
        sendEncrypted(EncryptionMethod.RandomKey, sessionKey, new CertificateRequest(seed));
        return checkCertificate(seed, receiveAs(new CertificateResponse()));
    }

    /** The login, encrypted with the server's key for this login (else its built-in one), and its result. */
    @Nullable
    public LoginResultMsg login(@NotNull String login, @NotNull String password) throws Exception {
        sendEncrypted(EncryptionMethod.RandomKey, sessionKey != null ? sessionKey : serverBuiltInKey(),
                new LoginMsg(login, password, loginVersion));
        return refusal(receiveAs(new LoginResultMsg()));
    }

    /** Relogin by id instead of key exchange, certificate and login. */
    @Nullable
    public LoginResultMsg relogin(@NotNull String reloginId) throws Exception {
        RSAPublicKey own = newOwnKeys();
        byte[] seed = seed();
        ReloginMsg msg = new ReloginMsg(reloginId, own.getModulus().toByteArray(), own.getPublicExponent().toByteArray(), seed);
        send(new RSAEncryptedMsg(EncryptionMethod.NotEncrypted, bytes(msg)));
        Object first = receiveAs(new CertificateResponse());
        if (!(first instanceof CertificateResponse)) {
            return refusal(first);
        }
        checkCertificate(seed, first);
        return refusal(receiveAs(new LoginResultMsg()));
    }

    /** Sends bare RSAEncryptedMsg(method, msg encrypted with key); plain msg bytes when key is null. */
    public void sendEncrypted(@NotNull EncryptionMethod method, @Nullable Key key, @NotNull CppOutSerializable msg)
            throws Exception {
        byte[] data = bytes(msg);
        send(new RSAEncryptedMsg(method, key == null ? data : CryptoHelpers.encryptRSA(cipher(Cipher.ENCRYPT_MODE, key), data)));
    }

    /** An empty name asks for the shard list. */
    public void chooseShard(@NotNull String shardName) throws IOException {
        ChooseShardMsg msg = new ChooseShardMsg(shardName);
        send(o -> {
            o.writeShort(msg.getID());
            msg.writeCpp(o);
        });
    }

    /** The first message after the shard queue positions. */
    @Nullable
    public Object shardAnswer() throws IOException {
        Object msg;
        do {
            msg = receive();
        } while (msg instanceof PositionInQueueMsg);
        return msg;
    }

    public void exit() throws IOException {
        send(o -> o.writeShort(ExitGameMsg.ID));
    }

    /** The next message, printed; null once the server has closed the connection. */
    @Nullable
    public Object receive() throws IOException {
        byte[] frame = frame();
        Object msg = frame == null ? null : AccountServerFactories.getEventInstance().deserializeObj(input(frame));
        print(msg == null ? "connection closed" : msg);
        return msg;
    }

    /** The next message; one encrypted with the own key is decrypted into decrypted. */
    @Nullable
    public Object receiveAs(@NotNull CppInSerializable decrypted) throws Exception {
        Object msg = receive();
        if (msg instanceof RSAEncryptedMsg encrypted && encrypted.getEncryptionMethod() == EncryptionMethod.RandomKey
                && ownKeys != null) {
            msg = input(CryptoHelpers.decryptRSA(cipher(Cipher.DECRYPT_MODE, ownKeys.getPrivate()), encrypted.getData()))
                    .readObject(decrypted);
            print("  decrypted: " + msg);
        }
        return msg;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    private boolean checkCertificate(@NotNull byte[] seed, @Nullable Object answer) throws Exception {
        if (!(answer instanceof CertificateResponse response)) {
            return false;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(seed);
        digest.update(Files.readAllBytes(Paths.get(keys, "certificate.bin")));
        boolean match = Arrays.equals(digest.digest(), response.getData());
        print("certificate response " + (match ? "matches" : "does not match") + " the certificate");
        return match;
    }

    private static LoginResultMsg refusal(@Nullable Object msg) {
        return msg instanceof LoginResultMsg result ? result : null;
    }

    private RSAPublicKey newOwnKeys() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024, random);
        ownKeys = generator.generateKeyPair();
        return (RSAPublicKey) ownKeys.getPublic();
    }

    private PublicKey serverBuiltInKey() throws Exception {
        return RSAUtils.loadPublicKey(keys + "/rsa.server.modulus.bin", keys + "/rsa.server.pubExponent.bin");
    }

    private byte[] seed() {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        return seed;
    }

    private Cipher cipher(int mode, @NotNull Key key) throws GeneralSecurityException {
        return CryptoHelpers.prepareCipher(mode, key, random);
    }

    private static CppObjectInput input(@NotNull byte[] data) {
        return new CppObjectInput(ByteBuffer.wrap(data), new SerializationInParams(ObjectSerializatorImpl.simpleInstance(), 1));
    }

    private static byte[] bytes(@NotNull CppOutSerializable msg) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        msg.writeCpp(new CppObjectOutputBuff(buffer, new SerializationOutParams(1)));
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private void send(@NotNull CppOutSerializable msg) throws IOException {
        byte[] data = bytes(msg);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /** The next non-empty frame; null when the connection is closed. */
    private byte[] frame() throws IOException {
        try {
            int length;
            do {
                length = in.readInt();
            } while (length == 0);
            byte[] frame = new byte[length];
            in.readFully(frame);
            return frame;
        } catch (EOFException | SocketException e) {
            return null;
        }
    }

    private static void print(@NotNull Object line) {
        System.out.println(line);
    }
}
