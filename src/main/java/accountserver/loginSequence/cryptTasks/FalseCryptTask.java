/*
 * Answers as though the client had supplied a key, using the server's own public key as the client
 * key. The data is encrypted with that key, decrypted with the server private key, encrypted once
 * more, and sent as a RandomAndSecretKey message. The crypter keeps the server public key as its
 * client key afterwards, so later replies through it are encrypted for that key.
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

public class FalseCryptTask extends AbstractCryptTask {
    @NotNull
    private final byte[] data;

    public FalseCryptTask(@NotNull byte[] data,
                          @NotNull RSACrypter rsaCrypter,
                          @NotNull Connection connection,
                          @NotNull QueueOutPipe<CppOutSerializable> outPipe) {
        super(rsaCrypter, connection, outPipe);
        this.data = data;
    }

    @Override
    public void cryptExecute() throws RSACryptException, SerializationException, RSAInitException {
        // Sets the crypter's client key; both encryptWithRecievedKey calls below depend on it.
        getRsaCrypter().initClientPubByServerPub();
        byte[] firstEncryptedData = getRsaCrypter().encryptWithRecievedKey(data, data.length);
        byte[] decryptedData = getRsaCrypter().decryptData(firstEncryptedData);
        byte[] secondEncryptedData = getRsaCrypter().encryptWithRecievedKey(decryptedData, decryptedData.length);
        getOutPipe().addMsgToQueue(new RSAEncryptedMsg(RSAEncryptedMsg.EncryptionMethod.RandomAndSecretKey,
                secondEncryptedData));
        getOutPipe().flushAndSend();
    }
}
