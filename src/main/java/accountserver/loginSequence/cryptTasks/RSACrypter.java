/*
 * Holds one login session's RSA state: the server key set, the key received from the client and a
 * per-thread random source. It performs every encrypt and decrypt step the tasks need. Incoming
 * data is decrypted with the server private key, or with the built-in server private key for the
 * client's key message. Outgoing data is encrypted with the client key and optionally wrapped
 * again with the built-in client public key. A new Cipher is prepared for each call, and occupy
 * and free form an atomic busy flag for claiming the crypter.
 */
package accountserver.loginSequence.cryptTasks;

import accountServerMsgs.RSAPublicKeyMsg;

import accountShardCommons.CryptoHelpers;

import basement.save.ServerSerializationFactory;

import io.cppSerialization.SerializationInParams;
import io.cppSerialization.SerializationOutParams;
import io.cppSerialization.cppStreams.CppObjectInput;
import io.cppSerialization.cppStreams.CppObjectOutputBuff;

import ioBase.CppInSerializable;
import ioBase.CppOutSerializable;
import ioBase.SerializationException;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.jetbrains.annotations.NotNull;

import tools.concurrent.ThreadSafe;
import tools.crypto.RSACryptException;
import tools.crypto.RSAKeySet;
import tools.crypto.exceptions.RSAInitException;
import tools.reflection.objectsFactory.ObjectSerializatorImpl;

public class RSACrypter {
    /**
     * Size of the buffer each outgoing message is serialized into before encryption; the
     * serialized message has to fit in it.
     */
    private static final int BUFFER_CAPACITY = 1024;
    @NotNull
    private final ThreadLocal<SecureRandom> rndGen;
    @NotNull
    private final RSAKeySet keySet;
    @NotNull
    private final KeyPair serverRSAKeyPair;
    /**
     * The constructor leaves this null; initPublicKey, initClientPubByServerPub or
     * decryptPublicKey has to run before any encryptWithRecievedKey call.
     */
    @NotNull
    private PublicKey clientGeneratedKey;
    @NotNull
    private final AtomicBoolean isBusy = new AtomicBoolean(false);

    public RSACrypter(@NotNull ThreadLocal<SecureRandom> rndGen,
                      @NotNull RSAKeySet keySet) {
        this.rndGen = rndGen;
        this.keySet = keySet;
        this.serverRSAKeyPair = keySet.getServerKeyPair();
    }

    @NotNull
    public byte[] decryptData(@NotNull byte[] encryptedData) throws RSACryptException, RSAInitException {
        // The Cipher is prepared per call, so no cipher state is shared between calls or threads.
        Cipher serverRSA = cipherByKey(Cipher.DECRYPT_MODE, serverRSAKeyPair.getPrivate(), rndGen.get());
        return CryptoHelpers.decryptRSA(serverRSA, encryptedData);
    }

    @NotNull
    public <T extends CppInSerializable> T decryptMsg(@NotNull byte[] ecnryptedData, @NotNull T msg)
            throws RSAInitException, RSACryptException, SerializationException {
        byte[] decrypted = decryptData(ecnryptedData);
        // The plaintext is parsed with the server serialization factory, using the same input
        // parameters that QuickLoginTask uses for its unencrypted message.
        CppObjectInput decryptedIn = new CppObjectInput(ByteBuffer.wrap(decrypted),
                new SerializationInParams(ServerSerializationFactory.instance(), 1));
        msg.readCpp(decryptedIn);
        return msg;
    }

    public void decryptPublicKey(@NotNull byte[] msg) throws RSAInitException, SerializationException,
            RSACryptException {
        // The client's key arrives sealed with the built-in server key rather than the session key
        // pair, and it is parsed with the simple serializer factory.
        Cipher serverBuiltInRSA = cipherByKey(Cipher.DECRYPT_MODE, keySet.getServerBuiltInPrivateKey(), rndGen.get());
        CppObjectInput in = new CppObjectInput(ByteBuffer.wrap(CryptoHelpers.decryptRSA(serverBuiltInRSA, msg)),
                new SerializationInParams(ObjectSerializatorImpl.simpleInstance(), 1));
        RSAPublicKeyMsg keyMsg = in.readObject(new RSAPublicKeyMsg());
        initPublicKey(keyMsg.getModulus(), keyMsg.getExponent());
    }

    @NotNull
    public byte[] encryptWithRecievedAndBuiltInKey(@NotNull CppOutSerializable msg) throws RSACryptException,
            SerializationException, RSAInitException {
        Cipher clientBuiltInRSA = cipherByKey(Cipher.ENCRYPT_MODE, keySet.getClientBuiltInPublicKey(), rndGen.get());
        // The message is first encrypted with the client's own key, and that ciphertext is then
        // encrypted again with the built-in client public key.
        return CryptoHelpers.encryptRSA(clientBuiltInRSA, encryptWithRecievedKey(msg));
    }

    @NotNull
    public byte[] encryptWithRecievedKey(@NotNull CppOutSerializable msg) throws RSACryptException,
            SerializationException, RSAInitException {
        ByteBuffer buff = ByteBuffer.allocate(BUFFER_CAPACITY);
        CppObjectOutputBuff out = new CppObjectOutputBuff(buff, new SerializationOutParams(1));
        msg.writeCpp(out);
        // Only the first position bytes of the backing array hold the message; a 40-byte message,
        // for example, passes length 40, and the remaining 984 bytes of the 1024-byte array are
        // ignored.
        return encryptWithRecievedKey(buff.array(), buff.position());
    }

    @NotNull
    public byte[] encryptWithRecievedKey(@NotNull byte[] data, int length) throws RSACryptException, RSAInitException {
        Cipher clientRSA = cipherByKey(Cipher.ENCRYPT_MODE, clientGeneratedKey, rndGen.get());
        return CryptoHelpers.encryptRSA(clientRSA, data, length);
    }

    @ThreadSafe
    public void free() {
        // Clears the flag only if it is set, so calling free on an idle crypter changes nothing.
        isBusy.compareAndSet(true, false);
    }

    @NotNull
    public RSAPublicKeyMsg getPublicKeyForClient() {
        RSAPublicKey pubKey = (RSAPublicKey) serverRSAKeyPair.getPublic();
        // toByteArray gives the two's-complement big-endian form, which carries a leading zero
        // byte when the top bit of a positive value is set.
        return new RSAPublicKeyMsg(pubKey.getModulus().toByteArray(), pubKey.getPublicExponent().toByteArray());
    }

    public void initClientPubByServerPub() {
        clientGeneratedKey = serverRSAKeyPair.getPublic();
    }

    public void initPublicKey(@NotNull byte[] modulus, @NotNull byte[] exponent) throws RSACryptException {
        clientGeneratedKey = CryptoHelpers.constructKey(modulus, exponent);
    }

    @ThreadSafe
    public boolean occupy() {
        return isBusy.compareAndSet(false, true);
    }

    @NotNull
    private Cipher cipherByKey(int mode, @NotNull Key key, @NotNull SecureRandom random)
            throws RSAInitException {
        Cipher cipher;
        try {
            // The three checked JCE exceptions are wrapped in RSAInitException, so callers handle
            // a single setup-failure type.
            cipher = CryptoHelpers.prepareCipher(mode, key, random);
        } catch (NoSuchAlgorithmException e) {
            throw new RSAInitException("No such algorithm", e);
        } catch (NoSuchPaddingException e) {
            throw new RSAInitException("No such padding", e);
        } catch (InvalidKeyException e) {
            throw new RSAInitException("Invalid key", e);
        }
        return cipher;
    }
}
