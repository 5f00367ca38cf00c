/*
 * Receives the client's RSA public key, sealed with the server's built-in key, and stores it in
 * the crypter as the key for later replies. It answers with the server's own public key, encrypted
 * first with the newly received client key and then with the built-in client key. The result is
 * queued as a RandomAndSecretKey message and flushed at once.
 */
package accountserver.loginSequence.cryptTasks;

import accountServerMsgs.toClient.RSAEncryptedMsg;

import ioBase.CppOutSerializable;
import ioBase.SerializationException;

import net.interfaces.Connection;
import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;

import tools.crypto.RSACryptException;
import tools.crypto.exceptions.RSAInitException;

public class DecryptPublicKeyTask extends AbstractCryptTask {
    @NotNull
    private final byte[] dataToDecrypt;

    public DecryptPublicKeyTask(@NotNull byte[] dataToDecrypt,
                                @NotNull RSACrypter rsaCrypter,
                                @NotNull Connection connection,
                                @NotNull QueueOutPipe<CppOutSerializable> outPipe) {
        super(rsaCrypter, connection, outPipe);
        this.dataToDecrypt = dataToDecrypt;
    }

    @Override
    public void cryptExecute() throws RSACryptException, SerializationException, RSAInitException {
        // Must come before the encryption below, because encryptWithRecievedAndBuiltInKey uses the
        // client key that this call installs.
        getRsaCrypter().decryptPublicKey(dataToDecrypt);
        byte[] encryptedData = getRsaCrypter().encryptWithRecievedAndBuiltInKey(
                getRsaCrypter().getPublicKeyForClient());
        RSAEncryptedMsg msg = new RSAEncryptedMsg(RSAEncryptedMsg.EncryptionMethod.RandomAndSecretKey, encryptedData);
        getOutPipe().addMsgToQueue(msg);
        getOutPipe().flushAndSend();
    }
}
