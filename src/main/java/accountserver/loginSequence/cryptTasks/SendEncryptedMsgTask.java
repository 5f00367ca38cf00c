/*
 * Sends one reply to the client, either as a RandomKey RSAEncryptedMsg holding the message
 * encrypted with the client key, or as the plain message when sendCryptedResult is false. The
 * queue is flushed right after the message is added.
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

public class SendEncryptedMsgTask extends AbstractCryptTask {
    @NotNull
    private final CppOutSerializable msg;
    private final boolean sendCryptedResult;

    public SendEncryptedMsgTask(@NotNull CppOutSerializable msg,
                                @NotNull RSACrypter rsaCrypter,
                                @NotNull Connection connection,
                                @NotNull QueueOutPipe<CppOutSerializable> outPipe,
                                boolean sendCryptedResult) {
        super(rsaCrypter, connection, outPipe);
        this.msg = msg;
        this.sendCryptedResult = sendCryptedResult;
    }

    @Override
    public void cryptExecute() throws RSACryptException, SerializationException, RSAInitException {
        // Encryption runs even when the plain message is sent, so a missing or invalid client key
        // raises an error in both modes, and run turns that error into a server-error reply.
        byte[] data = getRsaCrypter().encryptWithRecievedKey(msg);
        final RSAEncryptedMsg encryptedMsg = new RSAEncryptedMsg(
                RSAEncryptedMsg.EncryptionMethod.RandomKey, data);
        getOutPipe().addMsgToQueue(sendCryptedResult ? encryptedMsg : msg);
        getOutPipe().flushAndSend();
    }
}
