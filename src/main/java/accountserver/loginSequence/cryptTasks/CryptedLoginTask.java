/*
 * Handles a full login. The received bytes are decrypted with the server key into a LoginMsg, the
 * connection is named after the user, and LoginMsgHelper performs the login. A non-null result
 * message is sent back through SendEncryptedMsgTask, run inline on the current thread rather than
 * queued; a null result means nothing is sent from here.
 */
package accountserver.loginSequence.cryptTasks;

import accountServerMsgs.fromClient.LoginMsg;
import accountServerMsgs.toClient.LoginResultMsg;

import accountserver.context.AccountServerContext;
import accountserver.helper.LoginMsgHelper;

import ioBase.CppOutSerializable;
import ioBase.SerializationException;

import net.interfaces.Connection;
import net.interfaces.QueueOutPipe;

import org.jetbrains.annotations.NotNull;

import tools.crypto.RSACryptException;
import tools.crypto.exceptions.RSAInitException;

public class CryptedLoginTask extends AbstractDecryptTask {
    public CryptedLoginTask(@NotNull byte[] data,
                            @NotNull AccountServerContext context,
                            @NotNull RSACrypter rsaCrypter,
                            @NotNull Connection conneciton,
                            @NotNull QueueOutPipe<CppOutSerializable> outPipe) {
        super(data, context, rsaCrypter, conneciton, outPipe);
    }

    @Override
    public void cryptExecute() throws RSACryptException, SerializationException, RSAInitException {
        // A decryption or parse failure propagates to run, which answers the client with a server
        // error.
        LoginMsg loginMsg = getRsaCrypter().decryptMsg(getData(), new LoginMsg());
        String clientName = loginMsg.getUserName();
        // The connection takes the client-supplied user name before the login itself has been
        // checked.
        getConnection().setName(clientName);
        final LoginResultMsg resultMsg = LoginMsgHelper.get(getContext()).login(getConnection(), getOutPipe(), loginMsg);
        if (resultMsg != null) {
            new SendEncryptedMsgTask(resultMsg, getRsaCrypter(), getConnection(), getOutPipe(),
                    getContext().isDoCipher()).run();
        }
    }
}
